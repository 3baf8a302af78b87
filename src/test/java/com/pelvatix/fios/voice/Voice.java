/*
 * Test helper for the voice jobs: starts a test signed in (a fresh user id per test, so the voice
 * stand-in's state is that user's own), as a new process would (no line chosen yet), opens voice
 * screens by their links, runs the app until its tasks are done, and finds list rows and dialog
 * buttons by what they show.
 */
package com.pelvatix.fios.voice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvatix.host.Phone;
import com.pelvatix.jibe.TaskManager;
import com.pelvatix.jibe.TaskStatusListener;
import com.pelvatix.sso.SignedIn;
import com.pelvatix.standin.StandIns;
import com.pelvatix.standin.VoiceServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public final class Voice {
    private Voice() {
    }

    private static final Set<String> running = Collections.synchronizedSet(new HashSet<String>());
    private static TaskStatusListener tracker;
    private static Phone phone;

    public static Phone signedIn(String userId) throws Exception {
        Constants.selectedTN = null;                 // a new process: no line chosen yet
        phone = new Phone(RuntimeEnvironment.getApplication());
        SignedIn.as(phone.app, userId, "pw-" + userId);
        if (tracker != null)
            TaskManager.unregisterListener(tracker);
        running.clear();
        tracker = new TaskStatusListener() {
            @Override
            public void onAnyStatus(int status, Bundle data) {
                // a task waiting on its solver screen is done until the user answers there
                if (status == TaskManager.STATUS_STARTED)
                    running.add(data.getString(TaskManager.EXTRA_TASK_URI));
                else if (status == TaskManager.STATUS_FINISHED || status == TaskManager.STATUS_SOLVING)
                    running.remove(data.getString(TaskManager.EXTRA_TASK_URI));
            }
        };
        TaskManager.registerListener(TaskManager.ALL_TASKS, tracker);
        return phone;
    }

    /** Closes the test's screens, so that none goes on listening for the tasks of the next test. */
    public static void closeAll() {
        if (phone != null)
            phone.closeAll();
        phone = null;
    }

    /** Runs the app until the tasks it started are done and its screens settle; returns the screen shown. */
    public static Activity idle(final Phone phone) throws Exception {
        for (int round = 0; round < 20; round++) {
            final long[] lastBusy = {System.currentTimeMillis()};
            phone.pump.runUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    if (!running.isEmpty() || shadowOf(phone.app).peekNextStartedService() != null)
                        lastBusy[0] = System.currentTimeMillis();
                    return System.currentTimeMillis() - lastBusy[0] > 300;
                }
            }, 30000);
            Activity shown = phone.settle();
            if (running.isEmpty() && shadowOf(phone.app).peekNextStartedService() == null)
                return shown;
        }
        throw new AssertionError("the app is still busy with " + running);
    }

    /** Opens app_internal://com.pelvatix.thebe/KEY as a link from outside would, and lets the app settle. */
    public static Activity open(Phone phone, String key) throws Exception {
        phone.open(new Intent(Intent.ACTION_VIEW, Uri.parse("app_internal://com.pelvatix.thebe/" + key)));
        return idle(phone);
    }

    public static VoiceServer.Account account(String userId) {
        return StandIns.voice.account(userId);
    }

    /** The texts each row of the list shows (all rows, also those scrolled off the screen). */
    public static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            rows.add(texts(list.getAdapter().getView(i, null, list)));
        return rows;
    }

    /** A row of the list (made by its adapter) that shows this text. */
    public static View row(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (texts(row).contains(text))
                return row;
        }
        throw new AssertionError("no row shows " + text + " in " + rows(list));
    }

    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString().trim();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.append(((TextView) view).getText()).append(" | ");
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), out);
    }

    /** The message of the dialog showing now, or null. */
    public static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? String.valueOf(shadowOf(dialog).getMessage()) : null;
    }

    /** Presses the button of the dialog showing now (DialogInterface.BUTTON_POSITIVE, ...). */
    public static void press(int which) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == null || !dialog.isShowing())
            throw new AssertionError("no dialog shows");
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
