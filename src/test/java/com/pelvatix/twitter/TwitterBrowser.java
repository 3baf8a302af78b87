/*
 * Test helper: the browser's part of the Twitter sign-in. Under Robolectric a WebView loads no page,
 * so when the Twitter solver shows AuthFragment with the authorize page, this does what a person
 * does on that page (enters a username and taps Sign In, or Cancel): it posts the page's form to the
 * Twitter stand-in and hands the page the answer redirects to back to the WebView's client, as the
 * WebView does with each navigation. Then the phone settles. twitter() gives an emptied Twitter
 * stand-in, settle() waits for the app's tasks too, open() starts a Twitter screen from its link and
 * signs in when the app asks, texts() reads a screen.
 */
package com.pelvatix.twitter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.pelvatix.host.Phone;
import com.pelvatix.jibe.TaskManager;
import com.pelvatix.jibe.TaskStatusListener;
import com.pelvatix.standin.StandIns;
import com.pelvatix.standin.TwitterServer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class TwitterBrowser {
    private TwitterBrowser() {
    }

    /** Task URIs started or running and not yet finished (or waiting for a solver). */
    private static final Set<String> RUNNING = Collections.synchronizedSet(new HashSet<String>());
    private static TaskStatusListener watcher;

    /** The Twitter stand-in, started and emptied; from here on settle() waits for the app's tasks. */
    public static TwitterServer twitter() throws Exception {
        StandIns.startAll();
        StandIns.twitter.reset();
        if (watcher != null)
            TaskManager.unregisterListener(watcher);
        RUNNING.clear();
        watcher = new TaskStatusListener() {
            @Override
            public void onAnyStatus(int status, Bundle data) {
                String uri = data.getString(TaskManager.EXTRA_TASK_URI);
                if (status == TaskManager.STATUS_STARTED || status == TaskManager.STATUS_RUNNING)
                    RUNNING.add(uri);
                else if (status == TaskManager.STATUS_FINISHED || status == TaskManager.STATUS_SOLVING)
                    RUNNING.remove(uri);
            }
        };
        TaskManager.registerListener(TaskManager.ALL_TASKS, watcher);
        return StandIns.twitter;
    }

    /** Settles the phone until no task the app started is still running, and its lists have loaded. */
    public static Activity settle(Phone phone) throws Exception {
        Activity shown = phone.settle();
        long end = System.currentTimeMillis() + 30000;
        while (!RUNNING.isEmpty() && System.currentTimeMillis() < end)
            shown = phone.settle();
        return shown;
    }

    /** Opens the link, signing in as screenName when the app asks. */
    public static Activity open(Phone phone, String link, String screenName) throws Exception {
        return open(phone, new Intent(Intent.ACTION_VIEW, Uri.parse(link)), screenName);
    }

    public static Activity open(Phone phone, Intent intent, String screenName) throws Exception {
        phone.open(intent);
        Activity shown = settle(phone);
        return shown instanceof TwitterSolver ? signIn(phone, screenName) : shown;
    }

    /** The visible texts of the screen, in order. */
    public static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<String>();
        texts(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void texts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), out);
    }

    /** The sign-in page shown; null when the screen shows none. */
    public static WebView page(Activity activity) {
        return activity == null ? null : find(activity.getWindow().getDecorView());
    }

    /** Signs in as screenName on the authorize page the solver shows, and lets the app go on. */
    public static Activity signIn(Phone phone, String screenName) throws Exception {
        return answer(phone, "allow=Sign+In&session%5Busername_or_email%5D=" + URLEncoder.encode(screenName, "UTF-8"));
    }

    /** Taps Cancel on the authorize page. */
    public static Activity deny(Phone phone) throws Exception {
        return answer(phone, "deny=Cancel");
    }

    private static Activity answer(Phone phone, String form) throws Exception {
        assertEquals(TwitterSolver.class, phone.current().getClass());
        WebView webView = page(phone.current());
        String page = shadowOf(webView).getLastLoadedUrl();
        HttpURLConnection connection = (HttpURLConnection) new URL(page).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        OutputStream out = connection.getOutputStream();
        out.write((form + "&oauth_token=" + Uri.parse(page).getQueryParameter("oauth_token")).getBytes("UTF-8"));
        out.close();
        assertEquals(302, connection.getResponseCode());
        String next = connection.getHeaderField("Location");
        if (!shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, next))
            webView.loadUrl(next);
        return settle(phone);
    }

    private static WebView find(View view) {
        if (view instanceof WebView)
            return (WebView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }
}
