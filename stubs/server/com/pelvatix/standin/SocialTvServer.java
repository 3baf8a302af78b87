/*
 * Stand-in for the social TV back end: the trending shows of a set-top-box region
 * (socialtv AppConfig.trending_url), the event calendar (the SocialTV dashboard tile's dataUrl,
 * http://127.0.0.1:18011/socialtv/events), the join of an event (each event's urlJoin) and the
 * pictures these name. Trending shows are generated per region on first use and their viewer
 * counts move with every call; the calendar starts with a live, a future and a past event around
 * the time the server started, and tests add their own with addEvent. A join issues a session
 * (user hash, signature, event session id) that the second-screen socket server checks. The
 * viewer's user hash is made from the member the sign-in stand-in saw sign in on the device that
 * asks (its devId header), as the calendar and the join carry no user id.
 */
package com.pelvatix.standin;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public class SocialTvServer extends StandIn {
    public static final int PORT = 18011;
    public static final String BASE = "http://127.0.0.1:" + PORT + "/socialtv";
    /** Where the event host (HTTPS) answers: the events' strSocketURL, given without a scheme. */
    public static final String SOCKET_HOST = "127.0.0.1:" + EventHostServer.PORT;

    private static final String[][] SHOWS = {
            {"Evening News", "WNBC"}, {"Big Game Tonight", "ESPN"}, {"Kitchen Duel", "FOOD"},
            {"Space Frontier", "DISC"}, {"Late Laughs", "COMC"}, {"Court Files", "TRU"}};

    private final SignInServer signIn;
    /** The rewards member (vzid) of each user hash: the event host credits the points a viewer wins to it. */
    public final Map<String, String> members = new ConcurrentHashMap<String, String>();
    private final Map<String, List<JSONObject>> trending = new ConcurrentHashMap<String, List<JSONObject>>();
    private final Map<String, Event> events = new LinkedHashMap<String, Event>();
    /** Join sessions by event session id. */
    public final Map<String, Join> joins = new ConcurrentHashMap<String, Join>();
    private int calls;

    public static class Event {
        public final String id;
        public final String name;
        public long start;
        public long end;
        public int overrunMins;
        public String channel = "501";
        public String hdChannel = "1501";
        public String hashtag;
        public String about = "";

        public Event(String id, String name, long start, long end) {
            this.id = id;
            this.name = name;
            this.start = start;
            this.end = end;
            this.hashtag = "#" + name.replaceAll("[^A-Za-z0-9]", "");
        }

        /** The server's phase of the event at this time: pre-event, in-event or post-event. */
        public String phase(long now) {
            return now < start ? "pre-event" : now < end + overrunMins * 60000L ? "in-event" : "post-event";
        }
    }

    public static class Join {
        public final String eventId;
        public final String userHash;
        public final String signature;

        Join(String eventId, String userHash, String signature) {
            this.eventId = eventId;
            this.userHash = userHash;
            this.signature = signature;
        }
    }

    public SocialTvServer(SignInServer signIn) throws IOException {
        super(PORT);
        this.signIn = signIn;
        long now = System.currentTimeMillis();
        addEvent(new Event("ev-live", "Game Night Live", now - 15 * 60000L, now + 45 * 60000L)).about =
                "Play along with <b>Game Night</b>: polls, trivia and points every round.";
        addEvent(new Event("ev-future", "Kitchen Duel Finals", now + 3 * 3600000L, now + 4 * 3600000L)).about =
                "The finals of the cooking contest. Set a reminder!";
        addEvent(new Event("ev-past", "Space Frontier Premiere", now - 26 * 3600000L, now - 25 * 3600000L)).about =
                "The season premiere: see the polls and what the viewers said.";
    }

    public synchronized Event addEvent(Event event) {
        events.put(event.id, event);
        return event;
    }

    public synchronized Event removeEvent(String id) {
        return events.remove(id);
    }

    /** How many times the trending shows were asked for. */
    public synchronized int trendingCalls() {
        return calls;
    }

    public synchronized Event event(String id) {
        return events.get(id);
    }

    @Override
    protected Reply answer(Request request) throws Exception {
        String path = request.path;
        if (path.equals("/socialtv/trending"))
            return Reply.json(trending(request.query.get("region")));
        if (path.equals("/socialtv/events"))
            return Reply.json(eventList(viewerHash(request)));
        if (path.equals("/socialtv/join"))
            return Reply.json(join(request.query.get("event"), viewerHash(request)));
        if (path.startsWith("/socialtv/images/"))
            return new Reply(200, "image/png", picture(path.substring("/socialtv/images/".length())));
        return Reply.text(404, "no such page: " + path);
    }

    /** The viewer asking: a hash of the member signed in on the requesting device (of the device when none is). */
    private String viewerHash(Request request) {
        String device = request.header("devId");
        String member = signIn.userOn(device);
        String hash = "viewer-" + Integer.toHexString(String.valueOf(member != null ? member : device).hashCode());
        if (member != null)
            members.put(hash, member);
        return hash;
    }

    /** The region's shows, most watched first; each call moves the viewer counts a little. */
    private synchronized String trending(String region) {
        String key = region == null ? "" : region;
        List<JSONObject> shows = trending.get(key);
        if (shows == null) {
            shows = new ArrayList<JSONObject>();
            int seed = Math.abs(key.hashCode());
            for (int i = 0; i < SHOWS.length; i++) {
                JSONObject show = new JSONObject();
                put(show, "strTitle", SHOWS[i][0]);
                put(show, "strChannelName", SHOWS[i][1]);
                put(show, "strChannelCallSign", SHOWS[i][1]);
                put(show, "strDescription", SHOWS[i][0] + " on " + SHOWS[i][1]);
                put(show, "strRegionID", key);
                put(show, "intChannelPosition", 100 + (seed + i * 37) % 800);
                put(show, "intViewerShipCount", 2500000 / (i + 1) + (seed % 1000) * (i + 1));
                put(show, "bHD", i % 2 == 0);
                shows.add(show);
            }
            trending.put(key, shows);
        }
        calls++;
        int total = 0;
        for (int i = 0; i < shows.size(); i++) {
            JSONObject show = shows.get(i);
            int viewers = show.optInt("intViewerShipCount") + ((calls + i) % 3 - 1) * 1500;
            put(show, "intViewerShipCount", Math.max(0, viewers));
            total += Math.max(0, viewers);
        }
        JSONArray value = new JSONArray();
        for (JSONObject show : shows) {
            put(show, "intPercentage", total == 0 ? 0 : Math.round(100f * show.optInt("intViewerShipCount") / total));
            value.put(show);
        }
        JSONObject reply = new JSONObject();
        put(reply, "Message", "");
        put(reply, "Success", true);
        put(reply, "Value", value);
        return reply.toString();
    }

    private synchronized String eventList(String viewerHash) {
        long now = System.currentTimeMillis();
        JSONArray list = new JSONArray();
        for (Event e : events.values()) {
            JSONObject j = new JSONObject();
            put(j, "strEventID", e.id);
            put(j, "strFullname", e.name);
            put(j, "lngStartdate", e.start);
            put(j, "lngEnddate", e.end);
            put(j, "intOverrunMins", e.overrunMins);
            put(j, "strSocketURL", SOCKET_HOST);
            put(j, "urlJoin", BASE + "/join?event=" + e.id);
            put(j, "urlLogo", image(e.id, "logo"));
            put(j, "urlImage_Landscape", image(e.id, "landscape"));
            put(j, "urlImage_Portrait", image(e.id, "portrait"));
            for (String phase : new String[] {"PreEvent", "DuringEvent", "PostEvent", "Generictile"})
                for (String place : new String[] {"dashboard", "calendar"})
                    put(j, "urlImage_" + phase + "_" + place, image(e.id, phase + "-" + place));
            put(j, "strUserhash", viewerHash);
            put(j, "strFiosID", "fios-" + e.id);
            put(j, "strFiosChannelID", e.channel);
            put(j, "strFiosHDChannelID", e.hdChannel);
            put(j, "strFeed_twitter", e.hashtag);
            put(j, "strStatus", e.phase(now));
            put(j, "strAbout", e.about);
            list.put(j);
        }
        JSONObject value = new JSONObject();
        put(value, "SessionId", "tv-" + UUID.randomUUID());
        put(value, "Events", list);
        JSONObject reply = new JSONObject();
        put(reply, "Success", true);
        put(reply, "Value", value);
        return reply.toString();
    }

    /** A new session for the viewer in a known event that has not ended; Success false otherwise. */
    private String join(String eventId, String viewerHash) {
        Event e = event(eventId);
        JSONObject reply = new JSONObject();
        if (e == null || e.phase(System.currentTimeMillis()).equals("post-event")) {
            put(reply, "Success", false);
            put(reply, "Message", e == null ? "no such event" : "the event has ended");
            return reply.toString();
        }
        String session = "es-" + UUID.randomUUID();
        Join join = new Join(eventId, viewerHash, Integer.toHexString((session + viewerHash).hashCode()));
        joins.put(session, join);
        JSONObject value = new JSONObject();
        put(value, "User", join.userHash);
        put(value, "Signature", join.signature);
        put(value, "EventSessionId", session);
        put(reply, "Success", true);
        put(reply, "Value", value);
        return reply.toString();
    }

    public static String image(String name, String kind) {
        return BASE + "/images/" + name + "-" + kind + ".png";
    }

    /** A picture in a colour taken from its name, with the name written on it. */
    static byte[] picture(String name) throws IOException {
        System.setProperty("java.awt.headless", "true");
        BufferedImage image = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.5f, 0.8f));
        g.fillRect(0, 0, 320, 180);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 18));
        g.drawString(name.replaceAll("\\.(medium|original)?\\.?png$", ""), 12, 96);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static void put(JSONObject o, String key, Object value) {
        try {
            o.put(key, value);
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
