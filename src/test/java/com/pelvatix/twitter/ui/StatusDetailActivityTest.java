/*
 * Tests of the tweet detail screen. openTonightAt8 opens ann's home timeline, taps the second row
 * and returns the StatusDetailActivity it leads to, so every test starts on fios_tv's "Tonight at
 * 8" tweet. The first test checks the author, text, counts and button states as shown. The others
 * tap the retweet, favorite or follow action, settle, and check the TwitterServer's state together
 * with the button's activated flag and the count text. Each action is tapped a second time to
 * check the undo, and a last test makes the server reject the retweet and checks that the screen
 * shows no change.
 */
package com.pelvatix.twitter.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvatix.host.Phone;
import com.pelvatix.oxygen.R;
import com.pelvatix.standin.TwitterServer;
import com.pelvatix.twitter.TwitterBrowser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StatusDetailActivityTest {
    private final Phone phone = new Phone(RuntimeEnvironment.getApplication());

    @After
    public void closeTheApp() {
        phone.closeAll();
    }

    /** Opens the home timeline as ann and taps the row of fios_tv's "Tonight at 8" tweet (the second row). */
    private Activity openTonightAt8() throws Exception {
        Activity home = TwitterBrowser.open(phone, "app_internal://com.pelvatix.thebe/twitterhometimeline", "ann");
        ListView list = (ListView) home.findViewById(R.id.listView);
        // performClick returns true only when the row handled the click, so a row with no click
        // handling fails here.
        assertTrue(list.getChildAt(1).performClick());
        Activity detail = TwitterBrowser.settle(phone);
        assertEquals(StatusDetailActivity.class, detail.getClass());
        return detail;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void tappingATweetShowsItWithItsAuthorCountsAndFollowState() throws Exception {
        TwitterBrowser.twitter();
        Activity detail = openTonightAt8();
        assertEquals("FiOS TV", text(detail, com.pelvatix.sso.R.id.text1));
        assertEquals("@fios_tv", text(detail, com.pelvatix.sso.R.id.text2));
        assertEquals("Tonight at 8: the season finale of #GameNight. Who's watching?", text(detail, com.pelvatix.sso.R.id.text3));
        // Counts are compared as the text the screen shows: one retweet and no favorites before
        // any action.
        assertEquals("1", text(detail, R.id.retweet_count));
        assertEquals("0", text(detail, R.id.favorite_count));
        // An activated follow button means ann already follows fios_tv, so the first tap on it in
        // the follow test unfollows.
        assertTrue(detail.findViewById(R.id.action_follow).isActivated());
        assertFalse(detail.findViewById(R.id.action_retweet).isActivated());
    }

    @Test
    public void retweetingAndUndoingChangeTheAccountsTweets() throws Exception {
        TwitterServer twitter = TwitterBrowser.twitter();
        Activity detail = openTonightAt8();
        // The first of fios_tv's tweets on the server is the one shown on the screen.
        long original = twitter.tweetsBy("fios_tv").get(0).id;
        detail.findViewById(R.id.action_retweet).performClick();
        TwitterBrowser.settle(phone);
        // The retweet becomes ann's newest tweet, pointing at the original, and the shown count
        // rises from 1 to 2.
        assertEquals(original, twitter.tweetsBy("ann").get(0).retweetOf);
        assertTrue(detail.findViewById(R.id.action_retweet).isActivated());
        assertEquals("2", text(detail, R.id.retweet_count));

        detail.findViewById(R.id.action_retweet).performClick();
        TwitterBrowser.settle(phone);
        // After the undo, ann's newest tweet no longer has a retweetOf id (it is -1), and the
        // count is back to 1.
        assertEquals(-1, twitter.tweetsBy("ann").get(0).retweetOf);
        assertFalse(detail.findViewById(R.id.action_retweet).isActivated());
        assertEquals("1", text(detail, R.id.retweet_count));
    }

    @Test
    public void favoritingAndUnfavoritingChangeTheAccountsFavorites() throws Exception {
        TwitterServer twitter = TwitterBrowser.twitter();
        Activity detail = openTonightAt8();
        long original = twitter.tweetsBy("fios_tv").get(0).id;
        detail.findViewById(R.id.action_favorite).performClick();
        TwitterBrowser.settle(phone);
        // A favorite is checked on the server by account and tweet id, and the shown count goes
        // from 0 to 1.
        assertTrue(twitter.favorited("ann", original));
        assertTrue(detail.findViewById(R.id.action_favorite).isActivated());
        assertEquals("1", text(detail, R.id.favorite_count));

        detail.findViewById(R.id.action_favorite).performClick();
        TwitterBrowser.settle(phone);
        assertFalse(twitter.favorited("ann", original));
        assertFalse(detail.findViewById(R.id.action_favorite).isActivated());
        assertEquals("0", text(detail, R.id.favorite_count));
    }

    @Test
    public void unfollowingAndFollowingTheAuthorChangeTheAccountsFollows() throws Exception {
        TwitterServer twitter = TwitterBrowser.twitter();
        Activity detail = openTonightAt8();
        detail.findViewById(R.id.action_follow).performClick();
        TwitterBrowser.settle(phone);
        // The first tap unfollows, because the button starts activated.
        assertFalse(twitter.follows("ann", "fios_tv"));
        assertFalse(detail.findViewById(R.id.action_follow).isActivated());

        detail.findViewById(R.id.action_follow).performClick();
        TwitterBrowser.settle(phone);
        assertTrue(twitter.follows("ann", "fios_tv"));
        assertTrue(detail.findViewById(R.id.action_follow).isActivated());
    }

    @Test
    public void aRetweetRejectedByTheServerLeavesTheTweetAsItWas() throws Exception {
        TwitterServer twitter = TwitterBrowser.twitter();
        Activity detail = openTonightAt8();
        // The original tweet's author is changed on the server to ann, so the retweet request
        // fails; the screen must keep the inactive button and a count of 1.
        twitter.tweetsBy("fios_tv").get(0).userId = twitter.user("ann").id;
        detail.findViewById(R.id.action_retweet).performClick();
        TwitterBrowser.settle(phone);
        assertFalse(detail.findViewById(R.id.action_retweet).isActivated());
        assertEquals("1", text(detail, R.id.retweet_count));
    }
}
