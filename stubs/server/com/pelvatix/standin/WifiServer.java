/*
 * Stand-in for the home Wi-Fi settings service (dashboard tile 12's dataUrl, read by
 * fios/wifi/jibe/WifiUnit). GET /wifi answers the router's settings as the tile JSON the app
 * parses ({statusCode, widget:{httpUrl, item:[{dataCol:[{key,value}]}]}}); the household is the
 * "user" query parameter, or "home" when the URL names none (the request carries no user id).
 * A household seen for the first time gets a router made from its name, still on WEP.
 * httpUrl is the change-encryption page here: GET /wifi/encryption shows the form, POST applies it.
 */
package com.pelvatix.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WifiServer extends StandIn {
    public static final int PORT = 18007;
    public static final String BASE = "http://127.0.0.1:" + PORT;
    private static final String[] ENCRYPTIONS = {"WPA2", "WPA", "WEP"};

    private final Map<String, Map<String, String>> routers = new ConcurrentHashMap<String, Map<String, String>>();

    public WifiServer() throws IOException {
        super(PORT);
    }

    /** The household's settings by key (SSID, WebKey, Security, Encryption, RouterModel, Message). */
    public Map<String, String> routerOf(String household) {
        Map<String, String> router = routers.get(household);
        if (router == null) {
            int seed = Math.abs(household.hashCode());
            router = new LinkedHashMap<String, String>();
            router.put("SSID", "FiOS-" + Integer.toString(10000 + seed % 90000, 36).toUpperCase(Locale.US));
            router.put("WebKey", Integer.toHexString(0x10000000 | seed).substring(0, 8) + household.length());
            router.put("RouterModel", "MI424WR Rev. " + (char) ('D' + seed % 6));
            routers.put(household, router);
            changeEncryption(household, "WEP");
        }
        return router;
    }

    /** What the router does when the change-encryption page is sent. */
    public void changeEncryption(String household, String encryption) {
        Map<String, String> router = routerOf(household);
        router.put("Encryption", encryption);
        router.put("Security", encryption.equals("WEP") ? "WEP 64-bit" : encryption + "-PSK (AES)");
        router.put("Message", encryption.equals("WPA2") ? ""
                : "Your network uses " + encryption + ", which is easy to break. Change it to WPA2.");
    }

    @Override
    protected Reply answer(Request request) throws Exception {
        String household = request.query.containsKey("user") ? request.query.get("user") : "home";
        if (request.path.equals("/wifi") && request.method.equals("GET"))
            return settings(household);
        if (request.path.equals("/wifi/encryption") && request.method.equals("GET"))
            return page(household, "");
        if (request.path.equals("/wifi/encryption") && request.method.equals("POST")) {
            String encryption = request.form().get("encryption");
            for (String known : ENCRYPTIONS)
                if (known.equals(encryption)) {
                    changeEncryption(household, encryption);
                    return page(household, "Saved: your network now uses " + encryption + ".");
                }
            return page(household, "Choose one of WPA2, WPA or WEP.");
        }
        return Reply.text(404, "no such page: " + request.path);
    }

    private Reply settings(String household) {
        JsonArray dataCol = new JsonArray();
        for (Map.Entry<String, String> setting : routerOf(household).entrySet()) {
            JsonObject col = new JsonObject();
            col.addProperty("key", setting.getKey());
            col.addProperty("value", setting.getValue());
            dataCol.add(col);
        }
        JsonObject item = new JsonObject();
        item.add("dataCol", dataCol);
        JsonArray items = new JsonArray();
        items.add(item);
        JsonObject widget = new JsonObject();
        widget.addProperty("httpUrl", BASE + "/wifi/encryption?user=" + household);
        widget.add("item", items);
        JsonObject data = new JsonObject();
        data.addProperty("statusCode", 0);
        data.addProperty("status", "OK");
        data.add("widget", widget);
        return Reply.json(data.toString());
    }

    private Reply page(String household, String note) {
        StringBuilder html = new StringBuilder("<html><body><h1>Wi-Fi encryption</h1><p>")
                .append(note).append("</p><form method=\"post\" action=\"/wifi/encryption?user=")
                .append(household).append("\"><select name=\"encryption\">");
        for (String encryption : ENCRYPTIONS)
            html.append("<option").append(encryption.equals(routerOf(household).get("Encryption")) ? " selected" : "")
                    .append(">").append(encryption).append("</option>");
        html.append("</select><input type=\"submit\" value=\"Save\"></form></body></html>");
        return new Reply(200, "text/html; charset=utf-8", html.toString().getBytes(StandardCharsets.UTF_8));
    }
}
