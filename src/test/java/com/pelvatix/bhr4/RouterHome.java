/*
 * Test helper for the home-router screens, behind the sign-in gate: signs a user in, brings the
 * router stand-in back to its generated household, gives the app a facade on it as Bhr4Services
 * does at start-up (the facade is static and outlives each test's application), opens the router
 * dashboard by its link, waits for the router tasks the screens request, and reads what the
 * screens and their alerts show.
 */
package com.pelvatix.bhr4;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.pelvatix.bhr4.services.Bhr4Facade;
import com.pelvatix.bhr4.services.Bhr4Services;
import com.pelvatix.host.Phone;
import com.pelvatix.jibe.TaskManager;
import com.pelvatix.jibe.TaskStatusListener;
import com.pelvatix.sso.SignedIn;
import com.pelvatix.standin.RouterServer;
import com.pelvatix.standin.StandIns;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowDialog;

public final class RouterHome {
    public static final String LINK = "app_internal://com.pelvatix.thebe/bhr4";

    private RouterHome() {
    }

    /** A signed-in phone whose router is the stand-in's fresh household; the intro counts as seen. */
    public static Phone phone(Application app) throws Exception {
        // as in a new process, no screen of an earlier test (TaskManager's listeners are static)
        // hears the router tasks of this one
        java.lang.reflect.Field listeners = TaskManager.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        ((java.util.Map<?, ?>) listeners.get(null)).clear();
        errors.clear();
        SignedIn.as(app, "kim", "Secret#1");
        StandIns.router.reset();
        Bhr4Facade.current = null;
        Bhr4Services.init(app);
        app.getSharedPreferences("com.pelvatix.bhr4.PREFKEY", 0).edit()
                .putBoolean("com.pelvatix.bhr4.INTRO_SHOWN", true).commit();
        return new Phone(app);
    }

    public static RouterServer.Router router() {
        return StandIns.router.home();
    }

    /** Opens the router dashboard by its link and waits for the full sync it asks for. */
    public static Activity dashboard(final Phone phone) throws Exception {
        return whileTask(phone, Bhr4Contracts.FULL_SYNC, new Callable<Activity>() {
            @Override
            public Activity call() throws Exception {
                phone.open(new Intent(Intent.ACTION_VIEW, Uri.parse(LINK)));
                return phone.settle();
            }
        });
    }

    /** Taps the text and follows what opens. */
    public static Activity tap(Phone phone, String text) throws Exception {
        if (!phone.tap(text))
            throw new AssertionError("nothing shows \"" + text + "\" on " + phone.current());
        return phone.settle();
    }

    /** Taps the text, then waits until a run of the task it starts has finished. */
    public static Activity tapWhileTask(final Phone phone, Uri task, final String text) throws Exception {
        return whileTask(phone, task, new Callable<Activity>() {
            @Override
            public Activity call() throws Exception {
                return tap(phone, text);
            }
        });
    }

    /** Does the action, then runs the phone until a run of the task has finished; its errors are kept. */
    public static <T> T whileTask(Phone phone, Uri task, Callable<T> action) throws Exception {
        final int[] finished = { 0 };
        final TaskStatusListener listener = new TaskStatusListener() {
            @Override
            public void onError(Bundle data, Exception e) {
                errors.add(e);
            }

            @Override
            public void onFinished(Bundle data) {
                finished[0]++;
            }
        };
        TaskManager.registerListener(task, listener);
        try {
            T result = action.call();
            if (!phone.pump.runUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return finished[0] > 0;
                }
            }, 90000))
                throw new AssertionError("task did not finish: " + task);
            phone.settle();
            return result;
        } finally {
            TaskManager.unregisterListener(listener);
        }
    }

    /** Errors reported by the tasks waited for, in order. */
    public static final List<Exception> errors = new ArrayList<Exception>();

    /** Runs the phone (services, timers, main looper) until the condition holds. */
    public static void until(Phone phone, Callable<Boolean> condition) throws Exception {
        if (!phone.pump.runUntil(condition, 60000))
            throw new AssertionError("gave up waiting on " + phone.current());
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static View view(Activity activity, int id) {
        View view = activity.findViewById(id);
        if (view == null)
            throw new AssertionError("no view " + activity.getResources().getResourceEntryName(id) + " on " + activity);
        return view;
    }

    public static String text(Activity activity, int id) {
        return ((TextView) view(activity, id)).getText().toString();
    }

    public static void type(Activity activity, int id, String text) {
        ((TextView) view(activity, id)).setText(text);
    }

    /** The texts shown in a list (a Repeater or a ListView) under text views with this id. */
    public static List<String> texts(View root, int id) {
        List<String> out = new ArrayList<String>();
        collect(root, id, out);
        return out;
    }

    private static void collect(View view, int id, List<String> out) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view.getId() == id && view instanceof TextView)
            out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), id, out);
    }

    /** The showing dialog shown last (an alert over a dialog fragment comes first). */
    public static Dialog dialog() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--)
            if (dialogs.get(i).isShowing())
                return dialogs.get(i);
        return null;
    }

    /** The message of the alert showing now. */
    public static String alert() {
        Dialog dialog = dialog();
        if (dialog == null)
            return null;
        TextView message = (TextView) dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /** Presses the alert's button (AlertDialog.BUTTON_POSITIVE or BUTTON_NEGATIVE). */
    public static Activity answer(Phone phone, int which) throws Exception {
        ((AlertDialog) dialog()).getButton(which).performClick();
        return phone.settle();
    }

    /** Sets the time picker showing now, as a person turns its wheels, and presses OK. */
    public static void pickTime(int hour, int minute) {
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = dialog();
        Resources system = Resources.getSystem();
        TimePicker picker = (TimePicker) dialog.findViewById(system.getIdentifier("timePicker", "id", "android"));
        picker.setHour(hour);
        ((NumberPicker) picker.findViewById(system.getIdentifier("minute", "id", "android"))).setValue(minute / 15);
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Chooses an item of the options menu, as the action bar does. */
    public static Activity menu(Phone phone, int itemId) throws Exception {
        phone.current().onMenuItemSelected(0, new org.robolectric.fakes.RoboMenuItem(itemId));
        return phone.settle();
    }
}
