/*
 * Stand-in for the second-screen event host (IAMAT), over HTTPS with the stand-ins' self-signed
 * certificate (target/standin-tls.p12, trusted by the test JVM through javax.net.ssl.trustStore):
 * an event's metadata (sets the session cookie), its item history (green-room pictures, videos and
 * texts, polls and their results), the server time, the viewer's points in an event and whether an
 * event is live, future or past (from the social TV calendar). Requests under /socket.io/ go on to
 * the socket.io server (EventSocketServer, port 18013), as the event list names this one host for
 * both. It keeps each event's items and each viewer's (x-iamat-2) answers and points: push() adds
 * an item and sends it to the event's sockets; an answer is recorded, answered back to that viewer,
 * and counted when the poll closes (at its end time, or closePoll), which credits the points each
 * viewer won to its rewards member and sends every connected viewer the results with the
 * points each won. Items are generated per event on first use.
 */
package com.pelvatix.standin;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventHostServer extends StandIn {
    public static final int PORT = 18012;
    public static final String COOKIE = "iamat_sid";
    /** Points a correct trivia answer wins. */
    public static final int TRIVIA_POINTS = 100;

    private final SocialTvServer tv;
    public final EventSocketServer sockets;
    /** Where the points a viewer wins go: the viewer's rewards member (SocialTvServer.members). */
    public RewardsServer rewards;
    private final Map<String, List<Item>> items = new ConcurrentHashMap<String, List<Item>>();
    /** Cookies handed out by the metadata call. */
    public final Map<String, String> cookies = new ConcurrentHashMap<String, String>();
    private final ScheduledExecutorService closer = Executors.newSingleThreadScheduledExecutor();
    private int nextId;

    /** One item of an event's history. For polls, the answers by viewer and, once closed, the result. */
    public static class Item {
        public final String historyId;
        public final String type;
        public final long time;
        public final JSONObject data;
        /** Polls only: the right response (-2 for a poll without points), answers and whether it closed. */
        public int correct = -2;
        public final Map<String, Integer> answers = new LinkedHashMap<String, Integer>();
        public boolean closed;

        Item(String historyId, String type, long time, JSONObject data) {
            this.historyId = historyId;
            this.type = type;
            this.time = time;
            this.data = data;
        }

        public String atId() {
            return data.optString("id");
        }

        long endsAt() {
            return data.optLong("starttime") + data.optLong("tts") + data.optLong("ttr");
        }
    }

    public EventHostServer(SocialTvServer tv) throws Exception {
        super(PORT, tls());
        this.tv = tv;
        this.sockets = new EventSocketServer(this, tv);
    }

    /** The stand-ins' certificate and key (made by the build with keytool). */
    static SSLContext tls() throws Exception {
        String file = System.getProperty("standin.tls", "target/standin-tls.p12");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(file);
        try {
            keys.load(in, "standin".toCharArray());
        } finally {
            in.close();
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "standin".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    @Override
    public void stop() {
        sockets.stop();
        closer.shutdownNow();
        super.stop();
    }

    @Override
    protected Reply answer(Request request) throws Exception {
        String path = request.path;
        if (path.startsWith("/socket.io/"))
            return forward(request);
        String[] p = path.substring(1).split("/");
        String user = request.header("x-iamat-2");
        if (p.length == 3 && p[0].equals("metadata") && p[1].equals("atcodes"))
            return metadata(p[2]);
        if (p.length == 5 && p[0].equals("atcode") && p[2].equals("history") && p[3].equals("till"))
            return known(p[1]) ? Reply.json(history(p[1], user, Long.parseLong(p[4]))) : missing(p[1]);
        if (p.length == 3 && p[0].equals("atcodes") && p[2].equals("live"))
            return known(p[1]) ? Reply.json(obj("status", status(p[1])).toString()) : missing(p[1]);
        if (p.length == 3 && p[0].equals("user") && p[1].equals("points"))
            return user == null || user.isEmpty() ? Reply.text(401, "no viewer (x-iamat-2)")
                    : known(p[2]) ? Reply.json(obj("points", points(p[2], user)).toString()) : missing(p[2]);
        if (path.equals("/utils/time/sync"))
            return Reply.json(obj("time", System.currentTimeMillis()).toString());
        return Reply.text(404, "no such page: " + path);
    }

    private boolean known(String eventId) {
        return tv.event(eventId) != null;
    }

    private static Reply missing(String eventId) {
        return Reply.text(404, "no such event: " + eventId);
    }

    private Reply metadata(String eventId) {
        SocialTvServer.Event e = tv.event(eventId);
        if (e == null)
            return missing(eventId);
        String sid = UUID.randomUUID().toString();
        cookies.put(sid, eventId);
        JSONObject meta = obj("id", e.id);
        SocialTvServer.put(meta, "name", e.name);
        SocialTvServer.put(meta, "hashtag", e.hashtag);
        return Reply.json(meta.toString()).header("Set-Cookie", COOKIE + "=" + sid + "; Path=/");
    }

    /** live, future or past by the calendar and the server's clock. */
    public String status(String eventId) {
        SocialTvServer.Event e = tv.event(eventId);
        String phase = e.phase(System.currentTimeMillis());
        return phase.equals("pre-event") ? "future" : phase.equals("in-event") ? "live" : "past";
    }

    public synchronized int points(String eventId, String user) {
        int sum = 0;
        for (Item item : items(eventId))
            sum += points(item, user);
        return sum;
    }

    /** What a viewer won in a poll: the trivia points once it closed, for the right answer. */
    private static int points(Item poll, String user) {
        Integer a = poll.answers.get(user);
        return poll.closed && poll.correct >= 0 && a != null && a == poll.correct ? TRIVIA_POINTS : 0;
    }

    /** The event's items up to a time, with this viewer's answer and result for each of its polls. */
    private synchronized String history(String eventId, String user, long till) {
        JSONArray history = new JSONArray();
        for (Item item : items(eventId)) {
            if (item.time > till)
                continue;
            history.put(historyEntry(item.historyId, item.time, item.type, item.data));
            if (item.type.equals("sh_poll") && user != null) {
                if (item.closed)
                    history.put(historyEntry(item.atId() + "-final", item.endsAt(), "poll_final_response", result(item, user)));
                else if (item.answers.containsKey(user))
                    history.put(historyEntry(item.atId() + "-answered", item.time, "poll_answered_response", answered(item, user, "Answered")));
            }
        }
        return obj("history", history).toString();
    }

    private static JSONObject historyEntry(String historyId, long time, String event, JSONObject data) {
        JSONObject entry = obj("id", historyId);
        SocialTvServer.put(entry, "time", time);
        SocialTvServer.put(entry, "event", event);
        SocialTvServer.put(entry, "data", data);
        return entry;
    }

    /** Adds an item to the event and sends it to the event's sockets; a poll closes at its end time. */
    public Item push(String eventId, String type, JSONObject data) {
        Item item;
        synchronized (this) {
            item = add(items(eventId), eventId, type, data, System.currentTimeMillis());
        }
        sockets.broadcast(eventId, type, live(item, item.data));
        return item;
    }

    private Item add(List<Item> list, final String eventId, String type, JSONObject data, long time) {
        final Item item = new Item("h" + (++nextId), type, time, data);
        if (!data.has("id"))
            SocialTvServer.put(data, "id", "at" + nextId);
        list.add(item);
        if (type.equals("sh_poll")) {
            long delay = item.endsAt() - System.currentTimeMillis();
            if (delay <= 0) {
                item.closed = true;
                return item;
            }
            closer.schedule(new Runnable() {
                @Override public void run() {
                    closePoll(eventId, item.atId());
                }
            }, Math.max(0, delay), TimeUnit.MILLISECONDS);
        }
        return item;
    }

    /** A viewer's answer to a poll: kept when the poll is open and it is the viewer's first. */
    public JSONObject answer(String eventId, String user, String atId, int response) {
        Item poll;
        JSONObject reply;
        synchronized (this) {
            poll = poll(eventId, atId);
            if (poll == null)
                return null;
            String result;
            if (poll.closed || System.currentTimeMillis() > poll.endsAt()) {
                result = "Poll closed";
            } else if (poll.answers.containsKey(user)) {
                result = "Already voted";
            } else {
                poll.answers.put(user, response);
                result = "Answered";
            }
            reply = answered(poll, user, result);
        }
        return live(new Item(poll.atId() + "-answered", "poll_answered_response", System.currentTimeMillis(), reply), reply);
    }

    /** Counts a poll: every viewer who answered gets the points the right answer wins. */
    public void closePoll(String eventId, String atId) {
        Item poll;
        synchronized (this) {
            poll = poll(eventId, atId);
            if (poll == null || poll.closed)
                return;
            poll.closed = true;
            for (String user : poll.answers.keySet()) {
                int won = points(poll, user);
                if (rewards != null && tv.members.get(user) != null && won > 0)
                    rewards.reward(tv.members.get(user), "Poll: " + poll.data.optString("question"), won);
            }
        }
        sockets.sendResults(eventId, poll);
    }

    /** The results of a closed poll as this viewer sees them, for a poll_final_response. */
    synchronized JSONObject result(Item poll, String user) {
        JSONObject r = copy(poll.data);
        JSONArray counts = new JSONArray();
        int n = poll.data.optJSONArray("responses").length();
        int total = poll.answers.size();
        for (int i = 0; i < n; i++) {
            int votes = 0;
            for (int a : poll.answers.values())
                votes += a == i ? 1 : 0;
            counts.put(total == 0 ? 0 : Math.round(100f * votes / total));
        }
        Integer mine = poll.answers.get(user);
        Integer won = points(poll, user);
        SocialTvServer.put(r, "answercount", counts);
        SocialTvServer.put(r, "answer", poll.correct);
        SocialTvServer.put(r, "userAnswer", mine == null ? -1 : mine);
        SocialTvServer.put(r, "points", won == null ? 0 : won);
        SocialTvServer.put(r, "otherSessionPoints", 0);
        SocialTvServer.put(r, "result", mine == null ? "Not answered" : poll.correct < 0 ? "Thanks for voting"
                : mine == poll.correct ? "Correct" : "Wrong");
        return r;
    }

    private JSONObject answered(Item poll, String user, String result) {
        JSONObject r = copy(poll.data);
        Integer mine = poll.answers.get(user);
        SocialTvServer.put(r, "userAnswer", mine == null ? -1 : mine);
        SocialTvServer.put(r, "result", result);
        return r;
    }

    /** What the socket sends: the item's data with its history id, as the app stores live items. */
    static JSONObject live(Item item, JSONObject data) {
        JSONObject o = copy(data);
        SocialTvServer.put(o, "historyId", item.historyId);
        return o;
    }

    private Item poll(String eventId, String atId) {
        for (Item item : items(eventId))
            if (item.type.equals("sh_poll") && item.atId().equals(atId))
                return item;
        return null;
    }

    /** The event's items, generated on first use: pictures, a text and polls around its start. */
    public synchronized List<Item> items(String eventId) {
        List<Item> list = items.get(eventId);
        if (list == null) {
            list = Collections.synchronizedList(new ArrayList<Item>());
            items.put(eventId, list);
            SocialTvServer.Event e = tv.event(eventId);
            if (e != null && e.start < System.currentTimeMillis()) {
                long t = e.start + 60000;
                add(list, eventId, "sh_img", picture(eventId, "Welcome to " + e.name + "!"), t);
                add(list, eventId, "sh_text_command", obj("text", "Vote in the polls to win reward points."), t + 60000);
                Item poll = add(list, eventId, "sh_poll", poll("standard", "Who wins tonight?", t + 120000, 60000,
                        "The home team", "The visitors", "A tie"), t + 120000);
                long now = System.currentTimeMillis();
                if (e.phase(now).equals("in-event")) {
                    add(list, eventId, "sh_poll", poll("standard", "Which round do you like best?", now - 5000, 15 * 60000,
                            "Quick fire", "Picture round", "Final jackpot"), now - 5000);
                } else {
                    poll.answers.put("viewer-x", 0);
                    poll.answers.put("viewer-y", 1);
                    Item trivia = add(list, eventId, "sh_poll", poll("trivia1", "Was the pilot filmed in 1999?",
                            t + 240000, 60000, "Yes", "No"), t + 240000);
                    trivia.correct = 0;
                    trivia.answers.put("viewer-x", 0);
                }
            }
        }
        return list;
    }

    /** A green-room picture item: its text and where its picture is (basePath + filename + .medium. + ext). */
    public static JSONObject picture(String name, String text) {
        JSONObject base = obj("basePath", SocialTvServer.BASE + "/images/");
        SocialTvServer.put(base, "filename", name + "-" + UUID.randomUUID().toString().substring(0, 4));
        SocialTvServer.put(base, "ext", "png");
        SocialTvServer.put(base, "formats", new JSONArray().put("medium"));
        JSONObject data = obj("text", text);
        SocialTvServer.put(data, "base", base);
        return data;
    }

    /** A poll's data: type standard, trivia1 (yes/no) or trivia2 (picture list), open from start for ttr ms. */
    public static JSONObject poll(String type, String question, long start, long ttr, String... responses) {
        JSONObject p = obj("type", type);
        SocialTvServer.put(p, "question", question);
        JSONArray r = new JSONArray();
        for (String response : responses)
            r.put(response);
        SocialTvServer.put(p, "responses", r);
        SocialTvServer.put(p, "starttime", start);
        SocialTvServer.put(p, "tts", 0);
        SocialTvServer.put(p, "ttr", ttr);
        if (!type.equals("standard"))
            SocialTvServer.put(p, "image", picture("trivia", question).optJSONObject("base"));
        return p;
    }

    /** Hands a socket.io request to the socket.io server and its answer back; no websocket upgrade. */
    private Reply forward(Request request) throws IOException {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> q : request.query.entrySet())
            query.append(query.length() == 0 ? "" : "&").append(java.net.URLEncoder.encode(q.getKey(), "UTF-8"))
                    .append('=').append(java.net.URLEncoder.encode(q.getValue(), "UTF-8"));
        if ("websocket".equals(request.query.get("transport")))
            return Reply.text(400, "polling only");
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + EventSocketServer.PORT + request.path
                + "?" + query).openConnection();
        c.setRequestMethod(request.method);
        for (String h : new String[] {"Cookie", "Content-Type", "x-iamat-1", "x-iamat-2", "x-iamat-3", "x-iamat-4"})
            if (request.header(h) != null)
                c.setRequestProperty(h, request.header(h));
        if (request.method.equals("POST")) {
            c.setDoOutput(true);
            OutputStream out = c.getOutputStream();
            out.write(request.body.getBytes(StandardCharsets.UTF_8));
            out.close();
        }
        int status = c.getResponseCode();
        InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (in != null) {
            byte[] b = new byte[8192];
            for (int n; (n = in.read(b)) != -1;)
                body.write(b, 0, n);
            in.close();
        }
        Reply reply = new Reply(status, c.getContentType(), body.toByteArray());
        if (c.getHeaderFields().get("Set-Cookie") != null)
            for (String cookie : c.getHeaderFields().get("Set-Cookie"))
                reply.header("Set-Cookie", cookie);
        return reply;
    }

    static JSONObject obj(String key, Object value) {
        JSONObject o = new JSONObject();
        SocialTvServer.put(o, key, value);
        return o;
    }

    static JSONObject copy(JSONObject o) {
        try {
            return new JSONObject(o.toString());
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
