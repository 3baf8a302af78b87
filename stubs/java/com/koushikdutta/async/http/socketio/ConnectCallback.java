/* Stand-in for the socket.io client's ConnectCallback: the connection's outcome, an error or the connected client. */
package com.koushikdutta.async.http.socketio;

public interface ConnectCallback {
    void onConnectCompleted(Exception ex, SocketIOClient client);
}
