/*
 * Test helper for the email jobs: a phone (com.pelvatix.host.Phone) signed in as a user of its
 * own, whose mailbox at the email stand-in starts from the stand-in's sample, with waits for the
 * email tasks to finish, the texts on the screen, taps and the menus a person uses.
 */
package com.pelvatix.email;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.pelvatix.host.Phone;
import com.pelvatix.jibe.TaskManager;
import com.pelvatix.jibe.TaskStatusListener;
import com.pelvatix.sso.SignedIn;
import com.pelvatix.standin.EmailServer;
import com.pelvatix.standin.StandIns;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.RuntimeEnvironment;

public class EmailDevice {
    private static final AtomicInteger users = new AtomicInteger();
    public final Phone phone = new Phone(RuntimeEnvironment.getApplication());
    private final List<Runs> watched = new ArrayList<Runs>();
    public String user;
    public EmailServer.Mailbox box;

    /** Signs a new user in; its mailbox is new too. */
    public EmailDevice signIn() throws Exception {
        return signIn("mail" + users.incrementAndGet() + "x" + Long.toString(System.nanoTime() % 100000, 36));
    }

    public EmailDevice signIn(String userId) throws Exception {
        user = userId;
        SignedIn.as(phone.app, user, "pw");
        box = StandIns.email.mailbox(user);
        return this;
    }

    /** To be called when the test ends: the task listeners are process-wide. */
    public void close() {
        phone.closeAll();
        for (Runs runs : watched)
            TaskManager.unregisterListener(runs);
    }

    /** Counts the finished runs of the tasks under a URI. */
    public static class Runs extends TaskStatusListener {
        public volatile int finished;
        public volatile Exception error;

        @Override
        public void onError(Bundle data, Exception e) {
            error = e;
        }

        @Override
        public void onFinished(Bundle data) {
            finished++;
        }
    }

    public Runs watch(Uri task) {
        Runs runs = new Runs();
        TaskManager.registerListener(task, runs);
        watched.add(runs);
        return runs;
    }

    /** Runs the device (services, screens) until the task has finished that often and all is quiet. */
    public Activity await(Runs runs, int times) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        Activity current = phone.settle();
        while (runs.finished < times && System.currentTimeMillis() < end)
            current = phone.settle();
        assertTrue("task did not finish", runs.finished >= times);
        return current;
    }

    /** Opens the screen and waits until the task it starts has finished. */
    public Activity open(Uri task, Class<? extends Activity> type, String... extras) throws Exception {
        Intent intent = new Intent(phone.app, type);
        for (int i = 0; i < extras.length; i += 2)
            intent.putExtra(extras[i], extras[i + 1]);
        return open(task, intent);
    }

    public Activity open(Uri task, Intent intent) throws Exception {
        Runs runs = watch(task);
        phone.open(intent);
        return await(runs, 1);
    }

    public static List<String> texts(View view, List<String> out) {
        if (view == null || view.getVisibility() != View.VISIBLE)
            return out;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.add(((TextView) view).getText().toString().trim());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), out);
        return out;
    }

    /** The texts the screen shows, top to bottom. */
    public List<String> screen() {
        return texts(phone.current().getWindow().getDecorView(), new ArrayList<String>());
    }

    /** The texts the dialog on top of the screen shows. */
    public List<String> dialog() {
        return texts(Phone.dialogView(), new ArrayList<String>());
    }

    public void tap(String text) {
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("nothing shows " + text, phone.tap(text));
    }

    /** Picks an options-menu item, also one in the overflow. */
    public void menu(int id) {
        phone.current().getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, id, 0);
    }

    public EmailServer.Message message(String folder, String subject) {
        for (EmailServer.Message m : box.in(folder))
            if (m.subject.equals(subject))
                return m;
        return null;
    }

    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view))
            return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }
}
