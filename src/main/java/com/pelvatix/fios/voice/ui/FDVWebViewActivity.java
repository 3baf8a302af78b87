/*
 * Shows the FDV calling-features web page. FDVListFragment and CallFeaturesFragment start it
 * with the page URL in the "httpurl" extra and request code 103; FDVListFragment refreshes the
 * blocked-caller list when it returns, since the page can change it. The page itself is shown
 * by the app's common web view, as in WebViewActivity.
 */
package com.pelvatix.fios.voice.ui;

import com.pelvatix.thebe.activity.WebViewActivity;

public class FDVWebViewActivity extends WebViewActivity {
}
