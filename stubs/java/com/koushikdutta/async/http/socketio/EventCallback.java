/* Stand-in for the socket.io client's EventCallback: one event from the server, its name and arguments. */
package com.koushikdutta.async.http.socketio;

import org.json.JSONArray;

public interface EventCallback {
    void onEvent(String event, JSONArray arguments, Acknowledge acknowledge);
}
