/*
 * An email task that stops for the user (no network) opens the email solver, whose answer lets
 * the task go on.
 */
package com.pelvatix.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.pelvatix.email.jibe.EmailTaskContract;
import com.pelvatix.email.ui.EmailListActivity;
import com.pelvatix.oxygen.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EmailSolverTest {
    /**
     * close() runs after each test so listeners added through watch do not carry over into later
     * tests.
     */
    private final EmailDevice device = new EmailDevice();

    @After
    public void close() {
        device.close();
    }

    @Test
    public void withoutANetworkTheSolverAsksAndARetryLoadsTheMail() throws Exception {
        device.signIn();
        ConnectivityManager connectivity = (ConnectivityManager) device.phone.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The real active network is kept so it can be restored before Retry.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, opening the list stops its task and shows EmailSolver instead of
        // the mail.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // Registered before the list opens, so the finished run that follows Retry is counted.
        EmailDevice.Runs list = device.watch(EmailTaskContract.TASK_GET_EMAILS_IN_FOLDER);
        device.phone.open(new android.content.Intent(device.phone.app, EmailListActivity.class));
        assertEquals(EmailSolver.class, device.phone.settle().getClass());
        assertTrue(device.screen().contains(device.phone.app.getString(R.string.networknotavailable)));

        // Restored before Retry; otherwise the retried task would stop at the solver again.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        device.tap("Retry");
        device.await(list, 1);
        assertEquals(EmailListActivity.class, device.phone.current().getClass());
        assertTrue(device.screen().contains("Trip photos"));
    }
}
