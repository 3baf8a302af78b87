/*
 * Static helpers that start activities from a services screen and record the click. launchAction
 * sends a "native" type to launchNativeAction, which opens the action string as a VIEW URI. Any
 * other type goes to launchWebAction, which opens it in the web activity built by WebViewUtil. The
 * click event is logged once either launch has returned. The two product helpers open
 * ProductDetailActivity as a non-root screen, passing the title, the product name and, for sub
 * actions, a category as extras.
 */
package com.pelvatix.myservices.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.pelvatix.android.analytics.Track;
import com.pelvatix.thebe.util.WebViewUtil;

public class UIUtil {

    public static void launchAction(final Context context, final String type, String title, String action, String csValue) {

        // The literal is the receiver, so a null type does not throw; it falls through to the web
        // path along with every value other than "native" in any letter case.
        if ("native".equalsIgnoreCase(type)) {
            launchNativeAction(context, title, action);
        } else {
            launchWebAction(context, title, action);
        }

        // Logged only after startActivity returns.
        logEvent(csValue);
    }

    public static void launchWebAction(final Context context, String title, String action) {
        Intent intent = WebViewUtil.getIntentForWebActivity(action, title);
        context.startActivity(intent);
    }

    public static void logEvent(String csValue) {
        Track.event("MyServices", "MyServicesClick", csValue);
    }

    public static void launchNativeAction(final Context context, String title, String action) {
        // The action string is opened as an ACTION_VIEW URI; when no installed activity handles
        // it, nothing is launched. title plays no part on this path.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(action));
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
        }
    }

    public static void launchSubAction(final Context context, String title, String productName, String category) {
        /**
         * Intent which will be used to launch the product detail activity
         */
        Intent intent = new Intent(context, ProductDetailActivity.class);

        /**
         * Boolean used to determine whether it is a back navigation item or not
         * useful when using the same activity for both main navigation and sub navigation
         */
        intent.putExtra("nav_root", false);
        intent.putExtra("title", title);
        intent.putExtra("PRODUCT_NAME", productName);
        // CATEGORY is the only extra that sets this launch apart from launchProductDetail; the
        // receiving activity sees no CATEGORY key when it is opened from there.
        intent.putExtra("CATEGORY", category);
        context.startActivity(intent);
    }

    public static void launchProductDetail(final Context context, String title, String productName) {
        /**
         * Intent which will be used to launch the product detail activity
         */
        Intent intent = new Intent(context, ProductDetailActivity.class);

        /**
         * Boolean used to determine whether it is a back navigation item or not
         * useful when using the same activity for both main navigation and sub navigation
         */
        intent.putExtra("nav_root", false);
        intent.putExtra("title", title);
        intent.putExtra("PRODUCT_NAME", productName);
        context.startActivity(intent);
    }
}
