/*
 * The device around the app under Robolectric: opens activities from intents (resolved through the
 * manifest, as the system does), runs the services and timers the app starts (ServicePump, main
 * looper), waits for the tasks they run, follows the activities it opens and closes, and taps what
 * a person would tap.
 * Tests and ./run (AppRunner) drive the app through it.
 */
package com.pelvatix.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.pelvatix.jibe.TaskManager;
import com.pelvatix.jibe.TaskStatusListener;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class Phone {
    public final Application app;
    public final ServicePump pump;
    /** Every activity opened so far, in order. */
    public final List<Class<? extends Activity>> opened = new ArrayList<Class<? extends Activity>>();
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
    /** The app's tasks that have started and neither finished nor wait for a solver. */
    private final Set<String> running = new HashSet<String>();
    private final TaskStatusListener taskWatch = new TaskStatusListener() {
        @Override
        public void onAnyStatus(int status, Bundle data) {
            String uri = data.getString(TaskManager.EXTRA_TASK_URI);
            if (status == TaskManager.STATUS_FINISHED || status == TaskManager.STATUS_SOLVING)
                running.remove(uri);
            else
                running.add(uri);
        }
    };

    /** The phone of the test before: its screens' task listeners are process-wide, so a new phone closes them. */
    private static Phone last;

    public Phone(Application app) {
        if (last != null)
            last.closeAll();
        last = this;
        this.app = app;
        this.pump = new ServicePump(app);
        TaskManager.registerListener(TaskManager.ALL_TASKS, taskWatch);
        // a device has an ANDROID_ID from its first boot (util/Crypto keys on it); Robolectric's has none
        if (Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID) == null)
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c1d7e2b4a60");
    }

    /** Called after each activity opens. */
    protected void onOpen(Activity activity) {
    }

    public Activity current() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    public Intent launcherIntent() {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    public Activity open(Intent intent) throws Exception {
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            if (info == null)
                throw new IllegalStateException("No activity resolves " + intent);
            component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
        }
        Class<? extends Activity> type = Class.forName(component.getClassName()).asSubclass(Activity.class);
        // single top: the activity on top gets the intent instead of a new one of its kind
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 && current() != null
                && current().getClass() == type && !current().isFinishing()) {
            stack.get(stack.size() - 1).newIntent(intent);
            shadowOf(Looper.getMainLooper()).idle();
            return current();
        }
        opened.add(type);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
        // as on a device, an activity that finishes in onCreate is neither started nor resumed
        if (!controller.get().isFinishing())
            controller.start().postCreate(null).resume().visible().windowFocusChanged(true);
        stack.add(controller);
        shadowOf(Looper.getMainLooper()).idle();
        onOpen(current());
        return current();
    }

    /** Runs services, timers, tasks and new activities until nothing changes for a while. */
    public Activity settle() throws Exception {
        long quietSince = System.currentTimeMillis();
        long end = quietSince + 60000;
        while ((System.currentTimeMillis() - quietSince < 1500 || !running.isEmpty()) && System.currentTimeMillis() < end) {
            if (pump.dispatch())
                quietSince = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() == null && app.getPackageManager().resolveActivity(next, 0) == null) {
                System.err.println("No activity resolves " + next);
            } else if (next != null) {
                open(next);
                quietSince = System.currentTimeMillis();
            }
            while (!stack.isEmpty() && current().isFinishing()) {
                ActivityController<? extends Activity> done = stack.remove(stack.size() - 1);
                if (done.get().getWindow().getDecorView().getParent() != null)
                    done.pause().stop();
                done.destroy();
                quietSince = System.currentTimeMillis();
            }
            Thread.sleep(20);
        }
        return current();
    }

    /**
     * Closes the activities still open, as leaving the app does: the task listeners their screens
     * registered are process-wide and would otherwise hear the next test's tasks.
     */
    public void closeAll() {
        while (!stack.isEmpty()) {
            ActivityController<? extends Activity> done = stack.remove(stack.size() - 1);
            try {
                done.get().finish();
                if (done.get().getWindow().getDecorView().getParent() != null)
                    done.pause().stop();
                done.destroy();
            } catch (RuntimeException e) {
                System.err.println("Closing " + done.get() + ": " + e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the visible view showing this text, on the screen or its dialog; false when none shows it. */
    public boolean tap(String text) {
        // a dialog that shows is on top of the screen, so it is searched first
        View view = find(dialogView(), text);
        if (view == null && current() != null)
            view = find(current().getWindow().getDecorView(), text);
        // as a touch does, a text that is not clickable itself clicks the row or button around it
        while (view != null && !view.isClickable() && view.getParent() instanceof View) {
            if (view.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) view.getParent();
                int position = list.getPositionForView(view);
                return list.performItemClick(view, position, list.getItemIdAtPosition(position));
            }
            view = (View) view.getParent();
        }
        return view != null && view.performClick();
    }

    public static View dialogView() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
    }

    private static View find(View view, String text) {
        if (view == null || view.getVisibility() != View.VISIBLE)
            return null;
        if (view instanceof TextView && text.equalsIgnoreCase(((TextView) view).getText().toString().trim()))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }
}
