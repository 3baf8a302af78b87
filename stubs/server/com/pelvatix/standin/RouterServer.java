/*
 * Stand-in for the home-router proxy that bhr4/services/Bhr4FacadeImpl talks to (bhr4_config.xml),
 * and for the router (BHR4 gateway) behind it: a plain stand-in that lets the code run. GET
 * getRouterInfo/ answers the router with a BCSInfo header; every other call is a POST <op>/ with the
 * envelope {"from":"~/u1","type":get|create|update|delete,"to":"~/<serial>/<path>","body":...},
 * answered as {"from":"~/<serial>/<path>","to":"~/u1","type":...,"body":...}, lists as
 * {"body":{"nodes":[...]}}. The router keeps its devices (ipdevices), parental rules (parental),
 * Wi-Fi networks (wifi), guest passes (wifi/guest2/passes), guest access requests
 * (wifi/guest/requests) and WPS state (wps), starting from a small generated household. Failures
 * are signalled as the proxy does, by a non-zero x-verizon-errorcode header (0 on success).
 */
package com.pelvatix.standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RouterServer extends StandIn {
    public static final int PORT = 18016;
    public static final String BASE = "/mobilesvc/bhrservice/proxy.bhr/";

    public static final int OK = 0;
    public static final int ERR_BAD_REQUEST = 1;
    public static final int ERR_UNKNOWN_ROUTER = 2;
    public static final int ERR_NOT_FOUND = 3;
    public static final int ERR_ROUTER_UNREACHABLE = 4;

    public static final String DEVICES = "ipdevices";
    public static final String RULES = "parental";
    public static final String WIFI = "wifi";
    public static final String PASSES = "wifi/guest2/passes";
    public static final String REQUESTS = "wifi/guest/requests";
    public static final String WPS = "wps";

    /** Each operation: the verb it carries and the collection its "to" addresses. */
    private static final Map<String, String[]> OPS = new LinkedHashMap<String, String[]>();
    static {
        op("getIpDevices", "get", DEVICES);
        op("updateDevices", "update", DEVICES);
        op("getPasses", "get", PASSES);
        op("createPasses", "create", PASSES);
        op("updatePasses", "update", PASSES);
        op("deletePasses", "delete", PASSES);
        op("getRequest", "get", REQUESTS);
        op("createRequest", "create", REQUESTS);
        op("deleteRequest", "delete", REQUESTS);
        op("getParental", "get", RULES);
        op("createParental", "create", RULES);
        op("updateParental", "update", RULES);
        op("deleteParental", "delete", RULES);
        op("getWifi", "get", WIFI);
        op("updateWifi", "update", WIFI);
        op("getWps", "get", WPS);
        op("updateWps", "update", WPS);
    }

    private static void op(String name, String verb, String collection) {
        OPS.put(name, new String[] { verb, collection });
    }

    private final Gson gson = new Gson();
    private final String serial = "CVJA4" + String.format("%08d", (System.currentTimeMillis() / 1000) % 100000000L);
    private Router home;
    /** Every call as "op to", in order, for whoever wants to see what the app sent. */
    public final List<String> calls = new ArrayList<String>();

    public RouterServer() throws IOException {
        super(PORT);
        reset();
    }

    /** Starts over: the same gateway, back to its freshly generated household. */
    public synchronized void reset() {
        home = new Router(serial);
        calls.clear();
    }

    public synchronized Router home() {
        return home;
    }

    @Override
    protected synchronized Reply answer(Request request) {
        if (!request.path.startsWith(BASE))
            return failure(ERR_BAD_REQUEST, "not a proxy path: " + request.path);
        String op = request.path.substring(BASE.length()).replace("/", "");
        if (op.equals("getRouterInfo") && request.method.equals("GET")) {
            calls.add(op);
            if (home.unreachable)
                return failure(ERR_ROUTER_UNREACHABLE, "router not reachable");
            return Reply.json(gson.toJson(home.info)).header("BCSInfo", home.bcsInfo).header("x-verizon-errorcode", "0");
        }
        String[] spec = OPS.get(op);
        if (spec == null || !request.method.equals("POST"))
            return failure(ERR_BAD_REQUEST, "no such operation: " + request.method + " " + op);
        JsonObject envelope;
        try {
            envelope = JsonParser.parseString(request.body).getAsJsonObject();
        } catch (RuntimeException e) {
            return failure(ERR_BAD_REQUEST, "not a JSON envelope");
        }
        String type = string(envelope, "type");
        String to = string(envelope, "to");
        calls.add(op + " " + to);
        if (!spec[0].equals(type))
            return failure(ERR_BAD_REQUEST, op + " takes type " + spec[0] + ", not " + type);
        if (to == null || !to.startsWith("~/"))
            return failure(ERR_BAD_REQUEST, "no target");
        String[] target = to.substring(2).split("/", 2);
        if (!target[0].equals(home.serial) || !target[0].equals(request.header("RouterSerialNo"))
                || !home.bcsInfo.equals(request.header("BCSInfo")))
            return failure(ERR_UNKNOWN_ROUTER, "unknown router " + target[0]);
        if (home.unreachable)
            return failure(ERR_ROUTER_UNREACHABLE, "router not reachable");
        String path = target.length > 1 ? target[1] : "";
        String collection = spec[1];
        String id = null;
        if (path.startsWith(collection + "/"))
            id = path.substring(collection.length() + 1);
        else if (!path.equals(collection))
            return failure(ERR_BAD_REQUEST, op + " does not address " + path);
        JsonObject body = envelope.get("body") != null && envelope.get("body").isJsonObject()
                ? envelope.getAsJsonObject("body") : null;
        if (body != null) {
            // the app's own row ids are no business of the router
            body.remove("mId");
            body.remove("mParentId");
        }
        JsonElement result;
        if (collection.equals(WPS))
            result = type.equals("get") ? home.pollWps() : home.triggerWps(body);
        else if (type.equals("get") && id == null)
            result = nodes(home.list(collection));
        else if (type.equals("create") && id == null && body != null)
            result = home.create(collection, body);
        else if (type.equals("update") && id != null && body != null)
            result = home.update(collection, id, body);
        else if (type.equals("delete") && id != null)
            result = home.delete(collection, id);
        else
            return failure(ERR_BAD_REQUEST, "malformed " + op);
        if (result == null)
            return failure(ERR_NOT_FOUND, "no " + path);
        JsonObject reply = new JsonObject();
        reply.addProperty("from", "~/" + home.serial + "/" + path);
        reply.addProperty("to", string(envelope, "from"));
        reply.addProperty("type", type);
        reply.add("body", result);
        return Reply.json(gson.toJson(reply)).header("x-verizon-errorcode", "0");
    }

    private static JsonObject nodes(List<JsonObject> items) {
        JsonArray array = new JsonArray();
        for (JsonObject item : items)
            array.add(item.deepCopy());
        JsonObject body = new JsonObject();
        body.add("nodes", array);
        return body;
    }

    private static Reply failure(int code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("error", message);
        return Reply.json(error.toString()).header("x-verizon-errorcode", String.valueOf(code));
    }

    static String string(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    /** One gateway and what it keeps. */
    public static class Router {
        public final String serial;
        public final String bcsInfo;
        final JsonObject info = new JsonObject();
        private final Map<String, Map<String, JsonObject>> collections = new LinkedHashMap<String, Map<String, JsonObject>>();
        private int nextId = 1;
        final JsonObject wps = new JsonObject();
        private int wpsStep = -1;
        /** The outcome of the next WPS pairing: true pairs a new device, false fails it. */
        public boolean nextPairingSucceeds = true;
        /** When set, the proxy cannot reach the router and every call fails. */
        public boolean unreachable;

        Router(String serial) {
            this.serial = serial;
            this.bcsInfo = "bcs-" + Integer.toHexString(serial.hashCode());
            info.addProperty("type", "BHR4");
            info.addProperty("serialNumber", serial);
            info.addProperty("model", "G1100");
            info.addProperty("make", "Home Gateway");
            info.addProperty("mac", "a0:b1:c2:" + serial.substring(serial.length() - 6, serial.length() - 4) + ":"
                    + serial.substring(serial.length() - 4, serial.length() - 2) + ":" + serial.substring(serial.length() - 2));
            info.addProperty("userProfileTimeZone", "EST");
            info.addProperty("ip", "192.168.1.1");
            info.addProperty("circuitid", "CKT-" + serial.substring(5));
            for (String name : new String[] { DEVICES, RULES, WIFI, PASSES, REQUESTS })
                collections.put(name, new LinkedHashMap<String, JsonObject>());
            wps.addProperty("enabled", true);
            wps.addProperty("trigger", false);
            wps.addProperty("pin", "1234567" + (serial.hashCode() & 7));
            wps.addProperty("lastStatus", 0);
            wps.addProperty("status", 0);
            wps.addProperty("device", "");
            seed();
        }

        private void seed() {
            String name = "HOME-" + serial.substring(serial.length() - 4);
            wifi("primary", name, 1, true, "Sunny$day42");
            wifi("secondary", name + "-5G", 0, true, "Sunny$day42");
            wifi("guest1", name + "-Guest", 1, false, "Welcome#2guests");
            wifi("guest2", name + "-Pass", 1, false, "Pass#word7");
            addDevice("Dad's Laptop", 4, true);
            addDevice("Living Room TV", 1, true);
            String tablet = addDevice("Kids Tablet", 5, true).get("mac").getAsString();
            addDevice("Old Phone", 5, false);
            JsonObject visitor = addDevice("Visitor Phone", 6, true);
            addDevice("Guest Laptop", 6, true);
            addRequest("Alex", "alex@example.com", "555-0101", visitor.get("mac").getAsString());
            JsonObject rule = new JsonObject();
            rule.addProperty("name", "Bedtime");
            rule.addProperty("description", "No internet on school nights");
            rule.addProperty("enabled", true);
            rule.add("devices", array(tablet));
            rule.add("accessItems", new JsonArray());
            rule.addProperty("accessType", 2);
            rule.add("schedule", schedule(new int[] { 0, 1, 2, 3, 6 }, 21, 0, 6, 0));
            create(RULES, rule);
            JsonObject pass = new JsonObject();
            pass.addProperty("type", 1);
            pass.addProperty("name", "Grandma");
            pass.addProperty("email", "grandma@example.com");
            pass.addProperty("start_time", System.currentTimeMillis() - 3600000L);
            pass.addProperty("duration", 7L * 24 * 3600000L);
            pass.addProperty("allowed_device_count", 2);
            pass.addProperty("status", 0);
            pass.addProperty("password", "Cookies#4u");
            pass.add("devices", new JsonArray());
            create(PASSES, pass);
        }

        private void wifi(String pathID, String ssid, int radioFreq, boolean enabled, String key) {
            JsonObject wifi = new JsonObject();
            wifi.addProperty("pathID", pathID);
            wifi.addProperty("enabled", enabled);
            wifi.addProperty("mode", radioFreq == 0 ? 2 : 8);
            wifi.addProperty("wmm", true);
            wifi.addProperty("ssid", ssid);
            wifi.addProperty("ssidBroadcast", true);
            JsonObject wpa = new JsonObject();
            wpa.addProperty("encryptionAlgorithm", 2);
            wpa.addProperty("groupKeyUpdateIntervalEnabled", true);
            wpa.addProperty("groupKeyUpdateInterval", 900);
            wpa.addProperty("type", 2);
            wpa.addProperty("key", key);
            JsonObject security = new JsonObject();
            security.addProperty("enabled", true);
            security.addProperty("type", 2);
            security.add("wpa", wpa);
            wifi.add("security", security);
            wifi.addProperty("radioFreq", radioFreq);
            wifi.addProperty("macAuthentication", false);
            wifi.addProperty("channelUsed", radioFreq == 0 ? 36 : 6);
            wifi.addProperty("channelDesired", 0);
            wifi.addProperty("rxPackets", 0);
            wifi.addProperty("txPackets", 0);
            collections.get(WIFI).put(pathID, wifi);
        }

        /** A device joins the router's network (connectionType 1 ethernet ... 5 2.4 GHz, 6 guest). */
        public synchronized JsonObject addDevice(String name, int connectionType, boolean online) {
            int n = nextId;
            JsonObject device = new JsonObject();
            device.addProperty("leaseExpires", System.currentTimeMillis() + 86400000L);
            device.addProperty("mac", String.format("3c:22:fb:%02x:%02x:%02x", (n * 37) & 0xff, (n * 11) & 0xff, n & 0xff));
            device.addProperty("name", name);
            device.addProperty("ipAddress", (connectionType == 6 ? "192.168.200." : "192.168.1.") + (100 + n));
            device.addProperty("ipv6Address", connectionType == 1 ? String.format("fe80::3e22:fbff:fe%02x:%02x%02x", (n * 37) & 0xff, (n * 11) & 0xff, n & 0xff) : "");
            device.addProperty("idAddressSource", "DHCP");
            device.addProperty("timeOnLine", online ? 3600 : 0);
            device.addProperty("lastOnLine", System.currentTimeMillis());
            device.addProperty("pcEligibility", connectionType != 6);
            device.addProperty("connectionType", connectionType);
            device.addProperty("signalStrength", connectionType >= 4 ? 70 : 0);
            device.addProperty("status", online);
            device.addProperty("blocked", false);
            device.addProperty("staticIp", false);
            return create(DEVICES, device);
        }

        /** A guest asks for access from one of the devices on the guest network. */
        public synchronized JsonObject addRequest(String name, String email, String phone, String mac) {
            JsonObject request = new JsonObject();
            request.addProperty("device", mac);
            request.addProperty("name", name);
            request.addProperty("email", email);
            request.addProperty("phone", phone);
            return create(REQUESTS, request);
        }

        public synchronized List<JsonObject> list(String collection) {
            return new ArrayList<JsonObject>(collections.get(collection).values());
        }

        public synchronized JsonObject get(String collection, String pathID) {
            return collections.get(collection).get(pathID);
        }

        /** The first item of a collection whose field has this value. */
        public synchronized JsonObject find(String collection, String field, String value) {
            for (JsonObject item : collections.get(collection).values())
                if (value.equals(string(item, field)))
                    return item;
            return null;
        }

        synchronized JsonObject create(String collection, JsonObject body) {
            JsonObject item = body.deepCopy();
            String id = (collection.equals(RULES) ? "rule" : collection.equals(PASSES) ? "pass"
                    : collection.equals(REQUESTS) ? "req" : "dev") + nextId++;
            item.addProperty("pathID", id);
            if (collection.equals(PASSES))
                admit(item);
            collections.get(collection).put(id, item);
            return item.deepCopy();
        }

        synchronized JsonObject update(String collection, String id, JsonObject body) {
            JsonObject item = collections.get(collection).get(id);
            if (item == null)
                return null;
            for (Map.Entry<String, JsonElement> field : body.entrySet())
                if (!field.getKey().equals("pathID"))
                    item.add(field.getKey(), field.getValue().deepCopy());
            if (collection.equals(PASSES))
                admit(item);
            // the two guest networks exclude each other: turning one on turns the other off
            if (collection.equals(WIFI) && id.startsWith("guest") && item.get("enabled").getAsBoolean()) {
                JsonObject other = collections.get(WIFI).get(id.equals("guest1") ? "guest2" : "guest1");
                if (other != null)
                    other.addProperty("enabled", false);
            }
            return item.deepCopy();
        }

        /** The item leaves the router (a device goes away, a rule or pass is removed). */
        public synchronized JsonObject delete(String collection, String id) {
            return collections.get(collection).remove(id);
        }

        /**
         * A pass as the router keeps it: without a password it gets one; its status follows from
         * its dates unless it blocks (2); the devices it names are blocked or let in accordingly.
         */
        private void admit(JsonObject pass) {
            if (string(pass, "password") == null || string(pass, "password").isEmpty())
                pass.addProperty("password", "Guest#" + (1000 + nextId * 7919 % 9000));
            int status = pass.has("status") ? pass.get("status").getAsInt() : 0;
            long start = pass.has("start_time") ? pass.get("start_time").getAsLong() : System.currentTimeMillis();
            long duration = pass.has("duration") ? pass.get("duration").getAsLong() : -1;
            if (status != 2) {
                long now = System.currentTimeMillis();
                status = start > now ? 3 : duration != -1 && start + duration < now ? 1 : 0;
            }
            pass.addProperty("status", status);
            if (pass.has("devices") && pass.get("devices").isJsonArray())
                for (JsonElement mac : pass.getAsJsonArray("devices")) {
                    JsonObject device = find(DEVICES, "mac", mac.getAsString());
                    if (device != null)
                        device.addProperty("blocked", status == 2);
                }
        }

        /** updateWps: a trigger starts a pairing session of the router's WPS button. */
        synchronized JsonObject triggerWps(JsonObject body) {
            if (body == null)
                return null;
            if (body.has("enabled"))
                wps.add("enabled", body.get("enabled"));
            if (body.has("trigger") && body.get("trigger").getAsBoolean() && wps.get("enabled").getAsBoolean()) {
                wps.addProperty("trigger", true);
                wps.addProperty("lastStatus", 1);
                wps.addProperty("status", 1);
                wps.addProperty("device", "");
                wpsStep = 0;
            }
            return wps.deepCopy();
        }

        /**
         * getWps: each look while a session runs moves it on, active (1), pairing (2), then
         * success (4: a new device is on the network and named in "device") or failure (3).
         */
        synchronized JsonObject pollWps() {
            // Only polling moves a session on here: the first getWps after a trigger reports
            // pairing (2), the second ends it, and nextPairingSucceeds alone decides between
            // success, which adds a 2.4 GHz device, and failure. A WPS push-button session on a
            // real gateway instead waits for a client to start WPS within the standard two-minute
            // walk time, however often its state is read.
            if (wpsStep == 0) {
                wps.addProperty("lastStatus", 2);
                wpsStep = 1;
            } else if (wpsStep == 1) {
                if (nextPairingSucceeds) {
                    JsonObject device = addDevice("android-" + serial.substring(serial.length() - 3) + nextId, 5, true);
                    wps.addProperty("lastStatus", 4);
                    wps.addProperty("device", device.get("mac").getAsString());
                } else {
                    wps.addProperty("lastStatus", 3);
                }
                wps.addProperty("trigger", false);
                wps.addProperty("status", 0);
                wpsStep = -1;
            }
            return wps.deepCopy();
        }

        private static JsonArray array(String... values) {
            JsonArray array = new JsonArray();
            for (String value : values)
                array.add(value);
            return array;
        }

        static JsonObject schedule(int[] days, int startHour, int startMinute, int endHour, int endMinute) {
            JsonObject range = new JsonObject();
            range.addProperty("startTimeHour", startHour);
            range.addProperty("startTimeMinute", startMinute);
            range.addProperty("endTimeHour", endHour);
            range.addProperty("endTimeMinute", endMinute);
            JsonArray ranges = new JsonArray();
            ranges.add(range);
            JsonArray dayList = new JsonArray();
            for (int day : days)
                dayList.add(day);
            JsonObject segment = new JsonObject();
            segment.add("daysOfTheWeek", dayList);
            segment.add("hourRanges", ranges);
            JsonArray segments = new JsonArray();
            segments.add(segment);
            JsonObject schedule = new JsonObject();
            schedule.addProperty("activeDuring", true);
            schedule.add("timeSegments", segments);
            return schedule;
        }
    }
}
