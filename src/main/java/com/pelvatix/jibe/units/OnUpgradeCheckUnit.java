/*
 * Heads the start-up chain: on the first start after an install or upgrade the remembered last-run
 * times of all task units are dropped, so the new version fetches its data afresh.
 */
package com.pelvatix.jibe.units;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.pelvatix.jibe.TaskManager;
import com.pelvatix.thebe.util.AppUtil;

public class OnUpgradeCheckUnit extends BaseTaskUnit {

    @Override
    public void doWork(Context context, Uri uri, Bundle extras) throws Exception {
        if (AppUtil.isAppUpgrade(context))
            TaskManager.resetAllRunTimes(context);
    }
}
