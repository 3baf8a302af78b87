/*
 * Estimates the offset between the device clock and the event server's clock and stores it in
 * Session. For a live event, doWork calls syncTime, which asks the event's socket host for its
 * current time. It then sets the offset so that device time plus offset approximates server time.
 */
package com.pelvatix.secondscreen.service.jibe;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.google.gson.JsonObject;
import com.pelvatix.secondscreen.service.model.Session;
import com.pelvatix.secondscreen.service.model.SocialEvent;

import java.util.Date;

public class SyncTimeUnit extends BaseUnit {

    @Override public void doWork(Context aContext,
                                 Uri aUri, Bundle bundle) throws Exception {
        SocialEvent event = parseUri(aUri);
        // Only live events are synced; for any other event nothing is requested and the stored
        // offset stays as it was.
        if (event.isLive()) {
            syncTime(event);
        }
    }
    
    public void syncTime(SocialEvent aEvent) throws Exception {
        try {
            long clocalT1 = new Date().getTime();
            //Get the current server time.
            JsonObject obj = getJson(aEvent.socketUrl + "/utils/time/sync", true);
            long clocalT2 = new Date().getTime();
            long serverT = obj.get("time").getAsLong();
            // This is half the request's duration, taken as the one-way delay. Example: t1=1000,
            // t2=1200 and serverT=5000 give a delay of 100 and an offset of 5100-1200=3900.
            long roundTripTime = (clocalT2 - clocalT1)/2;
            long offset = (serverT + roundTripTime) - clocalT2;
            
            //Warn if the device time is off significantly.
            final long TH_12HRS = 12 * 60 * 60 * 1000;
            // The threshold is 43,200,000 ms. The message shows the offset in whole minutes,
            // truncated by integer division.
            if (Math.abs(offset) > TH_12HRS) {
                String msg = "Device time is off significantly, might result in connection problems. "
                             + (offset/(60 * 1000)) + "mins";
                Log.w("SecondScreen", msg);
            }
            Session.setTimeOffset(offset);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }
}
