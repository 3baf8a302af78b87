/*
 * Describes one support action and builds the PendingIntent that launches it. Type "HTTP" gets a
 * web-view activity intent, and any other non-null type gets an ACTION_VIEW intent on the parsed
 * URL. orderIndex is read from the JSON key "index". groupName has no JSON mapping here and is set
 * from the owning group's name by SupportResponse.truncateAndSave.
 */
package com.pelvatix.support.model;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.gson.annotations.SerializedName;
import com.pelvatix.activeandroid.Model;
import com.pelvatix.thebe.util.WebViewUtil;

public class SupportItem extends Model {

    public String name, type, url;

    public boolean rewards;

    public String groupName;

    @SerializedName("index")
    public int orderIndex;

    public String clickStream;

    public PendingIntent getPendingIntent(Context context) {
        return getPendingIntent(context, url);
    }

    /**
     * Returns null when type is null. The type test ignores case, so "http" and "Http" both open
     * the web activity with action_url and name.
     */
    protected final PendingIntent getPendingIntent(Context context, String action_url) {
        PendingIntent pint = null;
        if (type != null) {
            if (type.equalsIgnoreCase("HTTP")) {
                Intent wbaIntent = WebViewUtil.getIntentForWebActivity(action_url, name);
                wbaIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                pint = PendingIntent.getActivity(context, 0, wbaIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            else {
                pint = getIntentForUri(context, action_url);
            }
        }
        return pint;
    }

    protected final PendingIntent getIntentForUri(Context context, String intentUrl) {
        Intent navigateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(intentUrl));
        navigateIntent.putExtra("nav_root", true);
        navigateIntent.putExtra("title", name);
        // httpurl always takes the url field, not intentUrl, so when a caller passes a different
        // action_url the data URI and this extra differ.
        navigateIntent.putExtra("httpurl", url);
        navigateIntent.putExtra("type", type);
        navigateIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        return PendingIntent.getActivity(context, 0, navigateIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

}
