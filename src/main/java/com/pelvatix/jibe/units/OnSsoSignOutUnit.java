/*
 * The app's own part of signing out, ahead of each feature's clean-up: analytics stop naming the
 * user, the web views' cookies (the signed-in session) go, and no unit's last run counts for the
 * next user.
 */
package com.pelvatix.jibe.units;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.CookieManager;

import com.pelvatix.android.analytics.Track;
import com.pelvatix.jibe.TaskManager;

public class OnSsoSignOutUnit extends BaseTaskUnit {

    @Override
    public void doWork(Context context, Uri uri, Bundle extras) throws Exception {
        Track.logOut();
        CookieManager.getInstance().removeAllCookie();
        TaskManager.resetAllRunTimes(context);
    }
}
