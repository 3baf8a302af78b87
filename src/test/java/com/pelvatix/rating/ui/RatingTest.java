/*
 * Drives the start-up rating flow through Phone. Each test signs in past the EULA and seeds
 * RatingConfig's preferences with which launch this is, how long ago the first launch was and any
 * earlier in-app rating. It then starts the launcher and checks where start-up comes to rest. A
 * tenth launch with the first launch 300000 s back goes through AppSolver's rating form, whose
 * Submit records feedback before the dashboard. An earlier launch or a recent first launch goes
 * straight to PersonaActivity, and an eleventh launch after a rating of 5 shows the store prompt
 * there.
 */
package com.pelvatix.rating.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.pelvatix.host.Phone;
import com.pelvatix.oxygen.R;
import com.pelvatix.persona.BehindTheGates;
import com.pelvatix.persona.ui.PersonaActivity;
import com.pelvatix.rating.RatingConfig;
import com.pelvatix.standin.StandIns;
import com.pelvatix.thebe.util.AppSolver;
import com.pelvatix.thebe.util.AppUtil;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RatingTest {
    /**
     * JUnit builds a new RatingTest for each test, so app and phone are fresh per test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final Phone phone = new Phone(app);

    @After
    public void closeScreens() {
        phone.closeAll();
    }

    @Before
    public void signInPastTheEula() throws Exception {
        // Runs before every test, so each launch starts signed in with the EULA accepted, and only
        // the rating preferences vary between tests.
        BehindTheGates.signIn(phone, "rita");
        AppUtil.setEulaAccepted(app);
    }

    /** This start is the app's launches-th of this version, the first one long enough ago. */
    private void startedBefore(int launches, float inAppRating) {
        // Stores launches - 1 as the start count, so the coming launch is number launches: 10
        // stores 9. The first-launch date is kept in seconds, 5000 * 60 = 300000 s (about 83
        // hours) back. commit() writes synchronously, so the values are in place before phone.open
        // starts the app.
        RatingConfig.getPrefEditor(app).edit().putInt(RatingConfig.getStartCountPref(app), launches - 1)
                .putLong(RatingConfig.PREF_APP_DATE, System.currentTimeMillis() / 1000 - 5000 * 60)
                .putFloat(RatingConfig.PREF_IN_APP_RATING, inAppRating).commit();
    }

    /**
     * Reads the message text of the dialog Phone.dialogView returns; it serves the thank-you, the
     * missing-stars and the store prompts.
     */
    private static String message() {
        return ((TextView) Phone.dialogView().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void theTenthStartAsksForARatingAndSubmitSendsTheFeedback() throws Exception {
        startedBefore(10, -1f);
        phone.open(phone.launcherIntent());
        // settle returns the activity start-up rests on; a tenth launch rests on AppSolver with
        // the rating e-mail field hidden.
        Activity solver = phone.settle();
        assertEquals(AppSolver.class, solver.getClass());
        assertEquals(View.GONE, solver.findViewById(R.id.rating_email).getVisibility());

        ((RatingBar) solver.findViewById(R.id.ratingBar1)).setRating(4);
        ((EditText) solver.findViewById(R.id.rating_comment)).setText("Bill tile & due date <3");
        // A comment holding & and < checks that the text arrives unchanged in the sent Feedback
        // entry.
        assertTrue(phone.tap("Submit"));
        phone.settle();
        List<Map<String, String>> sent = StandIns.misc.feedback.from("rita");
        assertEquals(1, sent.size());
        assertEquals("4", sent.get(0).get("Stars"));
        assertEquals("Bill tile & due date <3", sent.get(0).get("Feedback"));
        // Stars arrives as the string "4", and AppID is sent as "14" with the feedback.
        assertEquals("14", sent.get(0).get("AppID"));
        assertEquals("Thank you for your feedback.", message());

        // the start-up goes on past the rating, to the dashboard
        assertTrue(phone.tap("OK"));
        assertEquals(PersonaActivity.class, phone.settle().getClass());
    }

    @Test
    public void submitWithoutStarsAsksForThemAndSendsNothing() throws Exception {
        startedBefore(10, -1f);
        phone.open(phone.launcherIntent());
        phone.settle();
        // No star is set on the bar, so Submit must be refused before anything is sent.
        assertTrue(phone.tap("Submit"));
        phone.settle();
        assertEquals("Please choose a star rating.", message());
        assertEquals(0, StandIns.misc.feedback.from("rita").size());
    }

    @Test
    public void theNinthStartDoesNotAsk() throws Exception {
        // The start count is 8, so this is the ninth launch, one short of the tenth that asks.
        startedBefore(9, -1f);
        phone.open(phone.launcherIntent());
        assertEquals(PersonaActivity.class, phone.settle().getClass());
        // Checking phone.opened, not only the resting screen, shows that start-up never passed
        // through the rating form.
        assertTrue(!phone.opened.contains(AppSolver.class));
    }

    @Test
    public void aTenthStartTwoHoursAfterTheFirstDoesNotAsk() throws Exception {
        startedBefore(10, -1f);
        // Overwrites only the first-launch date, 2 * 3600 = 7200 s back against 300000 s
        // elsewhere, so this tenth launch comes too soon after the first.
        RatingConfig.getPrefEditor(app).edit().putLong(RatingConfig.PREF_APP_DATE, System.currentTimeMillis() / 1000 - 2 * 3600).commit();
        phone.open(phone.launcherIntent());
        assertEquals(PersonaActivity.class, phone.settle().getClass());
        assertTrue(!phone.opened.contains(AppSolver.class));
    }

    @Test
    public void aGoodRatingLeadsToTheStorePromptOnTheDashboard() throws Exception {
        // An eleventh launch with an earlier in-app rating of 5 skips the form, and the dashboard
        // shows the store prompt instead.
        startedBefore(11, 5f);
        phone.open(phone.launcherIntent());
        Activity dash = phone.settle();
        assertEquals(PersonaActivity.class, dash.getClass());
        assertEquals("Enjoying the app? Please rate it in the store.", message());
        assertTrue(phone.tap("Rate My FiOS"));
        // Runs the main looper so the start caused by the click is recorded before
        // getNextStartedActivity reads it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=com.pelvatix.oxygen", shadowOf(app).getNextStartedActivity().getDataString());
        // Tapping the prompt's button also sets PREF_MARKET_RATED.
        assertTrue(RatingConfig.getPrefEditor(app).getBoolean(RatingConfig.PREF_MARKET_RATED, false));
    }
}
