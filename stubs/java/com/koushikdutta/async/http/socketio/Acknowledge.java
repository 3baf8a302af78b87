/*
 * Stand-in for the socket.io client's Acknowledge (koush's android-websockets port). The app only
 * passes it along with each event and calls nothing on it, so it has no members.
 */
package com.koushikdutta.async.http.socketio;

public interface Acknowledge {
}
