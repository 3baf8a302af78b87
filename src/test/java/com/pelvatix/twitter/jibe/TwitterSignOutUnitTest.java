/*
 * Sign-out tests: each signs in through SignedIn.as, opens the home timeline as ann so its 7
 * tweets are stored, closes every screen, requests a sign-out task and settles before checking the
 * tables. The app-wide TASK_USER_SIGNOUT must end the SSO login and empty UserProfile,
 * TwitterStatus, TwitterUser and HomeTwitterStatus. The Twitter-only TASK_TWITTER_SIGNOUT is
 * checked on the two status tables alone.
 */
package com.pelvatix.twitter.jibe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelvatix.activeandroid.query.Select;
import com.pelvatix.host.Phone;
import com.pelvatix.jibe.TaskManager;
import com.pelvatix.sso.SignedIn;
import com.pelvatix.sso.SsoClient;
import com.pelvatix.thebe.util.AppTaskContract;
import com.pelvatix.twitter.TwitterBrowser;
import com.pelvatix.twitter.model.HomeTwitterStatus;
import com.pelvatix.twitter.model.TwitterStatus;
import com.pelvatix.twitter.model.TwitterUser;
import com.pelvatix.twitter.model.UserProfile;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TwitterSignOutUnitTest {
    private final Phone phone = new Phone(RuntimeEnvironment.getApplication());

    @After
    public void closeTheApp() {
        phone.closeAll();
    }

    @Test
    public void signingOutOfTheAppWipesTheTwitterAccountAndEverythingItRead() throws Exception {
        TwitterBrowser.twitter();
        SignedIn.as(phone.app, "ann@example.com", "secret1");
        TwitterBrowser.open(phone, "app_internal://com.pelvatix.thebe/twitterhometimeline", "ann");
        // The 7 stored rows prove the tables held data, so the emptiness checks after sign-out
        // show a real wipe.
        assertEquals(7, new Select().from(HomeTwitterStatus.class).execute().size());
        // Screens are closed before the request, so the sign-out task runs with no activity open.
        phone.closeAll();

        TaskManager.requestTaskExecution(phone.app, AppTaskContract.TASK_USER_SIGNOUT);
        TwitterBrowser.settle(phone);
        assertFalse(SsoClient.isLoggedIn(phone.app));
        assertTrue(new Select().from(UserProfile.class).execute().isEmpty());
        assertTrue(new Select().from(TwitterStatus.class).execute().isEmpty());
        assertTrue(new Select().from(TwitterUser.class).execute().isEmpty());
        assertTrue(new Select().from(HomeTwitterStatus.class).execute().isEmpty());
    }

    @Test
    public void signingOutOfTwitterAloneWipesWhatItRead() throws Exception {
        TwitterBrowser.twitter();
        SignedIn.as(phone.app, "ann@example.com", "secret1");
        TwitterBrowser.open(phone, "app_internal://com.pelvatix.thebe/twitterhometimeline", "ann");
        assertEquals(7, new Select().from(HomeTwitterStatus.class).execute().size());
        phone.closeAll();

        TaskManager.requestTaskExecution(phone.app, TwitterTaskContract.TASK_TWITTER_SIGNOUT);
        TwitterBrowser.settle(phone);
        // Only the status tables are checked here; the SSO login and UserProfile are not asserted
        // after a Twitter-only sign-out.
        assertTrue(new Select().from(TwitterStatus.class).execute().isEmpty());
        assertTrue(new Select().from(HomeTwitterStatus.class).execute().isEmpty());
    }
}
