/*
 * Refreshes the stored contact-us data. When shouldForceLoad(input) or
 * ContactUsResponse.hasExpired() is true, it fetches a ContactUsResponse from
 * AppConfig.SUPPORT_CONTACT_URL, calls validate, then truncateAndSave, then deepNotify; otherwise
 * doWork does nothing.
 */
package com.pelvatix.support.jibe;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.pelvatix.incubate.jibe.ProtectedNetworkUnit;
import com.pelvatix.support.model.ContactUsResponse;
import com.pelvatix.thebe.config.AppConfig;

public class ContactUsUnit extends ProtectedNetworkUnit {

    @Override
    public void doWork(Context ctx, Uri input, Bundle args) throws Exception {

        if (shouldForceLoad(input)
                || ContactUsResponse.hasExpired()) {
            ContactUsResponse contactus = get(AppConfig.SUPPORT_CONTACT_URL, ContactUsResponse.class);
            // doWork catches nothing, so an exception from get or validate leaves it before the
            // save and the notification run.
            contactus.validate();
            contactus.truncateAndSave();

            deepNotify(ContactUsResponse.class);
        }
    }

}
