package com.pelvatix.thebe.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.pelvatix.host.Phone;
import com.pelvatix.oxygen.R;
import com.pelvatix.sso.SignedIn;
import com.pelvatix.sso.SsoClient;
import com.pelvatix.thebe.util.AppSolver;
import com.pelvatix.thebe.util.AppUtil;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Tests SettingsActivity, opened from its internal link. The tests cover the signed-in view with
 * the account, app version, device model and notifications switch; the Sign In entry when signed
 * out; signing out after the session has lapsed; the privacy entry; and the licences dialog. texts
 * collects the trimmed text of visible TextViews from the window's view tree, so the asserts match
 * the labels as shown. The after-hook closes all screens between tests.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Phone phone = new Phone(app);

    @After
    public void closeScreens() {
        phone.closeAll();
    }

    private Activity openSettings() throws Exception {
        phone.open(new Intent(Intent.ACTION_VIEW, Uri.parse("app_internal://com.pelvatix.thebe/settings")));
        Activity settings = phone.settle();
        assertEquals(SettingsActivity.class, settings.getClass());
        return settings;
    }

    /**
     * Unlike the walker in SupportActivityTest, this one still descends into a hidden ViewGroup;
     * it checks visibility only on each TextView itself.
     */
    private static List<String> texts(View view, List<String> out) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE)
            out.add(((TextView) view).getText().toString().trim());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), out);
        return out;
    }

    @Test
    public void settingsShowTheAccountAndVersionAndTurnNotificationsOffAndOn() throws Exception {
        SignedIn.as(app, "sam", "pw-sam");
        Activity settings = openSettings();
        List<String> shown = texts(settings.getWindow().getDecorView(), new ArrayList<String>());
        assertTrue(shown.toString(), shown.contains("Sign Out (sam)"));
        assertTrue(shown.contains("Version " + AppUtil.getAppVersion()));
        assertTrue(shown.contains(Build.MODEL));
        CheckBoxPreference notifications = (CheckBoxPreference) ((SettingsActivity) settings)
                .findPreference(SettingsActivity.NOTIFICATION_PREF);
        // The notifications switch starts checked for a fresh sign-in.
        assertTrue(notifications.isChecked());

        // Each tap on the row flips both the stored setting that AppUtil reads and the checkbox.
        assertTrue(phone.tap("Notifications"));
        assertFalse(AppUtil.isNotificationEnabled(app));
        assertFalse(notifications.isChecked());
        assertTrue(phone.tap("Notifications"));
        assertTrue(AppUtil.isNotificationEnabled(app));
    }

    @Test
    public void signedOutSignInOpensTheSignInScreen() throws Exception {
        // Clearing SsoClient's static fields leaves no account from an earlier test, so the screen
        // offers Sign In.
        SignedIn.forgetEarlierTests();
        openSettings();
        assertTrue(phone.tap("Sign In"));
        Activity signIn = phone.settle();
        // The sign-in screen runs under AppSolver; the forgot-password text shows that it is the
        // sign-in form.
        assertEquals(AppSolver.class, signIn.getClass());
        assertTrue(texts(signIn.getWindow().getDecorView(), new ArrayList<String>()).contains("Forgot your user ID or password?"));
    }

    @Test
    public void aSessionThatLapsesWhileTheScreenShowsSignOutStillSignsOut() throws Exception {
        SignedIn.as(app, "sam", "pw-sam");
        openSettings();
        // the session lapses: the token is gone and the user did not ask to be remembered
        AccountManager accounts = AccountManager.get(app);
        // Setting the remember-me user data to N and then dropping SsoClient's token fields leaves
        // no token. isLoggedIn is therefore false, while the screen still shows the Sign Out entry
        // from before.
        accounts.setUserData(accounts.getAccounts()[0], "com.pelvatix.sso.USER_DATA_REMEMBER_ME_KEY", "N");
        SignedIn.forgetEarlierTests();
        assertFalse(SsoClient.isLoggedIn(app));

        // Tapping the stale Sign Out entry must still bring up the sign-out confirmation dialog.
        assertTrue(phone.tap("Sign Out (sam)"));
        View dialog = Phone.dialogView();
        assertTrue(dialog != null);
        assertEquals("Are you sure you want to sign out?",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString().trim());
    }

    @Test
    public void thePrivacyEntryOpensThePrivacyPage() throws Exception {
        openSettings();
        assertTrue(phone.tap("Privacy Policy"));
        // The privacy entry starts a view intent for the privacy policy page on the web.
        assertEquals("https://www.carrier-site.example/about/privacy/", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void theLicencesShowInADialogThatClosesOnceLoaded() throws Exception {
        openSettings();
        assertTrue(phone.tap("Open Source Licenses"));
        View dialog = Phone.dialogView();
        WebView page = (WebView) dialog.findViewById(R.id.eulaWebView);
        // The licences come from a page bundled in the app's assets, and the button reads
        // Loading... until that page finishes.
        assertEquals("file:///android_asset/open_source_licenses.html", shadowOf(page).getLastLoadedUrl());
        assertEquals("Loading...", ((TextView) dialog.findViewById(R.id.btnAccept)).getText().toString());

        // Calling onPageFinished by hand acts as the page finishing to load, which relabels the
        // button CLOSE.
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        assertTrue(phone.tap("CLOSE"));
        // idle lets the dismissal run, after which no dialog is showing.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, Phone.dialogView());
    }
}
