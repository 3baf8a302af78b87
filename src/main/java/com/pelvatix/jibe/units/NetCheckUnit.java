/*
 * Heads a task chain that needs the network: with no connected network it throws NetCheckException,
 * which the solvers map to NetCheckFragment, so the user can retry once connected.
 */
package com.pelvatix.jibe.units;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;

import com.pelvatix.jibe.SolvableException;

public class NetCheckUnit extends BaseTaskUnit {

    public static class NetCheckException extends SolvableException {
        private static final long serialVersionUID = 1L;

        public NetCheckException() {
            super("No network connection", "Connect to a network and try again.", null);
        }
    }

    @Override
    public void doWork(Context context, Uri uri, Bundle extras) throws Exception {
        if (!isConnected(context))
            onNoConnection(extras);
    }

    /** Called when no network is connected; here the chain stops for the user to solve. */
    protected void onNoConnection(Bundle extras) {
        throw new NetCheckException();
    }

    private static boolean isConnected(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivity.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }
}
