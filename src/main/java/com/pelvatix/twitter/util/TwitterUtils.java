/*
 * Opens the app's tweet compose screen through an ACTION_VIEW intent on an internal URI, passing
 * the draft text and media URL as extras.
 */
package com.pelvatix.twitter.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class TwitterUtils {
    public static void sendTweet(Context context, String tweetMsg, String mediaUrl) {
        Intent intent = new Intent(Intent.ACTION_VIEW, 
                Uri.parse("app_internal://com.pelvatix.thebe/twittercompose"));
        intent.putExtra("COMPOSE_TEXT_KEY", tweetMsg);
        intent.putExtra("COMPOSE_MEDIA_URL_KEY", mediaUrl);
        context.startActivity(intent);
    }
}
