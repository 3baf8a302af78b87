/*
 * Keeps one shared Socket.IO connection for the app and reports its state to a single registered
 * ConnectionStatusCallback. Callers set the socket URL, register a callback, then call
 * connectToSocket. The connect result arrives on the main looper. There the client is stored, a
 * first control message is emitted, error, disconnect and catch-all event handlers are attached,
 * and onConnected fires. socketClient is the shared state: disconnect and the disconnect handler
 * clear it, and isConnected and sendControlMessage check it before use.
 */
package com.pelvatix.livesupport.io;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.koushikdutta.async.http.socketio.Acknowledge;
import com.koushikdutta.async.http.socketio.ConnectCallback;
import com.koushikdutta.async.http.socketio.DisconnectCallback;
import com.koushikdutta.async.http.socketio.ErrorCallback;
import com.koushikdutta.async.http.socketio.EventCallback;
import com.koushikdutta.async.http.socketio.SocketIOClient;
import com.koushikdutta.http.AsyncHttpClient;
import com.pelvatix.livesupport.exception.LiveSupportException;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConnectionManager {
	private static final String SRV_ID = "srv_id";
    /**
     * Created on the first getInstance call and reused after that.
     */
    private static ConnectionManager oneInstance;
    private String mSocketUrl = "";
    private SocketIOClient socketClient = null;
    private LiveSupportException liveSupportException = null;
    /**
     * Only one listener at a time; setStatusCallback replaces any earlier one.
     */
    ConnectionStatusCallback statusCallback = null;
    
    /**
     * Attached to the client after each successful connect. It logs every incoming event and acts
     * only on disconnectCustomer, in any letter case, which the server uses to close the session.
     */
    private EventCallback anyEventCallBack=new EventCallback() {
		
		@Override
		public void onEvent(String eventName, JSONArray argument, Acknowledge acknowledge) {
            Log.d("LiveSupport","Socket event:" + eventName + ", data:" + argument.toString());
            if(eventName.equalsIgnoreCase("disconnectCustomer"))
            {
            	Log.d("LiveSupport","Disconnect socket");
            	// The client is closed and cleared first, so isConnected already reports false
            	// when the listener runs.
            	disconnect();
            	if(statusCallback!=null){
            		// The event name goes to the listener before onDisconnect, so a server-side
            		// close can be told apart from a plain socket drop.
            		statusCallback.setErrorMsg(eventName);
            		statusCallback.onDisconnect();
            	}
            }
		}
	};
    
    private ConnectionManager() {
    }
    
    public static ConnectionManager getInstance() {
        if(oneInstance == null)
            oneInstance = new ConnectionManager();
        return oneInstance;
    }
    

	public void setStatusCallback(ConnectionStatusCallback statusCallback) {
		this.statusCallback = statusCallback;
	}
	
	public String getSocketUrl() {
		return mSocketUrl;
	}

	public void setSocketUrl(String socketUrl) {
		this.mSocketUrl = socketUrl;
	}

	public boolean isConnected() {
		// A missing client counts as not connected.
		return socketClient == null ? false: socketClient.isConnected();
	}
	

	public SocketIOClient getSocketClient() {
		return socketClient;
	}

	public void disconnect() {
		if (socketClient != null) {
			socketClient.disconnect();
			// Clearing the reference makes the next connectToSocket open a new connection rather
			// than reuse the closed client.
			socketClient = null;
		}
	}

	public LiveSupportException getException() {
		return liveSupportException;
	}
	
	/**
	 * Builds the handshake headers. If the socket URL has a srv_id query value it is sent back as
	 * a cookie, e.g. "...?srv_id=7" gives the header Cookie: srv_id=7. Otherwise the list is
	 * empty.
	 */
	private List<Header> getHeaders(){
		List<Header> mList=new ArrayList<Header>();
		Uri uri=Uri.parse(mSocketUrl);
		
		if (!TextUtils.isEmpty(uri.getQueryParameter(SRV_ID))) {
			mList.add(new BasicHeader("Cookie", SRV_ID + "="
					+ uri.getQueryParameter(SRV_ID)));
		}
		return mList;
	}

	public void connectToSocket() {
        // When already connected, success is reported again and no second socket is opened.
        if(socketClient!=null && socketClient.isConnected())
        {
        	if(statusCallback!=null){
        		statusCallback.onConnected();
        	}
        }
        else if(!TextUtils.isEmpty(mSocketUrl)){
        	AsyncHttpClient.SocketIORequest mRequest=new AsyncHttpClient.SocketIORequest(mSocketUrl,null,getHeaders());
        	
			SocketIOClient.connect(mRequest, new ConnectCallback() {
				@Override
				public void onConnectCompleted(Exception ex,
						SocketIOClient client) {
					// On failure the error is wrapped and passed to onError; socketClient is left
					// unchanged.
					if(ex!=null){
						LiveSupportException liveSupportException=new LiveSupportException(ex);
                		if(statusCallback!=null){
                			statusCallback.onError(liveSupportException);
                		}
					}
					else{
						socketClient = client;
						try {
							// If building this JSON fails, the error is reported but setup still
							// continues, so onConnected can follow an onError.
							socketClient.emit("ctrl-msg",new JSONObject("{msg : 'message from android device'}"));
						} catch (JSONException e) {
							e.printStackTrace();
							LiveSupportException liveSupportException=new LiveSupportException(e);
							if(statusCallback!=null){
								statusCallback.onError(liveSupportException);
							}
						}
						socketClient.setErrorCallback(new ErrorCallback() {
							@Override
							public void onError(String error) {
								Log.e("LiveSupport", "Connection socket error. " + error);
								LiveSupportException liveSupportException=new LiveSupportException(new Exception("Connection socket error. " + error));
								if(statusCallback!=null){
									statusCallback.onError(liveSupportException);
								}
							}
						});
						
						socketClient.setDisconnectCallback(new DisconnectCallback() {
							@Override
							public void onDisconnect(Exception ex) {
								Log.e("LiveSupport", "Socket disconnected.");
								// Clearing the client turns isConnected false and lets the next
								// connectToSocket reconnect.
								socketClient=null;
								if(statusCallback!=null){
									statusCallback.onDisconnect();
								}
								
							}
						});
						
						socketClient.onAny(anyEventCallBack);
						if(statusCallback!=null){
							statusCallback.onConnected();
						}
					}
					
				}
			},new Handler(Looper.getMainLooper()));
        }
	}
	
	public void sendControlMessage(String controlComman){
		// Messages sent while disconnected are dropped silently; otherwise the command goes out as
		// {"data": command} on the customer-activity event.
		if(isConnected()){
			try {
				socketClient.emit("customer-activity",new JSONObject().put("data", controlComman));
			} catch (JSONException e) {
				e.printStackTrace();
				Log.d("LiveSupport",e.getMessage());
			}
		}
	}

}
