/*
 * SocialEvent is a stored model that is built from a server JSON object, classifies itself against
 * EventManager's local clock as future, live, past or invalid, and owns one socket connection per
 * event. Connecting takes two stages: connect() registers a task listener and asks TaskManager to
 * run a connect task, and that listener's success callback opens the socket. The socket callbacks
 * report each state change through EventManager.updateStatus. Every incoming event that
 * configuration does not ignore is saved as an AtEvent and then handed to listeners on
 * EventManager.HANDLER, while connectionStatus, socketClient and preReqTaskStatus are shared
 * between these callbacks and disconnectNow().
 */
package com.pelvatix.secondscreen.service.model;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.koushikdutta.async.http.socketio.Acknowledge;
import com.koushikdutta.async.http.socketio.ConnectCallback;
import com.koushikdutta.async.http.socketio.DisconnectCallback;
import com.koushikdutta.async.http.socketio.ErrorCallback;
import com.koushikdutta.async.http.socketio.EventCallback;
import com.koushikdutta.async.http.socketio.SocketIOClient;
import com.koushikdutta.http.AsyncHttpClient;
import com.pelvatix.activeandroid.Model;
import com.pelvatix.activeandroid.annotation.Column;
import com.pelvatix.activeandroid.content.ContentProvider;
import com.pelvatix.android.analytics.Track;
import com.pelvatix.jibe.TaskManager;
import com.pelvatix.jibe.TaskStatusListener;
import com.pelvatix.secondscreen.SecondScreenConfig;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;

/**
 * Model holding the event related data for the Second Screen Plugin and the
 * socket connection to the event, on which send() emits events.
 */
public class SocialEvent extends Model implements JsonDeserializer<SocialEvent>, EventManager.EventSender{

    /** Status Constants for Events from the Server */
    public static final int STATUS_LIVE = 0;
    /**
     * getEventStatus returns one of these STATUS_ values; they are a separate set from the ON_
     * connection codes further down.
     */
    public static final int STATUS_PAST = -1;
    public static final int STATUS_FUTURE = 1;
    public static final int STATUS_INVALID = 2;
    public static final String EVENT_IAMAT_STATUS_LIVE = "live";
    public static final String EVENT_IAMAT_STATUS_FUTURE = "future";
    public static final String EVENT_IAMAT_STATUS_PAST = "past";

    /** Second Screen related information */
    public String eventId;

    public String socketUrl;
    public String sessionId;
    public String userHash;
    public String name;
    public String joinUrl;
    public String logoUrl;
    public String imgPortUrl;
    public String imgLandUrl;
    public String imgPreEventDashUrl;
    public String imgDuringEventDashUrl;
    public String imgPostEventDashUrl;
    public String imgGenericDashUrl;
    public String imgPreEventCalUrl;
    public String imgDuringEventCalUrl;
    public String imgPostEventCalUrl;
    public String imgGenericCalUrl;
    public String fiosId;
    public String fiosChannelId;
    public String fiosHDChannelId;
    public String twitterHash;
    public String status;
    public String iamatStatus;
    public long startTime;
    public long endTime;
    public int overrunMins;
    public String about;
    /**
     * deserialize never assigns points, so a freshly parsed event keeps -1.
     */
    public int points = -1;
    public int sortOrder;
    public boolean pastHistoryRetrieved;
    
    /**
     * These fields hold runtime connection state that is set by connect, the socket callbacks and
     * disconnectNow, not event data from the server.
     */
    @Column(isTransient = true, name = "")
    Handler socketHandler;
    
    @Column(isTransient = true, name = "")
    TaskStatusListener preReqTaskStatus;
    
    /**
     * This is volatile because the task listener and the socket callbacks write it and other
     * threads read it. Starting at ON_DISCONNECTED lets the first connect() go ahead.
     */
    @Column(isTransient = true, name = "")
    private volatile int connectionStatus = ON_DISCONNECTED;
    
    @Column(isTransient = true, name = "")
    private SocketIOClient socketClient;
    
    @Column(isTransient = true, name = "")
    private volatile int connectAttempt;
   
    public SocialEvent() {
        super();
    }
    
    /**
     * Only eventId is set here, and status stays null. getEventStatus and isOverrunning call
     * status.equalsIgnoreCase, so status must be set before they run once startTime has passed.
     */
    public SocialEvent(String eventId) {
        this.eventId = eventId;
    }
    
    
    /**
     * The receiver is ignored and a new instance is returned. Required keys are read with
     * get(...).getAsString(), so a missing key throws NullPointerException. Only intOverrunMins,
     * strFeed_twitter and strAbout accept an absent or JSON-null value, and they default to 0 or
     * "".
     */
    @Override
    public SocialEvent deserialize(JsonElement jEl, Type type,
            JsonDeserializationContext context) throws JsonParseException {
        JsonObject j =  jEl.getAsJsonObject();
        
        SocialEvent e = new SocialEvent();
        e.eventId = j.get("strEventID").getAsString();
        e.name = j.get("strFullname").getAsString();
        e.startTime = j.get("lngStartdate").getAsLong();
        e.endTime = j.get("lngEnddate").getAsLong();
        JsonElement jover = j.get("intOverrunMins");
        e.overrunMins = (jover !=null && !jover.isJsonNull()) ? j.get("intOverrunMins").getAsInt() : 0;
        e.socketUrl = j.get("strSocketURL").getAsString();
        // The server sends the socket address without a scheme, and https is always prepended to
        // it, even when the value already has a scheme.
        e.socketUrl = "https://" + e.socketUrl;
        e.joinUrl = j.get("urlJoin").getAsString();
        e.logoUrl = j.get("urlLogo").getAsString();
        e.imgLandUrl = j.get("urlImage_Landscape").getAsString();
        e.imgPortUrl = j.get("urlImage_Portrait").getAsString();

        
        e.imgPreEventDashUrl = 
                j.get("urlImage_PreEvent_dashboard").getAsString();
        e.imgDuringEventDashUrl = 
                j.get("urlImage_DuringEvent_dashboard").getAsString();
        e.imgPostEventDashUrl = 
                j.get("urlImage_PostEvent_dashboard").getAsString();
        e.imgGenericDashUrl = 
                j.get("urlImage_Generictile_dashboard").getAsString();
        
        e.imgPreEventCalUrl = j.get("urlImage_PreEvent_calendar").getAsString();
        e.imgDuringEventCalUrl = 
                j.get("urlImage_DuringEvent_calendar").getAsString();
        e.imgPostEventCalUrl = 
                j.get("urlImage_PostEvent_calendar").getAsString();
        e.imgGenericCalUrl = 
                j.get("urlImage_Generictile_calendar").getAsString();          
  
        e.userHash = j.get("strUserhash").getAsString();
        e.fiosId = j.get("strFiosID").getAsString();
        e.fiosChannelId = j.get("strFiosChannelID").getAsString();
        e.fiosHDChannelId = j.get("strFiosHDChannelID").getAsString();
        JsonElement twit = j.get("strFeed_twitter");
        e.twitterHash = (twit != null && !twit.isJsonNull()) 
                ? twit.getAsString() : ""; 
        e.status = j.get("strStatus").getAsString();
        JsonElement about = j.get("strAbout");
        e.about = (about != null && !about.isJsonNull()) 
                ? about.getAsString() : ""; 
        return e;
    }
    
    /** Returns if this event is currently live. */
    public boolean isLive() {
        return getEventStatus() == STATUS_LIVE;
    }

    /** 
     * Returns if this event is in the past and over. 
     */
    public boolean isPastEvent() {
        return getEventStatus() == STATUS_PAST;
    }
    
    /** 
     * Returns if this event is in the future. 
     */
    public boolean isFutureEvent() {
        return getEventStatus() == STATUS_FUTURE;
    }
    
    /**
     * The start time splits future from the rest, and then end, overrun and server status decide.
     * Take startTime 1000, endTime 2000 and overrunMins 1, which gives 60000. At 500 the result is
     * FUTURE and at 1500 it is LIVE. At 2500 with "post-event" it is PAST. At 2500 with "in-event"
     * it is LIVE, through isOverrunning. At 2500 with any other status it is INVALID.
     */
    public int getEventStatus() {
        
        long currentTime = EventManager.getLocalTime();
        // Minutes are multiplied by 60*1000 in int arithmetic and then compared in the same units
        // as startTime, endTime and getLocalTime. For example, 15 becomes 900000.
        int overrunSec = overrunMins * 60 * 1000;
        
        int eventStatus;
        
        // An event is past once it ended and moved to "post-event", or once the
        // overrun time after the end has elapsed.
        if (currentTime  >= startTime) {
           if ((currentTime > endTime && status.equalsIgnoreCase("post-event")) ||
                 (currentTime > endTime + overrunSec)) {
                eventStatus = STATUS_PAST;
            } else {

                boolean isWithinTime =(startTime <= currentTime && endTime > currentTime);
                
                eventStatus = (!isWithinTime && !isOverrunning()) ? STATUS_INVALID : STATUS_LIVE;

            }
        } else {
            eventStatus = STATUS_FUTURE;
        }
        
        return eventStatus;
    }
    
    /**
     * Returns if the current time is at or after the end time of this event and within its overrun
     * while the event is "in-event". This does not take into account the start time.
     */
    public boolean isOverrunning() {
        long currentTime = EventManager.getLocalTime();
        // The window is half-open, from endTime inclusive to endTime plus the overrun exclusive.
        // It counts only while the server status is "in-event".
        int overrunSec = overrunMins * 60 * 1000;
      return (currentTime >= endTime && 
              currentTime < endTime + overrunSec &&
              status.equalsIgnoreCase("in-event"));
    }
    
    public boolean isConnectedOrConnecting() {
        // The answer comes from EventManager's record for this eventId, not from this instance's
        // connectionStatus as in isInstanceConnectedOrConnecting.
        return EventManager.isConnectedOrConnecting(eventId);
    }
    
    /**
     * A tasks is required to be able to call back over a Binder. Once this
     * task is successfully invoked connectLiveSocket is called.
     */
    void connect(Context context) {
    		// A repeated request does not start a second task. It re-broadcasts the current status
    		// so callers still get a notification.
    		if (this.isInstanceConnectedOrConnecting()) {
    			    Log.d("SecondScreen", "Ignoring connect request, already connecting or connected. event " + eventId + ", current status: " + connectionStatus);
    			    EventManager.updateStatus(eventId, connectionStatus, null);
    		} else {
    		    // The listener is created only once per instance. Unregistering it first drops any
    		    // earlier registration of this same object before it is bound to the new task URI.
    		    initTaskStatusListener();
    		    setConnectionStatus(ON_CONNECTING);
    		    EventManager.updateStatus(eventId, ON_CONNECTING, null);
            // The eventId travels as a query parameter, which gives each event its own task URI.
            Uri taskUri = SecondScreenConfig.Tasks.TASK_SECONDSCREEN_CONNECT_URI.buildUpon().appendQueryParameter("eventId", eventId).build();
    		    TaskManager.unregisterListener(preReqTaskStatus);
    		    TaskManager.registerListener(taskUri, preReqTaskStatus);
    		    // Passing the application context means the request does not hold on to the
    		    // caller's context.
    		    TaskManager.requestTaskExecution(context.getApplicationContext(), taskUri);
    		}          
    }
    
    /** Opens the socket connection once the connect task has succeeded. */
    private void connectLiveSocket() {
        final int attempt = connectAttempt;
        
        // The socket connects to socketUrl under the namespace "/iamat/" plus eventId, sending the
        // session cookie store and the getUserData headers. The result callback runs on
        // EventManager.HANDLER.
        SocketIOClient.connect(
            new AsyncHttpClient.SocketIORequest(
                socketUrl,
                "/iamat/" + eventId, Session.getIAMATCookieStore(), getUserData()), 
                new ConnectCallback() {
                    @Override
                    public void onConnectCompleted(Exception ex,SocketIOClient client) {
                        if (attempt != connectAttempt) {
                            if (client != null) {
                                client.disconnect();
                            }
                            return;
                        }
                        
                        if (ex == null) {
                            // socketClient is assigned only on success. anyEventCallBack handles
                            // events only while this field is non-null.
                            socketClient = client;
                            setConnectionStatus(ON_CONNECTED);
                            EventManager.updateStatus(eventId, ON_CONNECTED, null);
                            // A socket error is broadcast, but connectionStatus is left as it was,
                            // so the instance still counts as connected.
                            socketClient.setErrorCallback(new ErrorCallback() {
                                @Override
                                public void onError(String error) {
                                    EventManager.updateStatus(eventId, ON_SOCKET_ERROR, null);
                                    Log.e("SecondScreen", "Connection socket error. " + error);
                                }
                            });
                            
                            // A disconnect resets the local status, so a later connect() is not
                            // ignored as a duplicate. A socket that disconnectNow closed reports
                            // nothing, so it cannot drop a newer connection.
                            socketClient.setDisconnectCallback(new DisconnectCallback() {
                                @Override
                                public void onDisconnect(Exception ex) {
                                    if (ex != null) {
                                        Track.error("Disconnected with error from social event " + eventId, ex);
                                    }
                                    if (attempt == connectAttempt) {
                                        setConnectionStatus(ON_DISCONNECTED);
                                        EventManager.updateStatus(eventId, ON_DISCONNECTED, null);
                                    }
                                }
                            });
                            
                            // The catch-all event callback is registered last, after the status
                            // and the error and disconnect callbacks are in place.
                            socketClient.onAny(anyEventCallBack);
                        } else {
                            // ON_CONNECT_ERROR does not count as connecting or connected, so the
                            // next connect() starts a fresh attempt.
                            setConnectionStatus(ON_CONNECT_ERROR);
                            EventManager.updateStatus(eventId, ON_CONNECT_ERROR, ex);
                            Track.error("Error connecting to social event " + eventId, ex);
                            Log.e("SecondScreen", "Connection Error", ex);
                        }
                        
                    }

                }, 
                EventManager.HANDLER);
        
    }
    
    private List<Header> getUserData() {
        List<Header> hs = new ArrayList<Header>(6);
        // The headers carry the event id plus the user hash, session id and signature read from
        // Session at the moment of connecting.
        hs.add(new BasicHeader("x-iamat-1", eventId));
        hs.add(new BasicHeader("x-iamat-2",Session.getUserHash()));
        hs.add(new BasicHeader("x-iamat-3", Session.getEventSessionId()));
        hs.add(new BasicHeader("x-iamat-4", Session.getSignature()));
        return hs;
    }
    
    private EventCallback anyEventCallBack = new EventCallback() {    
        
        @Override
        public void onEvent(String type, JSONArray data,
                final Acknowledge ack) {
            // Skip events the configuration marks as ignored
            if (type != null && SecondScreenConfig.shouldIgnoreEvent(type)) {
                return;
            } 
            
            // No further processing once the socket has been dropped
            if (socketClient != null) {
                JsonObject jo = null;
                try {
                    // Only the first element of the data array is read. A missing or non-object
                    // element throws, is caught below, and leaves jo null.
                    String json = data.getJSONObject(0).toString();
                    JsonParser jsonParser = new JsonParser();
                    jo = (JsonObject)jsonParser.parse(json);

                    // Optional keys default to "", so an AtEvent is still stored when the payload
                    // lacks historyId, id or type.
                    AtEvent ae = new AtEvent();
                    ae.eventId = eventId;
                    ae.historyId = jo.has("historyId") ? jo.get("historyId").getAsString()
                            : "";
                    ae.atId = jo.has("id") ? jo.get("id").getAsString() : "";
                    // The stored time is the local time of receipt, taken from EventManager's
                    // clock.
                    ae.time = EventManager.getLocalTime();
                    ae.type = type;
                    ae.subType = jo.has("type") ? jo.get("type").getAsString()
                            : "";
                    ae.data = jo;
                    // The row is saved before listeners are notified, so they can query the new
                    // AtEvent.
                    ae.save();
                    
                } catch (Exception e) {
                    // A failure is only logged. The notification below is still posted, with a
                    // null argument when parsing failed.
                    Log.e("SecondScreen",
                            "Error processing event on socket." + (jo!=null?jo.toString():""), e);
                }

                final String eventName = type;
                final JsonObject fjo = jo;
               
                // Posting to EventManager.HANDLER delivers listener calls on that handler's
                // thread, after storage is done.
                EventManager.HANDLER.post(new Runnable() {
                    @Override
                    public void run() {
                        notifyEvent(eventName, fjo, ack);
                    }
                });

            }
        }
    };
    
    /**
     * This wraps disconnectNow so it can be posted to a Handler.
     */
    final Runnable disconnector = new Runnable() {
        @Override
        public void run() {
            disconnectNow();
        }
    };
    
    /**
     * Calling this when never connected is harmless, because both fields are null-checked.
     * connectionStatus is reset to ON_DISCONNECTED here, and a socket that completes afterwards is
     * closed.
     */
    void disconnectNow() {
        connectAttempt++;
        setConnectionStatus(ON_DISCONNECTED);
        if (socketClient != null) {
            socketClient.disconnect();
        }
        
        if (preReqTaskStatus != null) {
            TaskManager.unregisterListener(preReqTaskStatus);
        }
       
        // Clearing the client makes anyEventCallBack drop any further events.
        socketClient = null;
    }
  
    private void notifyEvent(String eventName, JsonObject argument,
            Acknowledge acknowledge) {
        // Notify all listeners of this AtEvent that may have been added and
        // notify all AtEvent listeners of the AtEvent event.
        ContentProvider.notify(AtEvent.class, eventId);
        AtEvent.notifyType(eventName);
        // Listeners get ON_EVENT together with the event name, the parsed payload (which may be
        // null) and the acknowledgement handle.
        EventManager.updateStatus(eventId, ON_EVENT, null, eventName, argument, acknowledge);
    }

    /**
     * This overload passes a null acknowledgement.
     */
    @Override
    public boolean send(String name, JSONArray jsonArray) {
        return send(name, jsonArray, null);
    }
    
	@Override
	public boolean send(String name, JSONArray jsonArray, Acknowledge ack) {
		boolean success = (isInstanceConnected() && socketClient != null && socketClient.isConnected());
		if (success) {
		    // The array is the event's argument list; the client sends one object argument, which
		    // is all the callers pass. ack is not handed on: the client offers no acknowledged emit.
		    socketClient.emit(name, jsonArray.optJSONObject(0));
		}
		return success;
	}   
    
    void setConnectionStatus(int newStatus) {
        connectionStatus = newStatus;
    }
    
    int getConnectionStatus() {
        return connectionStatus;
    }
    
    boolean isInstanceConnectedOrConnecting() {
        return (connectionStatus == ON_CONNECTING || connectionStatus ==ON_CONNECTED);
    }
    
    boolean isInstanceConnected() {
        return (connectionStatus == ON_CONNECTED);
    }
    
    /**
     * These connection codes run from 100 to 106, so they cannot clash with the STATUS_ values -1
     * to 2.
     */
    static final int ON_CONNECTING = 100;
    static final int ON_CONNECTED = 101;
    static final int ON_EVENT = 102;
    static final int ON_DISCONNECTED = 103;
    static final int ON_SOCKET_ERROR = 104;
    static final int ON_CONNECT_ERROR = 105;
    static final int ON_POINTS_UPDATE = 106;
    
    private void initTaskStatusListener() {
        // On success of the connect task, connect to the remote endpoint
        if (preReqTaskStatus == null) {
	        // This single listener is reused for every connect attempt on this instance.
	        preReqTaskStatus = new TaskStatusListener() {
	            @Override
	            public void onSuccess(Bundle bundle) {
	                connectLiveSocket();
	            }
	
	            @Override
	            public void onError(Bundle bundle, Exception ex) {
	                Log.e("SecondScreen", "Social event connect error.", ex);
	                Track.error("Social event connect error.", ex);
	                // Locally the status becomes ON_CONNECT_ERROR, which allows a retry, while
	                // EventManager is told ON_DISCONNECTED along with the exception.
	                setConnectionStatus(ON_CONNECT_ERROR);
	                EventManager.updateStatus(eventId, ON_DISCONNECTED, ex);
	            }
	        };
        }
    }
    
    /**
     * Each ON_ code maps to its constant name. Any other value, including every STATUS_ value,
     * gives "UNKNOWN".
     */
    public static String statusToString(int status) {
        String statusStr;
        
        if (status == ON_CONNECTING) {
            statusStr = "ON_CONNECTING";
        } else if (status == ON_CONNECTED) {
            statusStr = "ON_CONNECTED";
        } else if (status == ON_EVENT) {
            statusStr = "ON_EVENT";
        } else if (status == ON_DISCONNECTED) {
            statusStr = "ON_DISCONNECTED";
        } else if (status == ON_SOCKET_ERROR) {
            statusStr = "ON_SOCKET_ERROR";
        } else if (status == ON_CONNECT_ERROR) {
            statusStr = "ON_CONNECT_ERROR"; 
        } else if (status == ON_POINTS_UPDATE) {
            statusStr = "ON_POINTS_UPDATE";
        } else {
            statusStr = "UNKNOWN";
        }
        return statusStr;
    }
    
}
