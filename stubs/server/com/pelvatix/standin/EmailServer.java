/*
 * Stand-in for the webmail back end that the email feature talks to (config.xml sections
 * com.pelvatix.email.util.EmailConfig and com.pelvatix.mammoth.email.EmailConfiguration, all
 * under /webmail): web-mail auth, profile, folders, message pages, message details, attachment
 * download and upload, search, mark read/unread, delete, move, folder create/delete, send and
 * save draft. It keeps one mailbox per user: the app sends no user id (uid is always empty and the
 * SSO cookies, Secure and bound to .sso-portal.example, are not sent to http://127.0.0.1), so the
 * user is the one who signed in last, at the sign-in stand-in, on the device the request's devId
 * header names (the app's HTTP client adds it to every request, the sign-in's too). A mailbox is
 * created on first use with folders and a few generated messages, and each change the app makes
 * is applied to it, so the next list shows it. Replies are JSON as the app's
 * gson classes read them: {"res": ..., "error": {"code", "msg"}}, flat for auth and profile.
 */
package com.pelvatix.standin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

public class EmailServer extends StandIn {
    public static final int PORT = 18004;
    public static final String DOMAIN = "example.com";
    /** Server codes (EmailConstants): folder not found, message not found, invalid request. */
    public static final String NO_FOLDER = "1101", NO_MESSAGE = "1102", INVALID = "1002";
    public static final String[] SYSTEM_FOLDERS = { "INBOX", "Drafts", "SentMail", "Trash" };
    private static final Pattern ADDRESS = Pattern.compile("[^@\\s,;]+@[^@\\s,;]+\\.[^@\\s,;]+");
    /** Mail to this top-level domain (reserved as never valid, RFC 2606) is refused. */
    private static final String UNDELIVERABLE = ".invalid";

    public static class Address {
        public final String address, personal;

        public Address(String address, String personal) {
            this.address = address;
            this.personal = personal;
        }
    }

    public static class Part {
        public final String name, mime;
        public final byte[] bytes;

        public Part(String name, String mime, byte[] bytes) {
            this.name = name;
            this.mime = mime;
            this.bytes = bytes;
        }
    }

    public static class Message {
        public String mid, fid, subject = "", body = "";
        public Address from;
        public List<Address> to = new ArrayList<Address>(), cc = new ArrayList<Address>(), bcc = new ArrayList<Address>();
        public List<Part> parts = new ArrayList<Part>();
        public long date;
        public boolean unread, flagged, replied, forwarded;
    }

    public static class Mailbox {
        public final String user;
        /** Folder ids in the order they were made; user folders have their name as id. */
        public final List<String> folders = new ArrayList<String>();
        public final Map<String, Message> messages = new LinkedHashMap<String, Message>();
        public final Map<String, Part> uploads = new LinkedHashMap<String, Part>();
        /** Answered by the web-mail auth call: "0", or an account error code such as 1006 (locked). */
        public volatile String authCode = "0";
        /** While set, every call of this user is answered 503, as by a server that is down. */
        public volatile boolean unavailable;
        private int nextId = 1;

        Mailbox(String user) {
            this.user = user;
        }

        public String address() {
            return user + "@" + DOMAIN;
        }

        public synchronized String newId() {
            return String.valueOf(nextId++);
        }

        public synchronized List<Message> in(String fid) {
            List<Message> list = new ArrayList<Message>();
            for (Message m : messages.values())
                if (m.fid.equals(fid))
                    list.add(m);
            Collections.sort(list, new Comparator<Message>() {
                @Override
                public int compare(Message a, Message b) {
                    return Long.compare(b.date, a.date);
                }
            });
            return list;
        }

        public synchronized Message add(String fid, Address from, String subject, String body, long date, Address... to) {
            Message m = new Message();
            m.mid = newId();
            m.fid = fid;
            m.from = from;
            m.subject = subject;
            m.body = body;
            m.date = date;
            for (Address a : to)
                m.to.add(a);
            messages.put(m.mid, m);
            return m;
        }
    }

    private final SignInServer signIn;
    private final Map<String, Mailbox> mailboxes = new ConcurrentHashMap<String, Mailbox>();
    private final Gson gson = new Gson();

    public EmailServer(SignInServer signIn) throws IOException {
        super(PORT);
        this.signIn = signIn;
    }

    /** The mailbox of this user, made with its sample folders and messages on first use. */
    public synchronized Mailbox mailbox(String user) {
        Mailbox box = mailboxes.get(user);
        if (box == null) {
            box = new Mailbox(user);
            seed(box);
            mailboxes.put(user, box);
        }
        return box;
    }

    private static void seed(Mailbox box) {
        for (String fid : SYSTEM_FOLDERS)
            box.folders.add(fid);
        box.folders.add("Receipts");
        long now = System.currentTimeMillis();
        Address me = new Address(box.address(), box.user);
        Message m = box.add("INBOX", new Address("dana.reed@" + DOMAIN, "Dana Reed"), "Welcome, " + box.user,
                "<p>Hello " + box.user + ",</p><p>your mailbox is ready.</p>", now - 3600000L, me);
        m.unread = true;
        m = box.add("INBOX", new Address("lee.park@" + DOMAIN, "Lee Park"), "Trip photos",
                "<p>The photos from the trip, and the plan.</p>", now - 2 * 86400000L, me);
        m.cc.add(new Address("dana.reed@" + DOMAIN, "Dana Reed"));
        m.parts.add(new Part("plan.txt", "text/plain", "Day 1: lake\nDay 2: hills\n".getBytes(StandardCharsets.UTF_8)));
        m.unread = true;
        box.add("INBOX", new Address("billing@" + DOMAIN, "Billing"), "Your statement",
                "<p>Your statement is available.</p>", now - 9 * 86400000L, me);
        box.add("SentMail", me, "Lunch?", "<p>Lunch on Friday?</p>", now - 4 * 86400000L,
                new Address("lee.park@" + DOMAIN, "Lee Park"));
    }

    private String user(Request request) {
        String uid = request.query.get("uid");
        String type = request.header("Content-Type");
        if ((uid == null || uid.isEmpty()) && type != null && type.contains("x-www-form-urlencoded"))
            uid = request.form().get("uid");
        if (uid != null && !uid.isEmpty())
            return uid;
        uid = signIn.userOn(request.header("devId"));
        return uid != null ? uid : "guest";
    }

    @Override
    protected Reply answer(Request request) throws Exception {
        String path = request.path.startsWith("/webmail/") ? request.path.substring("/webmail".length()) : request.path;
        Mailbox box = mailbox(user(request));
        Map<String, String> q = request.query;
        if (box.unavailable)
            return Reply.text(503, "Service unavailable");
        synchronized (box) {
            if (path.equals("/auth"))
                return json(flat(box.authCode, box.authCode.equals("0") ? "OK" : ""));
            if (path.equals("/getProfile"))
                return json(profile(box));
            if (path.equals("/getFolders"))
                return json(wrap(folders(box), "0", ""));
            if (path.equals("/getEmails"))
                return page(box, q.get("fid"), q.get("start"), q.get("count"));
            if (path.equals("/getMessage"))
                return detail(box, decode(q.get("fid")), q.get("mid"));
            if (path.equals("/downloadFile"))
                return download(box, q.get("fid"), q.get("mid"), q.get("part"));
            if (path.equals("/getEmail"))
                return search(box, q.get("fid"), q.get("sk"));
            if (path.equals("/MarkRead"))
                return markRead(box, q.get("fid"), q.get("mid"), q.get("flag"));
            if (path.equals("/deleteMessage"))
                return delete(box, q.get("fid"), q.get("mid"));
            if (path.equals("/moveMessage"))
                return move(box, q.get("fid"), q.get("tfid"), q.get("mid"));
            if (path.equals("/createFolder"))
                return createFolder(box, q.get("name"));
            if (path.equals("/deleteFolder"))
                return deleteFolder(box, q.get("name"));
            if (path.equals("/uploadFile") && request.method.equals("POST"))
                return upload(box, q.get("name"), q.get("mime"), request.bytes);
            if (path.equals("/sendMail") && request.method.equals("POST"))
                return send(box, request.form());
            if (path.equals("/saveDraft") && request.method.equals("POST"))
                return saveDraft(box, request.form());
        }
        return Reply.text(404, "no such webmail call: " + request.path);
    }

    // ---- replies -------------------------------------------------------------------------

    private Reply json(Object value) {
        return Reply.json(gson.toJson(value));
    }

    private static Map<String, Object> flat(String code, String msg) {
        Map<String, Object> error = new LinkedHashMap<String, Object>();
        error.put("code", code);
        error.put("msg", msg);
        return error;
    }

    private static Map<String, Object> wrap(Object res, String code, String msg) {
        Map<String, Object> reply = new LinkedHashMap<String, Object>();
        if (res != null)
            reply.put("res", res);
        reply.put("error", flat(code, msg));
        return reply;
    }

    private Reply done(String code, String msg) {
        return json(wrap(null, code, msg));
    }

    private static Map<String, Object> profile(Mailbox box) {
        Map<String, Object> p = new LinkedHashMap<String, Object>();
        p.put("userId", box.user);
        p.put("displayName", box.user);
        p.put("mail", box.address());
        p.put("defFromAddress", box.address());
        p.put("replyto", box.address());
        p.put("itemsPerPage", 25);
        p.put("language", "en");
        p.put("tz", "America/New_York");
        p.put("saveSentMsgsFlag", true);
        return p;
    }

    private static List<Object> folders(Mailbox box) {
        List<Object> list = new ArrayList<Object>();
        for (String fid : box.folders) {
            int total = 0, unread = 0;
            for (Message m : box.in(fid)) {
                total++;
                if (m.unread)
                    unread++;
            }
            boolean sys = isSystem(fid);
            Map<String, Object> f = new LinkedHashMap<String, Object>();
            f.put("fid", fid);
            f.put("name", fid);
            f.put("fn", fid.equals("INBOX") ? "Inbox" : fid.equals("SentMail") ? "Sent Mail" : fid);
            f.put("sys", sys);
            f.put("totalMsgNum", total);
            f.put("totalUnreadMsgNum", unread);
            f.put("allowSub", !sys);
            f.put("nextUID", total + 1);
            list.add(f);
        }
        return list;
    }

    private static Map<String, Object> address(Address a) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("address", a == null ? "" : a.address);
        m.put("personal", a == null ? "" : a.personal);
        return m;
    }

    private static List<Object> addresses(List<Address> list) {
        List<Object> out = new ArrayList<Object>();
        for (Address a : list)
            out.add(address(a));
        return out;
    }

    private static Map<String, Object> header(Message m) {
        Map<String, Object> h = new LinkedHashMap<String, Object>();
        h.put("mid", m.mid);
        h.put("fid", m.fid);
        h.put("sender", address(m.from));
        h.put("recipient", address(m.to.isEmpty() ? null : m.to.get(0)));
        h.put("subject", m.subject);
        h.put("date", String.valueOf(m.date));
        h.put("timeZone", "America/New_York");
        h.put("priority", false);
        h.put("attachments", !m.parts.isEmpty());
        h.put("returnPath", m.from == null ? "" : m.from.address);
        h.put("isCertified", false);
        h.put("unread", m.unread);
        h.put("flagged", m.flagged);
        h.put("isRe", m.replied);
        h.put("isFwd", m.forwarded);
        return h;
    }

    private Reply headers(String fid, List<Message> list, int start, int count) {
        int unread = 0;
        for (Message m : list)
            if (m.unread)
                unread++;
        List<Object> page = new ArrayList<Object>();
        for (int i = Math.max(0, start); i < list.size() && page.size() < count; i++)
            page.add(header(list.get(i)));
        Map<String, Object> res = new LinkedHashMap<String, Object>();
        res.put("msgHeaderList", page);
        res.put("totalMsgNum", String.valueOf(list.size()));
        res.put("resultSize", String.valueOf(page.size()));
        res.put("totalunreadMsgNum", String.valueOf(unread));
        res.put("fid", fid);
        return json(wrap(res, "0", ""));
    }

    // ---- calls ---------------------------------------------------------------------------

    private Reply page(Mailbox box, String fid, String start, String count) {
        if (fid == null || !box.folders.contains(fid))
            return done(NO_FOLDER, "Folder not found: " + fid);
        return headers(fid, box.in(fid), parse(start, 0), parse(count, 25));
    }

    /** Reading a message marks it read, as a webmail server does. */
    private Reply detail(Mailbox box, String fid, String mid) {
        Message m = box.messages.get(mid);
        if (m == null || !m.fid.equals(fid))
            return done(NO_MESSAGE, "Message not found");
        m.unread = false;
        Map<String, Object> d = new LinkedHashMap<String, Object>();
        d.put("mid", m.mid);
        d.put("fid", m.fid);
        d.put("to", addresses(m.to));
        d.put("cc", addresses(m.cc));
        d.put("bcc", addresses(m.bcc));
        d.put("subject", m.subject);
        d.put("bodyhtml", m.body);
        d.put("date", String.valueOf(m.date));
        d.put("timeZone", "America/New_York");
        List<Object> parts = new ArrayList<Object>();
        for (Part p : m.parts) {
            Map<String, Object> a = new LinkedHashMap<String, Object>();
            a.put("fin", p.name);
            a.put("attachmentSize", p.bytes.length);
            a.put("mime", p.mime);
            a.put("display", "attachment");
            a.put("originalFileName", p.name);
            parts.add(a);
        }
        d.put("attachments", parts);
        return json(wrap(d, "0", ""));
    }

    private Reply download(Mailbox box, String fid, String mid, String part) {
        Message m = box.messages.get(mid);
        int index = parse(part, 0);
        if (m == null || !m.fid.equals(fid) || index < 1 || index > m.parts.size())
            return Reply.text(404, "no such attachment");
        Part p = m.parts.get(index - 1);
        return new Reply(200, p.mime, p.bytes);
    }

    /** sk is the app's JSON of fields that all hold the same text; a message matches when any field does. */
    private Reply search(Mailbox box, String fid, String sk) {
        if (fid == null || !box.folders.contains(fid))
            return done(NO_FOLDER, "Folder not found: " + fid);
        JsonObject keys = new JsonParser().parse(sk).getAsJsonObject();
        List<Message> found = new ArrayList<Message>();
        for (Message m : box.in(fid)) {
            if (matches(keys, "subject", m.subject) || matches(keys, "from", text(m.from))
                    || matches(keys, "to", texts(m.to)) || matches(keys, "rcpt", texts(m.to))
                    || matches(keys, "cc", texts(m.cc)) || matches(keys, "body", m.body)
                    || matches(keys, "message", m.body))
                found.add(m);
        }
        return headers(fid, found, 0, 50);
    }

    private static boolean matches(JsonObject keys, String field, String value) {
        if (!keys.has(field) || value == null)
            return false;
        String key = keys.get(field).getAsString().toLowerCase();
        return !key.isEmpty() && value.toLowerCase().contains(key);
    }

    private static String text(Address a) {
        return a == null ? "" : a.personal + " " + a.address;
    }

    private static String texts(List<Address> list) {
        StringBuilder sb = new StringBuilder();
        for (Address a : list)
            sb.append(text(a)).append(' ');
        return sb.toString();
    }

    private Reply markRead(Mailbox box, String fid, String mids, String flag) {
        for (Message m : find(box, fid, mids))
            m.unread = !"1".equals(flag);
        return done("0", "");
    }

    /** Deleting moves the messages to Trash; deleting in Trash removes them. Unknown ids are no error. */
    private Reply delete(Mailbox box, String fid, String mids) {
        if (!fid.equals("Outbox") && !box.folders.contains(fid))
            return done(NO_FOLDER, "Folder not found: " + fid);
        for (Message m : find(box, fid, mids)) {
            if (fid.equals("Trash"))
                box.messages.remove(m.mid);
            else
                m.fid = "Trash";
        }
        return done("0", "");
    }

    private Reply move(Mailbox box, String fid, String target, String mids) {
        if (!box.folders.contains(fid) || target == null || !box.folders.contains(target))
            return done(NO_FOLDER, "Folder not found: " + (box.folders.contains(fid) ? target : fid));
        for (Message m : find(box, fid, mids))
            m.fid = target;
        return done("0", "");
    }

    private Reply createFolder(Mailbox box, String name) {
        if (name == null || name.trim().isEmpty())
            return done(INVALID, "Folder name is empty");
        if (box.folders.contains(name))
            return done(INVALID, "Folder already exists");
        box.folders.add(name);
        return done("0", "");
    }

    /** A removed folder takes its messages with it. */
    private Reply deleteFolder(Mailbox box, String name) {
        if (isSystem(name))
            return done(INVALID, "System folders cannot be deleted");
        if (!box.folders.remove(name))
            return done(NO_FOLDER, "Folder not found: " + name);
        for (Message m : box.in(name))
            box.messages.remove(m.mid);
        return done("0", "");
    }

    /** The stored name is an id; the file name and MIME type come back as they were sent. */
    private Reply upload(Mailbox box, String name, String mime, byte[] bytes) {
        String original = name == null || name.isEmpty() ? "attachment" : name;
        String id = "up" + box.newId();
        box.uploads.put(id, new Part(original, mime == null || mime.isEmpty() ? "application/octet-stream" : mime, bytes));
        return Reply.json("{\"res\":[{\"originalFileName\":" + gson.toJson(original)
                + ",\"mime\":" + gson.toJson(box.uploads.get(id).mime) + ",\"actualFileName\":\"" + id + "\"}],\"error\":{\"code\":\"0\"}}");
    }

    /**
     * Puts the mail in SentMail and delivers a copy to the INBOX of each recipient on this server's
     * domain. actionType r/ra marks the original replied, f forwarded; d sends a draft, which
     * leaves Drafts. Attachments are uploads ("upload:mime:id:name") or parts of another message
     * ("message:part:mid:fid", each Base64).
     */
    private Reply send(Mailbox box, Map<String, String> form) {
        List<Address> to = new ArrayList<Address>(), cc = new ArrayList<Address>(), bcc = new ArrayList<Address>();
        String bad = parseAddresses(form.get("mailTo"), to);
        if (bad == null)
            bad = parseAddresses(form.get("mailCC"), cc);
        if (bad == null)
            bad = parseAddresses(form.get("mailBcc"), bcc);
        if (bad != null)
            return done(INVALID, "Invalid recipient address: " + bad);
        if (to.isEmpty() && cc.isEmpty() && bcc.isEmpty())
            return done(INVALID, "No recipient");
        List<Part> parts = attachments(box, form.get("attachment"));
        Message sent = box.add("SentMail", new Address(box.address(), box.user), value(form.get("mailSub")),
                value(form.get("mailBody")), System.currentTimeMillis());
        sent.to = to;
        sent.cc = cc;
        sent.bcc = bcc;
        sent.parts = parts;

        String action = value(form.get("actionType"));
        Message original = box.messages.get(value(form.get("omid")));
        if (original != null && (action.equals("r") || action.equals("ra")))
            original.replied = true;
        if (original != null && action.equals("f"))
            original.forwarded = true;
        if (original != null && action.equals("d") && original.fid.equals("Drafts"))
            box.messages.remove(original.mid);

        List<Address> all = new ArrayList<Address>(to);
        all.addAll(cc);
        all.addAll(bcc);
        for (Address a : all) {
            String[] at = a.address.split("@");
            if (!at[1].equalsIgnoreCase(DOMAIN))
                continue;
            Mailbox target = mailbox(at[0]);
            synchronized (target) {
                Message copy = target.add("INBOX", sent.from, sent.subject, sent.body, sent.date);
                copy.to = to;
                copy.cc = cc;
                copy.parts = parts;
                copy.unread = true;
            }
        }
        return done("0", "Message sent");
    }

    /** mid names the draft being saved again; any other mid makes a new draft. */
    private Reply saveDraft(Mailbox box, Map<String, String> form) {
        Message draft = box.messages.get(value(form.get("mid")));
        if (draft == null || !draft.fid.equals("Drafts"))
            draft = box.add("Drafts", new Address(box.address(), box.user), "", "", 0);
        draft.subject = value(form.get("mailSub"));
        draft.body = value(form.get("mailBody"));
        draft.date = System.currentTimeMillis();
        // a draft keeps what was typed, valid addresses or not
        draft.to = list(form.get("mailTo"));
        draft.cc = list(form.get("mailCC"));
        draft.bcc = list(form.get("mailBcc"));
        List<Part> parts = attachments(box, form.get("attachment"));
        draft.parts = parts;
        return done("0", "");
    }

    // ---- helpers -------------------------------------------------------------------------

    private static boolean isSystem(String fid) {
        for (String s : SYSTEM_FOLDERS)
            if (s.equalsIgnoreCase(fid))
                return true;
        return false;
    }

    private static List<Message> find(Mailbox box, String fid, String mids) {
        List<Message> list = new ArrayList<Message>();
        if (mids != null)
            for (String mid : mids.split("~")) {
                Message m = box.messages.get(mid);
                if (m != null && m.fid.equals(fid))
                    list.add(m);
            }
        return list;
    }

    /** Adds each comma-separated address; returns the first one that is not an address, or null. */
    private static String parseAddresses(String list, List<Address> out) {
        if (list == null)
            return null;
        for (String item : list.split(",")) {
            String a = item.trim();
            if (a.isEmpty())
                continue;
            if (!ADDRESS.matcher(a).matches() || a.toLowerCase().endsWith(UNDELIVERABLE))
                return a;
            out.add(new Address(a, ""));
        }
        return null;
    }

    private static List<Address> list(String value) {
        List<Address> out = new ArrayList<Address>();
        if (value != null)
            for (String item : value.split(","))
                if (!item.trim().isEmpty())
                    out.add(new Address(item.trim(), ""));
        return out;
    }

    private List<Part> attachments(Mailbox box, String value) {
        List<Part> parts = new ArrayList<Part>();
        if (value == null || value.isEmpty())
            return parts;
        for (String item : value.split("~")) {
            String[] f = item.split(":");
            if (f[0].equals("upload") && f.length >= 3) {
                Part p = box.uploads.get(f[2]);
                if (p != null)
                    parts.add(p);
            } else if (f[0].equals("message") && f.length == 4) {
                int index = parse(unbase64(f[1]), 0);
                Message source = box.messages.get(unbase64(f[2]));
                if (source != null && source.fid.equals(decode(unbase64(f[3]))) && index >= 1 && index <= source.parts.size())
                    parts.add(source.parts.get(index - 1));
            }
        }
        return parts;
    }

    private static String unbase64(String s) {
        return new String(Base64.getMimeDecoder().decode(s), StandardCharsets.UTF_8);
    }

    private static String decode(String s) {
        try {
            return s == null ? null : URLDecoder.decode(s, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }

    private static String value(String s) {
        return s == null ? "" : s;
    }

    private static int parse(String s, int fallback) {
        try {
            return Integer.parseInt(s);
        } catch (RuntimeException e) {
            return fallback;
        }
    }
}
