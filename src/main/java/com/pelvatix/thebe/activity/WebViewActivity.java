/*
 * Hosts a CommonWebFragment full-screen and supplies its sign-in data and page-load callbacks. On
 * each create it may drop WebView session cookies if the previous open was long ago. On resume it
 * builds or rebuilds the fragment; deep-link tile URLs are routed into the intent first, and
 * signed-out users are sent to PersonaActivity instead. Sign-in runs as a TaskManager task whose
 * listener re-runs setUpFragment on success or finishes the activity on cancel or error. The
 * options menu hides close and support while the fragment back stack is non-empty, and a debug
 * menu group drives cookie, cache, reload and URL tools.
 */
package com.pelvatix.thebe.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.text.InputType;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.pelvatix.android.analytics.Track;
import com.pelvatix.commonweb.CommonWebFragment;
import com.pelvatix.commonweb.Constants;
import com.pelvatix.jibe.TaskManager;
import com.pelvatix.jibe.TaskStatusListener;
import com.pelvatix.oxygen.R;
import com.pelvatix.persona.model.DashBoard;
import com.pelvatix.persona.model.Persona;
import com.pelvatix.persona.ui.PersonaActivity;
import com.pelvatix.sso.SsoClient;
import com.pelvatix.support.ui.SupportActivity;
import com.pelvatix.thebe.config.AppConfig;
import com.pelvatix.thebe.util.AppTaskContract;
import com.pelvatix.thebe.util.WebViewUtil;

import java.util.Date;

public class WebViewActivity extends AppBaseActivity implements CommonWebFragment.SSOProvider,
        CommonWebFragment.PageLoadStatusReceiver {

    /**
     * 6 × 3,600,000 ms; an open that comes later than this after the previous one triggers removal
     * of session cookies.
     */
    private static final long CLEAR_SESSION_COOKIES_INTERVAL = 21600000L; // 6 hours
    /**
     * Static, so it persists across instances in the same process; it stays 0 until the first
     * onCreate, so the cookie check is skipped on the very first open.
     */
    private static long LAST_OPEN_TIME;
    CommonWebFragment commonWebFrg;
    protected MenuItem loadStatusItem;


    /**
     * Back stack depth decides which items onPrepareOptionsMenu hides, so each change invalidates
     * the menu; below Honeycomb nothing is invalidated. Added in onStart and removed in onStop.
     */
    FragmentManager.OnBackStackChangedListener backStack = new FragmentManager.OnBackStackChangedListener() {

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        public void onBackStackChanged() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                invalidateOptionsMenu();
            }
        }
    };


    /**
     * Listener for the sign-in task started in login and unregistered in onDestroy; success
     * rebuilds the fragment, while cancel or error closes the activity.
     */
    TaskStatusListener ssoTaskStatus = new TaskStatusListener() {
        public void onCanceled(Bundle data) {
            finish();
        }

        public void onSuccess(Bundle data) {
            setUpFragment();
        }

        public void onError(Bundle data, Exception ex) {
            finish();
        }
    };

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected void onCreate(Bundle savedInstanceState) {
        // The saved state is not passed to the superclass, so fragments are not restored from it;
        // onResume creates the fragment instead.
        super.onCreate(null);
        // Debug logging is reset to off on every create; debug menu item 60003 turns it back on.
        Constants.LOG_D = false;

        removeSessionCookiesIfReqd();
    }

    @Override
    protected void onStart() {
        getSupportFragmentManager().addOnBackStackChangedListener(backStack);
        super.onStart();
    }

    @Override
    protected void onStop() {
        getSupportFragmentManager().removeOnBackStackChangedListener(backStack);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        TaskManager.unregisterListener(ssoTaskStatus);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getSupportMenuInflater().inflate(R.menu.cwv_activity_common_web, menu);
        loadStatusItem = menu.findItem(R.id.menu_load_status);
        return true;
    }

    private void removeSessionCookiesIfReqd() {
        // clear session cookies if the webview was last opened more than 6 hours ago
        if ((LAST_OPEN_TIME > 0) && ((System.currentTimeMillis() - LAST_OPEN_TIME) > CLEAR_SESSION_COOKIES_INTERVAL)) {
            if (AppConfig.DEBUG) {
                Log.d("CommonWebView",
                        "Removing all webview session cookies. WebView last opened on " + new Date(LAST_OPEN_TIME));
            }

            CookieSyncManager.createInstance(this);
            CookieManager cookieMgr = CookieManager.getInstance();
            cookieMgr.removeSessionCookie();
        }

        LAST_OPEN_TIME = System.currentTimeMillis();
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);
        int stackCount = getSupportFragmentManager().getBackStackEntryCount();
        // A non-zero count means a fragment is stacked over the base page, so close and support
        // are hidden until the stack empties.
        if (stackCount > 0) { //don't show up close and support if there is backstack
            //no close on back stack
            MenuItem item = menu.findItem(R.id.menu_close_activity);
            if (item != null) {
                item.setVisible(false);
            }
            MenuItem upgradeItem = menu.findItem(R.id.menu_support);
            if (upgradeItem != null) {
                upgradeItem.setVisible(false);
            }
        }
        return true;
    }

    @Override
    public boolean onMenuItemSelected(final int featureId, final MenuItem item) {
        boolean result = true;
        int id = item.getItemId();
        // Home lands in this branch only when the fragment consumes it; an unconsumed home falls
        // through to the last branch and reaches the superclass.
        if (id == android.R.id.home && commonWebFrg.onHomePressed()) {
            // home press was consumed by the fragment
        } else if (id == R.id.menu_support) {
            startActivity(new Intent(this, SupportActivity.class));
        } else if (id == R.id.menu_close_activity) {
            finish();
        } else {
            // TODO: Hadnle debug menu items only if AppConfig.DEBUG is enables
            handleDebugItemClick(item);
            result = super.onMenuItemSelected(featureId, item);
        }
        return result;
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Replacing the stored intent lets onResume's requiresReload and the deep-link checks read
        // the new intent rather than the launching one.
        setIntent(intent);
        super.onNewIntent(intent);
    }


    @Override
    public void onResume() {
        super.onResume();

        // The fragment is null on first resume; afterwards it is rebuilt only when it reports that
        // the current intent needs a reload.
        if (commonWebFrg == null) {
            setUpFragment();
        } else {
            if (commonWebFrg.requiresReload(getIntent())) {
                setUpFragment();
            }
        }//if commonwebfrg is not null


    }

    @Override
    public void onBackPressed() {
        // The fragment gets first chance at back; the activity handles it only when the fragment
        // returns false.
        if (!commonWebFrg.onBackPressed()) {
            super.onBackPressed();
        }
    }

    private void setUpFragment() {
        // Guards calls from the sign-in listener or debug menu after the activity has started
        // finishing, such as after the redirect below.
        if (isFinishing()) {
            return;
        }

        try {
            // TODO: Generic solution to handle deep link tile views using intent filter, transparent activity etc..
            if (isDeepLinkTileView()) {
                if (SsoClient.isLoggedIn(this)) {
                    // The tile's URL is written into the intent extras before the fragment is
                    // created.
                    routeDeepLinkTileViewUrl();
                    addFragment();
                } else {
                    // Signed out: PersonaActivity is started with ACTION_LOAD_DASH and a one-shot
                    // PendingIntent that reopens this activity with a copy of the current intent,
                    // and this activity closes.
                    Intent intent = new Intent(this, PersonaActivity.class);
                    intent.setAction("ACTION_LOAD_DASH");
                    Intent restartIntent = new Intent(getIntent());
                    PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, restartIntent,
                            PendingIntent.FLAG_ONE_SHOT);
                    intent.putExtra("pendingIntent", pendingIntent);
                    startActivity(intent);
                    finish();
                }
            } else {
                addFragment();
            }
        } catch (Exception ex) {
            // Any failure while choosing or adding the fragment is reported and the activity
            // closes rather than staying without content.
            Track.error("Error switching fragment in webview activity", ex);
            finish();
        }

    }

    private void addFragment() {
        // A new fragment replaces whatever fills the content view without being added to the back
        // stack, so repeated calls rebuild instead of stacking.
        commonWebFrg = new CommonWebFragment(this, this, R.layout.cwv_fragment_common_web);
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, commonWebFrg).commit();
    }

    /**
     * True only when the intent has a data URI whose widgetType query parameter is present and
     * non-empty.
     */
    private boolean isDeepLinkTileView() {
        if (getIntent().getData() != null) {
            String tileview = getIntent().getData().getQueryParameter("widgetType");
            if (tileview != null && tileview.length() > 0) {
                return true;
            }
        }

        return false;
    }

    /*
     *	This is a quick handling to support deep linking into tileviews
     */
    private void routeDeepLinkTileViewUrl() {
        // Only a known tile whose type is "http" (any case) with a non-empty httpUrl changes the
        // intent, via the httpurl extra; unknown tiles or other types leave it unchanged.
        if (getIntent().getData() != null) {
            String tileview = getIntent().getData().getQueryParameter("widgetType");
            if (tileview != null && tileview.length() > 0) {
                DashBoard.TileInfo tileInfo = DashBoard.TileInfo.getTile(tileview);
                if (tileInfo != null && "http".equalsIgnoreCase(tileInfo.type)) {
                    if (tileInfo.httpUrl != null && tileInfo.httpUrl.length() > 0) {
                        getIntent().putExtra("httpurl", tileInfo.httpUrl);
                    }
                }
            }
        }

    }

    @Override
    public String getSSOUserId() {
        return SsoClient.getUserId(this);
    }

    @Override
    public String getSSOCookie() {
        // Produces "name=value" from the SSO cookie, or null when there is no token.
        String cookie = null;
        SsoClient.AuthToken token = SsoClient.getToken(this);
        if (token != null) {
            cookie = token.getSSOCookie().getName() + "=" + token.getSSOCookie().getValue();
        }

        return cookie;
    }

    @Override
    public boolean isLoggedIn(String preSignInValue) {
        /* To use CPNI profile, sending the pre sign in value as 'cpni' */
        if ("cpni".equalsIgnoreCase(preSignInValue)) {
            return SsoClient.isLoggedInForCPNI(this);
        }

        return SsoClient.isLoggedIn(this);
    }

    @Override
    public void login(String preSignInValue) {
        // The listener is registered before the task is requested; the progress bar is shown only
        // when a fragment already exists.
        TaskManager.registerListener(AppTaskContract.TASK_USER_SIGNIN, ssoTaskStatus);
        if (commonWebFrg != null) {
            commonWebFrg.setProgressBarVisibility(true, true);
        }
        if ("cpni".equalsIgnoreCase(preSignInValue)) {
            TaskManager.requestTaskExecution(this, AppTaskContract.TASK_USER_SIGNIN_CPNI);
        } else {
            TaskManager.requestTaskExecution(this, AppTaskContract.TASK_USER_SIGNIN);
        }

    }

    //expires after a day
    @Override
    public String getUserInfoCookie() {

        // max-age is 60 × 60 × 24 = 86,400 seconds.
        return "userinfo=" + Persona.getUserInfo() + ";max-age=" + (60 * 60 * 24);
    }

    @Override
    public void onPageStarted() {

        // loadStatusItem is null until the menu is created, so page events before that change
        // nothing.
        if (loadStatusItem != null) {
            loadStatusItem.setVisible(true);
            loadStatusItem.setActionView(R.layout.actionbar_indeterminate_progress);
        }
    }

    @Override
    public void onPageFinished() {

        if (loadStatusItem != null) {
            loadStatusItem.setVisible(false);
        }
    }

    @Override
    public void onPageReady() {

    }


    public static void showCustomUrl(final Activity context) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);

        alert.setTitle("Enter URL");

        // Set an EditText view to get user input
        final EditText input = new EditText(context);
        input.setInputType(InputType.TYPE_TEXT_VARIATION_URI | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        input.setSingleLine(false);
        input.setMinLines(3);
        alert.setView(input);

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String url = preferences.getString("WV_CUSTOM_URL_STATIC", "http://www.portal.example");
        input.setText(url);
        alert.setPositiveButton("GO", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String value = input.getText().toString();
                if (!value.startsWith("http")) {
                    value = "http://" + value;
                }
                preferences.edit().putString("WV_CUSTOM_URL_STATIC", value).commit();
                context.startActivity(WebViewUtil.getIntentForWebActivity(value));
            }
        });

        alert.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        alert.create().show();
    }

    /**
     * Only items in group 5100 count as debug items; ids 60001 to 60007 open the custom URL
     * dialog, clear all cookies, enable debug logging, reload the WebView, rebuild the fragment,
     * clear the cache, and copy the current URL. Any item in the group returns true, even an id
     * matching none of these.
     */
    private boolean handleDebugItemClick(MenuItem item) {
        boolean debugItemSelected = false;
        if (item.getGroupId() == 5100) {
            debugItemSelected = true;
            if (item.getItemId() == 60001) {
                showCustomUrl(this);
            } else if (item.getItemId() == 60002) {
                CookieManager.getInstance().removeAllCookie();
                CookieSyncManager.getInstance().sync();
                Toast.makeText(this, "All cookies cleared", Toast.LENGTH_SHORT).show();
            } else if (item.getItemId() == 60003) {
                Constants.LOG_D = true;
                Toast.makeText(this, "Debug enabled. On android >4.4 use chrome://inspect/ to debug webview", Toast.LENGTH_SHORT).show();
            } else if (item.getItemId() == 60004) {
                WebView wv = commonWebFrg.getCommonWebView();
                wv.reload();
                Toast.makeText(this, "Reloading " + wv.getUrl(), Toast.LENGTH_SHORT).show();
            } else if (item.getItemId() == 60005) {
                Toast.makeText(this, "Reloading " + commonWebFrg.getCurrentUri(), Toast.LENGTH_SHORT).show();
                // Unlike 60004, which reloads the existing WebView, this rebuilds the whole
                // fragment through setUpFragment.
                setUpFragment();
            } else if (item.getItemId() == 60006) {
                WebView wv = commonWebFrg.getCommonWebView();
                wv.clearCache(true);
                Toast.makeText(this, "Cache cleared.", Toast.LENGTH_SHORT).show();
            } else if (item.getItemId() == 60007) {
                WebView wv = commonWebFrg.getCommonWebView();
                String url = wv.getUrl();
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Url", url);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(this, "Copied url to clipboard. " + url, Toast.LENGTH_SHORT).show();
            }
        }
        return debugItemSelected;
    }
}
