/*
 * Stand-in for the second-screen socket.io server: socket.io v4 (io.socket:socket.io-server on
 * engine.io-server, served by Jetty on 127.0.0.1:18013, long-polling; the event host forwards
 * /socket.io/ here). A viewer connects to the namespace /iamat/<eventId> with the headers
 * x-iamat-1..4 of a join session the social TV server issued and the event host's session cookie;
 * anything else is disconnected. Connected viewers get the event's new items (EventHostServer.push)
 * and the results of each poll that closes; a "poll_answered" [{id, time, result, atcode}] from a
 * viewer is handed to the event host and answered with "poll_answered_response".
 */
package com.pelvatix.standin;

import io.socket.engineio.server.Emitter;
import io.socket.socketio.server.SocketIoNamespace;
import io.socket.socketio.server.SocketIoSocket;


import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class EventSocketServer extends SocketIoStandIn {
    public static final int PORT = 18013;

    private final EventHostServer host;
    private final SocialTvServer tv;
    /** Connected viewers: their socket, event and user hash. */
    private final List<Viewer> viewers = new CopyOnWriteArrayList<Viewer>();
    /** Every poll_answered received, as sent. */
    public final List<JSONObject> received = new CopyOnWriteArrayList<JSONObject>();
    /** Connections refused, with the reason. */
    public final List<String> refused = new CopyOnWriteArrayList<String>();

    static class Viewer {
        final SocketIoSocket socket;
        final String eventId;
        final String user;

        Viewer(SocketIoSocket socket, String eventId, String user) {
            this.socket = socket;
            this.eventId = eventId;
            this.user = user;
        }
    }

    public EventSocketServer(EventHostServer host, SocialTvServer tv) throws Exception {
        this.host = host;
        this.tv = tv;
        SocketIoNamespace events = io.namespace(Pattern.compile("^/iamat/.+$"));
        events.on("connection", new Emitter.Listener() {
            @Override public void call(Object... args) {
                connected((SocketIoSocket) args[0]);
            }
        });

        serve(PORT);
    }

    /** Keeps a viewer whose headers name a join session of this event and whose cookie the host set. */
    private void connected(final SocketIoSocket socket) {
        final String eventId = socket.getNamespace().getName().substring("/iamat/".length());
        Map<String, List<String>> headers = socket.getInitialHeaders();
        String session = header(headers, "x-iamat-3");
        SocialTvServer.Join join = session == null ? null : tv.joins.get(session);
        String why = null;
        if (join == null)
            why = "no join session";
        else if (!join.eventId.equals(eventId) || !eventId.equals(header(headers, "x-iamat-1")))
            why = "the session is for another event";
        else if (!join.userHash.equals(header(headers, "x-iamat-2")) || !join.signature.equals(header(headers, "x-iamat-4")))
            why = "wrong user or signature";
        else if (!hasHostCookie(header(headers, "Cookie")))
            why = "no event host session cookie";
        if (why != null) {
            refused.add(eventId + ": " + why);
            socket.disconnect(true);
            return;
        }
        final Viewer viewer = new Viewer(socket, eventId, join.userHash);
        viewers.add(viewer);
        socket.on("disconnect", new Emitter.Listener() {
            @Override public void call(Object... args) {
                viewers.remove(viewer);
            }
        });
        socket.on("poll_answered", new Emitter.Listener() {
            @Override public void call(Object... args) {
                JSONObject a = args.length > 0 && args[0] instanceof JSONObject ? (JSONObject) args[0] : null;
                if (a == null)
                    return;
                received.add(a);
                int response;
                try {
                    response = Integer.parseInt(a.optString("result"));
                } catch (NumberFormatException e) {
                    response = -1;
                }
                JSONObject reply = host.answer(eventId, viewer.user, a.optString("id"), response);
                if (reply != null)
                    socket.send("poll_answered_response", reply);
            }
        });
    }

    private boolean hasHostCookie(String cookie) {
        if (cookie != null)
            for (String pair : cookie.split(";")) {
                String[] kv = pair.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(EventHostServer.COOKIE) && host.cookies.containsKey(kv[1]))
                    return true;
            }
        return false;
    }

    /** The user hashes connected to an event now. */
    public List<String> connected(String eventId) {
        List<String> users = new ArrayList<String>();
        for (Viewer v : viewers)
            if (v.eventId.equals(eventId))
                users.add(v.user);
        return users;
    }

    void broadcast(String eventId, String type, JSONObject data) {
        for (Viewer v : viewers)
            if (v.eventId.equals(eventId))
                v.socket.send(type, data);
    }

    /** Each connected viewer gets the closed poll's results with their own answer and points. */
    void sendResults(String eventId, EventHostServer.Item poll) {
        for (Viewer v : viewers)
            if (v.eventId.equals(eventId)) {
                JSONObject result = host.result(poll, v.user);
                SocialTvServer.put(result, "historyId", poll.atId() + "-final");
                v.socket.send("poll_final_response", result);
            }
    }
}
