/*
 * Drives the bill web screen end to end under Robolectric. Setup signs in a persona, gives its
 * device one tile, opens the dashboard and taps MY BILL, so each test starts on WebViewActivity.
 * Tests act as the page by handing bridge URLs to the WebView's client (pageCalls). They read the
 * app's replies from the debug log (scriptsSent), which records them only while Constants.LOG_D is
 * set. Every screen is closed after each test so none carries into the next.
 */
package com.pelvatix.thebe.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.pelvatix.commonweb.Constants;
import com.pelvatix.host.Phone;
import com.pelvatix.persona.BehindTheGates;
import com.pelvatix.sso.SsoClient;
import com.pelvatix.standin.PersonaServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Phone phone = new Phone(app);
    private PersonaServer.Device device;

    @After
    public void closeScreens() {
        phone.closeAll();
    }

    @Before
    public void openTheBillFromItsTile() throws Exception {
        device = BehindTheGates.signIn(phone, "walt");
        // One row holding the single tile id "2", whose httpUrl is the page the bill screen must
        // load.
        device.portrait = new String[][] { { "2" } };
        BehindTheGates.openDashboard(phone);
        assertTrue(phone.tap("MY BILL"));
        // Every test acts on the screen settle() returns, so setup fails here rather than letting
        // the tests poke a different screen.
        assertEquals(WebViewActivity.class, phone.settle().getClass());
    }

    /**
     * Depth-first search that returns the first WebView in the tree, or null when there is none.
     */
    private static WebView webView(View view) {
        if (view instanceof WebView)
            return (WebView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = webView(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    /** What the page does to call the app: it navigates to a vzapp:// bridge URL. */
    private void pageCalls(String call) {
        WebView page = webView(phone.current().getWindow().getDecorView());
        WebViewClient bridge = shadowOf(page).getWebViewClient();
        // True means the client handled the bridge URL itself instead of letting the WebView
        // navigate, which is how the app receives a page call. Idling the main looper then runs
        // the replies the app posts, so they are logged before the caller asserts.
        assertTrue(bridge.shouldOverrideUrlLoading(page, "vzapp://BRIDGE.CALL?m=" + call));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The scripts the app has run in the page, as its debug log records them. */
    private static List<String> scriptsSent() {
        List<String> sent = new ArrayList<String>();
        // Only messages with the "native2js: " prefix count, with the prefix stripped. The log
        // keeps growing within a test until ShadowLog.clear(), so later calls see earlier lines
        // too.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CommonWebView"))
            if (item.msg.startsWith("native2js: "))
                sent.add(item.msg.substring("native2js: ".length()));
        return sent;
    }

    @Test
    public void theBillTileOpensItsPageWithTheSignInCookieAndThePageTalksToTheApp() throws Exception {
        Activity web = phone.current();
        WebView page = webView(web.getWindow().getDecorView());
        assertEquals(device.tile("2").httpUrl, shadowOf(page).getLastLoadedUrl());
        assertEquals("My Bill", web.getTitle().toString());
        // The sign-in cookies are set for the carrier's domain: dotcomsid carries the SSO token
        // cookie's value, and islogin=yes marks the session.
        String cookies = CookieManager.getInstance().getCookie("http://www.carrier.example");
        assertTrue(cookies, cookies.contains("dotcomsid=" + SsoClient.getToken(app).getSSOCookie().getValue()));
        assertTrue(cookies.contains("islogin=yes"));

        // LOG_D is static; without it scriptsSent() would stay empty whatever the app sent.
        Constants.LOG_D = true;
        pageCalls("loadComplete");
        // loadComplete is answered with three scripts in this order: _webviewactive and
        // _urlredirection, each carrying this JSON of app and http URIs, then a dequeue of the
        // next bridge call.
        String uriInfo = new org.json.JSONObject().put("appUri", "app_internal://com.pelvatix.thebe/webview")
                .put("httpUri", device.tile("2").httpUrl).toString();
        assertEquals(Arrays.asList("javascript:androidNativeInterface._trigger(\"_webviewactive\", " + uriInfo + ");",
                "javascript:androidNativeInterface._trigger(\"_urlredirection\", " + uriInfo + ");",
                "javascript:androidNativeInterface._dequeueBridgeCall();"), scriptsSent());
        pageCalls("setTitle&title=Statement");
        assertEquals("Statement", web.getTitle().toString());
        // Cleared so the next assertion sees only the getSignInStatus reply.
        ShadowLog.clear();
        pageCalls("getSignInStatus&callback=cb7");
        // The callback name cb7 becomes the triggered event, and its argument array holds the
        // signed-in user's name.
        assertEquals(Arrays.asList("javascript:androidNativeInterface._trigger(\"cb7\", [\"walt\"]);",
                "javascript:androidNativeInterface._dequeueBridgeCall();"), scriptsSent());
        pageCalls("deepLink&uri=app_internal://com.pelvatix.thebe/settings");
        assertEquals(SettingsActivity.class, phone.settle().getClass());
    }

    @Test
    public void beforeThePageIsReadyTheAppAnswersNothingAndDismissClosesThePage() throws Exception {
        Constants.LOG_D = true;
        // Before loadComplete the first request gets only the dequeue line, with no callback.
        pageCalls("getNetworkStatus&callback=cb1");
        assertEquals(Arrays.asList("javascript:androidNativeInterface._dequeueBridgeCall();"), scriptsSent());
        pageCalls("getNetworkStatus&callback=cb2");
        // Index 1 because the first call's dequeue line is still at index 0; this second request
        // is answered through cb2.
        assertEquals("javascript:androidNativeInterface._trigger(\"cb2\", [\"true\"]);", scriptsSent().get(1));
        pageCalls("dismissWebView");
        assertTrue(phone.current().isFinishing());
    }

    @Test
    public void aPageOfAnotherSiteOpenedInTheViewGetsNoAnswerFromTheApp() throws Exception {
        Constants.LOG_D = true;
        WebView page = webView(phone.current().getWindow().getDecorView());
        // Reporting a page start on another site's URL; after that neither loadComplete nor
        // getSignInStatus produces any script, not even a dequeue.
        shadowOf(page).getWebViewClient().onPageStarted(page, "http://news.example/story", null);
        pageCalls("loadComplete");
        pageCalls("getSignInStatus&callback=cb7");
        assertEquals(new ArrayList<String>(), scriptsSent());
    }

    @Test
    public void theBillPdfDownloadsWithTheCookieAndOffersToOpen() throws Exception {
        pageCalls("loadComplete");
        String pdf = PersonaServer.BASE + "/persona/pages/bill.pdf?device=" + device.id;
        // The PDF address is URL-encoded because its own query (device=...) would otherwise be
        // split into separate bridge parameters.
        pageCalls("downloadFile&url=" + java.net.URLEncoder.encode(pdf, "UTF-8") + "&fileName=bill.pdf&title=My%20Bill&desc=Your%20bill");
        assertEquals("File will be downloaded in background, please check status bar for progress.",
                ((TextView) Phone.dialogView().findViewById(android.R.id.message)).getText().toString());
        // The download is only enqueued after the user confirms the dialog, so the looper is idled
        // once Ok is tapped.
        assertTrue(phone.tap("Ok"));
        shadowOf(Looper.getMainLooper()).idle();

        ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Application.DOWNLOAD_SERVICE));
        assertEquals(1, downloads.getRequestCount());
        Cursor enqueued = ((DownloadManager) app.getSystemService(Application.DOWNLOAD_SERVICE)).query(new DownloadManager.Query());
        assertTrue(enqueued.moveToFirst());
        // The request is looked up by the id the download manager reports for its one queued row.
        long id = enqueued.getLong(enqueued.getColumnIndex(DownloadManager.COLUMN_ID));
        DownloadManager.Request request = downloads.getRequest(id);
        assertEquals(pdf, shadowOf(request).getUri().toString());
        // The file is saved under webviewdownloads using the fileName the page passed.
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("/webviewdownloads/bill.pdf"));
        String cookie = null;
        for (Pair<String, String> header : shadowOf(request).getRequestHeaders())
            if (header.first.equals("Cookie"))
                cookie = header.second;
        // the web view's cookies for the file's address (none here: the sign-in cookie is bound to the carrier's domain)
        String cookies = CookieManager.getInstance().getCookie(pdf);
        // The Cookie header must equal the web view's cookies for the file's URL; no cookies means
        // an empty header value.
        assertEquals(cookies == null ? "" : cookies, cookie);

        // the system's download service tells the app the file is in
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The broadcast carries the request id so the app can match the completed download to its
        // own request.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
        String message = ((TextView) Phone.dialogView().findViewById(android.R.id.message)).getText().toString();
        assertTrue(message, message.startsWith("Sorry, we are unable to open downloaded file."));
    }
}
