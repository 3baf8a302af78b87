/*
 * What ./run starts: the stand-in servers, then the app as a phone would (Robolectric creates the
 * manifest's Application; the launcher activity, or the activity that resolves the LINK, opens),
 * driven by Phone. Each screen is printed as it opens and when the app settles (activity, visible
 * texts, web page, dialog, toast); the last one is drawn to target/screen.png. Taps
 * (-Dtap=Text1,Text2) click the view showing that text, as a person would.
 */
package com.pelvatix.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.pelvatix.standin.StandIns;

import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRunner {

    @Test
    public void run() throws Exception {
        // native graphics looks up its NIO classes at the first call that needs them; image workers
        // making that call together can abort the JVM ("JniConstants: Class not found"), so the main
        // thread makes it first
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
        StandIns.startAll();
        Phone phone = new Phone(RuntimeEnvironment.getApplication()) {
            @Override
            protected void onOpen(Activity activity) {
                System.out.println("== open " + activity.getClass().getName()
                        + (activity.getIntent().getData() != null ? " " + activity.getIntent().getData() : ""));
                print(activity);
            }
        };
        String link = System.getProperty("link", "");
        phone.open(link.isEmpty() ? phone.launcherIntent() : new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        phone.settle();
        System.out.println("== settled");
        print(phone.current());
        for (String text : System.getProperty("tap", "").split(",")) {
            if (text.isEmpty())
                continue;
            boolean tapped = phone.tap(text);
            System.out.println("== tap \"" + text + "\"" + (tapped ? "" : ": nothing shows that text"));
            if (tapped) {
                phone.settle();
                System.out.println("== settled");
                print(phone.current());
            }
        }
        shoot(phone.current());
    }

    private static void print(Activity activity) {
        System.out.println("screen: " + (activity == null ? "(no activity: the app closed)" : activity.getClass().getName()));
        if (activity != null)
            for (String text : texts(activity.getWindow().getDecorView(), new ArrayList<String>()))
                System.out.println("  " + text);
        View dialog = Phone.dialogView();
        if (dialog != null) {
            System.out.println("dialog:");
            for (String text : texts(dialog, new ArrayList<String>()))
                System.out.println("  " + text);
        }
        if (ShadowToast.getTextOfLatestToast() != null)
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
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

    private static void shoot(Activity activity) throws Exception {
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
