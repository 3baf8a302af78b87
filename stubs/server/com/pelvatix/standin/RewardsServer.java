/*
 * Stands in for the rewards back end (rewards/service/jibe units): the summary the dashboard tile
 * SocialGifting_New points at, and the URLs the summary hands out (account, activity, campaigns,
 * catalog, referral, FAQ, enroll, submit order, banner images). Members are told apart by the
 * vzid query parameter every URL carries (the order POST also sends it as vzId). Each member is made
 * on first use: not enrolled, 1500 points earned from two rewards, one expiry; enroll registers
 * them, an order deducts its points, appends a redemption and gets an order number; points won in
 * a second-screen event (reward(), called by the event host) are added as a reward; a member's
 * referral page fails while the test sets referralDown. The answers
 * are the JSON the models in rewards/service/model read; statusCode 0 = OK.
 */
package com.pelvatix.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

public class RewardsServer extends StandIn {
    public static final int PORT = 18009;
    public static final String BASE = "http://127.0.0.1:" + PORT + "/rewards/";

    /** One line of a member's activity: a reward earned or a redemption. */
    public static class Entry {
        public final int id;
        public final String name;
        public final int points;
        public final Date date;

        public Entry(int id, String name, int points, Date date) {
            this.id = id;
            this.name = name;
            this.points = points;
            this.date = date;
        }
    }

    public static class Order {
        public final String orderNbr, itemId, vzId;
        public final int points;
        public final JsonObject address;

        Order(String orderNbr, String itemId, int points, String vzId, JsonObject address) {
            this.orderNbr = orderNbr;
            this.itemId = itemId;
            this.points = points;
            this.vzId = vzId;
            this.address = address;
        }
    }

    public static class Member {
        public final String vzid;
        public boolean registered;
        public String birthMonth, birthDate, ageRange;
        public final Date memberSince;
        public final List<Entry> rewards = new ArrayList<Entry>();
        public final List<Entry> redemptions = new ArrayList<Entry>();
        public final List<Order> orders = new ArrayList<Order>();
        public String referralCode;
        /** While set, the referral page fails (HTTP 503) for this member. */
        public boolean referralDown;

        Member(String vzid) {
            this.vzid = vzid;
            long now = System.currentTimeMillis();
            memberSince = new Date(now - 90L * 86400000L);
            rewards.add(new Entry(101, "Paid your bill online", 1000, new Date(now - 30L * 86400000L)));
            rewards.add(new Entry(102, "Watched a FiOS event", 500, new Date(now - 3L * 86400000L)));
        }

        public int earned() {
            int sum = 0;
            for (Entry e : rewards)
                sum += e.points;
            return sum;
        }

        public int redeemed() {
            int sum = 0;
            for (Entry e : redemptions)
                sum += e.points;
            return sum;
        }

        public int available() {
            return earned() - redeemed();
        }

        Date lastActivity() {
            Date last = memberSince;
            for (List<Entry> list : new List[] { rewards, redemptions })
                for (Entry e : list)
                    if (e.date.after(last))
                        last = e.date;
            return last;
        }
    }

    /** Catalog: code, name, shipmentChoiceId, then option id/name/points triples. */
    private static final Object[][] CATALOG = {
            { "MOV", "Movie ticket", 1, "MOV-1", "One ticket", 400, "MOV-2", "Two tickets", 750 },
            { "GFT", "Gift card", 2, "GFT-10", "$10 card", 1000, "GFT-25", "$25 card", 2500 },
            { "HDP", "Headphones", 3, "HDP-1", "Black", 1200 } };

    private final Map<String, Member> members = new LinkedHashMap<String, Member>();
    private int nextOrder = 5001;

    public RewardsServer() throws IOException {
        super(PORT);
    }

    /** The summary URL a dashboard tile of type SocialGifting_New carries for this member. */
    public static String summaryUrl(String vzid) {
        return BASE + "summary?vzid=" + vzid;
    }

    public synchronized Member member(String vzid) {
        Member m = members.get(vzid);
        if (m == null) {
            m = new Member(vzid);
            m.referralCode = "REF" + Integer.toString(Math.abs(vzid.hashCode()) % 1000000, 36).toUpperCase(Locale.US);
            members.put(vzid, m);
        }
        return m;
    }

    /** Points earned elsewhere (the second-screen event host credits a won poll): a reward in the member's activity. */
    public synchronized void reward(String vzid, String name, int points) {
        Member m = member(vzid);
        m.rewards.add(new Entry(200 + m.rewards.size(), name, points, new Date()));
    }

    @Override
    protected synchronized Reply answer(Request request) throws Exception {
        String page = request.path.startsWith("/rewards/") ? request.path.substring("/rewards/".length()) : "";
        if (page.startsWith("img/"))
            return image(page);
        if (page.startsWith("pages/") || page.equals("program_details.html"))
            return new Reply(200, "text/html; charset=utf-8", ("<html><body><h1>FiOS Rewards</h1><p>" + page
                    + "</p></body></html>").getBytes("UTF-8"));
        String vzid = request.query.get("vzid");
        JsonObject order = null;
        if ("POST".equals(request.method)) {
            order = new JsonParser().parse(request.body).getAsJsonObject();
            if (vzid == null && order.has("vzId"))
                vzid = java.net.URLDecoder.decode(order.get("vzId").getAsString(), "UTF-8");
        }
        if (vzid == null || vzid.isEmpty())
            return Reply.json(status(3, "No member id in the request").toString());
        Member m = member(vzid);
        JsonObject reply;
        if (page.equals("summary"))
            reply = summary(m);
        else if (page.equals("enroll"))
            reply = enroll(m, request.query);
        else if (page.equals("account"))
            reply = account(m);
        else if (page.equals("activity"))
            reply = activity(m);
        else if (page.equals("campaigns"))
            reply = campaigns(m);
        else if (page.equals("catalog"))
            reply = catalog();
        else if (page.equals("referral") && m.referralDown)
            return Reply.text(503, "referral service unavailable");
        else if (page.equals("referral"))
            reply = referral(m);
        else if (page.equals("faq"))
            reply = faq();
        else if (page.equals("order") && order != null)
            reply = submitOrder(m, order);
        else
            return Reply.text(404, "no such page");
        return Reply.json(reply.toString());
    }

    private static JsonObject status(int code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("statusCode", code);
        o.addProperty("status", code == 0 ? "SUCCESS" : "FAILURE");
        o.addProperty("statusMessage", message);
        o.addProperty("refreshInterval", 30);
        return o;
    }

    private static String url(String page, Member m) {
        return BASE + page + "?vzid=" + m.vzid;
    }

    private JsonObject summary(Member m) {
        JsonObject o = status(0, "OK");
        JsonObject s = new JsonObject();
        s.addProperty("accountNumber", "A" + Math.abs(m.vzid.hashCode()));
        s.addProperty("rewardType", 1);
        s.addProperty("available", m.available());
        s.addProperty("unbilled", 0);
        s.addProperty("earned", m.earned());
        s.addProperty("adjusted", 0);
        s.addProperty("expired", 0);
        s.addProperty("redeemed", m.redeemed());
        s.addProperty("registered", m.registered ? "Y" : "N");
        s.addProperty("accountId", "K" + Math.abs(m.vzid.hashCode()));
        s.addProperty("forfeited", 0);
        o.add("rewardSummary", s);
        JsonObject urls = new JsonObject();
        urls.addProperty("accountURL", url("account", m));
        urls.addProperty("catalogURL", url("catalog", m));
        urls.addProperty("rewardsURL", url("summary", m));
        urls.addProperty("referralURL", url("referral", m));
        urls.addProperty("campaignURL", url("campaigns", m));
        urls.addProperty("faqURL", url("faq", m));
        urls.addProperty("accountActivityURL", url("activity", m));
        urls.addProperty("enrollmentURL", url("enroll", m));
        urls.addProperty("submitOrderURL", url("order", m));
        o.add("urls", urls);
        o.add("referral", banner("Refer a friend and you both get 250 points", "referral"));
        o.add("campaign", banner("Earn points this month", "campaign"));
        JsonObject equity = new JsonObject();
        equity.addProperty("equityIndicator", "Eligible");
        equity.addProperty("msg", "Welcome! Your first 500 points are on us.");
        equity.addProperty("faq", "Long-time customers get a welcome bonus.");
        o.add("equity", equity);
        return o;
    }

    private static JsonObject banner(String message, String name) {
        JsonObject b = new JsonObject();
        b.addProperty("message", message);
        b.addProperty("img", BASE + "img/" + name + ".png");
        return b;
    }

    private JsonObject enroll(Member m, Map<String, String> q) {
        if (!"YES".equals(q.get("tos")))
            return error(1, "Please accept the terms and conditions.");
        if (empty(q.get("birthMonth")) || empty(q.get("birthDate")) || empty(q.get("ageRange")))
            return error(2, "Please enter your date of birth.");
        if (m.registered)
            return error(4, "You are already enrolled.");
        m.registered = true;
        m.birthMonth = q.get("birthMonth");
        m.birthDate = q.get("birthDate");
        m.ageRange = q.get("ageRange");
        m.rewards.add(new Entry(100, "Welcome bonus", 500, new Date()));
        JsonObject o = status(0, "Enrolled");
        JsonObject equity = new JsonObject();
        equity.addProperty("msg", "You are enrolled, " + m.vzid + ": 500 welcome points added.");
        o.add("equity", equity);
        return o;
    }

    private static JsonObject error(int code, String message) {
        JsonObject o = status(code, message);
        o.addProperty("message", message);
        return o;
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private JsonObject account(Member m) {
        JsonObject o = status(0, "OK");
        o.add("errors", new JsonArray());
        JsonObject info = new JsonObject();
        info.addProperty("canEarn", m.registered);
        info.addProperty("canRedeem", m.registered);
        info.addProperty("kobieAccountId", "K" + Math.abs(m.vzid.hashCode()));
        JsonObject owner = new JsonObject();
        owner.addProperty("firstName", Character.toUpperCase(m.vzid.charAt(0)) + m.vzid.substring(1));
        owner.addProperty("lastName", "Member");
        owner.addProperty("dateOfBirth", (m.birthMonth == null ? "01" : m.birthMonth) + "/" + (m.birthDate == null ? "01" : m.birthDate) + "/1980");
        JsonObject addr = new JsonObject();
        addr.addProperty("street", (10 + Math.abs(m.vzid.hashCode()) % 900) + " Main St");
        addr.addProperty("city", "Springfield");
        addr.addProperty("state", "VA");
        addr.addProperty("country", "US");
        addr.addProperty("zip", "22150");
        addr.addProperty("addressFullName", owner.get("firstName").getAsString() + " Member");
        owner.add("shippingAddress", addr);
        info.add("primaryOwner", owner);
        o.add("accountInfo", info);
        if (!m.registered) {
            o.addProperty("statusCode", 5);
            o.getAsJsonArray("errors").add(new com.google.gson.JsonPrimitive("You are not enrolled in rewards."));
        }
        return o;
    }

    private JsonObject activity(Member m) {
        SimpleDateFormat full = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss a", Locale.US);
        SimpleDateFormat item = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        JsonObject o = status(0, "OK");
        JsonObject a = new JsonObject();
        a.addProperty("lastActivity", full.format(m.lastActivity()));
        a.addProperty("vzId", m.vzid);
        a.addProperty("memberSince", full.format(m.memberSince));
        Date expiry = new Date(m.memberSince.getTime() + 365L * 86400000L);
        a.addProperty("pointsToUseBy", full.format(expiry));
        JsonArray expiries = new JsonArray();
        if (m.available() > 0) {
            JsonObject e = new JsonObject();
            e.addProperty("expiryDate", full.format(expiry));
            e.addProperty("points", Math.min(500, m.available()));
            expiries.add(e);
        }
        a.add("expiry", expiries);
        a.add("rewards", entries(m.rewards, m.earned(), item));
        a.add("redemptions", entries(m.redemptions, m.redeemed(), item));
        o.add("accountActivity", a);
        return o;
    }

    private static JsonObject entries(List<Entry> list, int total, SimpleDateFormat format) {
        JsonObject o = new JsonObject();
        o.addProperty("points", total);
        JsonArray itm = new JsonArray();
        for (Entry e : list) {
            JsonObject i = new JsonObject();
            i.addProperty("id", e.id);
            i.addProperty("name", e.name);
            i.addProperty("type", "points");
            i.addProperty("icon_large", BASE + "img/item" + e.id + ".png");
            i.addProperty("icon_small", BASE + "img/item" + e.id + ".png");
            i.addProperty("points", e.points);
            i.addProperty("createDate", format.format(e.date));
            itm.add(i);
        }
        o.add("itm", itm);
        return o;
    }

    private JsonObject campaigns(Member m) {
        JsonObject o = status(0, "OK");
        JsonArray list = new JsonArray();
        list.add(campaign(101, "Pay your bill online", "EarnPointsNow", "normal", "http://127.0.0.1:" + PORT + "/rewards/pages/billpay", 1000));
        list.add(campaign(103, "Watch a FiOS event", "EarnPointsNow", "web", "http://127.0.0.1:" + PORT + "/rewards/pages/events", 500));
        list.add(campaign(104, "Refer a friend", "OtherWay", "web", "http://127.0.0.1:" + PORT + "/rewards/pages/refer", 250));
        o.add("campaigns", list);
        return o;
    }

    private static JsonObject campaign(int id, String name, String type, String actionType, String action, int points) {
        JsonObject c = new JsonObject();
        c.addProperty("id", id);
        c.addProperty("name", name);
        c.addProperty("description", name + " to earn " + points + " points.");
        c.addProperty("type", type);
        c.addProperty("isRecurring", false);
        c.addProperty("action", action);
        c.addProperty("actionType", actionType);
        c.addProperty("actionId", id);
        c.addProperty("points", points);
        c.addProperty("strPoints", points + " pts.");
        c.addProperty("icon_large", BASE + "img/c" + id + ".png");
        c.addProperty("icon_small", BASE + "img/c" + id + ".png");
        return c;
    }

    private JsonObject catalog() {
        JsonObject o = status(0, "OK");
        JsonArray products = new JsonArray();
        for (Object[] p : CATALOG) {
            JsonObject item = new JsonObject();
            item.addProperty("name", (String) p[1]);
            item.addProperty("description", p[1] + ", delivered to your door.");
            item.addProperty("code", (String) p[0]);
            item.addProperty("icon_large", BASE + "img/" + p[0] + ".png");
            item.addProperty("icon_small", BASE + "img/" + p[0] + ".png");
            item.addProperty("shipmentChoiceId", (Integer) p[2]);
            JsonArray options = new JsonArray();
            int least = Integer.MAX_VALUE;
            for (int i = 3; i < p.length; i += 3) {
                JsonObject opt = new JsonObject();
                opt.addProperty("id", (String) p[i]);
                opt.addProperty("code", (String) p[i]);
                opt.addProperty("name", (String) p[i + 1]);
                opt.addProperty("points", (Integer) p[i + 2]);
                opt.addProperty("displayOrder", String.valueOf(i / 3));
                options.add(opt);
                least = Math.min(least, (Integer) p[i + 2]);
            }
            item.addProperty("startingAt", String.valueOf(least));
            item.add("option", options);
            products.add(item);
        }
        o.add("products", products);
        return o;
    }

    /** The points of a catalog option, or -1 if there is none with that id. */
    static int optionPoints(String id) {
        for (Object[] p : CATALOG)
            for (int i = 3; i < p.length; i += 3)
                if (p[i].equals(id))
                    return (Integer) p[i + 2];
        return -1;
    }

    private JsonObject submitOrder(Member m, JsonObject req) {
        if (!m.registered)
            return status(5, "You are not enrolled in rewards.");
        JsonArray cart = req.has("cart") ? req.getAsJsonArray("cart") : new JsonArray();
        JsonElement address = req.has("shipmentInfo") ? req.getAsJsonObject("shipmentInfo").get("address") : null;
        if (cart.size() == 0)
            return status(6, "Your cart is empty.");
        if (address == null || !address.isJsonObject())
            return status(7, "No shipping address.");
        int total = 0;
        for (JsonElement e : cart) {
            JsonObject line = e.getAsJsonObject();
            int points = optionPoints(line.get("itemId").getAsString());
            if (points < 0)
                return status(8, "Unknown item " + line.get("itemId").getAsString());
            total += points * line.get("quantity").getAsInt();
        }
        if (total > m.available())
            return status(9, "Not enough points.");
        JsonObject o = status(0, "Order placed");
        JsonArray lines = new JsonArray();
        for (JsonElement e : cart) {
            JsonObject line = e.getAsJsonObject();
            String itemId = line.get("itemId").getAsString();
            int points = optionPoints(itemId) * line.get("quantity").getAsInt();
            String nbr = "ORD" + (nextOrder++);
            m.orders.add(new Order(nbr, itemId, points, req.has("vzId") ? req.get("vzId").getAsString() : null, address.getAsJsonObject()));
            m.redemptions.add(new Entry(900 + m.redemptions.size(), "Order " + nbr + ": " + itemId, points, new Date()));
            JsonObject out = new JsonObject();
            out.addProperty("orderNbr", nbr);
            out.addProperty("itemId", itemId);
            out.addProperty("quantity", line.get("quantity").getAsInt());
            out.addProperty("shipmentChoiceId", line.get("shipmentChoiceId").getAsInt());
            lines.add(out);
        }
        o.add("cart", lines);
        return o;
    }

    private JsonObject referral(Member m) {
        JsonObject o = status(0, "OK");
        JsonObject r = new JsonObject();
        r.addProperty("referralCode", m.referralCode);
        String link = "http://127.0.0.1:" + PORT + "/rewards/pages/join?code=" + m.referralCode;
        r.addProperty("url", link);
        JsonArray msgs = new JsonArray();
        String[][] kinds = { { "FB", "com.facebook.katana" }, { "Twitter", "com.twitter.android" },
                { "Email", "com.google.android.gm" }, { "Other", "" } };
        for (String[] k : kinds) {
            JsonObject msg = new JsonObject();
            msg.addProperty("subject", "Join FiOS Rewards");
            msg.addProperty("message", "Use my code " + m.referralCode + " to join: " + link);
            msg.addProperty("socialMedia", k[0]);
            msg.addProperty("url", link);
            msg.addProperty("pkgNames", k[1]);
            msgs.add(msg);
        }
        r.add("Messages", msgs);
        o.add("referral", r);
        return o;
    }

    private JsonObject faq() {
        JsonObject o = status(0, "OK");
        JsonArray faqs = new JsonArray();
        String[][] qa = { { "How do I earn points?", "Pay your bill online, watch events and refer friends." },
                { "When do my points expire?", "Points expire one year after you earn them." },
                { "How do I redeem points?", "Pick an item in the catalog, add it to your cart and check out." } };
        for (String[] p : qa) {
            JsonObject f = new JsonObject();
            f.addProperty("q", p[0]);
            f.addProperty("a", p[1]);
            faqs.add(f);
        }
        o.add("faqs", faqs);
        return o;
    }

    /** A small PNG whose colour is made from its name. */
    private static Reply image(String name) throws IOException {
        BufferedImage img = new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB);
        int rgb = name.hashCode() & 0xffffff;
        for (int x = 0; x < 64; x++)
            for (int y = 0; y < 32; y++)
                img.setRGB(x, y, (x / 8 + y / 8) % 2 == 0 ? rgb : 0xffffff);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return new Reply(200, "image/png", out.toByteArray());
    }
}
