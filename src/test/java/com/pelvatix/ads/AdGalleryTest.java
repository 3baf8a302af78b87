package com.pelvatix.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.VideoView;

import com.pelvatix.host.Phone;
import com.pelvatix.persona.BehindTheGates;
import com.pelvatix.standin.MiscServer;
import com.pelvatix.standin.StandIns;
import com.pelvatix.thebe.activity.WebViewActivity;
import com.pelvatix.thebe.util.MediaPlayerActivity;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AdGalleryTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Phone phone = new Phone(app);
    private AdGallery gallery;

    @After
    public void closeScreens() {
        phone.closeAll();
    }

    @Before
    public void openTheDashboardsBannerTile() throws Exception {
        BehindTheGates.signIn(phone, "ada").portrait = new String[][] { { "20" } };
        // Without an entry the count reads null until the gallery fetches, so the later check for
        // 1 counts only this test's fetch.
        StandIns.misc.ads.fetches.remove(app.getPackageName());
        Activity dash = BehindTheGates.openDashboard(phone);
        gallery = find(dash.getWindow().getDecorView(), AdGallery.class);
        // the feed is read on the gallery's own worker thread
        assertTrue(phone.pump.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return gallery.getAdapter() != null;
            }
        }, 20000));
    }

    /**
     * Depth-first search that starts with the view itself; returns the first match in child order,
     * or null when the subtree has none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view))
            return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Taps the thumbnail of this ad and returns the interstitial page the dialog shows, loaded. */
    private WebView tapAd(String id) {
        for (int position = 0; position < gallery.getAdapter().getCount(); position++) {
            AdItem ad = (AdItem) gallery.getAdapter().getItem(position);
            // The "?" ends the id, so "speed" matches /pages/speed?... but not
            // /pages/speed-offer?....
            if (ad.webUrl.contains("/pages/" + id + "?")) {
                // performItemClick returns true only when an item click listener ran, so the
                // assertion fails if the gallery ignores the tap.
                View thumbnail = gallery.getAdapter().getView(position, null, gallery);
                assertTrue(gallery.performItemClick(thumbnail, position, 0));
                Dialog dialog = ShadowDialog.getLatestDialog();
                assertTrue(dialog.isShowing());
                WebView page = find(dialog.getWindow().getDecorView(), WebView.class);
                assertEquals(ad.webUrl, shadowOf(page).getLastLoadedUrl());
                // Robolectric's WebView loads nothing, so the page's finish callback is called by
                // hand before the test drives the page.
                shadowOf(page).getWebViewClient().onPageFinished(page, ad.webUrl);
                return page;
            }
        }
        throw new AssertionError("no ad " + id);
    }

    @Test
    public void theBannerTileShowsTheFeedsAdsAndAnAdsLinkOpensInTheAppsBrowser() throws Exception {
        assertEquals(3, gallery.getAdapter().getCount());
        // Exactly one fetch for this package, since setUp cleared the count.
        assertEquals(Integer.valueOf(1), StandIns.misc.ads.fetches.get(app.getPackageName()));
        AdItem first = (AdItem) gallery.getAdapter().getItem(0);
        assertTrue(first.imgUrl.startsWith(MiscServer.BASE + "/ads/images/"));

        WebView page = tapAd("speed");
        String offer = MiscServer.BASE + "/ads/pages/speed-offer?intWV=1";
        // true means the client takes the intWV=1 link itself; it then opens in WebViewActivity
        // with the same URL.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, offer));
        Activity browser = phone.settle();
        assertEquals(WebViewActivity.class, browser.getClass());
        assertEquals(offer, shadowOf(find(browser.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl());
    }

    @Test
    public void aLaunchLinkForAMissingAppOpensItsStorePage() throws Exception {
        WebView page = tapAd("remote");
        // For an app that is missing, the launch link turns into the store's details page for it;
        // getNextStartedActivity reads that intent without running it.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "launch://com.pelvatix.remote"));
        assertEquals("market://details?id=com.pelvatix.remote", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void thePagesVideoPlaysInTheMediaPlayer() throws Exception {
        WebView page = tapAd("monitor");
        Object bridge = shadowOf(page).getJavascriptInterface("interstitial");
        // The bridge is only known as an Object here, so its method is found by name;
        // setAccessible lets the call through even when the bridge's class is not public.
        Method play = bridge.getClass().getMethod("launchActionViewIntent", String.class);
        play.setAccessible(true);
        String video = MiscServer.BASE + "/ads/video/monitor.mp4";
        play.invoke(bridge, video);
        // Runs what the bridge posted to the main looper before looking for the player.
        shadowOf(Looper.getMainLooper()).idle();
        Activity player = phone.settle();
        assertEquals(MediaPlayerActivity.class, player.getClass());
        assertEquals(video, shadowOf(find(player.getWindow().getDecorView(), VideoView.class)).getVideoURIString());
    }

    @Test
    public void aVideoTheViewerPausedStaysPausedWhenTheyComeBack() throws Exception {
        WebView page = tapAd("monitor");
        Object bridge = shadowOf(page).getJavascriptInterface("interstitial");
        Method play = bridge.getClass().getMethod("launchActionViewIntent", String.class);
        play.setAccessible(true);
        play.invoke(bridge, MiscServer.BASE + "/ads/video/monitor.mp4");
        shadowOf(Looper.getMainLooper()).idle();
        Activity player = phone.settle();
        VideoView video = find(player.getWindow().getDecorView(), VideoView.class);
        assertTrue(video.isPlaying());

        // a while in, the viewer pauses the video, then locks the phone and unlocks it
        video.seekTo(12000);
        video.pause();
        Instrumentation screen = new Instrumentation();
        screen.callActivityOnPause(player);
        screen.callActivityOnResume(player);
        assertFalse(video.isPlaying());
    }

    @Test
    public void aFeedYoungerThanADayComesFromTheCache() throws Exception {
        // Opens a second dashboard; the wait needs a gallery other than the first one, which
        // already has its adapter.
        final AdGallery second = find(BehindTheGates.openDashboard(phone).getWindow().getDecorView(), AdGallery.class);
        assertTrue(phone.pump.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return second != gallery && second.getAdapter() != null;
            }
        }, 20000));
        assertEquals(3, second.getAdapter().getCount());
        // Still one fetch: the second gallery's three ads came without another request to the
        // server.
        assertEquals(Integer.valueOf(1), StandIns.misc.ads.fetches.get(app.getPackageName()));
    }
}
