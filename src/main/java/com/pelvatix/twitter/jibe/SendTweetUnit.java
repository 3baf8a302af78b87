/*
 * Posts a tweet built from URI parameters: the message text, a new-message flag, a status id and
 * an optional attachment given as a web address or a local file path.
 */
package com.pelvatix.twitter.jibe;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.pelvatix.twitter.util.TwitterServices;

import java.io.File;

/**
 * This Unit class is used for defining the {@link SendTweetUnit} Unit.
 */
public class SendTweetUnit extends TwitterBaseUnit {
    @Override
    public void doWork(Context context, Uri uri, Bundle config) throws Exception {

        //initialization

        String sId = uri.getQueryParameter("statusId");
        String tMsg = uri.getQueryParameter("twitterMsg");
        boolean newMsg;
        // Only the exact text true sets a flag; a missing parameter or any other value means
        // false.
        if ("true".equals(uri.getQueryParameter("twitterNewMsg")))
            newMsg = true;
        else
            newMsg = false;
        boolean hasAttach;
        if ("true".equals(uri.getQueryParameter("twitterHasAttachment"))) {
            hasAttach = true;
        } else {
            hasAttach = false;
        }
        String attachUri = uri.getQueryParameter("twitterAttachment");
        if (hasAttach) {
            // Values starting with http go to the service as a string; anything else is treated as
            // a local file path.
            if (attachUri.startsWith("http")) {
                TwitterServices.updateStatusWithMedia(newMsg, tMsg, sId, attachUri);
            } else {
                TwitterServices.updateStatusWithMedia(newMsg, tMsg, sId, new File(attachUri));
            }

        } else {
            TwitterServices.updateStatus(newMsg, tMsg, sId);
        }
    }
}
