/*
 * Stand-in for the app-list feed, a route of MiscServer on 18019 (util.apps Config.urlFormat):
 * util/apps/AppListWorker GETs /apps?app=<package>&appver=<version code>&os=..&manuf=..&model=..
 * &screen=..&storeID=<0 unknown, 1 Google Play, 2 Amazon> and reads <apps><imagebaseUri/><item>
 * <title/><icon/><description/><appId/><version/><minVersion/><requiredMsg/><optionalMsg/>
 * <notificationUrl/><storeUrl/></item>...</apps>. The list is the asking app and the family's other
 * apps. The asking app's latest release is one past the version asked, which stays supported (an
 * optional upgrade); store links are those of the store asked (Amazon's for 2, Google Play's
 * otherwise). The app keeps the icon and notes URLs without fetching them, so they are not served.
 */
package com.pelvatix.standin;

import com.pelvatix.standin.StandIn.Reply;
import com.pelvatix.standin.StandIn.Request;

public class AppListServer implements MiscServer.Route {
    public static final String PATH = "/apps";

    /** The family's other apps: package, title, description, latest version. */
    private static final String[][] FAMILY = {
            {"com.pelvatix.remote", "Box Remote", "Use your phone as a remote", "14"},
            {"com.pelvatix.homemonitor", "Home Monitor", "Watch your home from anywhere", "6"}};

    private final String base;

    public AppListServer(String base) {
        this.base = base;
    }

    @Override
    public Reply answer(Request request) throws Exception {
        String rest = request.path.substring(PATH.length());
        if (!rest.isEmpty())
            return Reply.text(404, "nothing is served at " + request.path);
        String app = request.query.get("app");
        if (app == null || app.isEmpty() || request.query.get("appver") == null)
            return Reply.text(400, "app or appver missing");
        int asked = Integer.parseInt(request.query.get("appver"));
        boolean amazon = "2".equals(request.query.get("storeID"));
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><apps><imagebaseUri>")
                .append(base).append(PATH).append("/images/</imagebaseUri>");
        item(xml, app, app, "The app you are using", asked + 1, asked, amazon);
        for (String[] other : FAMILY)
            if (!other[0].equals(app))
                item(xml, other[0], other[1], other[2], Integer.parseInt(other[3]), 1, amazon);
        return Reply.xml(xml.append("</apps>").toString());
    }

    private void item(StringBuilder xml, String id, String title, String description, int version, int minVersion, boolean amazon) {
        xml.append("<item><title>").append(title).append("</title><icon>").append(id).append(".png</icon><description>")
                .append(description).append("</description><appId>").append(id).append("</appId><version>").append(version)
                .append("</version><minVersion>").append(minVersion).append("</minVersion><requiredMsg>Please update to version ")
                .append(minVersion).append(" to keep using ").append(title).append(".</requiredMsg><optionalMsg>Version ")
                .append(version).append(" of ").append(title).append(" is available.</optionalMsg><notificationUrl>").append(base)
                .append(PATH).append("/notes/").append(id).append("?version=").append(version).append("</notificationUrl><storeUrl>")
                .append(amazon ? "amzn://apps/android?p=" : "market://details?id=").append(id).append("</storeUrl></item>");
    }
}
