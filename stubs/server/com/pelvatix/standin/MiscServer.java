/*
 * Stand-in for the small services that share 127.0.0.1:18019 (config.xml's port plan: analytics,
 * crash log, images, ads, app list, bitly, feedback, upgrade). One server hands each request to the
 * route registered for the longest matching path prefix; each service is its own small class.
 * Routes so far: /v3/shorten and the short links under /b/ (BitlyServer), /feedback (FeedbackServer),
 * /ads (AdServer), /apps (AppListServer) and /images/channellogo?region=..&channel=.. (socialtv
 * channel_logo_url: a plain square in a colour taken from the region and channel, answered here).
 */
package com.pelvatix.standin;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class MiscServer extends StandIn {
    public static final int PORT = 18019;
    public static final String BASE = "http://127.0.0.1:" + PORT;

    /** One service on this port. */
    public interface Route {
        Reply answer(Request request) throws Exception;
    }

    private final Map<String, Route> routes = new LinkedHashMap<String, Route>();
    public final BitlyServer bitly = new BitlyServer(BASE);
    public final FeedbackServer feedback = new FeedbackServer();
    public final AdServer ads = new AdServer(BASE);
    public final AppListServer apps = new AppListServer(BASE);

    public MiscServer() throws IOException {
        super(PORT);
        route("/v3/shorten", bitly);
        route(BitlyServer.SHORT_PATH, bitly);
        route("/feedback", feedback);
        route(AdServer.PATH, ads);
        route(AppListServer.PATH, apps);
        route("/images/channellogo", new Route() {
            @Override
            public Reply answer(Request request) throws Exception {
                return PersonaServer.icon(request.query.get("region") + "-" + request.query.get("channel"));
            }
        });
    }

    public synchronized void route(String pathPrefix, Route route) {
        routes.put(pathPrefix, route);
    }

    @Override
    protected Reply answer(Request request) throws Exception {
        Route best = null;
        int length = -1;
        synchronized (this) {
            for (Map.Entry<String, Route> entry : routes.entrySet())
                if (request.path.startsWith(entry.getKey()) && entry.getKey().length() > length) {
                    best = entry.getValue();
                    length = entry.getKey().length();
                }
        }
        return best == null ? Reply.text(404, "nothing is served at " + request.path) : best.answer(request);
    }
}
