/*
 * Checks the rewards sub-screens reached from an enrolled member's home: the points summary with
 * its history and expiring points, the earn-points offers, the referral code and the help FAQ.
 * home either signs a member in, or takes one already signed in whose record the test has just
 * changed, and opens MyRewardsActivity. tap clicks a label and settles, and shows searches the
 * current view tree for a TextView with exactly the given text.
 */
package com.pelvatix.rewards.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.pelvatix.host.Phone;
import com.pelvatix.oxygen.R;
import com.pelvatix.standin.RewardsServer;
import com.pelvatix.thebe.activity.WebViewActivity;

import java.util.Date;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PointsAndInfoTest {
    private final Phone phone = new Phone(RuntimeEnvironment.getApplication());

    @After
    public void close() {
        phone.closeAll();
    }

    private String text(int id) {
        return ((TextView) phone.current().findViewById(id)).getText().toString();
    }

    private RewardsServer.Member home(String vzid) throws Exception {
        return home(Member.signIn(phone, vzid, true));
    }

    /**
     * Opens the home after the caller has edited the member's record, so the screens load the
     * edited data.
     */
    private RewardsServer.Member home(RewardsServer.Member member) throws Exception {
        phone.open(new Intent(phone.app, MyRewardsActivity.class));
        phone.settle();
        return member;
    }

    private void tap(String text) throws Exception {
        // The label doubles as the assertion message, naming any text that could not be tapped.
        assertTrue(text, phone.tap(text));
        phone.settle();
    }

    private boolean shows(String text) {
        return find(phone.current().getWindow().getDecorView(), text);
    }

    /**
     * Searches depth-first and matches only whole text equal to the given string, so "1,000 pts."
     * does not match "11,000 pts.".
     */
    private static boolean find(android.view.View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
            return true;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
                if (find(((android.view.ViewGroup) v).getChildAt(i), text))
                    return true;
        return false;
    }

    @Test
    public void theSummaryHistoryAndExpiringPointsShowTheMembersActivity() throws Exception {
        RewardsServer.Member hal = Member.signIn(phone, "hal", true);
        // The 400-point redemption is added before the home loads.
        hal.redemptions.add(new RewardsServer.Entry(950, "Movie ticket", 400, new Date()));
        home(hal);
        tap("Current points");
        assertEquals(RewardsSummaryActivity.class, phone.current().getClass());
        // Current points drop by the redemption, 1,500 - 400 = 1,100, while lifetime points stay
        // at 1,500.
        assertEquals("1,100", text(R.id.current_points));
        assertEquals("1,500", text(R.id.lifetime_points));
        assertEquals(new java.text.SimpleDateFormat("MM/dd/yyyy").format(hal.memberSince), text(R.id.member_since));

        tap("Points History");
        assertTrue(shows("Paid your bill online") && shows("1,000 pts."));
        assertTrue(shows("Movie ticket") && shows("400 pts."));
        // Finishing the history screen returns to the summary for the Expiring Points tap.
        phone.current().finish();
        phone.settle();
        tap("Expiring Points");
        assertTrue(shows("500 pts."));
        // The expiry date is member-since plus 365 days. 365L * 86400000L keeps the product,
        // 31,536,000,000 ms, in long range, where an int multiply would overflow.
        assertTrue(shows(new java.text.SimpleDateFormat("MMMM dd, yyyy", java.util.Locale.US)
                .format(new Date(hal.memberSince.getTime() + 365L * 86400000L))));
    }

    @Test
    public void offersShowWhatIsDoneAndOpenTheRest() throws Exception {
        home("ida");
        tap("Earn Points");
        assertEquals(EarnPointsActivity.class, phone.current().getClass());
        assertTrue(shows("Completed")); // bill paid: reward 101 matches the offer's actionId
        tap("Complete now");
        assertEquals(WebViewActivity.class, phone.current().getClass());
        // The offer's page URL reaches WebViewActivity in the httpurl extra.
        assertEquals(RewardsServer.BASE + "pages/events", phone.current().getIntent().getStringExtra("httpurl"));
    }

    @Test
    public void afterARotationTheOtherWaysTabStillListsTheOtherWays() throws Exception {
        home("eve");
        // Built through ActivityController so that recreate mimics a rotation; the test tears the
        // activity down at the end.
        ActivityController<EarnPointsActivity> earn = Robolectric.buildActivity(EarnPointsActivity.class).setup();
        phone.settle();
        earn.recreate();
        phone.settle();
        // After recreation the other-ways list still holds the Refer a friend entry.
        assertTrue(find(earn.get().getWindow().getDecorView(), "Refer a friend"));
        earn.pause().stop().destroy();
    }

    @Test
    public void referralShowsTheMembersCodeAndHelpListsTheFaq() throws Exception {
        home("joe");
        tap("Refer a Friend");
        assertEquals(com.pelvatix.standin.StandIns.rewards.member("joe").referralCode, text(R.id.invitation_code));
        phone.current().finish();
        phone.settle();
        tap("Help");
        // The FAQ opens from Help, and its list has three question groups.
        tap("FAQ");
        ExpandableListView list = (ExpandableListView) phone.current().findViewById(R.id.faq_list);
        assertEquals(3, list.getExpandableListAdapter().getGroupCount());
        assertTrue(shows("When do my points expire?"));
    }
}
