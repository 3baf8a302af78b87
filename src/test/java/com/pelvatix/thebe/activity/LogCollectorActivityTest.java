package com.pelvatix.thebe.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelvatix.host.Phone;
import com.pelvatix.oxygen.R;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Opens the log collector through its app_internal link and checks it in three steps. The first
 * view lists the app's package details. Choosing the second line-count option switches to the last
 * 500 system log lines. Send hands the shown text to an ACTION_SEND intent wrapped in a chooser.
 * The captured lines and the chooser both arrive after the action that asks for them, so each step
 * waits on the pump up to its time limit.
 */
@RunWith(RobolectricTestRunner.class)
public class LogCollectorActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Phone phone = new Phone(app);

    @After
    public void closeScreens() {
        phone.closeAll();
    }

    @Test
    public void theLogLinkShowsTheLogTakesALineCountAndSendsTheLogThroughAChooser() throws Exception {
        phone.open(new Intent(Intent.ACTION_VIEW, Uri.parse("app_internal://com.pelvatix.thebe/logcollector")));
        Activity log = phone.settle();
        assertEquals(LogCollectorActivity.class, log.getClass());
        final TextView data = (TextView) log.findViewById(R.id.log_data_field);
        assertTrue(data.getText().toString().contains("*Package - com.pelvatix.oxygen"));

        ((Spinner) log.findViewById(R.id.logs_line_selector)).setSelection(1);
        // idle runs the spinner's selection handling, which updates the header at once; the
        // captured lines come later.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Last 500 lines of the system log", ((TextView) log.findViewById(R.id.log_screen_header)).getText().toString());
        assertTrue(phone.pump.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                // The capture writes a line-count marker into the text, so finding it means the
                // capture has finished.
                return data.getText().toString().contains("TOTAL NO. OF LINES CAPTURED");
            }
        }, 20000));

        assertTrue(phone.tap("Send"));
        assertTrue(phone.pump.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                // peekNextStartedActivity leaves the intent queued, so getNextStartedActivity
                // below can still take it.
                return shadowOf(app).peekNextStartedActivity() != null;
            }
        }, 20000));
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text must equal exactly what the screen shows, not a fresh capture.
        assertEquals(data.getText().toString(), send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
    }
}
