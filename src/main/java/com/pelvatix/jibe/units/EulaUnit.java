/*
 * Stops the start-up chain until the user has accepted the licence agreement of this version
 * (AppConstants.EULA_VERSION); once accepted it lets the chain through on every later start.
 */
package com.pelvatix.jibe.units;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.pelvatix.thebe.util.AppUtil;

public class EulaUnit extends BaseTaskUnit {

    @Override
    public void doWork(Context context, Uri uri, Bundle extras) throws Exception {
        if (!AppUtil.isEulaAccepted(context))
            throw new EulaException();
    }
}
