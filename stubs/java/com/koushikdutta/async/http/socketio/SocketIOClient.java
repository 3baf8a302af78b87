/*
 * Stand-in for SocketIOClient of koush's android-websockets socket.io client, as the app's modified
 * copy had it (with emit(String, JSONObject) and onAny). It hands on to io.socket:socket.io-client:
 * connect opens the request's Socket (no automatic reconnection) and reports the outcome once; then
 * every incoming event goes to the onAny callback with its arguments as a JSONArray, errors to the
 * error callback, and the end of the connection to the disconnect callback. When a Handler is
 * given, every callback runs on it, in the order the socket reported. Only the members the app calls.
 */
package com.koushikdutta.async.http.socketio;

import android.os.Handler;

import com.koushikdutta.http.AsyncHttpClient;

import io.socket.client.Ack;
import io.socket.client.Manager;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import org.json.JSONArray;
import org.json.JSONObject;

public class SocketIOClient {

    private final Socket socket;
    private final Handler handler;
    private boolean reported;
    private volatile ErrorCallback errorCallback;
    private volatile DisconnectCallback disconnectCallback;
    private volatile EventCallback eventCallback;

    private SocketIOClient(Socket socket, Handler handler) {
        this.socket = socket;
        this.handler = handler;
    }

    public static void connect(AsyncHttpClient.SocketIORequest request, final ConnectCallback callback, Handler handler) {
        final Socket socket;
        try {
            socket = request.newSocket();
        } catch (final Exception e) {
            new SocketIOClient(null, handler).deliver(new Runnable() {
                @Override public void run() { callback.onConnectCompleted(e, null); }
            });
            return;
        }
        final SocketIOClient client = new SocketIOClient(socket, handler);
        // All of these listeners run on io.socket's single event thread.
        socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
            @Override public void call(Object... args) {
                if (client.reported) return;
                client.reported = true;
                client.deliver(new Runnable() {
                    @Override public void run() { callback.onConnectCompleted(null, client); }
                });
            }
        });
        socket.on(Socket.EVENT_CONNECT_ERROR, new Emitter.Listener() {
            @Override public void call(Object... args) {
                final Object why = args.length > 0 ? args[0] : null;
                if (!client.reported) {
                    client.reported = true;
                    socket.close();
                    final Exception ex = why instanceof Exception ? (Exception) why
                            : new Exception("socket.io connect error: " + why);
                    client.deliver(new Runnable() {
                        @Override public void run() { callback.onConnectCompleted(ex, null); }
                    });
                } else {
                    client.reportError(why);
                }
            }
        });
        socket.io().on(Manager.EVENT_ERROR, new Emitter.Listener() {
            @Override public void call(Object... args) {
                if (client.reported && socket.connected()) client.reportError(args.length > 0 ? args[0] : null);
            }
        });
        socket.on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
            @Override public void call(Object... args) {
                String reason = args.length > 0 ? String.valueOf(args[0]) : "";
                final Exception ex = "io client disconnect".equals(reason) || "io server disconnect".equals(reason)
                        ? null : new Exception("socket.io disconnected: " + reason);
                client.deliver(new Runnable() {
                    @Override public void run() {
                        DisconnectCallback cb = client.disconnectCallback;
                        if (cb != null) cb.onDisconnect(ex);
                    }
                });
            }
        });
        socket.onAnyIncoming(new Emitter.Listener() {
            @Override public void call(Object... args) {
                final String event = String.valueOf(args[0]);
                final JSONArray arguments = new JSONArray();
                for (int i = 1; i < args.length; i++) {
                    if (!(args[i] instanceof Ack)) arguments.put(args[i]);
                }
                client.deliver(new Runnable() {
                    @Override public void run() {
                        EventCallback cb = client.eventCallback;
                        // The acknowledge argument is always null in this stub, and any Ack the
                        // server's event carried is dropped in the loop above, unlike the
                        // library's client, which passes a working Acknowledge whenever the server
                        // asks for one.
                        if (cb != null) cb.onEvent(event, arguments, null);
                    }
                });
            }
        });
        socket.connect();
    }

    private void reportError(Object why) {
        final String error = why instanceof Throwable ? String.valueOf(((Throwable) why).getMessage()) : String.valueOf(why);
        deliver(new Runnable() {
            @Override public void run() {
                ErrorCallback cb = errorCallback;
                if (cb != null) cb.onError(error);
            }
        });
    }

    private void deliver(Runnable r) {
        if (handler != null) handler.post(r);
        else r.run();
    }

    public boolean isConnected() {
        return socket.connected();
    }

    public void disconnect() {
        socket.disconnect();
    }

    public void emit(String event, JSONObject argument) {
        socket.emit(event, argument);
    }

    public void onAny(EventCallback callback) {
        eventCallback = callback;
    }

    public void setErrorCallback(ErrorCallback callback) {
        errorCallback = callback;
    }

    public void setDisconnectCallback(DisconnectCallback callback) {
        disconnectCallback = callback;
    }
}
