/*
 * Robolectric tests of the user list screens opened from a profile's follower and following
 * counts. They cover paging of the follower list and the per-row follow toggle. users reads screen
 * names from the list's adapter, so it counts every loaded row. row searches only the children
 * currently laid out, which is why the tests scroll and settle before calling it. Each test uses
 * the TwitterServer seeded by TwitterBrowser.twitter() plus its own additions.
 */
package com.pelvatix.twitter.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvatix.host.Phone;
import com.pelvatix.oxygen.R;
import com.pelvatix.standin.TwitterServer;
import com.pelvatix.twitter.TwitterBrowser;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserListActivityTest {
    private static final String PROFILE = "app_internal://com.pelvatix.thebe/twitteruserdetail/";
    private final Phone phone = new Phone(RuntimeEnvironment.getApplication());

    @After
    public void closeTheApp() {
        phone.closeAll();
    }

    /** The screen names listed, top to bottom. */
    private static List<String> users(Activity activity) {
        // Reads each adapter item as a Cursor and takes its "screenName" column. This counts rows
        // that are loaded but scrolled off screen.
        ListView list = (ListView) activity.findViewById(R.id.listView);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Cursor row = (Cursor) list.getAdapter().getItem(i);
            names.add(row.getString(row.getColumnIndex("screenName")));
        }
        return names;
    }

    /** The row showing @name, among those on screen. */
    private static View row(Activity activity, String name) {
        ListView list = (ListView) activity.findViewById(R.id.listView);
        // Only the child views on screen are searched, so a loaded row outside the visible area is
        // not found here.
        for (int i = 0; i < list.getChildCount(); i++)
            if (((TextView) list.getChildAt(i).findViewById(com.pelvatix.sso.R.id.text2)).getText().toString().equals("@" + name))
                return list.getChildAt(i);
        // Throwing AssertionError fails the test with the missing handle named.
        throw new AssertionError("no row for @" + name);
    }

    @Test
    public void followersArePagedAndShowWhetherTheAccountFollowsThem() throws Exception {
        TwitterServer twitter = TwitterBrowser.twitter();
        twitter.signUp("ann");
        // Worked count: these 25 followers plus the two seeded followers checked at the end (sam_w
        // and chef_lena) give the 27 asserted below.
        for (int i = 1; i <= 25; i++) {
            twitter.addUser("fan" + i, "Fan " + i);
            twitter.follow("fan" + i, "ann");
        }
        Activity profile = TwitterBrowser.open(phone, PROFILE + "@ann", "ann");
        assertEquals("27", ((TextView) profile.findViewById(R.id.tw_handle_followers_count)).getText().toString());
        profile.findViewById(R.id.tw_handle_followers_1).performClick();
        final Activity followers = TwitterBrowser.settle(phone);
        assertEquals("Followers", followers.getTitle());
        // Only the first page of 20 is loaded at first.
        assertEquals(20, users(followers).size());
        ((ListView) followers.findViewById(R.id.listView)).setSelection(19);
        // Selecting row 19, the last of the first page, makes the list load the rest. The wait
        // ends when all 27 rows are present, that is 20 + 7.
        assertTrue(phone.pump.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return users(followers).size() == 27;
            }
        }, 20000));
        TwitterBrowser.settle(phone);
        ((ListView) followers.findViewById(R.id.listView)).setSelection(26);
        // Scrolling to row 26 and settling lays out the last rows, so row() can find the two
        // seeded followers.
        TwitterBrowser.settle(phone);
        assertTrue(users(followers).contains("sam_w"));
        // An activated image2 marks a listed user whom the account follows. The account follows
        // chef_lena but not sam_w.
        assertTrue(row(followers, "chef_lena").findViewById(R.id.image2).isActivated());
        assertFalse(row(followers, "sam_w").findViewById(R.id.image2).isActivated());
    }

    @Test
    public void unfollowingFromTheFollowingListChangesTheAccountsFollows() throws Exception {
        TwitterServer twitter = TwitterBrowser.twitter();
        // With only the seeded data, the account follows three users.
        Activity profile = TwitterBrowser.open(phone, PROFILE + "@ann", "ann");
        profile.findViewById(R.id.tw_handle_following_1).performClick();
        Activity following = TwitterBrowser.settle(phone);
        assertEquals("Friends", following.getTitle());
        assertEquals(3, users(following).size());
        // Tapping image2 on a followed row unfollows that user.
        row(following, "news_desk").findViewById(R.id.image2).performClick();
        TwitterBrowser.settle(phone);
        assertFalse(twitter.follows("ann", "news_desk"));
        assertFalse(row(following, "news_desk").findViewById(R.id.image2).isActivated());
        // Only the tapped row changes; the other followed rows stay activated.
        assertTrue(row(following, "fios_tv").findViewById(R.id.image2).isActivated());
    }
}
