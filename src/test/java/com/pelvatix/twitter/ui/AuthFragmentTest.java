/*
 * Sign-in tests for a Twitter screen opened with no account. The home-timeline link is opened by a
 * plain VIEW intent, which lands on TwitterSolver, whose page (a web view checked through its
 * shadow) loads the OAuth authorize URL. TwitterBrowser.signIn completes that page as ann, and
 * TwitterBrowser.deny cancels it. The tests then check the saved UserProfile row and the list
 * screen, the absence of a profile after cancelling, and the offline path, where the solver shows
 * a message and no page until Retry is tapped with the network restored.
 */
package com.pelvatix.twitter.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.pelvatix.activeandroid.query.Select;
import com.pelvatix.host.Phone;
import com.pelvatix.standin.TwitterServer;
import com.pelvatix.twitter.TwitterBrowser;
import com.pelvatix.twitter.TwitterSolver;
import com.pelvatix.twitter.model.UserProfile;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AuthFragmentTest {
    private static final String HOME = "app_internal://com.pelvatix.thebe/twitterhometimeline";
    private final Phone phone = new Phone(RuntimeEnvironment.getApplication());

    @After
    public void closeTheApp() {
        phone.closeAll();
    }

    @Test
    public void aTwitterScreenWithNoAccountSignsInOnTheAuthorizePageThenShowsItsTweets() throws Exception {
        TwitterServer twitter = TwitterBrowser.twitter();
        // A plain intent is used rather than TwitterBrowser.open, so the sign-in happens in this
        // test's own steps.
        phone.open(new Intent(Intent.ACTION_VIEW, Uri.parse(HOME)));
        Activity solver = TwitterBrowser.settle(phone);
        assertEquals(TwitterSolver.class, solver.getClass());
        // Only the prefix up to oauth_token= is compared, not the token value that follows it.
        assertTrue(shadowOf(TwitterBrowser.page(solver)).getLastLoadedUrl().startsWith("http://127.0.0.1:18015/oauth/authorize?oauth_token="));

        Activity list = TwitterBrowser.signIn(phone, "ann");
        assertEquals(StatusListActivity.class, list.getClass());
        UserProfile profile = new Select().from(UserProfile.class).executeSingle();
        assertEquals("ann", profile.screenName);
        // uId holds the server's numeric user id as a string.
        assertEquals(String.valueOf(twitter.user("ann").id), profile.uId);
        assertTrue(UserProfile.hasAccessToken(profile));
        assertTrue(TwitterBrowser.texts(list).contains("Anyone else watching #GameNight tonight?"));
    }

    @Test
    public void cancellingOnTheAuthorizePageCancelsTheWaitingTaskAndItsScreen() throws Exception {
        TwitterBrowser.twitter();
        phone.open(new Intent(Intent.ACTION_VIEW, Uri.parse(HOME)));
        TwitterBrowser.settle(phone);
        // deny returns no screen: the task waiting on sign-in is cancelled along with the screen
        // that started it.
        assertNull(TwitterBrowser.deny(phone));
        assertNull(new Select().from(UserProfile.class).executeSingle());
    }

    @Test
    public void offlineTheSolverAsksForTheNetworkAndRetryGoesOnToSignIn() throws Exception {
        TwitterBrowser.twitter();
        // The current network info is kept so it can be put back before Retry.
        ConnectivityManager connectivity = (ConnectivityManager) phone.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = connectivity.getActiveNetworkInfo();
        // A null active network makes the app see no connection when the solver starts.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        phone.open(new Intent(Intent.ACTION_VIEW, Uri.parse(HOME)));
        Activity solver = TwitterBrowser.settle(phone);
        assertTrue(TwitterBrowser.texts(solver).contains("No network connection. Showing saved data."));
        // While offline the solver has no page, so no authorize URL is loaded.
        assertNull(TwitterBrowser.page(solver));

        // The network must be restored before tapping Retry, or the retry would meet the same
        // offline state.
        shadowOf(connectivity).setActiveNetworkInfo(online);
        assertTrue(phone.tap("Retry"));
        assertEquals(TwitterSolver.class, TwitterBrowser.settle(phone).getClass());
        assertEquals(StatusListActivity.class, TwitterBrowser.signIn(phone, "ann").getClass());
        assertFalse(TwitterBrowser.texts(phone.current()).isEmpty());
    }
}
