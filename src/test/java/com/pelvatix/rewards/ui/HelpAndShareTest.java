/*
 * Walks the rewards referral and help screens as a member signed in through Member.signIn. Tests
 * tap labelled views through Phone and then check one of two things. One is the URL last loaded
 * into the screen's WebView, found by a depth-first search of the view tree. The other is the
 * intent the app starts, read from Robolectric's record of started activities. One test sets
 * referralDown on the member's record to check the error path.
 */
package com.pelvatix.rewards.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.pelvatix.host.Phone;
import com.pelvatix.oxygen.R;
import com.pelvatix.standin.RewardsServer;
import com.pelvatix.standin.StandIns;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HelpAndShareTest {
    private final Phone phone = new Phone(RuntimeEnvironment.getApplication());

    @After
    public void close() {
        phone.closeAll();
    }

    private void openRewardsHomeAs(String vzid) throws Exception {
        // Members open as enrolled, so MyRewardsActivity shows the rewards home rather than the
        // enroll flow.
        Member.signIn(phone, vzid, true);
        phone.open(new Intent(phone.app, MyRewardsActivity.class));
        phone.settle();
    }

    private void tap(String text) throws Exception {
        // The label is the assertion message, so a failure names the text that could not be
        // tapped.
        assertTrue(text, phone.tap(text));
        phone.settle();
    }

    private String page() {
        // Reads the last URL loaded into the first WebView on the current screen.
        return shadowOf(find(phone.current().getWindow().getDecorView())).getLastLoadedUrl();
    }

    /**
     * Searches depth-first, children in index order, and returns the first WebView met, or null
     * when the tree has none.
     */
    private static WebView find(android.view.View v) {
        if (v instanceof WebView)
            return (WebView) v;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                WebView w = find(((android.view.ViewGroup) v).getChildAt(i));
                if (w != null)
                    return w;
            }
        return null;
    }

    @Test
    public void theReferralScreenOpensTheProgramDetailsPage() throws Exception {
        openRewardsHomeAs("kim");
        tap("Refer a Friend");
        tap("Program Details");
        assertEquals(RewardsServer.BASE + "program_details.html", page());
    }

    @Test
    public void sharingTheCodeThroughThisAppStartsTheComposeWithTheMembersReferral() throws Exception {
        openRewardsHomeAs("max");
        tap("Refer a Friend");
        tap("Share Your Code");
        // The share targets include this app under its app_name, and picking it starts the in-app
        // e-mail compose.
        assertTrue(phone.tap(phone.app.getString(R.string.app_name)));
        Intent share = shadowOf(phone.app).getNextStartedActivity();
        assertEquals("app_internal://com.pelvatix.thebe/emailCompose", share.getDataString());
        String code = StandIns.rewards.member("max").referralCode;
        // The shared text holds the referral code twice: once plainly and once as the code
        // parameter of the join page.
        assertEquals("Use my code " + code + " to join: " + RewardsServer.BASE + "pages/join?code=" + code,
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aFailedReferralFetchOffersNoShare() throws Exception {
        openRewardsHomeAs("ned");
        // referralDown is set after the home has loaded, so only the referral fetch fails.
        StandIns.rewards.member("ned").referralDown = true;
        tap("Refer a Friend");
        assertEquals(phone.app.getString(R.string.raf_error_desc),
                ((TextView) Phone.dialogView().findViewById(android.R.id.message)).getText().toString());
        // With the fetch failed, there is no Share Your Code control to tap.
        assertFalse(phone.tap("Share Your Code"));
    }

    @Test
    public void helpDialsSupportAndShowsTheTerms() throws Exception {
        Member.signIn(phone, "lea", true);
        phone.open(new Intent(phone.app, HelpActivity.class));
        phone.settle();
        tap("Terms and Conditions");
        assertEquals("file:///android_asset/rewards/kobie_tc.html", page());
        // Finishing the terms screen returns to Help for the next tap.
        phone.current().finish();
        phone.settle();
        tap("Contact Us");
        // Clicking the support number starts an ACTION_DIAL intent whose data is the support tel:
        // URI.
        phone.current().findViewById(R.id.contact_us_support_number).performClick();
        Intent dial = shadowOf(phone.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:8005550199", dial.getDataString());
    }
}
