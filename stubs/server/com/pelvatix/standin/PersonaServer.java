/*
 * Stand-in for the dashboard (persona) server on 18001: the Persona JSON that persona/jibe/
 * DashBoardUnit reads (tiles, their layout grids, the side panel's nav groups and app list), the
 * bill tile's data that TileUnit reads from the tile's dataUrl, the bill page the tile opens in
 * the in-app browser (a page that talks to the app over the vzapp:// bridge), the bill PDF it
 * offers for download, and the icons the side panel loads from imagebaseuri.
 * The request carries no user id (the SSO cookies are bound to .sso-portal.example), so the state
 * is kept per device, by the devId header the app's HTTP client adds to every request; a device
 * gets a generated sample on its first request, for the member the sign-in stand-in saw sign in
 * on that device. Tests change a device's state through device().
 * Links handed out to other stand-ins (ports in config.xml): Wi-Fi tile 12 -> 18007/wifi?user=<member>, cards
 * tile 31 -> 18006/cards, rewards tile -> 18009/rewards/summary?vzid=<member>, support tile ->
 * 18010/support/topics,
 * social TV tile -> 18011/socialtv/events, My Services nav item -> 18008/myservices.
 */
package com.pelvatix.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PersonaServer extends StandIn {
    public static final int PORT = 18001;
    public static final String BASE = "http://127.0.0.1:" + PORT;
    private static final String LINK = "app_internal://com.pelvatix.thebe/";

    private final Map<String, Device> devices = new ConcurrentHashMap<String, Device>();
    private final SignInServer signIn;

    public PersonaServer(SignInServer signIn) throws IOException {
        super(PORT);
        this.signIn = signIn;
    }

    /** A dashboard tile (DashBoard.TileInfo). */
    public static class Tile {
        public String id, widgetType, title, body, action, httpUrl, type, img, dataUrl, clickStream, refreshInterval = "60";

        Tile(String id, String widgetType, String title, String action) {
            this.id = id;
            this.widgetType = widgetType;
            this.title = title;
            this.action = action;
        }
    }

    /** A side panel entry: a link item (NavGroup.NavItem, link shape). */
    public static class Link {
        public String title, imageName, url, widgetType, type = "native", httpUrl;

        Link(String title, String imageName, String url, String widgetType) {
            this.title = title;
            this.imageName = imageName;
            this.url = url;
            this.widgetType = widgetType;
        }
    }

    public static class Group {
        public String title;
        public final List<Link> items = new ArrayList<Link>();

        Group(String title) {
            this.title = title;
        }
    }

    /** An app offered in the side panel's app list (NavGroup.NavItem, app shape). */
    public static class App {
        public String title, appId, icon, description;
        public int version, minVersion;

        App(String title, String appId, int version, String description) {
            this.title = title;
            this.appId = appId;
            this.version = version;
            this.minVersion = 1;
            this.icon = "app_" + title.toLowerCase(Locale.US).replace(' ', '_') + ".png";
            this.description = description;
        }
    }

    /** Everything the server knows about one device and its account. */
    public static class Device {
        public final String id;
        public final List<Tile> tiles = new ArrayList<Tile>();
        public String[][] portrait, landscape;
        public final List<Group> groups = new ArrayList<Group>();
        public final List<App> apps = new ArrayList<App>();
        /** Minutes the app may keep the dashboard before its background refresh fetches again. */
        public int refreshInterval = 60;
        /** Monthly charges making up the bill, in cents. */
        public final Map<String, Integer> charges = new java.util.LinkedHashMap<String, Integer>();
        public String dueDate;
        /** The dashboard, or the billing system behind the bill tile, answers statusCode 1 while set. */
        public boolean failing, billingDown;
        public int dashboardFetches, billFetches;

        Device(String id, String member) {
            this.id = id;
            String q = "?device=" + id;
            tiles.add(tile("1", "Welcome", "Welcome", null, null));
            tiles.get(0).body = "Welcome home";
            Tile bill = tile("2", "BillView", "My Bill", LINK + "webview", "/persona/tiles/bill" + q);
            bill.httpUrl = BASE + "/persona/pages/bill" + q;
            bill.type = "http";
            tiles.add(bill);
            tiles.add(tile("3", "Notification", "Notifications", LINK + "notifications", null));
            tiles.add(tile("4", "Email", "Email", LINK + "email", null));
            tiles.add(tile("5", "VoiceMail", "Voice Mail", LINK + "voicemail", null));
            tiles.add(tile("6", "CallLogs", "Missed Call", LINK + "calllogs", null));
            tiles.add(tile("12", "WiFi", "Home Wi-Fi", LINK + "wifi", "http://127.0.0.1:18007/wifi"
                    + (member == null ? "" : "?user=" + member)));
            tiles.add(tile("13", "WiFi_BHR4", "My Router", LINK + "bhr4", null));
            tiles.add(tile("7", "SocialTV", "Social TV", LINK + "SocialTV", "http://127.0.0.1:18011/socialtv/events"));
            tiles.add(tile("10", "TrendingNow", "Trending Now", LINK + "socialtvtrending", null));
            tiles.add(tile("8", "SocialGifting_New", "Rewards", null, "http://127.0.0.1:18009/rewards/summary"
                    + (member == null ? "" : "?vzid=" + member)));
            tiles.add(tile("31", "VerizonMessages", "Messages", LINK + "lifeonfios", "http://127.0.0.1:18006/cards"));
            Tile support = tile("9", "Support", "Support", LINK + "support", "http://127.0.0.1:18010/support/topics");
            support.img = "icon_info.png";
            tiles.add(support);
            tiles.add(tile("20", "Banner", "Offers", null, null));
            portrait = new String[][] { { "1" }, { "2", "3" }, { "4", "5" }, { "6", "12" }, { "7", "8" },
                    { "10", "31" }, { "13", "9" }, { "20" } };
            landscape = new String[][] { { "1", "2", "3" }, { "4", "5", "6" }, { "12", "7", "8" },
                    { "10", "31", "13" }, { "9", "20" } };

            Group home = new Group("My Home");
            home.items.add(new Link("Home", "nav_home.png", LINK + "home", "Home"));
            home.items.add(new Link("Email", "icon_dashboard_email.png", LINK + "email", "Email"));
            home.items.add(new Link("Voice Mail", "icon_dashboard_voicemail.png", LINK + "voicemail", "VoiceMail"));
            home.items.add(new Link("Notifications", "nav_notifications.png", LINK + "notifications", "Notification"));
            groups.add(home);
            Group account = new Group("My Account");
            Link services = new Link("My Services", "nav_services.png", LINK + "myservices", "MyServices");
            services.httpUrl = "http://127.0.0.1:18008/myservices";
            account.items.add(services);
            Link viewBill = new Link("View My Bill", "nav_bill.png", LINK + "webview", "BillView");
            viewBill.httpUrl = bill.httpUrl;
            viewBill.type = "web";
            account.items.add(viewBill);
            account.items.add(new Link("Support", "icon_info.png", LINK + "support", "Support"));
            account.items.add(new Link("Settings", "nav_settings.png", LINK + "settings", "Settings"));
            groups.add(account);

            apps.add(new App("Remote Control", "com.pelvatix.remote", 3, "Use your phone as a TV remote"));
            apps.add(new App("Home Monitor", "com.pelvatix.homemonitor", 2, "Watch your home cameras"));

            charges.put("TV", 8999);
            charges.put("Internet", 5999);
            charges.put("Home Phone", 2999);
            Calendar due = Calendar.getInstance();
            due.add(Calendar.MONTH, 1);
            due.set(Calendar.DAY_OF_MONTH, 15);
            dueDate = new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(due.getTime());
        }

        private static Tile tile(String id, String type, String title, String action, String dataUrl) {
            Tile tile = new Tile(id, type, title, action);
            tile.dataUrl = dataUrl != null && dataUrl.startsWith("/") ? BASE + dataUrl : dataUrl;
            tile.clickStream = type;
            return tile;
        }

        public Tile tile(String id) {
            for (Tile tile : tiles)
                if (tile.id.equals(id))
                    return tile;
            return null;
        }

        public String balance() {
            int cents = 0;
            for (int charge : charges.values())
                cents += charge;
            return String.format(Locale.US, "$%d.%02d", cents / 100, cents % 100);
        }
    }

    /** The state of one device, created with the sample on first use. */
    public Device device(String id) {
        Device device = devices.get(id);
        if (device == null) {
            devices.putIfAbsent(id, new Device(id, signIn.userOn(id)));
            device = devices.get(id);
        }
        return device;
    }

    /** Forgets a device, so that its next request starts from a new sample. */
    public void forget(String id) {
        devices.remove(id);
    }

    @Override
    protected Reply answer(Request request) throws Exception {
        if (request.path.startsWith("/persona/images/"))
            return icon(request.path.substring("/persona/images/".length()));
        String id = request.query.containsKey("device") ? request.query.get("device") : request.header("devId");
        Device device = device(id != null ? id : "unknown");
        if (request.path.equals("/persona/dashboard"))
            return dashboard(device);
        if (request.path.equals("/persona/tiles/bill"))
            return billTile(device);
        if (request.path.equals("/persona/pages/bill"))
            return billPage(device);
        if (request.path.equals("/persona/pages/bill.pdf"))
            return new Reply(200, "application/pdf", billPdf(device));
        return Reply.text(404, "no such page: " + request.path);
    }

    private Reply dashboard(Device device) {
        synchronized (device) {
            device.dashboardFetches++;
            JsonObject persona = new JsonObject();
            persona.addProperty("statusCode", device.failing ? 1 : 0);
            persona.addProperty("status", device.failing ? "Profile service unavailable" : "OK");
            persona.addProperty("version", "1." + device.dashboardFetches);
            persona.addProperty("accessLevel", "full");
            persona.addProperty("userinfo", "device-" + device.id + "-" + device.dashboardFetches);

            JsonObject widgets = new JsonObject();
            widgets.addProperty("refreshInterval", device.refreshInterval);
            JsonObject layout = new JsonObject();
            layout.add("potrait", grid(device.portrait));
            layout.add("landscape", grid(device.landscape));
            widgets.add("layout", layout);
            JsonArray tiles = new JsonArray();
            for (Tile tile : device.tiles) {
                JsonObject t = new JsonObject();
                t.addProperty("id", tile.id);
                t.addProperty("widgetType", tile.widgetType);
                t.addProperty("title", tile.title);
                t.addProperty("refreshInterval", tile.refreshInterval);
                t.addProperty("dataUrl", tile.dataUrl);
                t.addProperty("action", tile.action);
                t.addProperty("httpUrl", tile.httpUrl);
                t.addProperty("type", tile.type);
                t.addProperty("body", tile.body);
                t.addProperty("img", tile.img);
                t.addProperty("clickStream", tile.clickStream);
                tiles.add(t);
            }
            widgets.add("widget", tiles);
            persona.add("widgets", widgets);

            JsonObject navigation = new JsonObject();
            navigation.addProperty("imagebaseuri", BASE + "/persona/images");
            JsonArray groups = new JsonArray();
            for (int g = 0; g < device.groups.size(); g++) {
                Group group = device.groups.get(g);
                JsonObject ng = new JsonObject();
                ng.addProperty("title", group.title);
                ng.addProperty("index", g + 1);
                ng.addProperty("imagebaseUri", BASE + "/persona/images/");
                JsonArray items = new JsonArray();
                for (int i = 0; i < group.items.size(); i++) {
                    Link link = group.items.get(i);
                    JsonObject ni = new JsonObject();
                    ni.addProperty("title", link.title);
                    ni.addProperty("clickStream", link.widgetType);
                    ni.add("httpUrl", link.httpUrl == null ? com.google.gson.JsonNull.INSTANCE : new JsonPrimitive(link.httpUrl));
                    ni.addProperty("imageName", link.imageName);
                    ni.addProperty("index", i + 1);
                    ni.addProperty("type", link.type);
                    ni.addProperty("widgetType", link.widgetType);
                    ni.addProperty("url", link.url);
                    ni.addProperty("applicationId", "");
                    items.add(ni);
                }
                ng.add("ni", items);
                groups.add(ng);
            }
            navigation.add("ng", groups);
            persona.add("navigation", navigation);

            JsonObject appList = new JsonObject();
            appList.addProperty("index", 99);
            appList.addProperty("imagebaseUri", BASE + "/persona/images/");
            JsonArray apps = new JsonArray();
            for (App app : device.apps) {
                JsonObject a = new JsonObject();
                a.addProperty("title", app.title);
                a.addProperty("version", app.version);
                a.addProperty("appId", app.appId);
                a.addProperty("icon", app.icon);
                a.addProperty("minVersion", app.minVersion);
                a.addProperty("optionalMsg", "A new version of " + app.title + " is available.");
                a.addProperty("requiredMsg", "Please update " + app.title + " to continue.");
                a.addProperty("storeUrl", app.appId);
                a.addProperty("description", app.description);
                apps.add(a);
            }
            appList.add("apps", apps);
            persona.add("appList", appList);
            return Reply.json(persona.toString());
        }
    }

    private static JsonObject grid(String[][] rows) {
        JsonArray grid = new JsonArray();
        for (String[] row : rows) {
            JsonArray cells = new JsonArray();
            for (String cell : row)
                cells.add(new JsonPrimitive(cell));
            grid.add(cells);
        }
        JsonObject orientation = new JsonObject();
        orientation.add("grid", grid);
        return orientation;
    }

    private Reply billTile(Device device) {
        synchronized (device) {
            device.billFetches++;
            JsonObject data = new JsonObject();
            data.addProperty("statusCode", device.billingDown ? 1 : 0);
            data.addProperty("status", device.billingDown ? "Billing system unavailable" : "OK");
            JsonArray cols = new JsonArray();
            cols.add(keyValue("Balance", device.balance()));
            cols.add(keyValue("BillingDueDate", device.dueDate));
            JsonObject item = new JsonObject();
            item.add("dataCol", cols);
            JsonArray items = new JsonArray();
            items.add(item);
            JsonObject widget = new JsonObject();
            widget.add("item", items);
            data.add("widget", widget);
            return Reply.json(data.toString());
        }
    }

    private static JsonObject keyValue(String key, String value) {
        JsonObject kv = new JsonObject();
        kv.addProperty("key", key);
        kv.addProperty("value", value);
        return kv;
    }

    /** The bill page: it tells the app it is ready and offers the bill as a PDF over the bridge. */
    private Reply billPage(Device device) {
        StringBuilder rows = new StringBuilder();
        synchronized (device) {
            for (Map.Entry<String, Integer> charge : device.charges.entrySet())
                rows.append(String.format(Locale.US, "<tr><td>%s</td><td>$%d.%02d</td></tr>", charge.getKey(),
                        charge.getValue() / 100, charge.getValue() % 100));
        }
        String pdf = BASE + "/persona/pages/bill.pdf?device=" + device.id;
        String html = "<!DOCTYPE html><html><head><title>My Bill</title><script>\n"
                + "var VZWebLib = { apiVersion: 10 };\n"
                + "function bridge(m, args) { window.location = 'vzapp://BRIDGE.CALL?m=' + m + (args || ''); }\n"
                + "window.androidNativeInterface = { queue: [],\n"
                + "  _trigger: function (evt, msg) { document.getElementById('status').textContent = evt + ' ' + msg; },\n"
                + "  _dequeueBridgeCall: function () { var c = this.queue.shift(); if (c) bridge(c[0], c[1]); },\n"
                + "  _goBackHandler: function (home) { history.back(); } };\n"
                + "document.addEventListener('DOMContentLoaded', function () {\n"
                + "  androidNativeInterface.queue.push(['setTitle', '&title=My%20Bill']);\n"
                + "  bridge('loadComplete'); });\n"
                + "function download() { bridge('downloadFile', '&url=' + encodeURIComponent('" + pdf + "')"
                + " + '&fileName=bill.pdf&title=My%20Bill&desc=Your%20bill'); }\n"
                + "</script></head><body><h1>My Bill</h1><table>" + rows + "</table>"
                + "<p>Total due " + device.balance() + " by " + device.dueDate + "</p>"
                + "<button onclick=\"download()\">Download PDF</button><p id=\"status\"></p></body></html>";
        return new Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    /** A one-page PDF with the bill's lines. */
    private static byte[] billPdf(Device device) {
        StringBuilder text = new StringBuilder("BT /F1 14 Tf 50 780 Td (Bill for device " + device.id + ") Tj");
        synchronized (device) {
            for (Map.Entry<String, Integer> charge : device.charges.entrySet())
                text.append(String.format(Locale.US, " 0 -20 Td (%s $%d.%02d) Tj", charge.getKey(), charge.getValue() / 100,
                        charge.getValue() % 100));
            text.append(" 0 -20 Td (Total " + device.balance() + " due " + device.dueDate + ") Tj ET");
        }
        String[] objects = { "<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>" };
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<Integer>();
        for (int i = 0; i < objects.length; i++) {
            offsets.add(pdf.length());
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets)
            pdf.append(String.format(Locale.US, "%010d 00000 n \n", offset));
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref)
                .append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /** An icon: a 48x48 PNG in a colour taken from the name, with a white border (my services uses it too). */
    static Reply icon(String name) throws IOException {
        int size = 48, rgb = java.awt.Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.6f, 0.8f);
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < size; y++) {
            raw.write(0);
            for (int x = 0; x < size; x++) {
                boolean border = x < 3 || y < 3 || x >= size - 3 || y >= size - 3;
                raw.write(border ? 0xff : (rgb >> 16) & 0xff);
                raw.write(border ? 0xff : (rgb >> 8) & 0xff);
                raw.write(border ? 0xff : rgb & 0xff);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
        java.nio.ByteBuffer header = java.nio.ByteBuffer.allocate(13).putInt(size).putInt(size);
        header.put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0);
        chunk(png, "IHDR", header.array());
        ByteArrayOutputStream deflated = new ByteArrayOutputStream();
        java.util.zip.DeflaterOutputStream zip = new java.util.zip.DeflaterOutputStream(deflated);
        zip.write(raw.toByteArray());
        zip.close();
        chunk(png, "IDAT", deflated.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return new Reply(200, "image/png", png.toByteArray());
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        png.write(java.nio.ByteBuffer.allocate(4).putInt(data.length).array());
        png.write(type.getBytes(StandardCharsets.US_ASCII));
        png.write(data);
        png.write(java.nio.ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
