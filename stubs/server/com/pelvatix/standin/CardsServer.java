/*
 * Stand-in for the "Life on FiOS" cards service (dashboard tile 31's dataUrl, read by
 * fios/lifeonfios/jibe/FetchCardsUnit). POST /cards with header UserId answers that user's unread
 * cards as the CardData JSON the app parses (dates yyyy-MM-dd'T'HH:mm:ssZ); a user seen for the first
 * time gets a sample made from the user id: a bill, an order in progress, expired rewards, an
 * installation checklist and a social post.
 * A card's web action is a page here (GET /cards/act?user=&card=&action=): opening it marks the card
 * read, so later fetches leave it out. GET /img/<name>.png draws a small image for the card icons.
 */
package com.pelvatix.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public class CardsServer extends StandIn {
    public static final int PORT = 18006;
    public static final String BASE = "http://127.0.0.1:" + PORT;
    /** The dashboard tile a bill card stands for; the dashboard hides it while the bill card leads. */
    public static final String BILL_TILE_ID = "1";
    private static final long DAY = 24L * 60 * 60 * 1000;

    private final Map<String, List<Card>> cards = new ConcurrentHashMap<String, List<Card>>();
    private final Map<String, String> suspended = new ConcurrentHashMap<String, String>();

    public static class Card {
        public final String id;
        public final String templateId;
        public String widgetId = "";
        public long expiry;
        public int refreshInterval;
        public final long created = System.currentTimeMillis();
        public boolean read;
        final List<String[]> content = new ArrayList<String[]>();
        final List<List<String[]>> actions = new ArrayList<List<String[]>>();

        Card(String id, String templateId, long expiry) {
            this.id = id;
            this.templateId = templateId;
            this.expiry = expiry;
        }

        /** A content entry; a key starting with '*' is highlighted. */
        public Card with(String key, String value) {
            content.add(new String[] {key, value});
            return this;
        }

        /** A StandardAction: "native" opens the link in the app, "web" opens a page. */
        public Card action(String type, String title, String value) {
            return action(type, "StandardAction", value, "*Title", title);
        }

        /** An action of any template, with its content entries as key, value pairs. */
        public Card action(String type, String templateId, String value, String... content) {
            List<String[]> action = new ArrayList<String[]>();
            action.add(new String[] {type, templateId, value});
            for (int i = 0; i + 1 < content.length; i += 2)
                action.add(new String[] {content[i], content[i + 1]});
            actions.add(action);
            return this;
        }
    }

    public CardsServer() throws IOException {
        super(PORT);
    }

    /** The user's cards, made on first use. */
    public List<Card> cardsOf(String userId) {
        List<Card> list = cards.get(userId);
        if (list == null) {
            list = sample(userId);
            cards.put(userId, list);
        }
        return list;
    }

    /** Puts a new card at the top of the user's list, as the back end does before it pushes. */
    public Card addCard(String userId, String cardId, String templateId) {
        Card card = new Card(cardId, templateId, System.currentTimeMillis() + 7 * DAY);
        card.action("web", "Details", actUrl(userId, cardId, 1));
        cardsOf(userId).add(0, card);
        return card;
    }

    /** From now on the user's account answers this status instead of cards (null lifts it). */
    public void suspend(String userId, String status) {
        if (status == null)
            suspended.remove(userId);
        else
            suspended.put(userId, status);
    }

    private List<Card> sample(String userId) {
        long now = System.currentTimeMillis();
        int seed = Math.abs(userId.hashCode());
        SimpleDateFormat day = new SimpleDateFormat("MMM d", Locale.US);
        List<Card> list = new ArrayList<Card>();

        Card bill = new Card("bill-" + userId, "Billing", now + 10 * DAY)
                .with("BillingText", "Your bill is ready")
                .with("*BillingAmount", String.format(Locale.US, "$%d.%02d", 60 + seed % 90, seed % 100))
                .with("BillingDate", "Due " + day.format(new Date(now + 10 * DAY)))
                .with("EnrollText", "Sign up for Auto Pay")
                .with("EnrollIcon", BASE + "/img/autopay.png")
                .action("web", "Pay my bill", actUrl(userId, "bill-" + userId, 1));
        bill.widgetId = BILL_TILE_ID;
        bill.refreshInterval = 15;
        list.add(bill);

        list.add(new Card("order-" + userId, "OrderStatus", now + 5 * DAY)
                .with("OrderNumberTitle", "Order number")
                .with("OrderNumber", "MA" + (100000 + seed % 900000))
                .with("InstallationDateTitle", "Installation")
                .with("InstallationDate", day.format(new Date(now + 3 * DAY)))
                .with("TechnicianArrivalTitle", "Technician arrives")
                .with("TechnicianArrival", "8 AM - 12 PM")
                .with("InstallationTimeTitle", "Takes about")
                .with("InstallationTime", "4 hours")
                .with("*InstallationSlider", "40%")
                .action("native", "Get help with my order", "app_internal://com.pelvatix.thebe/support")
                .action("web", "Reschedule", actUrl(userId, "order-" + userId, 2)));

        list.add(new Card("rewards-" + userId, "Rewards", now - DAY)
                .with("RewardsTitle", "Rewards")
                .with("*RewardsPoints", (seed % 5000) + " points")
                .with("RewardsText", "Your points expired yesterday")
                .with("EnrollIcon", BASE + "/img/rewards.png")
                .action("web", "See rewards", actUrl(userId, "rewards-" + userId, 1)));

        list.add(new Card("checklist-" + userId, "CheckList", now + 5 * DAY)
                .action("web", "CheckListAction", actUrl(userId, "checklist-" + userId, 1),
                        "*CheckListTitle", "Clear a path to your TV", "CheckListText", "The technician needs to reach it",
                        "*CheckListStatus", "To do", "RewardsPoints", "+50",
                        "CheckListIcon", BASE + "/img/todo.png", "RewardsIcon", BASE + "/img/points.png")
                .action("web", "CheckListAction", actUrl(userId, "checklist-" + userId, 2),
                        "*CheckListTitle", "Pick your channels", "CheckListText", "Choose a TV package online",
                        "CheckListStatus", "Done", "RewardsPoints", "+100",
                        "CheckListIcon", BASE + "/img/done.png", "RewardsIcon", BASE + "/img/points.png"));

        list.add(new Card("social-" + userId, "SocialMedia", now + 3 * DAY)
                .with("*Title", "Game night is on")
                .with("Description", "Tell your friends what you are watching")
                .with("BannerImage", BASE + "/img/gamenight.png")
                .action("web", "Share", actUrl(userId, "social-" + userId, 1)));
        return list;
    }

    private static String actUrl(String userId, String cardId, int actionId) {
        return BASE + "/cards/act?user=" + userId + "&card=" + cardId + "&action=" + actionId;
    }

    @Override
    protected Reply answer(Request request) throws Exception {
        if (request.path.equals("/cards") && request.method.equals("POST"))
            return cards(request.header("UserId"));
        if (request.path.equals("/cards/act"))
            return act(request.query.get("user"), request.query.get("card"));
        if (request.path.startsWith("/img/") && request.path.endsWith(".png"))
            return image(request.path);
        return Reply.text(404, "no such page: " + request.path);
    }

    private Reply cards(String userId) {
        if (userId == null || userId.isEmpty())
            return Reply.text(401, "UserId header missing");
        JsonObject data = new JsonObject();
        String status = suspended.get(userId);
        if (status != null) {
            data.addProperty("statusCode", 3);
            data.addProperty("status", status);
            return Reply.json(data.toString());
        }
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        data.addProperty("statusCode", 0);
        data.addProperty("status", "OK");
        data.addProperty("version", "1.0");
        data.addProperty("imageBaseUri", BASE + "/img/");
        JsonArray list = new JsonArray();
        for (Card card : cardsOf(userId)) {
            if (card.read)
                continue;
            JsonObject c = new JsonObject();
            c.addProperty("widgetId", card.widgetId);
            c.addProperty("cardId", card.id);
            c.addProperty("expiry", iso.format(new Date(card.expiry)));
            c.addProperty("refreshInterval", card.refreshInterval);
            c.addProperty("createDateTime", iso.format(new Date(card.created)));
            c.addProperty("templateId", card.templateId);
            JsonArray content = new JsonArray();
            for (String[] kv : card.content)
                content.add(entry(kv[0].replace("*", ""), kv[1], kv[0].startsWith("*")));
            c.add("content", content);
            JsonArray actions = new JsonArray();
            for (int i = 0; i < card.actions.size(); i++) {
                String[] a = card.actions.get(i).get(0);
                JsonObject action = new JsonObject();
                action.addProperty("actionId", i + 1);
                action.addProperty("actionType", a[0]);
                action.addProperty("actionValue", a[2]);
                action.addProperty("actionTemplateId", a[1]);
                action.addProperty("clickStream", card.templateId + "_" + (i + 1));
                JsonArray actionContent = new JsonArray();
                for (String[] kv : card.actions.get(i).subList(1, card.actions.get(i).size()))
                    actionContent.add(entry(kv[0].replace("*", ""), kv[1], kv[0].startsWith("*")));
                action.add("actionContent", actionContent);
                actions.add(action);
            }
            c.add("actions", actions);
            list.add(c);
        }
        data.add("cards", list);
        return Reply.json(data.toString());
    }

    private static JsonObject entry(String key, String value, boolean highlight) {
        JsonObject e = new JsonObject();
        e.addProperty("key", key);
        e.addProperty("value", value);
        e.addProperty("type", "text");
        e.addProperty("highlight", highlight);
        return e;
    }

    private Reply act(String userId, String cardId) {
        List<Card> list = userId == null ? null : cards.get(userId);
        if (list != null)
            for (Card card : list)
                if (card.id.equals(cardId)) {
                    card.read = true;
                    return new Reply(200, "text/html; charset=utf-8",
                            ("<html><body><h1>Done</h1><p>We have your request about " + cardId
                                    + ".</p></body></html>").getBytes(java.nio.charset.StandardCharsets.UTF_8));
                }
        return Reply.text(404, "no such card");
    }

    private static Reply image(String path) throws IOException {
        String name = path.substring("/img/".length(), path.length() - 4);
        // banners come as <name>_phone|_tablet_portrait|_landscape: a wide picture
        boolean banner = name.contains("_portrait") || name.contains("_landscape");
        BufferedImage img = new BufferedImage(banner ? 320 : 48, banner ? 120 : 48, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor((Math.abs(name.replaceAll("_.*", "").hashCode()) % 360) / 360f, 0.6f, 0.85f));
        if (banner)
            g.fillRect(0, 0, 320, 120);
        else
            g.fillOval(0, 0, 48, 48);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return new Reply(200, "image/png", out.toByteArray());
    }
}
