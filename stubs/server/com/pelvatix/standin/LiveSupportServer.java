/*
 * Stand-in for the Smart Cam (live support) session server: socket.io v4 (io.socket:socket.io-server
 * on engine.io-server, served by Jetty on 127.0.0.1:18014, long-polling). An agent opens a session
 * (open()), which gives the socket URL and pass-phrase the customer's push or link carries; the
 * phone connects with ?session=<id>&srv_id=<n>&token=<pass-phrase> and the srv_id cookie, anything
 * else is disconnected. The server counts what the phone sends (ctrl-msg, customer-activity codes,
 * data-img frames, data-photo-upload photos, each a base64 JPEG) and end() sends disconnectCustomer.
 */
package com.pelvatix.standin;

import io.socket.engineio.server.Emitter;
import io.socket.socketio.server.SocketIoNamespace;
import io.socket.socketio.server.SocketIoSocket;


import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class LiveSupportServer extends SocketIoStandIn {
    public static final int PORT = 18014;

    /** One support session an agent opened. */
    public static class Session {
        public final String id, passphrase, srvId;
        public final long started = System.currentTimeMillis();
        public volatile SocketIoSocket socket;
        public volatile int controlMessages;
        /** data-img frames received, and how many of them held a JPEG (under Robolectric's legacy
         *  graphics YuvImage encodes nothing, so a test's frames arrive empty). */
        public volatile int frames, jpegFrames;
        public final List<String> activities = new CopyOnWriteArrayList<String>();
        /** The photos received, as JPEG bytes. */
        public final List<byte[]> photos = new CopyOnWriteArrayList<byte[]>();
        public volatile boolean ended;

        Session(String id, String passphrase, String srvId) {
            this.id = id;
            this.passphrase = passphrase;
            this.srvId = srvId;
        }

        /** The socket URL a push or link hands the phone (the app adds "&token=" + pass-phrase). */
        public String url() {
            return "http://127.0.0.1:" + PORT + "/smartcam?session=" + id + "&srv_id=" + srvId;
        }

        public boolean connected() {
            return socket != null && socket.isConnected();
        }
    }

    public final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();
    /** Connections refused, with the reason. */
    public final List<String> refused = new CopyOnWriteArrayList<String>();
    private int next;

    public LiveSupportServer() throws Exception {
        SocketIoNamespace root = io.namespace("/");
        root.on("connection", new Emitter.Listener() {
            @Override public void call(Object... args) {
                connected((SocketIoSocket) args[0]);
            }
        });
        serve(PORT);
    }

    /** An agent opens a session for a customer; the pass-phrase is made from the session number. */
    public synchronized Session open() {
        next++;
        String id = "cam" + next + Long.toString(System.nanoTime() % 100000, 36);
        Session session = new Session(id, "pass-" + Integer.toHexString(id.hashCode()), String.valueOf(next));
        sessions.put(id, session);
        return session;
    }

    /** The agent ends the session: the phone gets disconnectCustomer. */
    public void end(Session session) {
        session.ended = true;
        if (session.connected())
            session.socket.send("disconnectCustomer", new JSONObject());
    }

    private void connected(final SocketIoSocket socket) {
        Map<String, String> query = socket.getInitialQuery();
        final Session session = query.get("session") == null ? null : sessions.get(query.get("session"));
        String why = null;
        if (session == null)
            why = "no such session";
        else if (session.ended)
            why = "the session has ended";
        else if (!session.passphrase.equals(query.get("token")))
            why = "wrong pass-phrase";
        else if (!("srv_id=" + session.srvId).equals(header(socket.getInitialHeaders(), "Cookie")))
            why = "no srv_id cookie";
        if (why != null) {
            refused.add(why);
            socket.disconnect(true);
            return;
        }
        session.socket = socket;
        socket.on("ctrl-msg", new Emitter.Listener() {
            @Override public void call(Object... args) {
                session.controlMessages++;
            }
        });
        socket.on("customer-activity", new Emitter.Listener() {
            @Override public void call(Object... args) {
                session.activities.add(field(args, "data"));
            }
        });
        socket.on("data-img", new Emitter.Listener() {
            @Override public void call(Object... args) {
                String data = field(args, "data");
                if (data != null)
                    session.frames++;
                if (jpeg(data) != null)
                    session.jpegFrames++;
            }
        });
        socket.on("data-photo-upload", new Emitter.Listener() {
            @Override public void call(Object... args) {
                byte[] photo = jpeg(field(args, "data"));
                if (photo != null)
                    session.photos.add(photo);
            }
        });
    }

    private static String field(Object[] args, String name) {
        return args.length > 0 && args[0] instanceof JSONObject ? ((JSONObject) args[0]).optString(name, null) : null;
    }

    /** The bytes of a base64 JPEG, or null when it is not one. */
    private static byte[] jpeg(String base64) {
        if (base64 == null)
            return null;
        try {
            byte[] bytes = Base64.getMimeDecoder().decode(base64);
            return bytes.length > 3 && (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xd8 ? bytes : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
