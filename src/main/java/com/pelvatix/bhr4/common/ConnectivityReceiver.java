/*
 * Watches connectivity broadcasts and, when the device comes back online, resets sync operations
 * with status 2 to status 0 and asks TaskManager for a full sync. The static flag remembers the
 * last state seen between broadcasts.
 */
package com.pelvatix.bhr4.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.pelvatix.activeandroid.query.Select;
import com.pelvatix.bhr4.Bhr4Contracts;
import com.pelvatix.bhr4.tasks.SyncOperation;
import com.pelvatix.jibe.TaskManager;

import java.util.List;

/**
 * This receiver handles network connectivity changes.
 *
 */
public class ConnectivityReceiver extends BroadcastReceiver {

    /**
     * Flag whether the device is connected to the network.
     */
    public static volatile boolean isConnected = true;

    /**
     * {@inheritDoc}
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        boolean newState = isNetworkAvailable(context);

        // Acts only on a change from offline to online: the flag starts true, so broadcasts while
        // already connected do nothing; once a broadcast with no network sets it false, the next
        // connected one triggers the reset and sync.
        if (!isConnected && newState) {
            // Reset the operations with status 2 back to status 0 before syncing again
            List<SyncOperation> ops = new Select().from(SyncOperation.class).where("status=2").execute();
            for (SyncOperation op : ops) {
                op.status = 0;
                op.save();
            }
            TaskManager.requestTaskExecution(context, Bhr4Contracts.FULL_SYNC);
        }
        isConnected = newState;
    }

    private boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network yields null, which counts as offline.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
