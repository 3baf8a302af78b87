/*
 * Offers a static entry point that records analytics events, buffers them in memory and hands them
 * to a background network thread, which also reads a SQLite store. init must run first: it wires
 * the Helper, picks the service URL, optionally installs the crash handler, and creates the
 * main-thread Handler, the store, the network thread, the waiting batch and the header list. Until
 * then ENABLED is false, so event, view and error calls are dropped. Each accepted event joins
 * WAITING_EVENTS, and handleSave posts a single delayed push. After each push the completion
 * listener schedules another push while the store still holds rows.
 */
package com.pelvatix.android.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

public class Track {

    public static final String VERSION = "3.2.4";


    static final String DEFAULT_CRASH_LOG_URL = "http://crashlog.analytics-host.example/mobilesvc/utility/crashlog/";

    public static final String ENV_PRODUCTION = "https://www.analytics-host.example/clickstream/Tracker.svc";
    public static final String ENV_SIT = "http://203.0.113.28/ClickStream/Tracker.svc";
    public static final String ENV_STAGING = "http://staging.analytics-host.example/clickstream/Tracker.svc";

    static String ENV_NAME = "PROD";

    /**
     * Delay before a scheduled push runs; with 20 s, events arriving at 0 s and 15 s both go out
     * in the push posted at 0 s, which runs at 20 s.
     */
    static long SAVE_LOGS_EVERY_MILLISEC = 20 * 1000;

    static int KEEP_ALIVE_SERVER_CONNECTION = (25 * 1000);
    /**
     * Used here as the initial capacity of WAITING_EVENTS.
     */
    static int MAX_EVENTS_TO_SERVER = 30; // per call

    static int MAX_EVENTS_IN_DB = 1000;

    static int NETWORK_HIBERNATE_MAX_FAILURES = 6;
    static int NETWORK_HIBERNATE_PERIOD = (60 * 1000); // 1 min

    static int URL_CON_TIMEOUT = (10 * 1000);
    static int URL_DATA_TIMEOUT = (20 * 1000);

    final static public String HEADER_KEY = "VZA_CS";

    /**
     * Starts as production and changes only through setEnvironment with one of the three known
     * URLs.
     */
    static String SERVICE_ROOT = ENV_PRODUCTION;
    private static SQLiteStore SQL_STORE;
    private static NetworkHandlerThread NETWORK_THREAD;
    private static ArrayList<Event> WAITING_EVENTS; // batch

    private static boolean ENABLED = false;
    private static boolean NET_PUSH_ENABLED = true;
    private static boolean INIT_COMPLETE = false;

    static String CRASH_LOG_URL = DEFAULT_CRASH_LOG_URL;

    // Header Record for UrlConnections
    static ArrayList<Header> HTTP_HEADERS;

    private static Handler HANDLER; // UI Thread used to push events on timer
    /**
     * Read and written without locking.
     */
    private static Boolean SAVE_SCHEDULED = false; // guards against scheduling a save twice

    /**
     * Runs whatever the task status was; while the store still has rows it schedules another push,
     * so a backlog drains one delayed push at a time.
     */
    static NetworkHandlerThread.LogTaskCompleteListener listener = new NetworkHandlerThread.LogTaskCompleteListener() {

        @Override
        public void onCompleteTask(Boolean status, NetworkHandlerThread.LogTask task) {
            if (SQL_STORE.count() > 0)
                handleSave();
        }
    };

    public static void init(Application app, int appId, String env, String crashUrl) {
        Track.init(app, appId, env, crashUrl, null, true);
    }

    public static void init(Application app, int appId, String env, String crashUrl, String deviceId) {
        Track.init(app, appId, env, crashUrl, deviceId, true);
    }

    /**
     * Initializes tracking once per process.
     *
     * @param crashHandler true to install the crash handler
     */
    public static void init(Application app, int appId, String env, String crashUrl, String deviceId, boolean crashHandler) {
        // Only the first call does anything; later calls with a different environment or crash URL
        // are ignored.
        if (!Track.INIT_COMPLETE) {
            Context appContext = app.getApplicationContext();
            Helper.L.i("Initializing vz analytics version " + Track.VERSION);

            // A null or empty crash URL keeps DEFAULT_CRASH_LOG_URL.
            if (crashUrl != null && crashUrl.length() > 0)
                Track.CRASH_LOG_URL = crashUrl;

            Helper.init(appId, deviceId, appContext);
            // The boolean result is ignored, so an unknown env string leaves SERVICE_ROOT at
            // production.
            Track.setEnvironment(env);

            if (crashHandler)
                new CrashHandler(); // catch exceptions.

            initStorage(appContext);

            Track.WAITING_EVENTS = new ArrayList<Event>(MAX_EVENTS_TO_SERVER);
            Track.HTTP_HEADERS = new ArrayList<Header>(5);

            // Set last, after the batch and header lists exist, because save adds to
            // WAITING_EVENTS as soon as ENABLED is true.
            ENABLED = true;
            Track.INIT_COMPLETE = true;

            Helper.L.d("Initialized session " + Helper.SESSION_ID);
        }
    }

    private static void initStorage(Context ctx) {
        // Bound to the main looper, so every delayed push from handleSave runs on the UI thread.
        Track.HANDLER = new Handler(ctx.getMainLooper());
        Track.SQL_STORE = new SQLiteStore(ctx);
        Track.NETWORK_THREAD = new NetworkHandlerThread(SQL_STORE);
        Track.NETWORK_THREAD.start();
    }

    public static void logIn(String userId) {
        // A null or empty id leaves the user id Helper already holds.
        if (userId != null && userId.length() > 0) {
            Helper.setUserId(userId);
        }
    }

    public static void logOut() {
    }

    /**
     * HTTP_HEADERS is created in init, so this needs init to have run. Names match
     * case-insensitively; for example, adding "x-id" after "X-ID" replaces the old header, and the
     * new one goes to the end of the list.
     */
    public static synchronized void addHeader(String key, String value) {
        Header found = null;
        for (Header h : Track.HTTP_HEADERS) {
            if (h.getName().equalsIgnoreCase(key)) {
                found = h;
                break;
            }
        }
        if (found != null)
            Track.HTTP_HEADERS.remove(found);

        Header newheader = new BasicHeader(key, value);
        Track.HTTP_HEADERS.add(newheader);
    }

    public static Boolean setEnvironment(String url) {
        Boolean isSet = false;
        if (url != null) {
            // The URL must exactly equal one of the three constants; any other value, or null,
            // changes nothing and returns false.
            if (url.equals(ENV_PRODUCTION) || url.equals(ENV_SIT) || url.equals(ENV_STAGING)) {
                SERVICE_ROOT = url;
                isSet = true;
                if (url.equals(ENV_PRODUCTION))
                    ENV_NAME = "PROD";
                else if (url.equals(ENV_SIT))
                    ENV_NAME = "SIT";
                else if (url.equals(ENV_STAGING))
                    ENV_NAME = "STG";
            }
        }
        return isSet;
    }

    public static String getSessionHeader() {
        return Helper.getSessionHeader();
    }

    public static String getDeviceID() {
        return Helper.DEVICE_ID;
    }

    public static String getDeviceModelID() {
        return Helper.getModelInfo();
    }

    public static String getSessionID() {
        return Helper.SESSION_ID;
    }

    public static String getUserID() {
        return Helper.getUserId();
    }

    public static int getAppID() {
        return Helper.APP_ID;
    }

    public static String getPlatformID() {
        return "1";
    }

    public static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getAppVersion() {
        // String.valueOf turns a null short name into "null"; a short name "news" with version
        // "2.1" gives "news-2.1".
        return new StringBuilder(String.valueOf(Helper.PKG_NAME_SHORT)).append("-").append(Helper.PKG_VERSION).toString();
    }

    public static void event(String eventType, String element, String value) {
        if (isEnabled()) {
            // type, label, value
            Event evt = new Event(Event.TYPE_USER_ACTION, eventType, element);
            evt.mValue = value;
            Track.save(evt);
        }
    }

    public static void event(String page, String eventType, String element, String value) {
        if (isEnabled()) {
            // type, label, value
            Event evt = new Event(page, eventType, element);
            evt.mValue = value;
            Track.save(evt);
        }
    }

    public static void view(Activity activity, String value) {
        if (isEnabled()) {
            // The page is the activity's fully qualified class name.
            String page = activity.getClass().getName();
            // type, label, value
            Event evt = new Event(Event.TYPE_VIEW, page, value);
            Track.save(evt);
        }
    }

    public static void view(String page, String eventType, String element) {
        if (isEnabled()) {
            // type, label, value
            Event evt = new Event(Event.TYPE_VIEW, page, eventType);
            evt.mValue = element;
            Track.save(evt);
        }
    }

    private static Boolean isEnabled() {
        return Track.ENABLED;
    }

    static boolean isServerPushEnabled() {
        return NET_PUSH_ENABLED;
    }

    private void stop() {
        // Clear up resources
        if (SQL_STORE != null) {
            try {
                SQL_STORE.close();
            } catch (Exception ex) {
                Helper.L.e("error closing db.", ex);
            }
        }

        if (NETWORK_THREAD != null) {
            try {
                NETWORK_THREAD.requestStop();
            } catch (Exception ex) {
                Helper.L.e("error closing net thread.", ex);
            }
        }
    }

    /**
     * Every public event path ends here; the ENABLED check drops events sent before init.
     */
    private static void save(Event evt) {
        if (isEnabled()) {
            Track.WAITING_EVENTS.add(evt);
            handleSave();
        }
    }

    /**
     * Pass the error message and Error
     */
    public static void error(String msg, Throwable subject) {
        // error checks nothing itself, and save drops the event before init.
        String stack = Log.getStackTraceString(subject);
        Event error = new Event(Event.TYPE_APP_ERROR, Event.LABEL_ERROR, msg, stack);
        Track.save(error);
    }

    /**
     * Returns the id of the last saved crash.
     */
    public static String getLastCrashId() {
        return Helper.getLastCrashId();
    }

    static void crash(Throwable e) {
        String stack = Log.getStackTraceString(e);
        // The system-log copy keeps only the first 150 characters of the stack trace, while the
        // app-error copy keeps all of it.
        Event evt = new Event(Event.TYPE_SYSTEM_LOG, Event.LABEL_CRASH, e.getMessage(), stack.length() > 150 ? stack.substring(0, 150) : stack);

        Event crash = new Event(Event.TYPE_APP_ERROR, Event.LABEL_CRASH, e.getMessage(), stack);

        ArrayList<Event> errorEvents = new ArrayList<Event>(2);
        errorEvents.add(crash);
        errorEvents.add(evt);
        Helper.saveLastCrashId(crash);


        // The crash events bypass the delayed batch and are written to the store at once. The
        // waiting batch is then pushed without the usual delay.
        saveErrorNow(errorEvents);
        Track.NETWORK_THREAD.enqueuServerTask(listener, Track.WAITING_EVENTS);
    }

    static void saveErrorNow(ArrayList<Event> evt) {
        Track.NETWORK_THREAD.mSQLStore.save(evt);
    }

    /**
     * SAVE_SCHEDULED ensures that any number of saves made before the delayed push runs lead to
     * only one posted Runnable.
     */
    private static void handleSave() {
        if (!SAVE_SCHEDULED) {
            SAVE_SCHEDULED = true;
            HANDLER.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        NETWORK_THREAD.enqueuServerTask(listener, WAITING_EVENTS);
                        // The flag is cleared once enqueueing succeeds.
                        SAVE_SCHEDULED = false;
                    } catch (Exception ex) {
                        // On failure the waiting batch is kept and another save is scheduled.
                        Helper.L.e("Error in saving events.", ex);
                        // The flag is cleared before the retry, otherwise handleSave would see it
                        // set and skip rescheduling.
                        SAVE_SCHEDULED = false;
                        handleSave();
                    }
                }
            }, SAVE_LOGS_EVERY_MILLISEC);
        }
    }
}
