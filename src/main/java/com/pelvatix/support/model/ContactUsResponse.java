/*
 * Holds the contact-us entries, with hasExpired checking staleness for this class; each Item turns
 * itself into a PendingIntent for launching that contact option.
 */
package com.pelvatix.support.model;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.pelvatix.incubate.model.BaseMobileServiceResponse;
import com.pelvatix.thebe.util.WebViewUtil;

import java.util.List;

public class ContactUsResponse extends BaseMobileServiceResponse {

    public List<Item> items;

    public static boolean hasExpired() {
        return hasExpired(ContactUsResponse.class);
    }

    public static class Item extends SupportItem {

        public String icon;

        /**
         * Differs from SupportItem's version only in building the web intent from url alone,
         * without name. A null type yields null, "HTTP" in any letter case opens the web activity,
         * and any other type goes through getIntentForUri with url.
         */
        @Override
        public PendingIntent getPendingIntent(Context context) {
            PendingIntent pint = null;
            if (type != null) {
                if (type.equalsIgnoreCase("HTTP")) {
                    Intent wbaIntent = WebViewUtil.getIntentForWebActivity(url);
                    wbaIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    pint = PendingIntent.getActivity(context, 0, wbaIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                }
                else {
                    pint = getIntentForUri(context, url);
                }
            }
            return pint;
        }
    }

}
