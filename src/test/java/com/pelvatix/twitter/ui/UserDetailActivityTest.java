package com.pelvatix.twitter.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvatix.host.Phone;
import com.pelvatix.jibe.TaskManager;
import com.pelvatix.jibe.TaskStatusListener;
import com.pelvatix.oxygen.R;
import com.pelvatix.standin.TwitterServer;
import com.pelvatix.twitter.TwitterBrowser;
import com.pelvatix.twitter.jibe.TwitterTaskContract;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserDetailActivityTest {
    /**
     * Base URI of the profile screen. The tests append either "@" plus a screen name or a numeric
     * user id (see tappingTweetsListsAllTheUsersTweets), so both ways of addressing a user are
     * exercised.
     */
    private static final String PROFILE = "app_internal://com.pelvatix.thebe/twitteruserdetail/";
    private final Phone phone = new Phone(RuntimeEnvironment.getApplication());

    @After
    public void closeTheApp() {
        phone.closeAll();
    }

    /**
     * Throws ClassCastException if the id belongs to a view that is not a TextView, and
     * NullPointerException if no view has that id.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** sam_w with four tweets, seen by ann. */
    private TwitterServer samWithFourTweets() throws Exception {
        TwitterServer twitter = TwitterBrowser.twitter();
        // The viewing account has to exist before any screen is opened as "ann".
        twitter.signUp("ann");
        twitter.tweet("sam_w", "Coffee first.", 300);
        twitter.tweet("sam_w", "Who has a spare ticket for Saturday?", 200);
        twitter.tweet("sam_w", "Rain again in Boston.", 100);
        return twitter;
    }

    @Test
    public void aProfileShowsTheUserTheirCountsAndTheirLatestThreeTweets() throws Exception {
        samWithFourTweets();
        Activity profile = TwitterBrowser.open(phone, PROFILE + "@sam_w", "ann");
        // Checks that the profile URI resolves to this screen and not some other activity.
        assertEquals(UserDetailActivity.class, profile.getClass());
        final ViewGroup latest = (ViewGroup) profile.findViewById(R.id.user_tweet_list);
        // the latest tweets load after the profile
        assertTrue(phone.pump.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return latest.getChildCount() == 5;
            }
        }, 20000));
        List<String> texts = TwitterBrowser.texts(profile);
        assertTrue(texts.contains("Sam Wood"));
        assertTrue(texts.contains("@sam_w"));
        // Counts are compared as displayed strings. The server reports four tweets although this
        // setup posts only three.
        assertEquals("4", text(profile, R.id.tw_handle_tweets_count));
        assertEquals("1", text(profile, R.id.tw_handle_following_count));
        assertEquals("0", text(profile, R.id.tw_handle_followers_count));
        // An inactive follow button means the viewer does not yet follow this user.
        assertFalse(profile.findViewById(R.id.tw_handle_follow).isActivated());
        assertTrue(texts.contains("@ann welcome aboard! Try the #GameNight poll."));
        assertTrue(texts.contains("Who has a spare ticket for Saturday?"));
        // The absence of this tweet shows that the list is cut off rather than listing every
        // tweet.
        assertFalse(texts.contains("Coffee first."));
    }

    @Test
    public void tappingTweetsListsAllTheUsersTweets() throws Exception {
        TwitterServer twitter = samWithFourTweets();
        // This opens the profile by numeric id instead of "@handle".
        Activity profile = TwitterBrowser.open(phone, PROFILE + twitter.user("sam_w").id, "ann");
        profile.findViewById(R.id.tw_handle_tweets_1).performClick();
        // settle returns the activity the click opened, which is the user's timeline.
        Activity tweets = TwitterBrowser.settle(phone);
        assertEquals("User Timeline", tweets.getTitle());
        List<String> rows = StatusListActivityTest.rows(tweets);
        assertEquals(4, rows.size());
        // Index 3 is the last of the four rows.
        assertEquals("Coffee first.", rows.get(3));
    }

    @Test
    public void followingAndUnfollowingFromTheProfileChangeTheAccountsFollows() throws Exception {
        TwitterServer twitter = samWithFourTweets();
        Activity profile = TwitterBrowser.open(phone, PROFILE + "@sam_w", "ann");
        // The first click follows the user. After it settles, the test checks both the server's
        // relation and the button's activated state.
        profile.findViewById(R.id.tw_handle_follow).performClick();
        TwitterBrowser.settle(phone);
        assertTrue(twitter.follows("ann", "sam_w"));
        assertTrue(profile.findViewById(R.id.tw_handle_follow).isActivated());

        // The same button toggles back, and both checks flip.
        profile.findViewById(R.id.tw_handle_follow).performClick();
        TwitterBrowser.settle(phone);
        assertFalse(twitter.follows("ann", "sam_w"));
        assertFalse(profile.findViewById(R.id.tw_handle_follow).isActivated());
    }

    @Test
    public void anUnknownUserLeavesTheProfileEmpty() throws Exception {
        // Only the default seeded accounts exist, so "@nobody_here" matches no user.
        TwitterBrowser.twitter();
        Activity profile = TwitterBrowser.open(phone, PROFILE + "@nobody_here", "ann");
        // An unknown user still gets the screen: zero counts, the handle taken from the URI, and
        // no timeline rows.
        assertEquals("0", text(profile, R.id.tw_handle_tweets_count));
        assertTrue(TwitterBrowser.texts(profile).contains("@nobody_here"));
        assertEquals(0, ((ViewGroup) profile.findViewById(R.id.user_tweet_list)).getChildCount());
    }

    @Test
    public void aTimelineThatFailsIsNotRequestedAgainAndAgain() throws Exception {
        TwitterServer twitter = samWithFourTweets();
        // The first open stores the profile row that the second open starts from.
        TwitterBrowser.open(phone, PROFILE + "@sam_w", "ann");
        phone.closeAll();
        // After reset, the test expects the profile reload to fail (see the comment at the
        // assertion).
        twitter.reset();
        TaskManager.resetAllRunTimes(phone.app);
        // A one-element array lets the anonymous listener change a count captured from this
        // method.
        final int[] started = { 0 };
        TaskStatusListener counter = new TaskStatusListener() {
            @Override
            public void onStarted(Bundle data) {
                started[0]++;
            }
        };
        // Registration is static, so the finally block must remove the listener or it would keep
        // counting in later tests.
        TaskManager.registerListener(TwitterTaskContract.TASK_GET_USER_TIMELINE, counter);
        try {
            TwitterBrowser.open(phone, PROFILE + "@sam_w", "ann");
        } finally {
            TaskManager.unregisterListener(counter);
        }
        // once from the stored row as the screen opens, once more when the profile's reload fails
        assertEquals(2, started[0]);
    }
}
