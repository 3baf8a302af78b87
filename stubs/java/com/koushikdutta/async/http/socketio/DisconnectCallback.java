/* Stand-in for the socket.io client's DisconnectCallback: null when either side closed on purpose, else why the link dropped. */
package com.koushikdutta.async.http.socketio;

public interface DisconnectCallback {
    void onDisconnect(Exception e);
}
