/*
 * Turns content-change notifications into a numeric card type for one callback. The last path
 * segment of the changed URI is matched, ignoring case, against three names, and each name maps to
 * its own code. Any other segment falls through to code 4, so every notification produces exactly
 * one onNotify call.
 */
package com.pelvatix.fios.lifeonfios.ui;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

public class CardsContentObserver extends ContentObserver {
    private MyCardNotificationCallback myCardNotificationCallback;

    public CardsContentObserver(Handler handler,MyCardNotificationCallback myCardNotificationCallback) {
        super(handler);
        this.myCardNotificationCallback = myCardNotificationCallback;
    }

    public interface MyCardNotificationCallback {
        void onNotify(int cardType);
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        /**
         * Do application logic. Call back when notification is received.
         */
        super.onChange(selfChange);

        // Example: a change on a URI ending in "/VZW" reports 2, and one ending in "/other"
        // reports 4.
        if(uri.getLastPathSegment().equalsIgnoreCase("fios")) {
            myCardNotificationCallback.onNotify(1);
        }
        else if(uri.getLastPathSegment().equalsIgnoreCase("vzw")) {
            myCardNotificationCallback.onNotify(2);
        }
        else if(uri.getLastPathSegment().equalsIgnoreCase("iot")){
            myCardNotificationCallback.onNotify(3);
        }
        else{
            myCardNotificationCallback.onNotify(4);
        }

    }

}
