/*
 * A task unit whose only work is to sign the user out by calling SsoClient.logout with the given
 * context.
 */
package com.pelvatix.sso;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.pelvatix.jibe.BaseTaskUnit;

public class SsoSignOutUnit extends BaseTaskUnit {

    @Override
    public void doWork(Context c, Uri uri, Bundle state) throws Exception {
        SsoClient.logout(c);
    }

}
