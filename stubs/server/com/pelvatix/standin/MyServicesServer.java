/*
 * Stand-in for the My Services feed on 18008 (the URL the dashboard's MyServices nav item carries):
 * myservices/jibe/MyServicesUnit GETs it with the signed-in user in the UserId header and reads
 * MyServices JSON (account actions, the products the user has and each product's actions with
 * their grouped sub-actions). Each user gets a generated set of products on first use; the
 * actions open the account and product pages this server also serves, in the in-app browser
 * (app_internal://com.pelvatix.thebe/webview?url=...). Tests change a user's state through user().
 */
package com.pelvatix.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MyServicesServer extends StandIn {
    public static final int PORT = 18008;
    public static final String BASE = "http://127.0.0.1:" + PORT;
    private static final String WEBVIEW = "app_internal://com.pelvatix.thebe/webview?url=";

    private final Map<String, User> users = new ConcurrentHashMap<String, User>();

    public MyServicesServer() throws IOException {
        super(PORT);
    }

    /** A product the user has, with its sub-actions as {group, name} pairs. */
    public static class Product {
        public String name, feature, description;
        public final List<String[]> actions = new ArrayList<String[]>();

        Product(String name, String feature, String description, String... groupsAndNames) {
            this.name = name;
            this.feature = feature;
            this.description = description;
            for (int i = 0; i + 1 < groupsAndNames.length; i += 2)
                actions.add(new String[] { groupsAndNames[i], groupsAndNames[i + 1] });
        }
    }

    public static class User {
        public final String id;
        public final List<Product> products = new ArrayList<Product>();
        /** Answered with statusCode 1 while set. */
        public boolean failing;
        public int fetches;

        User(String id) {
            this.id = id;
            products.add(new Product("TV", "300 channels, 2 set-top boxes", "<b>Ultimate HD</b> with premium channels",
                    "DVR", "Schedule a recording", "DVR", "Manage recordings", "Channels", "Channel lineup"));
            products.add(new Product("Internet", "100/100 Mbps", "<b>Fiber Internet</b> for the whole home",
                    "Router", "Restart my router", "Speed", "Test my speed"));
            products.add(new Product("Home Phone", "Unlimited calling", "<b>Digital Voice</b> with voice mail",
                    "Calling", "Call forwarding", "Voice Mail", "Voice mail settings"));
        }
    }

    public User user(String id) {
        User user = users.get(id);
        if (user == null) {
            users.putIfAbsent(id, new User(id));
            user = users.get(id);
        }
        return user;
    }

    /** Forgets a user, so that the next request starts from a new sample. */
    public void forget(String id) {
        users.remove(id);
    }

    @Override
    protected Reply answer(Request request) throws Exception {
        if (request.path.startsWith("/myservices/images/"))
            return PersonaServer.icon(request.path.substring("/myservices/images/".length()));
        if (request.path.startsWith("/myservices/pages/"))
            return page(request.path.substring("/myservices/pages/".length()), request.query.get("user"));
        if (!request.path.equals("/myservices"))
            return Reply.text(404, "no such page: " + request.path);
        String userId = request.header("UserId");
        if (userId == null || userId.isEmpty())
            return Reply.text(401, "UserId header missing");
        User user = user(userId);
        synchronized (user) {
            user.fetches++;
            JsonObject answer = new JsonObject();
            answer.addProperty("statusCode", user.failing ? 1 : 0);
            answer.addProperty("message", user.failing ? "Service information is unavailable" : "OK");
            answer.addProperty("duration", "1d");
            answer.addProperty("imageBaseUri", BASE + "/myservices/images/");
            JsonArray account = new JsonArray();
            account.add(action("View my bill", "native", pageLink("bill", user), "Account", "Billing", "MyServices_Bill"));
            account.add(action("My orders", "native", pageLink("orders", user), "Account", "Orders", "MyServices_Orders"));
            answer.add("accountActions", account);
            JsonArray products = new JsonArray();
            for (Product product : user.products) {
                JsonObject p = new JsonObject();
                p.addProperty("name", product.name);
                p.addProperty("imageName", product.name.toLowerCase().replace(' ', '_') + ".png");
                p.addProperty("shortDescription", product.description);
                p.addProperty("longDescription", product.description + " and 24/7 support");
                p.addProperty("ServiceFeature", product.feature);
                p.addProperty("components", product.feature);
                JsonArray productActions = new JsonArray();
                JsonObject manage = action("Manage " + product.name, "native", pageLink(slug(product.name), user),
                        product.name, "Manage", "MyServices_" + slug(product.name));
                JsonArray subItems = new JsonArray();
                for (String[] groupAndName : product.actions)
                    subItems.add(action(groupAndName[1], "native", pageLink(slug(groupAndName[1]), user), product.name,
                            groupAndName[0], "MyServices_" + slug(groupAndName[1])));
                manage.add("subItems", subItems);
                productActions.add(manage);
                productActions.add(action("Troubleshoot " + product.name, "native",
                        pageLink("troubleshoot_" + slug(product.name), user), product.name, "Help", "MyServices_Help"));
                p.add("productActions", productActions);
                products.add(p);
            }
            answer.add("products", products);
            return Reply.json(answer.toString());
        }
    }

    private static String slug(String name) {
        return name.toLowerCase().replace(' ', '_');
    }

    private static String pageLink(String page, User user) {
        return WEBVIEW + BASE + "/myservices/pages/" + page + "?user=" + user.id;
    }

    private static JsonObject action(String name, String type, String url, String category, String group, String clickStream) {
        JsonObject action = new JsonObject();
        action.addProperty("name", name);
        action.addProperty("type", type);
        action.addProperty("url", url);
        action.addProperty("category", category);
        action.addProperty("groupName", group);
        action.addProperty("clickStream", clickStream);
        return action;
    }

    private Reply page(String page, String userId) {
        String title = page.replace('_', ' ');
        String html = "<!DOCTYPE html><html><head><title>" + title + "</title></head><body><h1>" + title + "</h1>"
                + "<p>Account of " + userId + ".</p></body></html>";
        return new Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }
}
