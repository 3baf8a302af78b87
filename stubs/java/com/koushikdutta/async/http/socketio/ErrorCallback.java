/* Stand-in for the socket.io client's ErrorCallback: an error reported on a connected client. */
package com.koushikdutta.async.http.socketio;

public interface ErrorCallback {
    void onError(String error);
}
