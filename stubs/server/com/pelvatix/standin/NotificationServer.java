/*
 * Stand-in for the notification server (MNS) that notifications/messaging/MNSServerAgent and
 * NotificationPreSignOutUnit POST JSON to (MNSNavConfig.notification_url, /mns/<operation>), and
 * for the push cloud's sending side. It keeps the registered devices (registerdevice,
 * unregisterdevice) and each user's inbox (getInboxDetails, setmessagestatus), identified by the
 * UserId of the body. An inbox starts with a small sample made from the user id. push() adds a
 * message to a user's inbox and, as the push cloud would, delivers a RECEIVE broadcast with its
 * payload to the app on a device registered for that user with the app's current registration id.
 */
package com.pelvatix.standin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMRegistrar;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class NotificationServer extends StandIn {
    public static final int PORT = 18003;
    /** x-verizon-errorcode of an inbox request the server cannot answer (no UserId). */
    public static final int ERR_NO_USER = 1;

    /** Registered devices by DeviceId: the last registerdevice body each sent. */
    private final Map<String, JsonObject> devices = new ConcurrentHashMap<String, JsonObject>();
    /** Each user's inbox, newest last. */
    private final Map<String, List<Message>> inboxes = new ConcurrentHashMap<String, List<Message>>();
    private final AtomicInteger ids = new AtomicInteger(1000);

    public NotificationServer() throws IOException {
        super(PORT);
    }

    /** One inbox message, as getInboxDetails lists it. */
    public static class Message {
        public final String id;
        public final String subject;
        public final String message;
        public final String actionCode;
        public final String data;
        public final String type;
        public final String url;
        public final String httpUrl;
        public final long date;
        public volatile boolean read;

        Message(String id, String subject, String message, String actionCode, String data, String type,
                String url, String httpUrl, long date) {
            this.id = id;
            this.subject = subject;
            this.message = message;
            this.actionCode = actionCode;
            this.data = data;
            this.type = type;
            this.url = url;
            this.httpUrl = httpUrl;
            this.date = date;
        }
    }

    /** The registerdevice bodies of the devices now registered for this user. */
    public List<JsonObject> devices(String userId) {
        List<JsonObject> found = new ArrayList<JsonObject>();
        for (JsonObject device : devices.values())
            if (userId.equals(text(device, "UserId")))
                found.add(device);
        return found;
    }

    /** The user's inbox (made on first use), newest last. */
    public synchronized List<Message> inbox(String userId) {
        List<Message> inbox = inboxes.get(userId);
        if (inbox == null) {
            inbox = Collections.synchronizedList(new ArrayList<Message>());
            long now = System.currentTimeMillis();
            inbox.add(new Message(nextId(), "Service appointment confirmed",
                    "Hi " + userId + ", your technician visit is booked for Saturday between 8 and 10 AM.",
                    "2", "", "native", "", "", now - 3 * 86400000L));
            inbox.get(0).read = true;
            inbox.add(new Message(nextId(), "Your bill is ready",
                    "Your bill for account " + (10000 + Math.abs(userId.hashCode() % 90000)) + " is ready to view.",
                    "1", "", "native", "", "", now - 2 * 3600000L));
            inbox.add(new Message(nextId(), "Stay in the know",
                    "Choose which alerts this app shows you in Settings.", "3", "", "native",
                    "app_internal://com.pelvatix.thebe/settings", "", now - 600000L));
            inboxes.put(userId, inbox);
        }
        return inbox;
    }

    /**
     * Adds a message to the user's inbox and pushes it to the device: a RECEIVE broadcast with
     * payload {"alert","ac","d"} (d is the message's data, or its id when it has none), delivered
     * when a device registered for the user holds the device app's current registration id.
     * Returns the new message's id.
     */
    public String push(Context device, String userId, String alert, String actionCode, String data) {
        return push(device, userId, alert, actionCode, data, "", false);
    }

    /**
     * As push, with the message's HttpUrl, and the payload's d is always the message id: a Smart Cam
     * push (action 110) keeps the session in the inbox message (data: its socket URL, HttpUrl: its
     * pass-phrase), which the app looks up by that id.
     */
    public String push(Context device, String userId, String alert, String actionCode, String data, String httpUrl) {
        return push(device, userId, alert, actionCode, data, httpUrl, true);
    }

    private String push(Context device, String userId, String alert, String actionCode, String data, String httpUrl,
            boolean sendId) {
        List<Message> inbox = inbox(userId);
        Message message = new Message(nextId(), alert, alert, actionCode, data == null ? "" : data, "native", "", httpUrl,
                System.currentTimeMillis());
        inbox.add(message);
        String token = GCMRegistrar.getRegistrationId(device);
        for (JsonObject registered : devices(userId))
            if (!token.isEmpty() && token.equals(text(registered, "DeviceCloudToken"))) {
                JsonObject payload = new JsonObject();
                payload.addProperty("alert", alert);
                payload.addProperty("ac", actionCode);
                payload.addProperty("d", message.data.isEmpty() || sendId ? message.id : message.data);
                device.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                        .addCategory(device.getPackageName()).setPackage(device.getPackageName())
                        .putExtra("payload", payload.toString()));
            }
        return message.id;
    }

    @Override
    protected Reply answer(Request request) {
        if (!request.method.equals("POST"))
            return Reply.text(405, "POST only");
        JsonObject body;
        try {
            body = JsonParser.parseString(request.body).getAsJsonObject();
        } catch (RuntimeException e) {
            return Reply.text(400, "body is not a JSON object");
        }
        String userId = text(body, "UserId");
        String operation = request.path.substring(request.path.lastIndexOf('/') + 1);
        if (operation.equals("registerdevice")) {
            if (userId.isEmpty() || text(body, "DeviceId").isEmpty() || text(body, "DeviceCloudToken").isEmpty())
                return Reply.text(400, "UserId, DeviceId and DeviceCloudToken are required");
            devices.put(text(body, "DeviceId"), body);
            return Reply.json("{}");
        }
        if (operation.equals("unregisterdevice")) {
            // the agent names the device by its full id (<first id>~<device identity>), the sign-out
            // unit by its Android id alone
            String deviceId = text(body, "DeviceId");
            for (Map.Entry<String, JsonObject> entry : devices.entrySet())
                if (!deviceId.isEmpty() && (entry.getKey().equals(deviceId) || entry.getKey().startsWith(deviceId + "~"))
                        && userId.equals(text(entry.getValue(), "UserId")))
                    devices.remove(entry.getKey());
            return Reply.json("{}");
        }
        if (operation.equals("getInboxDetails")) {
            if (userId.isEmpty())
                return Reply.json("{}").header("x-verizon-errorcode", String.valueOf(ERR_NO_USER))
                        .header("x-verizon-errormessage", "UserId is required");
            List<Message> newestFirst = new ArrayList<Message>(inbox(userId));
            Collections.reverse(newestFirst);
            int start = Math.max(0, body.has("StartIndex") ? body.get("StartIndex").getAsInt() : 0);
            int end = Math.min(newestFirst.size(), body.has("EndIndex") ? body.get("EndIndex").getAsInt() : newestFirst.size());
            JsonArray list = new JsonArray();
            for (Message message : newestFirst.subList(Math.min(start, end), end))
                list.add(json(message));
            JsonObject reply = new JsonObject();
            reply.add("Notifications", list);
            return Reply.json(reply.toString()).header("x-verizon-errorcode", "0").header("x-verizon-errormessage", "OK");
        }
        if (operation.equals("setmessagestatus")) {
            for (Message message : new ArrayList<Message>(inbox(userId)))
                if (message.id.equals(text(body, "NotificationID"))) {
                    message.read = "R".equals(text(body, "MessageStatus"));
                    return Reply.json("{}");
                }
            return Reply.text(404, "no such notification for this user");
        }
        return Reply.text(404, "unknown operation " + operation);
    }

    private JsonObject json(Message message) {
        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aa", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        JsonObject navigation = new JsonObject();
        navigation.addProperty("AppId", "1");
        navigation.addProperty("ActionCode", message.actionCode);
        navigation.addProperty("ClickStream", "Notification_" + message.actionCode);
        navigation.addProperty("SubjectLine", message.subject);
        navigation.addProperty("Title", message.subject);
        navigation.addProperty("Type", message.type);
        navigation.addProperty("Url", message.url);
        navigation.addProperty("HttpUrl", message.httpUrl);
        JsonObject item = new JsonObject();
        item.addProperty("Data", message.data);
        item.addProperty("Date", format.format(new Date(message.date)));
        item.addProperty("Message", message.message);
        item.addProperty("MessageStatus", message.read ? "R" : "U");
        item.addProperty("NotificationID", message.id);
        item.add("NavigationDetail", navigation);
        return item;
    }

    private String nextId() {
        return "N" + ids.incrementAndGet();
    }

    private static String text(JsonObject object, String key) {
        return object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsString() : "";
    }
}
