package com.pelvatix.thebe.util;

import android.content.Intent;
import android.net.Uri;

/**
 * A helper class for building intents that display web pages.
 * 
 */
public class WebViewUtil {
  /**
   * Construct an Intent for the given http url
   * @param httpurl the target url
   * @return an intent prepared to display the webpage 
   */
  public static Intent getIntentForWebActivity(String httpurl) {
    return getIntentForWebActivity(httpurl, null);
  }

  /**
   * Construct an Intent for the given http url
   * @param httpurl the target url
   * @param title   title of the display
   * @return an intent prepared to display the webpage 
   */
  public static Intent getIntentForWebActivity(String httpurl, String title) {
    // Only http or https URLs whose host is the vendor domain go to the in-app web view; anything
    // else, including a URL with no host, gets a plain ACTION_VIEW.
    Uri u = Uri.parse(httpurl);
    Intent wvIntent;
    // Known http hosts open in the in-app web view, others in an external viewer
    if (u.getHost() != null && u.getScheme() != null
        && u.getScheme().toLowerCase().startsWith("http")
        && isVendorHost(u.getHost())) {
      wvIntent = new Intent(Intent.ACTION_VIEW,
          Uri.parse("app_internal://com.pelvatix.thebe/webview"));
      wvIntent.putExtra("nav_root", false);
      wvIntent.putExtra("httpurl", httpurl);
      // An empty title is left out just like a null one.
      if (title != null && title.length() > 0) {
        wvIntent.putExtra("title", title);
      }
      wvIntent.putExtra("ssopresignin2", true);      
    } else {
      wvIntent = new Intent(Intent.ACTION_VIEW);
      wvIntent.setData(u);
    }
    
    return wvIntent;
  }

  private static boolean isVendorHost(String host) {
    // Matching ignores case and takes the bare domain or any subdomain, but not names that merely
    // end in the same letters.
    String h = host.toUpperCase();
    return h.equals("VENDOR.EXAMPLE") || h.endsWith(".VENDOR.EXAMPLE");
  }
}
