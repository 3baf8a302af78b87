/*
 * Central static coordinator for social events. It queries stored events and orders them for
 * display, and it caches live SocialEvent instances by id so that each event has one socket
 * connection. It also keeps weakly referenced listeners per event id. Connection state changes and
 * incoming events arrive through updateStatus. That method first updates internal state, such as
 * dropping a disconnected event or triggering a points refresh, and then dispatches to listeners.
 * Disconnects are delayed by three minutes on the main-thread handler, so a quick reconnect
 * cancels them. When the last listener goes away, a disconnect is scheduled automatically.
 */
package com.pelvatix.secondscreen.service.model;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.koushikdutta.async.http.socketio.Acknowledge;
import com.pelvatix.activeandroid.ActiveAndroid;
import com.pelvatix.activeandroid.query.Select;
import com.pelvatix.android.analytics.Track;
import com.pelvatix.jibe.TaskManager;
import com.pelvatix.jibe.TaskStatusListener;
import com.pelvatix.rewards.service.jibe.RewardsSummaryUnit;
import com.pelvatix.secondscreen.SecondScreenConfig;
import com.pelvatix.thebe.ThebeApplication;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class EventManager {
   
    /**
     * Live event instances keyed by eventId. An entry is added on the first connect or disconnect
     * call and removed when status 103 is reported.
     */
    private static HashMap<String, SocialEvent> LIVE_EVENTS = new HashMap<String, SocialEvent>(4, 0.8f);
    /**
     * Listeners per eventId. Weak references let a listener be collected without unregistering;
     * cleared references are pruned during dispatch and unregistration.
     */
    private static HashMap<String, List<WeakReference<EventListener>>> LISTENERS = new HashMap<String, List<WeakReference<EventListener>>>(4, 0.8f);
    private static TaskStatusListener pointsUpdateListener;
    private static volatile String pointsEventId;
    /**
     * Bound to the main looper, so delayed disconnector runnables always run on the main thread.
     */
    static Handler HANDLER = new Handler(Looper.getMainLooper());
    
    public interface EventSender {
        public boolean send(String eventName, JSONArray data);
        public boolean send(String eventName, JSONArray data, Acknowledge acknowledge);
    }
    
    public interface EventListener {
        public void onConnecting();
        public void onConnected();
        public void onDisconnect();
        public void onConnectError(Exception e);
        public void onSocketError(Exception e);
        public void onEvent(String eventType, JsonObject eventData, Acknowledge acknowledge);
        public void onPointsUpdated();
    }
    
    /**
     * A do-nothing implementation of every callback, for overriding only the needed ones. Because
     * it is a non-static inner class, it can only be created through an EventManager instance.
     */
    public class DefaultEventListener implements EventListener {

        @Override public void onConnecting() {
            
        }

        @Override public void onConnected() {
            
        }

        @Override public void onDisconnect() {
            
        }

        @Override public void onConnectError(Exception e) {
            
        }

        @Override public void onSocketError(Exception e) {
            
        }

        @Override public void onEvent(String eventType, JsonObject eventData, Acknowledge acknowledge) {
             
        }

        @Override public void onPointsUpdated() { 
            
        }
    }
    
    /**
     * Times are compared against server-adjusted time, not raw device time. An event marked
     * 'in-event' is included even after its end time.
     */
    public static List<SocialEvent> getLiveAndFutureEvents(){
        long currentTime = getLocalTime();
        List<SocialEvent> events = new Select()
                        .from(SocialEvent.class)
                        .where("endTime > "+currentTime+" or status='in-event'")
                        .orderBy("startTime asc")
                        .execute();
        return events;
    }

    public static List<SocialEvent> getAllEvents(){
        List<SocialEvent> events = new Select()
                        .from(SocialEvent.class)
                        .orderBy("startTime asc")
                        .execute();
        return events;
    }

    /**
     * Returns the earliest-starting event whose end has not passed, or null if there is none.
     */
    public static SocialEvent getNextEvent() {
        SocialEvent event = new Select()
                                .from(SocialEvent.class)
                                .where("endTime > "+getLocalTime())
                                .orderBy("startTime asc")
                                .executeSingle();
        return event;
    }
    
    public static SocialEvent getEvent(String eventId) {
        SocialEvent e =  new Select()
                                    .from(SocialEvent.class)
                                    .where("eventId=?", eventId)
                                    .executeSingle();
        return e;
    }
    
    /**
     * Gives events sortOrder values starting at 1. Statuses 0 and 1 keep ascending start order,
     * followed by status -1 events in reverse start order. Example: start order P1(-1), P2(-1),
     * L(1), F(0) becomes L=1, F=2, P2=3, P1=4. Events with any other status get no new sortOrder.
     * The list is saved only if some value changed.
     */
    public static void sortEvents() {
        boolean saveReq = false;
        int sortIndex = 0;
        List<SocialEvent> ordList = new ArrayList<SocialEvent>(4);
        List<SocialEvent> pastList = new ArrayList<SocialEvent>(4);
        List<SocialEvent> eList = new Select().from(SocialEvent.class).orderBy("startTime asc").execute();
        
        for (SocialEvent event : eList) {
            int status = event.getEventStatus();
            if (status == SocialEvent.STATUS_LIVE) {
                ordList.add(event);
            } else if (status == SocialEvent.STATUS_FUTURE) {
                ordList.add(event);
            } else if (status == SocialEvent.STATUS_PAST) {
                pastList.add(0, event);
            }
        }
        ordList.addAll(pastList);
    
        for (SocialEvent event : ordList) {
            sortIndex++;
            if (event.sortOrder != sortIndex) {
                saveReq = true;
            }
            event.sortOrder = sortIndex;
        }
        if (saveReq) {
            ActiveAndroid.save(ordList);
        }
    }
    
    /**
     * Cancelling the pending disconnector first keeps a disconnect that was requested shortly
     * before from closing the reconnected socket.
     */
    public synchronized static void connect(String eventId) {
        SocialEvent liveEvent = getEventInstance(eventId);
        HANDLER.removeCallbacks(liveEvent.disconnector);
        liveEvent.connect(ThebeApplication.getContext());
    }
    
    public static void disconnect(String eventId) {
        SocialEvent liveEvent = getEventInstance(eventId);
        HANDLER.removeCallbacks(liveEvent.disconnector);
        // Any earlier pending disconnect is removed first, so each call restarts the 180,000 ms
        // grace period.
        HANDLER.postDelayed(liveEvent.disconnector, SecondScreenConfig.SOCKET_DISCONNECT_DELAY_SEC*1000);
    }
    
    public synchronized static void disconnectAllNow() {
        Iterator<Map.Entry<String, SocialEvent>> entries = LIVE_EVENTS.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry<String, SocialEvent> entry = entries.next();
            SocialEvent live = entry.getValue();
            HANDLER.removeCallbacks(live.disconnector);
            entry.getValue().disconnectNow();
        }
    }
    
    /**
     * On a cache miss, the event is loaded from the database and cached. Later calls for the same
     * id reuse that instance and its connection state.
     */
    private static SocialEvent getEventInstance(String eventId) {
        SocialEvent liveEvent = LIVE_EVENTS.get(eventId);
        if (liveEvent == null) {
            liveEvent = getEvent(eventId);
            if (!liveEvent.isLive()) {
                new Session.SessionException("Can not connect to a non-live event "+eventId);
            }
            LIVE_EVENTS.put(eventId, liveEvent);
        }
        return liveEvent;
    }
    
    public static boolean isConnectedOrConnecting(String eventId) {
        SocialEvent se = LIVE_EVENTS.get(eventId);
        // Only cached instances are consulted, so an event never connected through this class
        // reports false.
        return (se != null) && se.isInstanceConnectedOrConnecting();
    }
    
    public static void loadHistory(String eventId) {
        Uri taskUri = SecondScreenConfig.Tasks.TASK_SECONDSCREEN_HISTORY_URI.buildUpon()
                                                         .appendQueryParameter("eventId", eventId)
                                                         .build();
        TaskManager.requestTaskExecution(ThebeApplication.getContext(), taskUri);
    }
    
    /**
     * A single shared task listener is moved from any previous points task onto this URI before
     * the task runs. forceLoadUnits names RewardsSummaryUnit (as BaseTaskUnit.shouldForceLoad
     * reads it), so the summary is reloaded rather than reused.
     */
    public static void refreshEventPoints(String eventId) {
        Uri taskUri = SecondScreenConfig.Tasks.TASK_SECONDSCREEN_POINTS_URI.buildUpon()
                                                        .appendQueryParameter("eventId", eventId)
                                                        .appendQueryParameter("forceLoadUnits", RewardsSummaryUnit.class.getCanonicalName().replace(".", "_"))
                                                        .build();
        initTaskListeners();
        pointsEventId = eventId;
        TaskManager.unregisterListener(pointsUpdateListener);
        TaskManager.registerListener(taskUri, pointsUpdateListener);
        TaskManager.requestTaskExecution(ThebeApplication.getContext(), taskUri);
    }
    
    public static long getTimeOffset() {
        return Session.getTimeOffset();
    }
    
    public static long getLocalTime() {
        // Example: device time 1,000,000 with an offset of 3900 gives 1,003,900.
        return System.currentTimeMillis() + Session.getTimeOffset();
    }
    
    public static void unRegisterAndDisconnect(String eventId, EventListener listener) {
        unRegisterListener(listener);
        disconnect(eventId);
    }
    
    /**
     * Listeners are compared by identity, so registering the same object twice for one event is
     * only logged. The same object may still be registered under several event ids.
     */
    public static void registerListener(String eventId, EventListener listener) {
        if (listener == null) {
            throw new NullPointerException("Invalid listener");
        }
        
        //Use weak references to avoid possible leaks.
        List<WeakReference<EventListener>> listeners = LISTENERS.get(eventId);
        if (listeners == null) {
            listeners = new ArrayList<WeakReference<EventListener>>(6);
            LISTENERS.put(eventId, listeners);
        }
        boolean registered = false;
        for (WeakReference<EventListener> ref : listeners) {
            if (ref.get() == listener) {
                registered = true;
                break;
            }
        }
        if (registered) {
            Log.w("SecondScreen",
                "Duplicate registration. Registerlistener ignored for "+eventId
                +", listener already registered.");
        } else {
            listeners.add(new WeakReference<EventManager.EventListener>(listener));
        }
    }
    
    /**
     * Removes the listener from every event's list, not just one, and drops cleared references
     * along the way. Emptied lists stay in the map.
     */
    public static void unRegisterListener(EventListener listener) {
        Iterator<Map.Entry<String, List<WeakReference<EventListener>>>> lentries = LISTENERS.entrySet().iterator();
        while (lentries.hasNext()) {
            Map.Entry<String, List<WeakReference<EventListener>>> entry = lentries.next();
            
            Iterator<WeakReference<EventListener>> i = entry.getValue().iterator();
            while (i.hasNext()) {
                WeakReference<EventListener> ref = i.next();
                EventListener wListener = ref.get();
                if (wListener == null || wListener == listener) {
                    i.remove();
                }
            }
        }
    }
    
    /**
     * Returns the cached live instance as an EventSender, or null when the event is not in the
     * live cache.
     */
    public static EventSender getEventSender(String eventId) {
        return LIVE_EVENTS.get(eventId);
    }
    
    static void updateStatus(String eventId, int status, Exception e) {
        updateStatus(eventId, status, e, null, null, null);
    }
    
    /**
     * Internal state is updated before listeners are told. For example, on 103 the event is
     * already out of the live cache when onDisconnect runs. Codes: 100 connecting, 101 connected,
     * 102 incoming event, 103 disconnected, 105 connect error, 106 points updated. Other codes
     * only reach internalUpdate.
     */
    static void updateStatus(final String eventId, int status, Exception e,
                            String atEventName, JsonObject args, Acknowledge acknowledge) {
        internalUpdate(status, eventId, atEventName, args);
        List<WeakReference<EventListener>> listeners = LISTENERS.get(eventId);
        if (listeners != null && listeners.size() != 0) {
            Iterator<WeakReference<EventListener>> i = listeners.iterator();
            while (i.hasNext()) {
                EventListener listener = null;
                WeakReference<EventListener> ref = i.next();
                try {
                    listener = ref.get();
                    if (listener == null) {
                        i.remove();
                        Log.w("SecondScreen",
                        "Listener leak detected. Did you forget to unregister EventManager listener?.");
                        continue;
                    }
                    switch (status) {
                        case SocialEvent.ON_CONNECTING:
                            listener.onConnecting();
                            break;
                        case SocialEvent.ON_CONNECTED:
                            listener.onConnected();
                            break;
                        case SocialEvent.ON_DISCONNECTED:
                            listener.onDisconnect();
                            break;
                        case SocialEvent.ON_CONNECT_ERROR:
                            listener.onConnectError(e);
                            break;
                        case SocialEvent.ON_POINTS_UPDATE:
                            listener.onPointsUpdated();
                            break;
                        case SocialEvent.ON_EVENT:
                            listener.onEvent(atEventName, args, acknowledge);
                            break;
                    }
                } catch (Exception le) {
                    Log.e("SecondScreen", "Error in listener. ", le);
                }
            }
            
            // This runs only when the list had entries before dispatch. If all of them were
            // cleared, the event's socket gets the normal delayed disconnect.
            if ((listeners.size() == 0) && LIVE_EVENTS.containsKey(eventId)) {
                disconnectLeaked(eventId);
            }
        }
    }
    
    private static void internalUpdate(int status, String eventId, String atEventName, JsonObject json) {
        if (status == SocialEvent.ON_DISCONNECTED) {
            LIVE_EVENTS.remove(eventId);
        } else if (status == SocialEvent.ON_CONNECTED) {
            refreshEventPoints(eventId);
        } else if (status == SocialEvent.ON_EVENT && atEventName.equalsIgnoreCase("poll_final_response")) {
            boolean accountWonPoints = false;
            try {
                JsonElement jp;
                jp = (json != null) ? json.get("points"): null;
                if (jp != null && !jp.isJsonNull()) {
                    if (jp.getAsInt() > 0) {
                        accountWonPoints = true;
                    }
                }
                jp = (json != null) ? json.get("otherSessionPoints") : null;
                if (jp != null && !jp.isJsonNull()) {
                    if (jp.getAsInt() > 0) {
                        accountWonPoints = true;
                    }
                }
            } catch (Exception e) {
                //If exception occurs, refresh points.
                accountWonPoints = true;
                Track.error("Error checking if points refresh is required", e);
            }
            if (accountWonPoints) {
                refreshEventPoints(eventId);
            }
        }
    }
    
    private static void disconnectLeaked(String eventId) {
        Log.w("SecondScreen", "No listeners found, auto disconnecting socket for eventId: "+eventId);
        disconnect(eventId);
    }
    
    /**
     * Lazily creates one shared listener. Synchronization ensures that concurrent first calls do
     * not create two.
     */
    private static synchronized void initTaskListeners() {
        if (pointsUpdateListener == null) {
            pointsUpdateListener = new TaskStatusListener() {
                public void onSuccess(Bundle data) {
                    // A successful points task is reported to listeners as status 106, which calls
                    // onPointsUpdated.
                    updateStatus(pointsEventId, SocialEvent.ON_POINTS_UPDATE, null);
                }
                public void onError(Bundle data, Exception ex) {
                    String msg = "Error updating event/account points.";
                    Log.e("SecondScreen", msg, ex);
                    Track.error(msg, ex);
                }
            };
        }
    }
}
