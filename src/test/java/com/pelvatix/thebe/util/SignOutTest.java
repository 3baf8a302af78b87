package com.pelvatix.thebe.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.AccountManager;
import android.content.Intent;
import android.net.Uri;

import com.pelvatix.activeandroid.Model;
import com.pelvatix.activeandroid.query.Select;
import com.pelvatix.email.model.Email;
import com.pelvatix.email.model.EmailFolder;
import com.pelvatix.email.model.EmailUserProfile;
import com.pelvatix.host.Phone;
import com.pelvatix.jibe.TaskManager;
import com.pelvatix.notifications.messaging.NotificationHelper;
import com.pelvatix.notifications.model.NotificationInbox;
import com.pelvatix.persona.model.Persona;
import com.pelvatix.remote.model.SetTopBox;
import com.pelvatix.sso.SignedIn;
import com.pelvatix.sso.SsoClient;
import com.pelvatix.standin.StandIns;
import com.pelvatix.twitter.model.UserProfile;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignOutTest {
    private final Phone phone = new Phone(RuntimeEnvironment.getApplication());
    @SuppressWarnings("unchecked")
    private final Class<? extends Model>[] featureData = new Class[] { Persona.class, EmailFolder.class,
            Email.class, EmailUserProfile.class, NotificationInbox.class, UserProfile.class, SetTopBox.class };

    @Test
    public void signingOutFromSettingsRemovesTheAccountAndWipesEachFeaturesData() throws Exception {
        SignedIn.as(phone.app, "eve", "pw");
        NotificationHelper.registerDevice(phone.app);
        // NotificationInbox rows come only from this sync; the other six types are saved directly
        // below.
        TaskManager.requestTaskExecution(phone.app, AppTaskContract.TASK_SYNC_NOTIFICATION_INBOX);
        new Persona().save();
        new EmailFolder().save();
        new Email().save();
        new EmailUserProfile().save();
        new UserProfile().save();
        new SetTopBox().save();
        assertTrue(phone.pump.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                // featureData has 7 types, so the wait is for 9 rows: the six saved here plus what
                // the inbox sync adds.
                return StandIns.notifications.devices("eve").size() == 1 && rows() == featureData.length + 2;
            }
        }, 20000));

        // Settings is opened through its internal link rather than through the dashboard.
        phone.open(new Intent(Intent.ACTION_VIEW, Uri.parse("app_internal://com.pelvatix.thebe/settings")));
        phone.settle();
        // The sign-out item's label includes the signed-in user's name.
        assertTrue(phone.tap("Sign Out (eve)"));
        assertTrue(phone.tap("Yes"));
        assertTrue(phone.pump.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Sign-out runs in the background, so the pump waits until there are no accounts,
                // no rows and no device registration.
                return AccountManager.get(phone.app).getAccounts().length == 0 && rows() == 0
                        && StandIns.notifications.devices("eve").isEmpty();
            }
        }, 20000));
        phone.settle();
        assertEquals("Signed Out", ShadowToast.getTextOfLatestToast());
        assertTrue(!SsoClient.isLoggedIn(phone.app));
    }

    /**
     * Total rows across every featureData table, found by a full select on each.
     */
    private int rows() {
        int rows = 0;
        for (Class<? extends Model> type : featureData)
            rows += new Select().from(type).execute().size();
        return rows;
    }
}
