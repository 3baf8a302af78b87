/*
 * Wraps one NotificationInbox record and turns it into the PendingIntent fired when its
 * notification is tapped. getIntent picks the route. For type "app" with an "action" URL scheme,
 * getActionIntent fires the URL host as an intent action, or falls back to the store page for
 * appId, or returns null. Any other "app" URL goes to getAppIntent, which tries the store when the
 * app is missing, then the URL itself if it resolves, then the app's launch intent. Every other
 * type gets getLocalIntent, a VIEW intent on the URL that carries the record's fields as extras.
 * endPoint is parsed once in the constructor.
 */
package com.pelvatix.notifications.data;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;

import java.util.Arrays;

import com.pelvatix.notifications.model.NotificationInbox;
import com.pelvatix.util.PackageUtil;

/**
 * class for providing data, navigational endpoints etc
 * and abstraction of internal implementations from possible
 * external dependent view classes
 */
public class NotificationNavItem {

    /**
     * Read by every method; the constructor dereferences it at once, so the inbox passed in must
     * not be null.
     */
    NotificationInbox notificationInbox;

    public Uri endPoint;

    public NotificationNavItem(NotificationInbox inbox) {
        notificationInbox = inbox;
        if(!TextUtils.isEmpty(notificationInbox.data)) {
            // Left null when data is null or empty; getLocalIntent relies on that null to fall
            // back to httpurl.
            endPoint = Uri.parse(notificationInbox.data);
        }
    }

    public PendingIntent getIntent(Context context) {
        PendingIntent intent = null;
        // A case-sensitive match: "App" or a null type goes to the local path.
        if(notificationInbox.type != null && notificationInbox.type.equals("app") ) {
            if (Uri.parse(notificationInbox.url).getScheme() != null && Uri.parse(notificationInbox.url).getScheme().equals("action"))
                intent = getActionIntent(context);
            else
                intent = getAppIntent(context);
        }
        else {
            intent = getLocalIntent(context);
        }

        return intent;
    }

    private PendingIntent getAppIntent(Context context) {
        int ver = PackageUtil.installedVersionCode(context, notificationInbox.appId);
        PendingIntent pIntent;

        // The install check comes first, so a URL the app would handle is ignored and the store
        // page is opened whenever the version code is negative.
        if (ver < 0) {
            pIntent = PendingIntent.getActivity(context, 0,
                    PackageUtil.getMarketIntent(notificationInbox.appId), 0);
        }
        else if (isUriAvailable(context, notificationInbox.url)) {
            pIntent = getAppUriIntent(context);
        }
        else {
            pIntent = PendingIntent.getActivity(context, 0,
                    PackageUtil.getLaunchIntent(context, notificationInbox.appId), 0);
        }
        return pIntent;
    }

    private PendingIntent getLocalIntent(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, notificationInbox.url != null ? Uri.parse(notificationInbox.url) : null);
        intent.putExtra("not_root", true);
        intent.putExtra("title", notificationInbox.title);
        intent.putExtra("httpurl", notificationInbox.httpurl);
        intent.putExtra("type", notificationInbox.type);
        intent.putExtra("clickstream", notificationInbox.clickStream);
        intent.putExtra("date", notificationInbox.date);

        // This is the default URL extra; the block below may overwrite it with httpurl.
        intent.putExtra("EXTRA_URL", endPoint);

        if ("urllauncher".equalsIgnoreCase(Uri.parse(notificationInbox.url != null ? notificationInbox.url : "").getLastPathSegment())) {
            if (endPoint == null || TextUtils.isEmpty(endPoint.getScheme())) {
                if (notificationInbox.httpurl != null) {
                    intent.putExtra("EXTRA_URL", Uri.parse(notificationInbox.httpurl));
                }
            }
        }

        int requestCode = Arrays.hashCode(new Object[] {notificationInbox.title, notificationInbox.httpurl, notificationInbox.type,
                notificationInbox.clickStream, notificationInbox.date, endPoint});
        return PendingIntent.getActivity(context, requestCode, intent, 0);
    }

    private PendingIntent getAppUriIntent(Context context) {
        Intent intent = new Intent((Intent.ACTION_VIEW), Uri.parse(notificationInbox.url));
        return PendingIntent.getActivity(context, 0, intent, 0);
    }

    public PendingIntent getActionIntent(Context context) {
        PendingIntent pIntent;
        Intent tIntent = new Intent(Uri.parse(notificationInbox.url).getHost());
        if (PackageUtil.isIntentAvailable(context, tIntent)) {
            Intent intent = new Intent(Uri.parse(notificationInbox.url).getHost());
            pIntent = PendingIntent.getActivity(context, 0, intent, 0);
        }
        else {
            if (notificationInbox.appId != null && !notificationInbox.appId.equals("")) {
                pIntent = PendingIntent.getActivity(context, 0,
                        PackageUtil.getMarketIntent(notificationInbox.appId), 0);
            }
            else {
                // Callers of getIntent must accept null here, because no activity answers the
                // action and there is no appId for a store fallback.
                pIntent = null;
            }
        }

        return pIntent;
    }

    private static boolean isUriAvailable(Context context, String uri) {
        Intent test = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(test, 0);
        // resolveActivity returns null when no activity matches the VIEW intent for this URI.
        return (resolveInfo != null);
    }

}
