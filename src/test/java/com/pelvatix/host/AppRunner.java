/*
 * What ./run starts: the stand-in servers, then the app as a phone would (Robolectric creates the
 * manifest's Application; the launcher activity, or the activity that resolves the LINK, opens),
 * with the services it starts run by the ServicePump and the activities it opens followed. Each
 * screen it settles on is printed (activity, visible texts, dialog, toast); the last one is drawn
 * to target/screen.png. Taps (-Dtap=Text1,Text2) click the view showing that text, as a person would.
 */
package com.pelvatix.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.pelvatix.standin.StandIns;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRunner {
    private Application app;
    private ServicePump pump;
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();

    @Test
    public void run() throws Exception {
        StandIns.startAll();
        app = RuntimeEnvironment.getApplication();
        pump = new ServicePump(app);
        String link = System.getProperty("link", "");
        Intent start = link.isEmpty() ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        open(start);
        settle();
        System.out.println("== settled");
        print();
        for (String text : System.getProperty("tap", "").split(",")) {
            if (text.isEmpty())
                continue;
            View view = find(current().getWindow().getDecorView(), text);
            if (view == null)
                view = find(dialogView(), text);
            System.out.println("== tap \"" + text + "\"" + (view == null ? ": nothing shows that text" : ""));
            if (view != null) {
                view.performClick();
                settle();
                print();
            }
        }
        shoot();
    }

    private Activity current() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    private void open(Intent intent) throws Exception {
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            if (info == null) {
                System.out.println("== no activity resolves " + intent);
                return;
            }
            component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
        }
        Class<? extends Activity> type = Class.forName(component.getClassName()).asSubclass(Activity.class);
        System.out.println("== open " + type.getName() + (intent.getData() != null ? " " + intent.getData() : ""));
        stack.add(Robolectric.buildActivity(type, intent).setup());
        shadowOf(Looper.getMainLooper()).idle();
        print();
    }

    /** Runs services, timers and new activities until nothing changes for a while. */
    private void settle() throws Exception {
        long quietSince = System.currentTimeMillis();
        long end = quietSince + 60000;
        while (System.currentTimeMillis() - quietSince < 1500 && System.currentTimeMillis() < end) {
            pump.dispatch();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                open(next);
                quietSince = System.currentTimeMillis();
            }
            while (!stack.isEmpty() && current().isFinishing()) {
                stack.remove(stack.size() - 1).pause().stop().destroy();
                quietSince = System.currentTimeMillis();
            }
            Thread.sleep(20);
        }
    }

    private void print() {
        Activity activity = current();
        System.out.println("== screen: " + (activity == null ? "(no activity: the app closed)" : activity.getClass().getName()));
        if (activity != null) {
            if (activity.getTitle() != null)
                System.out.println("title: " + activity.getTitle());
            for (String text : texts(activity.getWindow().getDecorView(), new ArrayList<String>()))
                System.out.println("  " + text);
        }
        View dialog = dialogView();
        if (dialog != null) {
            System.out.println("dialog:");
            for (String text : texts(dialog, new ArrayList<String>()))
                System.out.println("  " + text);
        }
        if (ShadowToast.getTextOfLatestToast() != null)
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
    }

    private static View dialogView() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
    }

    private static List<String> texts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE)
            return out;
        if (view instanceof WebView && shadowOf((WebView) view).getLastLoadedUrl() != null)
            out.add("[web page " + shadowOf((WebView) view).getLastLoadedUrl() + "]");
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.add(((TextView) view).getText().toString().replace('\n', ' '));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), out);
        return out;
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

    private void shoot() throws Exception {
        Activity activity = current();
        if (activity == null)
            return;
        View root = activity.getWindow().getDecorView().getRootView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream("target/screen.png");
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("== screenshot: target/screen.png");
    }
}
