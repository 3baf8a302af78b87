/*
 * Stands in for the support and search back end (port 18010): the support topics (the dataUrl of the
 * dashboard's "Support" tile), the contact-us options, the in-app search data, and the Endeca-like
 * suggestion and search services. Every answer is computed from the articles, contacts and app
 * features it holds (a small sample at start; tests add more through add()), and it counts the
 * searches asked for.
 */
package com.pelvatix.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SupportServer extends StandIn {
    public static final int PORT = 18010;
    public static final String TOPICS_URL = "http://127.0.0.1:" + PORT + "/support/topics";

    /** A help article: a support topic of its group and a search record. */
    public static class Article {
        public final String group, title, description, url;

        Article(String group, String title, String description, String url) {
            this.group = group;
            this.title = title;
            this.description = description;
            this.url = url;
        }
    }

    private final List<Article> articles = new ArrayList<Article>();
    private final List<String[]> contacts = new ArrayList<String[]>();
    /** keyword, title, type, action or web URL, synonyms separated by commas */
    private final List<String[]> features = new ArrayList<String[]>();
    /** The terms searched for, in order (suggestions end with '*'). */
    public final List<String> searches = new ArrayList<String>();
    /** When set, every answer is this HTTP status. */
    public volatile int failWith;

    public SupportServer() throws IOException {
        super(PORT);
        add("TV", "Program your remote", "Pair the remote with your set-top box and TV.", "remote-setup");
        add("TV", "Fix a frozen picture", "Restart the set-top box when the picture freezes.", "frozen-picture");
        add("Internet", "Reset your router", "Restart the router and reconnect your devices.", "router-reset");
        add("Internet", "Change your Wi-Fi password", "Choose a new password for your home Wi-Fi network.", "wifi-password");
        add("Phone", "Set up voicemail", "Record a greeting and choose a voicemail PIN.", "voicemail-setup");
        contacts.add(new String[] { "Call us", "tel", "tel:18005550100", "icon_contact.png" });
        contacts.add(new String[] { "Email us", "HTTP", url("contact-email"), "icon_dashboard_email.png" });
        features.add(new String[] { "wifi", "Home Wi-Fi", "app", "app_internal://com.pelvatix.thebe/wifi", "wifi,wireless,password,network" });
        features.add(new String[] { "voicemail", "Voicemail", "app", "app_internal://com.pelvatix.thebe/voicemail", "voicemail,messages,greeting" });
        features.add(new String[] { "remote", "Remote control", "HTTP", url("remote-setup"), "remote,control,channel" });
    }

    public static String url(String page) {
        return "http://127.0.0.1:" + PORT + "/support/page/" + page;
    }

    public synchronized Article add(String group, String title, String description, String page) {
        Article article = new Article(group, title, description, url(page));
        articles.add(article);
        return article;
    }

    public synchronized void clearArticles() {
        articles.clear();
    }

    @Override
    protected synchronized Reply answer(Request request) {
        if (failWith != 0)
            return Reply.text(failWith, "unavailable");
        if (request.path.equals("/support/topics"))
            return Reply.json(topics().toString());
        if (request.path.equals("/support/contactus"))
            return Reply.json(contactUs().toString());
        if (request.path.equals("/search/app"))
            return Reply.json(appSearch().toString());
        String term = request.query.get("Ntt");
        if (request.path.equals("/search/suggestions") && term != null) {
            searches.add(term);
            return Reply.json(suggestions(term.replace("*", "").trim().toLowerCase()).toString());
        }
        if (request.path.equals("/search/results") && term != null) {
            searches.add(term);
            String n = request.query.get("Nrpp");
            return Reply.json(results(term.trim(), n == null ? 10 : Integer.parseInt(n)).toString());
        }
        if (request.path.startsWith("/support/page/"))
            return new Reply(200, "text/html; charset=utf-8", ("<html><body><h1>" + request.path.substring(14)
                    + "</h1></body></html>").getBytes(java.nio.charset.StandardCharsets.UTF_8));
        return Reply.text(404, "no such path " + request.path);
    }

    private static JsonObject ok() {
        JsonObject o = new JsonObject();
        o.addProperty("statusCode", 0);
        o.addProperty("status", "SUCCESS");
        o.addProperty("refreshInterval", 60);
        return o;
    }

    private JsonObject topics() {
        Map<String, JsonArray> groups = new LinkedHashMap<String, JsonArray>();
        for (Article a : articles) {
            if (!groups.containsKey(a.group))
                groups.put(a.group, new JsonArray());
            JsonObject item = new JsonObject();
            item.addProperty("name", a.title);
            item.addProperty("type", "HTTP");
            item.addProperty("url", a.url);
            item.addProperty("rewards", false);
            item.addProperty("index", groups.get(a.group).size());
            item.addProperty("clickStream", "support_" + a.group.toLowerCase());
            groups.get(a.group).add(item);
        }
        JsonArray list = new JsonArray();
        for (Map.Entry<String, JsonArray> g : groups.entrySet()) {
            JsonObject group = new JsonObject();
            group.addProperty("name", g.getKey());
            group.addProperty("icon", g.getKey().toLowerCase() + ".png");
            group.addProperty("index", list.size());
            group.add("supportActions", g.getValue());
            list.add(group);
        }
        JsonObject o = ok();
        o.addProperty("imgBaseUri", "http://127.0.0.1:" + PORT + "/support/img/");
        o.add("supportGroups", list);
        return o;
    }

    private JsonObject contactUs() {
        JsonArray items = new JsonArray();
        for (String[] c : contacts) {
            JsonObject item = new JsonObject();
            item.addProperty("name", c[0]);
            item.addProperty("type", c[1]);
            item.addProperty("url", c[2]);
            item.addProperty("icon", c[3]);
            item.addProperty("index", items.size());
            item.addProperty("clickStream", "contact_" + items.size());
            items.add(item);
        }
        JsonObject o = ok();
        o.add("items", items);
        return o;
    }

    private JsonObject appSearch() {
        JsonArray result = new JsonArray(), synonyms = new JsonArray();
        for (String[] f : features) {
            JsonObject item = new JsonObject();
            item.addProperty("keyword", f[0]);
            item.addProperty("title", f[1]);
            item.addProperty("name", f[1]);
            item.addProperty("type", f[2]);
            if (f[2].equals("HTTP"))
                item.addProperty("httpUrl", f[3]);
            else
                item.addProperty("action", f[3]);
            item.addProperty("url", f[3]);
            item.addProperty("index", result.size());
            item.addProperty("clickStream", "app_" + f[0]);
            result.add(item);
            for (String s : f[4].split(",")) {
                JsonObject synonym = new JsonObject();
                synonym.addProperty("keyword", f[0]);
                synonym.addProperty("synonym", s);
                synonyms.add(synonym);
            }
        }
        JsonObject inApp = new JsonObject();
        inApp.add("result", result);
        inApp.add("synonyms", synonyms);
        JsonObject o = ok();
        o.add("inAppSearch", inApp);
        return o;
    }

    /** The words of the article titles that start with the prefix, each once. */
    private JsonObject suggestions(String prefix) {
        JsonArray values = new JsonArray();
        List<String> seen = new ArrayList<String>();
        for (Article a : articles)
            for (String word : a.title.toLowerCase().split("[^a-z0-9-]+"))
                if (word.startsWith(prefix) && !seen.contains(word)) {
                    seen.add(word);
                    JsonObject v = new JsonObject();
                    v.addProperty("label", word);
                    values.add(v);
                }
        JsonObject group = new JsonObject();
        group.addProperty("displayName", "VERIZON_KEYWORD");
        group.add("dimensionSearchValues", values);
        JsonArray groups = new JsonArray();
        groups.add(group);
        JsonObject item = new JsonObject();
        item.addProperty("@type", "VzDimensionSearchAutoSuggestItem");
        item.addProperty("totalNumResults", values.size());
        item.add("dimensionSearchGroups", groups);
        JsonArray autoSuggest = new JsonArray();
        autoSuggest.add(item);
        JsonObject block = new JsonObject();
        block.addProperty("@type", "VzAutoSuggest");
        block.add("autoSuggest", autoSuggest);
        JsonArray contents = new JsonArray();
        contents.add(block);
        JsonObject o = new JsonObject();
        o.add("contents", contents);
        return o;
    }

    private List<Article> matching(String term) {
        List<Article> found = new ArrayList<Article>();
        String[] words = term.toLowerCase().split("\\s+");
        for (Article a : articles) {
            String text = (a.title + " " + a.description).toLowerCase();
            boolean all = true;
            for (String w : words)
                all &= text.contains(w);
            if (all)
                found.add(a);
        }
        return found;
    }

    /** A title word one letter off the term (a typo), or null. */
    private String correction(String term) {
        for (Article a : articles)
            for (String word : a.title.toLowerCase().split("[^a-z0-9-]+"))
                if (word.length() > 2 && oneOff(term.toLowerCase(), word))
                    return word;
        return null;
    }

    private static boolean oneOff(String a, String b) {
        if (Math.abs(a.length() - b.length()) > 1 || a.equals(b))
            return false;
        int i = 0, j = 0, edits = 0;
        while (i < a.length() && j < b.length()) {
            if (a.charAt(i) == b.charAt(j)) {
                i++;
                j++;
                continue;
            }
            if (++edits > 1)
                return false;
            if (a.length() > b.length())
                i++;
            else if (a.length() < b.length())
                j++;
            else {
                i++;
                j++;
            }
        }
        return edits + (a.length() - i) + (b.length() - j) <= 1;
    }

    private JsonObject results(String term, int perPage) {
        List<Article> found = matching(term);
        JsonArray header = new JsonArray();
        if (found.isEmpty()) {
            String fixed = correction(term);
            if (fixed != null) {
                found = matching(fixed);
                JsonObject adjusted = new JsonObject();
                JsonArray list = new JsonArray();
                JsonObject adj = new JsonObject();
                adj.addProperty("adjustedTerms", fixed);
                list.add(adj);
                adjusted.add(term, list);
                JsonObject autoCorrect = new JsonObject();
                autoCorrect.addProperty("@type", "VzAutoCorrect");
                autoCorrect.add("adjustedSearches", adjusted);
                header.add(autoCorrect);
            }
        }
        JsonArray records = new JsonArray();
        Map<String, Integer> perGroup = new LinkedHashMap<String, Integer>();
        for (Article a : found) {
            Integer n = perGroup.get(a.group);
            perGroup.put(a.group, n == null ? 1 : n + 1);
            if (records.size() >= perPage)
                continue;
            JsonObject attributes = new JsonObject();
            attributes.add("Title", one(a.title));
            attributes.add("Description", one(a.description));
            attributes.add("Id", one(a.url));
            JsonObject record = new JsonObject();
            record.add("attributes", attributes);
            records.add(record);
        }
        JsonObject list = new JsonObject();
        list.addProperty("@type", "VzMResultsList");
        list.addProperty("totalNumRecs", found.size());
        list.addProperty("recsPerPage", perPage);
        list.addProperty("firstRecNum", found.isEmpty() ? 0 : 1);
        list.add("records", records);
        JsonArray main = new JsonArray();
        main.add(list);

        JsonArray refinements = new JsonArray();
        for (Map.Entry<String, Integer> g : perGroup.entrySet()) {
            JsonObject r = new JsonObject();
            r.addProperty("label", g.getKey());
            r.addProperty("navigationState", "?N=" + g.getKey().toLowerCase() + "&Ntt=" + term);
            r.addProperty("count", g.getValue());
            refinements.add(r);
        }
        JsonObject nav = new JsonObject();
        nav.addProperty("displayName", "Topic");
        nav.add("refinements", refinements);
        JsonArray navigation = new JsonArray();
        navigation.add(nav);
        JsonObject content = new JsonObject();
        content.add("navigation", navigation);
        JsonArray contents = new JsonArray();
        contents.add(content);
        JsonObject guided = new JsonObject();
        guided.addProperty("name", "GuidedNav");
        guided.add("contents", contents);
        JsonArray left = new JsonArray();
        left.add(guided);

        JsonObject o = new JsonObject();
        o.add("headerContent", header);
        o.add("leftContent", left);
        o.add("mainContent", main);
        return o;
    }

    private static JsonArray one(String value) {
        JsonArray a = new JsonArray();
        a.add(value);
        return a;
    }
}
