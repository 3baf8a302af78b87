/*
 * Tests of the tweet list screen, opened either by an app_internal link (home timeline, mentions,
 * favorites with a user id, search with a query) or by an explicit intent carrying a launch mode
 * and a search query. The rows helper reads the tweet texts from the adapter's cursor rows, so the
 * tests can check titles, counts and order. Further tests cover refresh, loading the next page on
 * scrolling to the end, and a refresh that fails while the stored rows stay on screen.
 */
package com.pelvatix.twitter.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ListView;

import com.pelvatix.host.Phone;
import com.pelvatix.oxygen.R;
import com.pelvatix.standin.TwitterServer;
import com.pelvatix.twitter.TwitterBrowser;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StatusListActivityTest {
    private static final String LINK = "app_internal://com.pelvatix.thebe/";
    private final Phone phone = new Phone(RuntimeEnvironment.getApplication());

    @After
    public void closeTheApp() {
        phone.closeAll();
    }

    /** The tweet texts the list holds, top to bottom (a retweet by its original's text). */
    static List<String> rows(Activity activity) {
        // The adapter is read, not the child views, so rows scrolled off screen are counted as
        // well.
        ListView list = (ListView) activity.findViewById(R.id.listView);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Cursor row = (Cursor) list.getAdapter().getItem(i);
            // When the row's retweet column is 1 the original's text (oText) is taken, so a
            // retweet row yields the text of the tweet it repeats.
            rows.add(row.getString(row.getColumnIndex(row.getInt(row.getColumnIndex("retweet")) == 1 ? "oText" : "text")));
        }
        return rows;
    }

    @Test
    public void homeTimelineShowsTheAccountsTweetsAndThoseItFollowsNewestFirst() throws Exception {
        TwitterBrowser.twitter();
        Activity home = TwitterBrowser.open(phone, LINK + "twitterhometimeline", "ann");
        assertEquals("Home Timeline", home.getTitle());
        // Seven rows, newest first: fios_tv's "Tonight at 8" at the top and "Hello from my new
        // phone!" at index 6.
        assertEquals(7, rows(home).size());
        assertEquals("Tonight at 8: the season finale of #GameNight. Who's watching?", rows(home).get(0));
        assertEquals("Hello from my new phone!", rows(home).get(6));
        assertTrue(TwitterBrowser.texts(home).contains("News Desk retweeted"));
        assertTrue(TwitterBrowser.texts(home).contains("@news_desk"));
    }

    @Test
    public void refreshShowsATweetPostedSinceWithinTheCacheTime() throws Exception {
        TwitterServer twitter = TwitterBrowser.twitter();
        Activity home = TwitterBrowser.open(phone, LINK + "twitterhometimeline", "ann");
        twitter.tweet("news_desk", "Update: the storm has passed.", 0);
        assertTrue(phone.tap("Refresh"));
        TwitterBrowser.settle(phone);
        // After the refresh, news_desk's new tweet is the first row.
        assertEquals("Update: the storm has passed.", rows(home).get(0));
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPage() throws Exception {
        final TwitterServer twitter = TwitterBrowser.twitter();
        twitter.signUp("ann");
        // Thirty extra news_desk tweets push the timeline past one page.
        for (int i = 1; i <= 30; i++)
            twitter.tweet("news_desk", "Bulletin " + i, 600 + i);
        final Activity home = TwitterBrowser.open(phone, LINK + "twitterhometimeline", "ann");
        // The first load holds 25 rows, one page.
        assertEquals(25, rows(home).size());
        ListView list = (ListView) home.findViewById(R.id.listView);
        // Selecting index 24, the last loaded row, reaches the end of the list, which starts
        // loading the next page.
        list.setSelection(24);
        // The loop waits until 37 rows are present (30 bulletins plus the 7 tweets of the first
        // test); runUntil returns false if the limit of 20000 passes first.
        assertTrue(phone.pump.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return rows(home).size() == 37;
            }
        }, 20000));
        // The oldest tweet ends up last, at index 36, once the second page is appended.
        assertEquals("Hello from my new phone!", rows(home).get(36));
    }

    @Test
    public void mentionsShowTheTweetsNamingTheAccount() throws Exception {
        TwitterServer twitter = TwitterBrowser.twitter();
        twitter.signUp("ann");
        twitter.tweet("trail_runner", "Thanks @ann, see you on the trail", 3);
        Activity mentions = TwitterBrowser.open(phone, LINK + "twittermentionstimeline", "ann");
        assertEquals("Mentions Timeline", mentions.getTitle());
        List<String> rows = rows(mentions);
        // Two rows, newest first: the mention posted here, then the welcome tweet.
        assertEquals(2, rows.size());
        assertEquals("Thanks @ann, see you on the trail", rows.get(0));
        assertEquals("@ann welcome aboard! Try the #GameNight poll.", rows.get(1));
    }

    @Test
    public void favoritesListTheTweetsTheUserFavorited() throws Exception {
        TwitterServer twitter = TwitterBrowser.twitter();
        twitter.signUp("ann");
        twitter.favorite("ann", twitter.tweetsBy("trail_runner").get(0).id);
        // The favorites link ends with ann's numeric server id.
        Activity favorites = TwitterBrowser.open(phone, LINK + "twitterfavorites/" + twitter.user("ann").id, "ann");
        assertEquals("Favorites", favorites.getTitle());
        List<String> rows = rows(favorites);
        // With the trail_runner tweet favorited here the list holds two tweets; contains is used
        // because their order is not checked.
        assertEquals(2, rows.size());
        assertTrue(rows.contains("Morning run done: 10k along the river."));
        assertTrue(rows.contains("Tomato soup weather. Recipe below #cooking"));
    }

    @Test
    public void searchingAHashtagListsItsTweetsButNotRetweets() throws Exception {
        TwitterBrowser.twitter();
        Activity search = TwitterBrowser.open(phone, LINK + "twittersearch/#GameNight", "ann");
        assertEquals("#GameNight", search.getTitle());
        List<String> rows = rows(search);
        // Three tweets carry the hashtag, with "Tonight at 8" first; retweets of them are not
        // listed.
        assertEquals(3, rows.size());
        assertEquals("Tonight at 8: the season finale of #GameNight. Who's watching?", rows.get(0));
        assertTrue(rows.contains("@ann welcome aboard! Try the #GameNight poll."));
    }

    @Test
    public void searchingTextWithAPercentSignListsItsTweets() throws Exception {
        TwitterServer twitter = TwitterBrowser.twitter();
        twitter.signUp("ann");
        twitter.tweet("news_desk", "Sofas 50% off this weekend", 5);
        Intent intent = new Intent(phone.app, StatusListActivity.class)
                .putExtra("LAUNCH_MODE_KEY", "twittersearch")
                .putExtra("SEARCH_QUERY", URLEncoder.encode("50% off", "UTF-8"))
                .putExtra("SEARCH_RESULT_COUNT_KEY", "100");
        Activity search = TwitterBrowser.open(phone, intent, "ann");
        assertEquals("50% off", search.getTitle());
        assertEquals(1, rows(search).size());
        assertEquals("Sofas 50% off this weekend", rows(search).get(0));
    }

    @Test
    public void aServerErrorShowsAToastAndKeepsTheListItHas() throws Exception {
        TwitterServer twitter = TwitterBrowser.twitter();
        Activity home = TwitterBrowser.open(phone, LINK + "twitterhometimeline", "ann");
        // After twitter.reset() the refresh request fails on the server.
        twitter.reset();
        // Earlier toasts are cleared so the latest toast comes from this refresh.
        ShadowToast.reset();
        assertTrue(phone.tap("Refresh"));
        TwitterBrowser.settle(phone);
        assertEquals("Unable process your request, Please try again later", ShadowToast.getTextOfLatestToast());
        // The seven rows loaded before the failure are still listed.
        assertEquals(7, rows(home).size());
    }
}
