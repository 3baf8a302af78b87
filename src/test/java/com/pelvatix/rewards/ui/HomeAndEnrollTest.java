/*
 * Covers the rewards home for enrolled members and the enroll flow for those who are not, signing
 * each member in through Member.signIn with the wanted enrolled state. Home tests check the
 * thousands separators in the point total and the banner. Enroll tests go from MyRewardsActivity,
 * which lands on EnrollActivity for a non-member, through the learn pages to the form. They tick
 * the terms and pick a birthday in the date picker. They then read the age label, the Enroll
 * button state, and what the member's RewardsServer record received.
 */
package com.pelvatix.rewards.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.pelvatix.host.Phone;
import com.pelvatix.oxygen.R;
import com.pelvatix.standin.RewardsServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeAndEnrollTest {
    private final Phone phone = new Phone(RuntimeEnvironment.getApplication());

    @After
    public void close() {
        phone.closeAll();
    }

    private String text(int id) {
        return ((TextView) phone.current().findViewById(id)).getText().toString();
    }

    @Test
    public void homeShowsTheBalanceAndTheBanners() throws Exception {
        Member.signIn(phone, "ann", true);
        phone.open(new Intent(phone.app, MyRewardsActivity.class));
        phone.settle();
        assertEquals(MyRewardsActivity.class, phone.current().getClass());
        // The starting balance reads 1,500, with a comma before the last three digits.
        assertEquals("1,500", text(R.id.total_points_for_event_info));
        assertEquals("Refer a friend and you both get 250 points", text(R.id.refer_a_friend_details));
        // the banner image was fetched from the summary's img URL and replaced the placeholder
        assertEquals(1, ((ViewFlipper) phone.current().findViewById(R.id.vf_earn_points)).getDisplayedChild());
    }

    @Test
    public void aBalanceOfMillionsShowsASeparatorBetweenEachGroupOfThreeDigits() throws Exception {
        RewardsServer.Member liz = Member.signIn(phone, "liz", true);
        // Adding 1,233,067 to the starting 1,500 gives 1,234,567, a seven-digit total that needs
        // two separators.
        liz.rewards.add(new RewardsServer.Entry(990, "Grand prize", 1233067, new java.util.Date()));
        phone.open(new Intent(phone.app, MyRewardsActivity.class));
        phone.settle();
        assertEquals("1,234,567", text(R.id.total_points_for_event_info));
    }

    /** Goes from the home screen (not enrolled) through the learn pages to the enroll form. */
    private void openForm() throws Exception {
        phone.open(new Intent(phone.app, MyRewardsActivity.class));
        phone.settle();
        // A member who is not enrolled is sent from MyRewardsActivity to EnrollActivity.
        assertEquals(EnrollActivity.class, phone.current().getClass());
        // Each pass tries ENROLL first and taps NEXT only when ENROLL is absent, for at most six
        // passes. The loop stops right after a successful ENROLL tap, so the settle below lets the
        // form open.
        for (int i = 0; i < 6 && !phone.tap("ENROLL"); i++) {
            phone.tap("NEXT");
            phone.settle();
        }
        phone.settle();
        // The terms box is ticked before any birthday is picked.
        phone.current().findViewById(R.id.check_terms).performClick();
    }

    @Test
    public void theLearnPageStillShowsAfterARotation() throws Exception {
        Member.signIn(phone, "dan", false);
        // Built through ActivityController rather than phone.open so that recreate can mimic a
        // rotation; the test ends the activity's lifecycle itself.
        ActivityController<EnrollActivity> enroll = Robolectric.buildActivity(EnrollActivity.class).setup();
        phone.settle();
        enroll.recreate();
        phone.settle();
        assertEquals("ENROLL", ((TextView) enroll.get().findViewById(R.id.learn_next)).getText().toString());
        enroll.pause().stop().destroy();
    }

    private void pickBirthday(int year, int month, int day) {
        // Clicking the month field opens the DatePickerDialog, whose month argument is zero-based,
        // so 4 means May.
        phone.current().findViewById(R.id.month).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the OK click before the labels are read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void enrollingSendsTheBirthdayAndAgeRangeAndShowsTheServersMessage() throws Exception {
        RewardsServer.Member bob = Member.signIn(phone, "bob", false);
        openForm();
        // A birthday on May 17 forty years back makes the member 39 or 40 depending on today's
        // date, inside 35-44 either way.
        pickBirthday(java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) - 40, 4, 17);
        assertEquals("35-44", text(R.id.year));
        phone.tap("Enroll");
        phone.settle();
        assertEquals("You are enrolled, bob: 500 welcome points added.", text(R.id.enroll_success_text));
        assertTrue(bob.registered);
        // Picker month 4 is sent as the one-based "5", and the 35-44 range goes out as "2".
        assertEquals("5", bob.birthMonth);
        assertEquals("2", bob.ageRange);
    }

    @Test
    public void aBirthdayUnderFiveKeepsEnrollOffAndARefusalShowsTheServersMessage() throws Exception {
        RewardsServer.Member cat = Member.signIn(phone, "cat", false);
        openForm();
        // A birthday on January 1 two years back leaves the age label at "Age" and Enroll
        // disabled.
        pickBirthday(java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) - 2, 0, 1);
        assertEquals("Age", text(R.id.year));
        assertFalse(phone.current().findViewById(R.id.btn_enroll).isEnabled());

        pickBirthday(1990, 0, 1);
        cat.registered = true; // enrolled elsewhere meanwhile: the server refuses
        phone.tap("Enroll");
        phone.settle();
        // On the refusal the form stays open, and the server's text shows in an alert.
        assertEquals(EnrollActivity.class, phone.current().getClass());
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("You are already enrolled.", ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
    }
}
