/*
 * Stand-in for Twitter on 127.0.0.1:18015: the REST API 1.1 paths that twitter4j 3.0.5 calls (JSON as
 * Twitter sends it, errors as {"errors":[{"message","code"}]}) and the OAuth 1.0a sign-in that signpost
 * runs (request token, the authorize page, access token). It keeps users, tweets, follows and
 * favorites, and every answer is computed from them for the account whose access token signs the
 * request, so each write shows in the next read. A screen name signing in for the first time gets an
 * account and a small sample around it (accounts it follows and that follow it, tweets, a mention, a
 * retweet, a favorite). Avatars, banners and media are served as small PNGs under /images and /media.
 */
package com.pelvatix.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class TwitterServer extends StandIn {
    public static final int PORT = 18015;
    public static final String BASE = "http://127.0.0.1:" + PORT;
    private static final long MINUTE = 60000L;
    private static final Pattern HASHTAG = Pattern.compile("#(\\w+)");
    private static final Pattern MENTION = Pattern.compile("@(\\w+)");
    private static final Pattern LINK = Pattern.compile("https?://\\S+");

    public static class User {
        public long id;
        public String screenName, name, description = "", location = "", url;
        public boolean verified;
        long createdAt;
    }

    public static class Tweet {
        public long id, userId, inReplyTo = -1, retweetOf = -1;
        public String text, mediaUrl;
        long createdAt;
    }

    private static class Pending {
        String secret, callback, verifier;
        long userId;
    }

    private final Map<Long, User> users = new LinkedHashMap<Long, User>();
    private final Map<Long, Tweet> tweets = new LinkedHashMap<Long, Tweet>();
    /** Whom each user follows, in the order they followed. */
    private final Map<Long, LinkedHashSet<Long>> following = new HashMap<Long, LinkedHashSet<Long>>();
    /** What each user favorited, in the order they favorited. */
    private final Map<Long, LinkedHashSet<Long>> favorites = new HashMap<Long, LinkedHashSet<Long>>();
    private final Map<String, Pending> requestTokens = new HashMap<String, Pending>();
    private final Map<String, Long> accessTokens = new HashMap<String, Long>();
    private final Map<String, byte[]> media = new HashMap<String, byte[]>();
    private long nextUserId = 2244000;
    private long nextTweetId = 380000000000L;

    public TwitterServer() throws IOException {
        super(PORT);
    }

    // ---- state a test or the run may use ----

    /** Forgets every account, tweet, follow, favorite and token. */
    public synchronized void reset() {
        users.clear();
        tweets.clear();
        following.clear();
        favorites.clear();
        requestTokens.clear();
        accessTokens.clear();
        media.clear();
    }

    public synchronized User user(String screenName) {
        for (User user : users.values())
            if (user.screenName.equalsIgnoreCase(screenName))
                return user;
        return null;
    }

    public synchronized User addUser(String screenName, String name) {
        User user = new User();
        user.id = nextUserId++;
        user.screenName = screenName;
        user.name = name;
        user.createdAt = System.currentTimeMillis() - (400 * 24 * 60 - users.size()) * MINUTE;
        users.put(user.id, user);
        return user;
    }

    public synchronized Tweet tweet(String screenName, String text, long minutesAgo) {
        return post(user(screenName).id, text, -1, System.currentTimeMillis() - minutesAgo * MINUTE);
    }

    public synchronized void follow(String who, String whom) {
        following(user(who).id).add(user(whom).id);
    }

    public synchronized boolean follows(String who, String whom) {
        return following(user(who).id).contains(user(whom).id);
    }

    public synchronized void favorite(String who, long tweetId) {
        favorites(user(who).id).add(tweetId);
    }

    public synchronized boolean favorited(String who, long tweetId) {
        return favorites(user(who).id).contains(tweetId);
    }

    /** The user's tweets and retweets, newest first. */
    public synchronized List<Tweet> tweetsBy(String screenName) {
        List<Tweet> list = new ArrayList<Tweet>();
        for (Tweet tweet : newestFirst(tweets.values()))
            if (tweet.userId == user(screenName).id)
                list.add(tweet);
        return list;
    }

    public synchronized byte[] mediaOf(Tweet tweet) {
        return tweet.mediaUrl == null ? null : media.get(tweet.mediaUrl.substring(tweet.mediaUrl.lastIndexOf('/') + 1));
    }

    // ---- requests ----

    @Override
    protected synchronized Reply answer(Request request) throws Exception {
        Map<String, String> params = new HashMap<String, String>(request.query);
        String type = request.header("Content-Type");
        if (type != null && type.startsWith("multipart/form-data"))
            multipart(request, type, params);
        else if (request.method.equals("POST"))
            params.putAll(request.form());
        String path = request.path;
        if (path.startsWith("/oauth/"))
            return oauth(request, path.substring(7), params);
        if (path.startsWith("/images/"))
            return image(path);
        if (path.startsWith("/media/"))
            return media.containsKey(path.substring(7)) ? new Reply(200, "image/png", media.get(path.substring(7))) : error(404, 34, "Sorry, that page does not exist");
        if (!path.startsWith("/1.1/"))
            return error(404, 34, "Sorry, that page does not exist");
        // Only the oauth_token is looked up to find the account. The oauth_signature, nonce and
        // timestamp are never checked, and no rate limit is kept or reported in headers. Twitter
        // rejects a request whose signature does not verify, and it limits and reports calls per
        // time window.
        Long viewer = accessTokens.get(oauthParams(request).get("oauth_token"));
        if (viewer == null)
            return error(401, 89, "Invalid or expired token");
        return api(request.method, path.substring(5), params, viewer);
    }

    private Reply api(String method, String path, Map<String, String> params, long viewer) {
        boolean post = method.equals("POST");
        Matcher byId = Pattern.compile("statuses/(show|retweet|destroy)/(\\d+)\\.json").matcher(path);
        if (byId.matches()) {
            Tweet tweet = tweets.get(Long.parseLong(byId.group(2)));
            if (tweet == null)
                return error(404, 144, "No status found with that ID.");
            if (byId.group(1).equals("show"))
                return json(status(tweet, viewer));
            if (!post)
                return error(404, 34, "Sorry, that page does not exist");
            return byId.group(1).equals("retweet") ? retweet(tweet, viewer) : destroy(tweet, viewer);
        }
        if (path.equals("account/verify_credentials.json"))
            return json(user(users.get(viewer), viewer));
        if (path.equals("statuses/home_timeline.json")) {
            Set<Long> authors = new LinkedHashSet<Long>(following(viewer));
            authors.add(viewer);
            List<Tweet> list = new ArrayList<Tweet>();
            for (Tweet tweet : tweets.values())
                if (authors.contains(tweet.userId))
                    list.add(tweet);
            return json(statuses(page(newestFirst(list), params, 20), viewer));
        }
        if (path.equals("statuses/mentions_timeline.json")) {
            List<Tweet> list = new ArrayList<Tweet>();
            for (Tweet tweet : tweets.values())
                if (tweet.userId != viewer && tweet.retweetOf < 0 && mentions(tweet).contains(viewer))
                    list.add(tweet);
            return json(statuses(page(newestFirst(list), params, 20), viewer));
        }
        if (path.equals("statuses/user_timeline.json")) {
            User user = params.containsKey("user_id") || params.containsKey("screen_name") ? subject(params) : users.get(viewer);
            if (user == null)
                return error(404, 34, "Sorry, that page does not exist");
            List<Tweet> list = new ArrayList<Tweet>();
            for (Tweet tweet : tweets.values())
                if (tweet.userId == user.id)
                    list.add(tweet);
            return json(statuses(page(newestFirst(list), params, 20), viewer));
        }
        if (path.equals("favorites/list.json")) {
            User user = params.containsKey("user_id") || params.containsKey("screen_name") ? subject(params) : users.get(viewer);
            if (user == null)
                return error(404, 34, "Sorry, that page does not exist");
            List<Tweet> list = new ArrayList<Tweet>();
            for (Long id : favorites(user.id))
                list.add(0, tweets.get(id));
            return json(statuses(page(list, params, 20), viewer));
        }
        if (path.equals("search/tweets.json"))
            return search(params, viewer);
        if (path.equals("users/show.json")) {
            User user = subject(params);
            return user == null ? error(404, 50, "User not found.") : json(user(user, viewer));
        }
        if (path.equals("followers/list.json") || path.equals("friends/list.json")) {
            User user = subject(params);
            if (user == null)
                return error(404, 34, "Sorry, that page does not exist");
            List<Long> ids = new ArrayList<Long>();
            if (path.startsWith("friends"))
                ids.addAll(following(user.id));
            else
                for (Map.Entry<Long, LinkedHashSet<Long>> entry : following.entrySet())
                    if (entry.getValue().contains(user.id))
                        ids.add(entry.getKey());
            Collections.reverse(ids);
            return cursorPage(ids, params, viewer);
        }
        if (path.equals("friendships/lookup.json")) {
            JsonArray array = new JsonArray();
            for (User user : subjects(params)) {
                JsonObject o = new JsonObject();
                o.addProperty("name", user.name);
                o.addProperty("screen_name", user.screenName);
                o.addProperty("id", user.id);
                o.addProperty("id_str", String.valueOf(user.id));
                JsonArray connections = new JsonArray();
                if (following(viewer).contains(user.id))
                    connections.add("following");
                if (following(user.id).contains(viewer))
                    connections.add("followed_by");
                if (connections.size() == 0)
                    connections.add("none");
                o.add("connections", connections);
                array.add(o);
            }
            return json(array);
        }
        if (!post)
            return error(404, 34, "Sorry, that page does not exist");
        if (path.equals("statuses/update.json") || path.equals("statuses/update_with_media.json"))
            return update(params, viewer);
        if (path.equals("favorites/create.json") || path.equals("favorites/destroy.json")) {
            Tweet tweet = tweets.get(parseId(params.get("id")));
            if (tweet == null)
                return error(404, 144, "No status found with that ID.");
            Tweet target = original(tweet);
            boolean create = path.startsWith("favorites/create");
            if (create && !favorites(viewer).add(target.id))
                return error(403, 139, "You have already favorited this status.");
            if (!create && !favorites(viewer).remove(target.id))
                return error(404, 144, "No status found with that ID.");
            return json(status(tweet, viewer));
        }
        if (path.equals("friendships/create.json") || path.equals("friendships/destroy.json")) {
            User user = subject(params);
            if (user == null)
                return error(404, 108, "Cannot find specified user.");
            if (path.startsWith("friendships/create")) {
                if (user.id == viewer)
                    return error(403, 158, "You can't follow yourself.");
                following(viewer).add(user.id);
            } else {
                following(viewer).remove(user.id);
            }
            return json(user(user, viewer));
        }
        return error(404, 34, "Sorry, that page does not exist");
    }

    private Reply update(Map<String, String> params, long viewer) {
        String text = params.get("status");
        if (text == null || text.trim().isEmpty())
            return error(403, 170, "Missing required parameter: status.");
        // Length is counted in code points of the raw text, so a link counts at its full length.
        // Twitter wraps links in t.co addresses and counts each link at the shortened length.
        if (text.codePointCount(0, text.length()) > 140)
            return error(403, 186, "Status is over 140 characters.");
        for (Tweet tweet : tweets.values())
            if (tweet.userId == viewer && tweet.retweetOf < 0 && tweet.text.equals(text))
                return error(403, 187, "Status is a duplicate.");
        long replyTo = params.containsKey("in_reply_to_status_id") ? parseId(params.get("in_reply_to_status_id")) : -1;
        // as on Twitter, in_reply_to_status_id counts only when the text names the replied tweet's author
        Tweet parent = tweets.get(replyTo);
        if (parent == null || !mentions(text).contains(parent.userId))
            replyTo = -1;
        Tweet tweet = post(viewer, text, replyTo, System.currentTimeMillis());
        if (params.containsKey("media[]")) {
            String name = tweet.id + ".png";
            media.put(name, params.get("media[]").getBytes(StandardCharsets.ISO_8859_1));
            tweet.mediaUrl = BASE + "/media/" + name;
        }
        return json(status(tweet, viewer));
    }

    private Reply retweet(Tweet tweet, long viewer) {
        Tweet target = original(tweet);
        if (target.userId == viewer)
            return error(403, 328, "You cannot retweet your own tweet.");
        if (retweetBy(target, viewer) != null)
            return error(403, 327, "You have already retweeted this tweet.");
        Tweet wrapper = post(viewer, "RT @" + users.get(target.userId).screenName + ": " + target.text, -1, System.currentTimeMillis());
        wrapper.retweetOf = target.id;
        return json(status(wrapper, viewer));
    }

    private Reply destroy(Tweet tweet, long viewer) {
        if (tweet.userId != viewer)
            return error(403, 183, "You may not delete another user's status.");
        JsonObject deleted = status(tweet, viewer);
        tweets.remove(tweet.id);
        for (Tweet other : new ArrayList<Tweet>(tweets.values()))
            if (other.retweetOf == tweet.id)
                tweets.remove(other.id);
        for (Set<Long> set : favorites.values())
            set.remove(tweet.id);
        return json(deleted);
    }

    /** Terms are whitespace-separated: "a phrase", #tag, @name, word, -word, from:name, filter:retweets. */
    private Reply search(Map<String, String> params, long viewer) {
        String q = params.get("q");
        if (q == null || q.trim().isEmpty())
            return error(400, 25, "Query parameters are missing.");
        List<String> terms = new ArrayList<String>();
        Matcher m = Pattern.compile("-?\"[^\"]*\"|\\S+").matcher(q);
        while (m.find())
            terms.add(m.group());
        List<Tweet> list = new ArrayList<Tweet>();
        for (Tweet tweet : newestFirst(tweets.values()))
            if (matches(tweet, terms))
                list.add(tweet);
        int count = Math.min(100, params.containsKey("count") ? Integer.parseInt(params.get("count")) : 15);
        List<Tweet> found = page(list, params, 15);
        if (found.size() > count)
            found = found.subList(0, count);
        JsonObject meta = new JsonObject();
        long maxId = found.isEmpty() ? 0 : found.get(0).id;
        // completed_in is a fixed number, not the time the search took as Twitter reports it.
        meta.addProperty("completed_in", 0.012);
        meta.addProperty("max_id", maxId);
        meta.addProperty("max_id_str", String.valueOf(maxId));
        meta.addProperty("query", encode(q));
        meta.addProperty("refresh_url", "?since_id=" + maxId + "&q=" + encode(q) + "&include_entities=1");
        if (list.size() > found.size() && !found.isEmpty())
            meta.addProperty("next_results", "?max_id=" + (found.get(found.size() - 1).id - 1) + "&q=" + encode(q) + "&count=" + count + "&include_entities=1");
        meta.addProperty("count", count);
        meta.addProperty("since_id", 0);
        meta.addProperty("since_id_str", "0");
        JsonObject result = new JsonObject();
        result.add("statuses", statuses(found, viewer));
        result.add("search_metadata", meta);
        return json(result);
    }

    private boolean matches(Tweet tweet, List<String> terms) {
        String text = tweet.text.toLowerCase(Locale.US);
        for (String term : terms) {
            boolean not = term.startsWith("-");
            String t = (not ? term.substring(1) : term).toLowerCase(Locale.US);
            boolean hit;
            if (t.equals("filter:retweets"))
                hit = tweet.retweetOf >= 0;
            else if (t.startsWith("from:"))
                hit = users.get(tweet.userId).screenName.equalsIgnoreCase(t.substring(5));
            else if (t.startsWith("\"") && t.endsWith("\"") && t.length() > 1)
                hit = text.contains(t.substring(1, t.length() - 1));
            else
                hit = Pattern.compile("(^|[^\\w#@])" + Pattern.quote(t) + "($|\\W)").matcher(text).find();
            if (hit == not)
                return false;
        }
        return true;
    }

    private Reply cursorPage(List<Long> ids, Map<String, String> params, long viewer) {
        long cursor = params.containsKey("cursor") ? Long.parseLong(params.get("cursor")) : -1;
        // count has no upper limit here, and the cursors are plain positions in the id list
        // (previous ones negated). Twitter caps this count at 200 and hands out opaque cursor
        // values.
        int count = params.containsKey("count") ? Integer.parseInt(params.get("count")) : 20;
        int from = cursor == -1 ? 0 : (int) Math.max(0, Math.min(cursor, ids.size()));
        if (cursor == 0)
            from = ids.size();
        int to = Math.min(ids.size(), from + count);
        JsonArray array = new JsonArray();
        for (Long id : ids.subList(from, to))
            array.add(user(users.get(id), viewer));
        JsonObject result = new JsonObject();
        result.add("users", array);
        result.addProperty("next_cursor", to < ids.size() ? to : 0);
        result.addProperty("next_cursor_str", String.valueOf(to < ids.size() ? to : 0));
        result.addProperty("previous_cursor", from > 0 ? -Math.max(1, from - count) : 0);
        result.addProperty("previous_cursor_str", String.valueOf(from > 0 ? -Math.max(1, from - count) : 0));
        return json(result);
    }

    // ---- OAuth 1.0a ----

    private Reply oauth(Request request, String step, Map<String, String> params) {
        Map<String, String> oauth = oauthParams(request);
        oauth.putAll(params);
        if (step.equals("request_token") && request.method.equals("POST")) {
            // Any non-empty consumer key is accepted and no signature is verified. Twitter answers
            // 401 for an unknown consumer key or a signature that does not match.
            if (empty(oauth.get("oauth_consumer_key")))
                return Reply.text(401, "Failed to validate oauth signature and token");
            Pending pending = new Pending();
            pending.secret = UUID.randomUUID().toString();
            pending.callback = oauth.get("oauth_callback");
            String token = UUID.randomUUID().toString().replace("-", "");
            requestTokens.put(token, pending);
            return form("oauth_token=" + token + "&oauth_token_secret=" + pending.secret + "&oauth_callback_confirmed=true");
        }
        if (step.equals("authorize")) {
            Pending pending = requestTokens.get(oauth.get("oauth_token"));
            if (pending == null)
                return page("This page is no longer valid", "The request token is invalid or has expired. Return to the app and sign in again.", null, null);
            if (!request.method.equals("POST"))
                return page("Authorize Oxygen to use your account?", null, oauth.get("oauth_token"), null);
            String callback = pending.callback == null || pending.callback.equals("oob") ? null : pending.callback;
            if (params.containsKey("deny")) {
                requestTokens.remove(oauth.get("oauth_token"));
                return callback == null ? page("You did not authorize the app", null, null, null)
                        : Reply.text(302, "").header("Location", callback + "?denied=" + oauth.get("oauth_token"));
            }
            String name = params.get("session[username_or_email]");
            // No password is read: any well-formed screen name signs in, and an unknown one gets a
            // new account through signUp. Twitter checks the password and does not create accounts
            // from this page.
            if (empty(name) || !name.matches("@?\\w{1,15}"))
                return page("Authorize Oxygen to use your account?", null, oauth.get("oauth_token"), "Enter your username.");
            name = name.replace("@", "");
            User user = user(name) != null ? user(name) : signUp(name);
            pending.userId = user.id;
            pending.verifier = UUID.randomUUID().toString().substring(0, 8);
            return callback == null ? page("Your PIN is " + pending.verifier, null, null, null)
                    : Reply.text(302, "").header("Location", callback + "?oauth_token=" + oauth.get("oauth_token") + "&oauth_verifier=" + pending.verifier);
        }
        if (step.equals("access_token") && request.method.equals("POST")) {
            Pending pending = requestTokens.get(oauth.get("oauth_token"));
            if (pending == null || pending.verifier == null || !pending.verifier.equals(oauth.get("oauth_verifier")))
                return Reply.text(401, "Invalid request token.");
            requestTokens.remove(oauth.get("oauth_token"));
            String token = pending.userId + "-" + UUID.randomUUID().toString().replace("-", "");
            accessTokens.put(token, pending.userId);
            return form("oauth_token=" + token + "&oauth_token_secret=" + UUID.randomUUID().toString().replace("-", "")
                    + "&user_id=" + pending.userId + "&screen_name=" + users.get(pending.userId).screenName);
        }
        return Reply.text(404, "no such OAuth step");
    }

    private static Map<String, String> oauthParams(Request request) {
        Map<String, String> params = new HashMap<String, String>();
        String header = request.header("Authorization");
        if (header != null && header.startsWith("OAuth ")) {
            Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(header);
            while (m.find())
                params.put(m.group(1), decode(m.group(2)));
        }
        for (Map.Entry<String, String> entry : request.query.entrySet())
            if (entry.getKey().startsWith("oauth_"))
                params.put(entry.getKey(), entry.getValue());
        return params;
    }

    private static Reply page(String title, String text, String token, String problem) {
        StringBuilder html = new StringBuilder("<html><head><title>Twitter</title></head><body><h2>").append(title).append("</h2>");
        if (problem != null)
            html.append("<p class=\"error\">").append(problem).append("</p>");
        if (text != null)
            html.append("<p>").append(text).append("</p>");
        if (token != null)
            html.append("<form method=\"post\" action=\"/oauth/authorize\"><input type=\"hidden\" name=\"oauth_token\" value=\"")
                    .append(token).append("\"><input name=\"session[username_or_email]\" placeholder=\"Username\">")
                    .append("<input name=\"session[password]\" type=\"password\" placeholder=\"Password\">")
                    .append("<input type=\"submit\" name=\"allow\" value=\"Sign In\"><input type=\"submit\" name=\"deny\" value=\"Cancel\"></form>");
        return new Reply(200, "text/html; charset=utf-8", html.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8));
    }

    // ---- a new account and its sample ----

    /** A new account with its sample, as a first sign-in makes it. */
    public synchronized User signUp(String screenName) {
        if (user("fios_tv") == null) {
            addUser("fios_tv", "FiOS TV").verified = true;
            user("fios_tv").description = "What's on tonight, and what's new on demand.";
            user("fios_tv").url = BASE + "/fios";
            addUser("news_desk", "News Desk").description = "Headlines as they happen.";
            addUser("chef_lena", "Lena Cooks").description = "Soup, bread and everything in between.";
            addUser("sam_w", "Sam Wood").location = "Boston";
            addUser("trail_runner", "Trail Runner").description = "Miles and more miles.";
            tweet("fios_tv", "Tonight at 8: the season finale of #GameNight. Who's watching?", 10);
            tweet("fios_tv", "New on demand this week: 12 films and 3 series.", 180).mediaUrl = BASE + "/images/photo/ondemand.png";
            tweet("news_desk", "Storm warning for the coast tonight; stay safe out there.", 25);
            tweet("chef_lena", "Tomato soup weather. Recipe below #cooking", 120);
            tweet("trail_runner", "Morning run done: 10k along the river.", 1440);
            Tweet rt = tweet("news_desk", "RT @fios_tv: Tonight at 8: the season finale of #GameNight. Who's watching?", 5);
            rt.retweetOf = tweetsBy("fios_tv").get(0).id;
        }
        User user = addUser(screenName, Character.toUpperCase(screenName.charAt(0)) + screenName.substring(1));
        user.description = "Signed up from the Oxygen app.";
        for (String name : new String[] {"fios_tv", "news_desk", "chef_lena"})
            follow(screenName, name);
        follow("sam_w", screenName);
        follow("chef_lena", screenName);
        tweet(screenName, "Hello from my new phone!", 2880);
        tweet(screenName, "Anyone else watching #GameNight tonight?", 50);
        tweet("sam_w", "@" + screenName + " welcome aboard! Try the #GameNight poll.", 40);
        favorites(user.id).add(tweetsBy("chef_lena").get(0).id);
        return user;
    }

    // ---- JSON ----

    private JsonObject status(Tweet tweet, long viewer) {
        Tweet target = original(tweet);
        User author = users.get(tweet.userId);
        JsonObject o = new JsonObject();
        o.addProperty("created_at", date(tweet.createdAt));
        o.addProperty("id", tweet.id);
        o.addProperty("id_str", String.valueOf(tweet.id));
        o.addProperty("text", tweet.text);
        // source is always "web" and lang (below) is always "en". Twitter gives the client that
        // posted the tweet and the language it detects in the text.
        o.addProperty("source", "web");
        o.addProperty("truncated", false);
        Tweet replyTo = tweets.get(tweet.inReplyTo);
        o.add("in_reply_to_status_id", replyTo == null ? JsonNull.INSTANCE : new com.google.gson.JsonPrimitive(replyTo.id));
        o.add("in_reply_to_user_id", replyTo == null ? JsonNull.INSTANCE : new com.google.gson.JsonPrimitive(replyTo.userId));
        o.add("in_reply_to_screen_name", replyTo == null ? JsonNull.INSTANCE : new com.google.gson.JsonPrimitive(users.get(replyTo.userId).screenName));
        o.add("user", user(author, viewer));
        if (target != tweet)
            o.add("retweeted_status", status(target, viewer));
        int retweets = 0;
        for (Tweet other : tweets.values())
            if (other.retweetOf == target.id)
                retweets++;
        int favorers = 0;
        for (Set<Long> set : favorites.values())
            if (set.contains(target.id))
                favorers++;
        o.addProperty("retweet_count", retweets);
        o.addProperty("favorite_count", target == tweet ? favorers : 0);
        o.addProperty("favorited", favorites(viewer).contains(target.id));
        Tweet mine = retweetBy(target, viewer);
        o.addProperty("retweeted", mine != null);
        if (mine != null) {
            JsonObject current = new JsonObject();
            current.addProperty("id", mine.id);
            current.addProperty("id_str", String.valueOf(mine.id));
            o.add("current_user_retweet", current);
        }
        o.addProperty("lang", "en");
        o.add("entities", entities(tweet));
        return o;
    }

    private JsonObject entities(Tweet tweet) {
        JsonObject entities = new JsonObject();
        JsonArray hashtags = new JsonArray();
        Matcher m = HASHTAG.matcher(tweet.text);
        while (m.find()) {
            JsonObject tag = new JsonObject();
            tag.addProperty("text", m.group(1));
            tag.add("indices", indices(m.start(), m.end()));
            hashtags.add(tag);
        }
        JsonArray mentions = new JsonArray();
        m = MENTION.matcher(tweet.text);
        while (m.find()) {
            User user = user(m.group(1));
            if (user == null)
                continue;
            JsonObject mention = new JsonObject();
            mention.addProperty("screen_name", user.screenName);
            mention.addProperty("name", user.name);
            mention.addProperty("id", user.id);
            mention.addProperty("id_str", String.valueOf(user.id));
            mention.add("indices", indices(m.start(), m.end()));
            mentions.add(mention);
        }
        JsonArray urls = new JsonArray();
        m = LINK.matcher(tweet.text);
        while (m.find())
            urls.add(url(m.group(), m.start()));
        entities.add("hashtags", hashtags);
        entities.add("symbols", new JsonArray());
        entities.add("user_mentions", mentions);
        entities.add("urls", urls);
        if (tweet.mediaUrl != null) {
            JsonObject item = url(BASE + "/m/" + tweet.id, tweet.text.length());
            item.addProperty("id", tweet.id + 1);
            item.addProperty("id_str", String.valueOf(tweet.id + 1));
            item.addProperty("media_url", tweet.mediaUrl);
            item.addProperty("media_url_https", tweet.mediaUrl);
            item.addProperty("type", "photo");
            JsonObject sizes = new JsonObject();
            for (String size : new String[] {"thumb", "small", "medium", "large"}) {
                JsonObject s = new JsonObject();
                // Every size is reported as 96 by 96 whatever bytes were uploaded. Twitter gives
                // each size's actual width and height.
                s.addProperty("w", 96);
                s.addProperty("h", 96);
                s.addProperty("resize", size.equals("thumb") ? "crop" : "fit");
                sizes.add(size, s);
            }
            item.add("sizes", sizes);
            JsonArray array = new JsonArray();
            array.add(item);
            entities.add("media", array);
        }
        return entities;
    }

    /**
     * A link keeps its own address in url and expanded_url, and display_url only drops the scheme.
     * Twitter puts a t.co address in url and a shortened form of the link in display_url.
     */
    private static JsonObject url(String url, int start) {
        JsonObject o = new JsonObject();
        o.addProperty("url", url);
        o.addProperty("expanded_url", url);
        o.addProperty("display_url", url.replaceFirst("^https?://", ""));
        o.add("indices", indices(start, start + url.length()));
        return o;
    }

    private static JsonArray indices(int start, int end) {
        JsonArray array = new JsonArray();
        array.add(start);
        array.add(end);
        return array;
    }

    private JsonObject user(User user, long viewer) {
        int tweetCount = 0;
        for (Tweet tweet : tweets.values())
            if (tweet.userId == user.id)
                tweetCount++;
        int followers = 0;
        for (Set<Long> set : following.values())
            if (set.contains(user.id))
                followers++;
        // Unlike a Twitter user object, this one has no status field holding the user's latest
        // tweet. Its listed_count is always 0, its utc_offset and time_zone are always null, and
        // its protected is always false.
        JsonObject o = new JsonObject();
        o.addProperty("id", user.id);
        o.addProperty("id_str", String.valueOf(user.id));
        o.addProperty("name", user.name);
        o.addProperty("screen_name", user.screenName);
        o.addProperty("location", user.location);
        o.addProperty("description", user.description);
        o.add("url", user.url == null ? JsonNull.INSTANCE : new com.google.gson.JsonPrimitive(user.url));
        JsonObject entities = new JsonObject();
        JsonObject urlEntity = new JsonObject();
        JsonArray urls = new JsonArray();
        if (user.url != null)
            urls.add(url(user.url, 0));
        urlEntity.add("urls", urls);
        entities.add("url", urlEntity);
        JsonObject description = new JsonObject();
        description.add("urls", new JsonArray());
        entities.add("description", description);
        o.add("entities", entities);
        o.addProperty("protected", false);
        o.addProperty("followers_count", followers);
        o.addProperty("friends_count", following(user.id).size());
        o.addProperty("listed_count", 0);
        o.addProperty("created_at", date(user.createdAt));
        o.addProperty("favourites_count", favorites(user.id).size());
        o.add("utc_offset", JsonNull.INSTANCE);
        o.add("time_zone", JsonNull.INSTANCE);
        o.addProperty("geo_enabled", false);
        o.addProperty("verified", user.verified);
        o.addProperty("statuses_count", tweetCount);
        o.addProperty("lang", "en");
        o.addProperty("contributors_enabled", false);
        o.addProperty("is_translator", false);
        o.addProperty("profile_background_color", "C0DEED");
        o.addProperty("profile_background_image_url", BASE + "/images/background/" + user.id + ".png");
        o.addProperty("profile_background_image_url_https", BASE + "/images/background/" + user.id + ".png");
        o.addProperty("profile_background_tile", false);
        o.addProperty("profile_image_url", BASE + "/images/avatar/" + user.id + "_normal.png");
        o.addProperty("profile_image_url_https", BASE + "/images/avatar/" + user.id + "_normal.png");
        o.addProperty("profile_banner_url", BASE + "/images/banner/" + user.id);
        o.addProperty("profile_link_color", "0084B4");
        o.addProperty("profile_sidebar_border_color", "C0DEED");
        o.addProperty("profile_sidebar_fill_color", "DDEEF6");
        o.addProperty("profile_text_color", "333333");
        o.addProperty("profile_use_background_image", true);
        o.addProperty("default_profile", false);
        o.addProperty("following", following(viewer).contains(user.id));
        o.addProperty("follow_request_sent", false);
        o.addProperty("notifications", false);
        return o;
    }

    private JsonArray statuses(List<Tweet> list, long viewer) {
        JsonArray array = new JsonArray();
        for (Tweet tweet : list)
            array.add(status(tweet, viewer));
        return array;
    }

    // ---- helpers ----

    private Tweet post(long userId, String text, long replyTo, long at) {
        Tweet tweet = new Tweet();
        tweet.id = nextTweetId++;
        tweet.userId = userId;
        tweet.text = text;
        tweet.inReplyTo = replyTo;
        tweet.createdAt = at;
        tweets.put(tweet.id, tweet);
        return tweet;
    }

    private Tweet original(Tweet tweet) {
        return tweet.retweetOf >= 0 && tweets.containsKey(tweet.retweetOf) ? tweets.get(tweet.retweetOf) : tweet;
    }

    private Tweet retweetBy(Tweet target, long userId) {
        for (Tweet tweet : tweets.values())
            if (tweet.retweetOf == target.id && tweet.userId == userId)
                return tweet;
        return null;
    }

    private Set<Long> mentions(Tweet tweet) {
        return mentions(tweet.text);
    }

    private Set<Long> mentions(String text) {
        Set<Long> ids = new LinkedHashSet<Long>();
        Matcher m = MENTION.matcher(text);
        while (m.find())
            if (user(m.group(1)) != null)
                ids.add(user(m.group(1)).id);
        return ids;
    }

    private LinkedHashSet<Long> following(long userId) {
        if (!following.containsKey(userId))
            following.put(userId, new LinkedHashSet<Long>());
        return following.get(userId);
    }

    private LinkedHashSet<Long> favorites(long userId) {
        if (!favorites.containsKey(userId))
            favorites.put(userId, new LinkedHashSet<Long>());
        return favorites.get(userId);
    }

    private User subject(Map<String, String> params) {
        List<User> list = subjects(params);
        return list.isEmpty() ? null : list.get(0);
    }

    /** The users named by user_id or screen_name (comma-separated lists); unknown ones are left out. */
    private List<User> subjects(Map<String, String> params) {
        List<User> list = new ArrayList<User>();
        if (params.containsKey("user_id")) {
            for (String id : params.get("user_id").split(","))
                if (users.containsKey(parseId(id)))
                    list.add(users.get(parseId(id)));
        } else if (params.containsKey("screen_name")) {
            for (String name : params.get("screen_name").split(","))
                if (user(name.trim()) != null)
                    list.add(user(name.trim()));
        }
        return list;
    }

    private static List<Tweet> newestFirst(java.util.Collection<Tweet> all) {
        List<Tweet> list = new ArrayList<Tweet>(all);
        Collections.sort(list, new Comparator<Tweet>() {
            @Override
            public int compare(Tweet a, Tweet b) {
                return a.createdAt != b.createdAt ? Long.compare(b.createdAt, a.createdAt) : Long.compare(b.id, a.id);
            }
        });
        return list;
    }

    /** page (from 1) and count, after since_id and max_id. */
    private static List<Tweet> page(List<Tweet> list, Map<String, String> params, int defaultCount) {
        long sinceId = params.containsKey("since_id") ? Long.parseLong(params.get("since_id")) : -1;
        long maxId = params.containsKey("max_id") ? Long.parseLong(params.get("max_id")) : Long.MAX_VALUE;
        List<Tweet> kept = new ArrayList<Tweet>();
        for (Tweet tweet : list)
            if (tweet.id > sinceId && tweet.id <= maxId)
                kept.add(tweet);
        int count = Math.min(200, params.containsKey("count") ? Integer.parseInt(params.get("count")) : defaultCount);
        int page = params.containsKey("page") ? Math.max(1, Integer.parseInt(params.get("page"))) : 1;
        int from = Math.min(kept.size(), (page - 1) * count);
        return kept.subList(from, Math.min(kept.size(), from + count));
    }

    private static long parseId(String id) {
        try {
            return Long.parseLong(id.trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private static String date(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }

    private static Reply json(com.google.gson.JsonElement element) {
        return Reply.json(element.toString());
    }

    private static Reply form(String body) {
        return new Reply(200, "application/x-www-form-urlencoded", body.getBytes(StandardCharsets.UTF_8));
    }

    private static Reply error(int status, int code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("message", message);
        error.addProperty("code", code);
        JsonArray errors = new JsonArray();
        errors.add(error);
        JsonObject body = new JsonObject();
        body.add("errors", errors);
        return new Reply(status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Fields of a multipart body; a file part's bytes are kept as ISO-8859-1 text. */
    private static void multipart(Request request, String type, Map<String, String> params) {
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        String body = new String(request.bytes, StandardCharsets.ISO_8859_1);
        for (String part : body.split(Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            if (split < 0 || !name.find() || name.start() > split)
                continue;
            String value = part.substring(split + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            boolean file = part.substring(0, split).contains("filename=");
            params.put(name.group(1), file ? value : new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
    }

    /** A small square PNG (a banner is wide) in a colour made from the path, so each user has their own. */
    private static Reply image(String path) throws IOException {
        boolean banner = path.startsWith("/images/banner/");
        int width = banner ? 300 : 48, height = banner ? 100 : 48;
        int hash = path.hashCode();
        int r = 64 + (hash & 0x7f), g = 64 + ((hash >> 8) & 0x7f), b = 64 + ((hash >> 16) & 0x7f);
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < height; y++) {
            raw.write(0);
            for (int x = 0; x < width; x++) {
                boolean mark = !banner && Math.abs(x - width / 2) < width / 5 && Math.abs(y - height / 2.5) < height / 5;
                raw.write(mark ? 255 : r);
                raw.write(mark ? 255 : g);
                raw.write(mark ? 255 : b);
            }
        }
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        DeflaterOutputStream deflater = new DeflaterOutputStream(zipped);
        deflater.write(raw.toByteArray());
        deflater.close();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(png, "IHDR", new byte[] {0, 0, (byte) (width >> 8), (byte) width, 0, 0, (byte) (height >> 8), (byte) height, 8, 2, 0, 0, 0});
        chunk(png, "IDAT", zipped.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return new Reply(200, "image/png", png.toByteArray());
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] header = type.getBytes(StandardCharsets.US_ASCII);
        writeInt(out, data.length);
        out.write(header);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(header);
        crc.update(data);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        out.write(value >>> 24);
        out.write(value >>> 16);
        out.write(value >>> 8);
        out.write(value);
    }
}
