/*
 * Stand-in for the ads feed, a route of MiscServer on 18019 (ads Config.urlFormat): the banner
 * tile's ads/AdGallery GETs /ads?app=<package> and reads <items><item><smallImg/><webUri/></item>
 * </items>; each ad's thumbnail and its interstitial page (shown in a dialog when the thumbnail is
 * tapped) are served here too. The page's links are what AdGallery acts on: launch://<package>,
 * app://<package>, http(s) links with intWV=1 (opened in the in-app browser) and a video link the
 * page hands to the app's "interstitial" JavaScript interface (the video itself is not served:
 * answered 404). Each app package gets a generated
 * set of ads on first use; tests change it through ads().
 */
package com.pelvatix.standin;

import com.pelvatix.standin.StandIn.Reply;
import com.pelvatix.standin.StandIn.Request;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AdServer implements MiscServer.Route {
    public static final String PATH = "/ads";

    private final String base;
    private final Map<String, List<Ad>> ads = new ConcurrentHashMap<String, List<Ad>>();
    /** How many times each app fetched its feed. */
    public final Map<String, Integer> fetches = new ConcurrentHashMap<String, Integer>();

    public AdServer(String base) {
        this.base = base;
    }

    /** One ad: its title and the link its page offers. */
    public static class Ad {
        public final String id, title, link;

        public Ad(String id, String title, String link) {
            this.id = id;
            this.title = title;
            this.link = link;
        }
    }

    /** The ads of an app package, created on first use. */
    public List<Ad> ads(String app) {
        List<Ad> list = ads.get(app);
        if (list == null) {
            list = new ArrayList<Ad>();
            list.add(new Ad("remote", "Use your phone as a remote", "launch://com.pelvatix.remote"));
            list.add(new Ad("monitor", "Watch your home from anywhere", "app://com.pelvatix.homemonitor"));
            list.add(new Ad("speed", "Faster Internet is here", base + PATH + "/pages/speed-offer?intWV=1"));
            ads.putIfAbsent(app, list);
            list = ads.get(app);
        }
        return list;
    }

    @Override
    public Reply answer(Request request) throws Exception {
        String rest = request.path.substring(PATH.length());
        if (rest.startsWith("/images/"))
            return PersonaServer.icon(rest.substring("/images/".length()));
        if (rest.startsWith("/pages/"))
            return page(rest.substring("/pages/".length()), request.query.get("app"));
        if (!rest.isEmpty())
            return Reply.text(404, "nothing is served at " + request.path);
        String app = request.query.get("app");
        if (app == null || app.isEmpty())
            return Reply.text(400, "app missing");
        Integer count = fetches.get(app);
        fetches.put(app, count == null ? 1 : count + 1);
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><items>");
        synchronized (ads(app)) {
            for (Ad ad : ads(app))
                xml.append("<item><smallImg>").append(base).append(PATH).append("/images/").append(ad.id).append(".png</smallImg>")
                        .append("<webUri>").append(base).append(PATH).append("/pages/").append(ad.id).append("?app=").append(app)
                        .append("</webUri></item>");
        }
        return Reply.xml(xml.append("</items>").toString());
    }

    private Reply page(String id, String app) {
        if (app != null)
            synchronized (ads(app)) {
                for (Ad ad : ads(app))
                    if (ad.id.equals(id)) {
                        String html = "<!DOCTYPE html><html><head><title>" + ad.title + "</title></head><body>"
                                + "<h1>" + ad.title + "</h1><p><a href=\"" + ad.link + "\">Get it</a></p>"
                                + "<p><a href=\"#\" onclick=\"interstitial.launchActionViewIntent('" + base + PATH
                                + "/video/" + ad.id + ".mp4'); return false;\">Watch the video</a></p></body></html>";
                        return new Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
                    }
            }
        String html = "<!DOCTYPE html><html><head><title>Offer</title></head><body><h1>" + id.replace('-', ' ')
                + "</h1><p>Call us to upgrade.</p></body></html>";
        return new Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }
}
