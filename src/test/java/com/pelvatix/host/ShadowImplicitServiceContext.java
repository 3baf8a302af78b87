/*
 * Host fix: Robolectric refuses every implicit service intent, while the platform refuses them only
 * for apps that target API 21 or later. This app targets an older API and starts its task services
 * by action and MIME type, as it could on a device.
 */
package com.pelvatix.host;

import android.content.Intent;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowImplicitServiceContext extends ShadowContextImpl {
    @Override
    protected void validateServiceIntent(Intent service) {
        if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP)
            super.validateServiceIntent(service);
    }
}
