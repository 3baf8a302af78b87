/*
 * Stand-in for bitly's link shortener (API v3), served by MiscServer: GET /v3/shorten?access_token=
 * &longUrl= answers {"status_code":200,"status_txt":"OK","data":{"url","hash","long_url",...}}, the
 * same long URL always getting the same short one; errors come as bitly sends them (HTTP 200,
 * status_code 500, status_txt such as INVALID_ARG_ACCESS_TOKEN, "data":null). A short link
 * (<base>/b/<hash>) redirects to its long URL.
 */
package com.pelvatix.standin;

import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class BitlyServer implements MiscServer.Route {
    public static final String SHORT_PATH = "/b/";
    private static final String DIGITS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";

    private final String base;
    /** Tokens bitly accepts; "local" is the one config.xml gives the app. */
    public final Set<String> accessTokens = new HashSet<String>();
    private final Map<String, String> hashes = new HashMap<String, String>();
    private final Map<String, String> longUrls = new HashMap<String, String>();

    public BitlyServer(String base) {
        this.base = base;
        accessTokens.add("local");
    }

    /** The long URL a short link stands for, or null. */
    public synchronized String longUrlOf(String shortUrl) {
        return shortUrl.startsWith(base + SHORT_PATH) ? longUrls.get(shortUrl.substring((base + SHORT_PATH).length())) : null;
    }

    @Override
    public synchronized StandIn.Reply answer(StandIn.Request request) {
        if (request.path.startsWith(SHORT_PATH)) {
            String longUrl = longUrls.get(request.path.substring(SHORT_PATH.length()));
            return longUrl == null ? StandIn.Reply.text(404, "no such link")
                    : StandIn.Reply.text(301, "").header("Location", longUrl);
        }
        String token = request.query.get("access_token");
        String longUrl = request.query.get("longUrl");
        if (token == null || !accessTokens.contains(token))
            return status(500, "INVALID_ARG_ACCESS_TOKEN", null);
        if (longUrl == null || longUrl.isEmpty())
            return status(500, "MISSING_ARG_LONGURL", null);
        if (!longUrl.matches("(?i)https?://[^\\s/]+.*"))
            return status(500, "INVALID_URI", null);
        boolean fresh = !hashes.containsKey(longUrl);
        if (fresh) {
            String hash = "";
            for (long n = 100000 + longUrls.size() * 7919L; n > 0; n /= DIGITS.length())
                hash = DIGITS.charAt((int) (n % DIGITS.length())) + hash;
            hashes.put(longUrl, hash);
            longUrls.put(hash, longUrl);
        }
        JsonObject data = new JsonObject();
        data.addProperty("long_url", longUrl);
        data.addProperty("url", base + SHORT_PATH + hashes.get(longUrl));
        data.addProperty("hash", hashes.get(longUrl));
        data.addProperty("global_hash", hashes.get(longUrl));
        data.addProperty("new_hash", fresh ? 1 : 0);
        return status(200, "OK", data);
    }

    private static StandIn.Reply status(int code, String text, JsonObject data) {
        JsonObject body = new JsonObject();
        body.addProperty("status_code", code);
        body.addProperty("status_txt", text);
        body.add("data", data == null ? JsonNull.INSTANCE : data);
        return StandIn.Reply.json(body.toString());
    }
}
