/*
 * Stand-in for the voice (FDV) back end and its web pages (com.pelvatix.mammoth.fdv.xml, port 18005).
 * Answers the POSTs of mammoth/fdv/FDVRequestFactory (body "requestXml=<FDVCRequest>...", XML not
 * url-encoded) at /fdv/<segment>/<operation>, keeping per account (the header's accountId) its lines
 * and, per line, calls, voicemails and blocked numbers. Replies are the XML the parsers in
 * fios/voice/parsers read, with a line break after every start tag (linea's XmlParser needs one after
 * the wrappers it has no field for). Voicemail audio is made here: a tone of the message's length,
 * encoded with jmf's MS-GSM encoder into a WAVE/GSM 6.10 file (60-byte header, 65-byte blocks, one pad
 * byte), sent base64 in <bin>. An account is made on first use from its user id: two lines with a
 * few calls, voicemails (one expired) and a blocked number. Tests may change the state through the
 * public methods.
 */
package com.pelvatix.standin;

import com.ibm.media.codec.audio.gsm.JavaEncoder_ms;

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.media.Buffer;
import javax.media.format.AudioFormat;

/**
 * Keeps every account in memory, keyed by its user id in lower case, and answers each request from
 * that state. The methods that read or change it, answer among them, are synchronized on the
 * server, so test calls and requests take turns. Tests can set an account's limited flag or
 * unavailable list, or a line's hasVoicemail, to steer the replies. seed puts the new account in
 * the map before adding samples, since addCall and addVoicemail look it up again by user id.
 */
public class VoiceServer extends StandIn {
    public static final int PORT = 18005;
    /** Status codes of the replies. */
    public static final int OK = 0, LIMITED_ACCESS = 15, NO_SUCH_LINE = 1201, NO_SUCH_ITEM = 1202, NOT_BLOCKED = 1203, UNAVAILABLE = 1500;
    private static final long MINUTE = 60000L, HOUR = 60 * MINUTE, DAY = 24 * HOUR;
    private static final AtomicLong ids = new AtomicLong(7000);

    public static class Call {
        public long sequenceId;
        public String callerTN, callerName;
        public long time;
        public int actionType, personalityType;
        public boolean retrieved;
    }

    public static class Voicemail {
        public String messageId, callerTN, callerName;
        public long time, expiration, deletion;
        public int seconds;
        public boolean heard, urgent, isPrivate;
        /** The WAVE/GSM file served for it; made on first download when null. */
        public byte[] audio;
    }

    public static class Line {
        public final String tn;
        public boolean hasVoicemail = true, mailboxInitialized = true;
        public final List<Call> calls = new ArrayList<Call>();
        public final List<Voicemail> voicemails = new ArrayList<Voicemail>();
        /** Blocked number to its nickname. */
        public final Map<String, String> blocked = new LinkedHashMap<String, String>();

        Line(String tn) {
            this.tn = tn;
        }
    }

    public static class Account {
        public final String userId;
        public boolean limited;
        public final List<Line> lines = new ArrayList<Line>();
        /** Every operation received for this account, in order (e.g. "markCall"). */
        public final List<String> operations = new ArrayList<String>();
        /** Operations the back end fails for this account (status UNAVAILABLE), e.g. "deleteCall". */
        public final List<String> unavailable = new ArrayList<String>();

        Account(String userId) {
            this.userId = userId;
        }

        public Line line(String tn) {
            for (Line line : lines)
                if (line.tn.equals(tn))
                    return line;
            return null;
        }
    }

    private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();

    public VoiceServer() throws java.io.IOException {
        super(PORT);
    }

    /** The account of this user id, made with its sample lines on first use. */
    public synchronized Account account(String userId) {
        Account account = accounts.get(userId.toLowerCase(Locale.US));
        if (account == null) {
            account = seed(userId);
            accounts.put(userId.toLowerCase(Locale.US), account);
        }
        return account;
    }

    public synchronized Call addCall(String userId, String tn, String callerTN, String callerName, long time, int actionType, int personalityType) {
        Call call = new Call();
        call.sequenceId = ids.incrementAndGet();
        call.callerTN = callerTN;
        call.callerName = callerName;
        call.time = time / 1000 * 1000;
        call.actionType = actionType;
        call.personalityType = personalityType;
        account(userId).line(tn).calls.add(call);
        return call;
    }

    public synchronized Voicemail addVoicemail(String userId, String tn, String callerTN, String callerName, long time, int seconds) {
        Voicemail vm = new Voicemail();
        vm.messageId = "VM" + ids.incrementAndGet();
        vm.callerTN = callerTN;
        vm.callerName = callerName;
        vm.time = time / 1000 * 1000;
        vm.seconds = seconds;
        vm.expiration = vm.time + 30 * DAY;
        vm.deletion = vm.expiration + 7 * DAY;
        account(userId).line(tn).voicemails.add(vm);
        return vm;
    }

    private Account seed(String userId) {
        Account account = new Account(userId);
        int h = Math.abs(userId.toLowerCase(Locale.US).hashCode());
        String[] tns = {"212555" + String.format("%04d", h % 10000), "646555" + String.format("%04d", h / 10000 % 10000)};
        for (String tn : tns)
            account.lines.add(new Line(tn));
        accounts.put(userId.toLowerCase(Locale.US), account);
        long now = System.currentTimeMillis();
        String first = tns[0], second = tns[1];
        addCall(userId, first, "9735550142", "ROSA DIAZ", now - 12 * MINUTE, 110, 1);
        addCall(userId, first, "2015550187", "", now - 2 * HOUR, 102, 1).retrieved = true;
        addCall(userId, first, "9085550111", "DOCTOR OFFICE", now - DAY - 3 * HOUR, 100, 0).retrieved = true;
        addCall(userId, first, "7325550166", "J SMITH", now - 2 * DAY, 101, 1);
        addCall(userId, first, "PRIVATE", "", now - 3 * DAY, 102, 1).retrieved = true;
        addCall(userId, second, "8565550133", "PIZZA PLACE", now - 5 * HOUR, 0, 0).retrieved = true;
        addCall(userId, second, "9735550142", "ROSA DIAZ", now - 26 * HOUR, 104, 1);
        addVoicemail(userId, first, "9735550142", "ROSA DIAZ", now - 11 * MINUTE, 12).urgent = true;
        addVoicemail(userId, first, "7325550166", "", now - 2 * DAY + MINUTE, 20);
        Voicemail old = addVoicemail(userId, first, "9085550111", "DOCTOR OFFICE", now - 40 * DAY, 8);
        old.heard = true;
        old.expiration = now - 2 * DAY;
        old.deletion = now + 5 * DAY;
        addVoicemail(userId, second, "9735550142", "ROSA DIAZ", now - 26 * HOUR + MINUTE, 6);
        account.line(first).blocked.put("8005550199", "TELEMARKETER");
        return account;
    }

    @Override
    protected synchronized Reply answer(Request request) throws Exception {
        if (request.path.startsWith("/fdv/web/"))
            return page(request);
        String[] parts = request.path.split("/");
        if (!request.path.startsWith("/fdv/") || parts.length != 4 || !request.method.equals("POST"))
            return Reply.text(404, "no such FDV operation: " + request.method + " " + request.path);
        String xml = request.body.startsWith("requestXml=") ? request.body.substring("requestXml=".length()) : request.body;
        if (xml.startsWith("%3C"))
            xml = URLDecoder.decode(xml, "UTF-8");
        String userId = value(xml, "accountId");
        if (userId == null || userId.isEmpty() || userId.equals("null"))
            return status(NO_SUCH_ITEM, "No account");
        Account account = account(userId);
        String op = parts[3];
        account.operations.add(op);
        if (account.unavailable.contains(op))
            return op.equals("getCalls") ? Reply.xml("<CallDetailsResp>\n<StatusCode>" + UNAVAILABLE + "</StatusCode>\n<Message>Service unavailable</Message>\n</CallDetailsResp>\n")
                    : status(UNAVAILABLE, "Service unavailable");
        if (op.equals("getCompleteUserProfile"))
            return profile(account);
        Line line = account.line(value(xml, "TN"));
        if (line == null)
            return op.equals("getCalls") ? Reply.xml("<CallDetailsResp>\n<StatusCode>" + NO_SUCH_LINE + "</StatusCode>\n<Message>No such TN</Message>\n</CallDetailsResp>\n")
                    : status(NO_SUCH_LINE, "No such TN");
        if (op.equals("getCalls"))
            return calls(line);
        if (op.equals("deleteCall")) {
            List<String> seqs = values(xml, "CallSequenceID");
            int removed = 0;
            for (String seq : seqs)
                for (Call call : new ArrayList<Call>(line.calls))
                    if (String.valueOf(call.sequenceId).equals(seq) && line.calls.remove(call))
                        removed++;
            return removed == seqs.size() && removed > 0 ? status(OK, "") : status(NO_SUCH_ITEM, "Call not found");
        }
        if (op.equals("markCall")) {
            boolean read = "N".equals(value(xml, "callType"));
            for (String seq : values(xml, "CallSequenceID"))
                for (Call call : line.calls)
                    if (String.valueOf(call.sequenceId).equals(seq))
                        call.retrieved = read;
            return status(OK, "");
        }
        if (op.equals("getICBNumbers"))
            return blocked(line);
        if (op.equals("addICBNumbers")) {
            for (String tn : values(xml, "ICBTN"))
                if (!line.blocked.containsKey(tn))
                    line.blocked.put(tn, "");
            return status(OK, "");
        }
        if (op.equals("deleteICBNumber"))
            return line.blocked.remove(value(xml, "ICBTN")) != null ? status(OK, "") : status(NOT_BLOCKED, "Number is not blocked");
        if (!line.hasVoicemail)
            return status(NO_SUCH_ITEM, "No voicemail box");
        if (op.equals("getVoiceMails"))
            return voicemails(line);
        if (op.equals("deleteVoiceMail")) {
            List<String> messageIds = values(xml, "MessageID");
            int removed = 0;
            for (String id : messageIds)
                if (line.voicemails.remove(voicemail(line, id)))
                    removed++;
            return removed == messageIds.size() && removed > 0 ? status(OK, "") : status(NO_SUCH_ITEM, "Voicemail not found");
        }
        Voicemail vm = voicemail(line, value(xml, op.equals("FetchVoiceMailMessage") ? "VMId" : "MessageID"));
        if (vm == null)
            return status(NO_SUCH_ITEM, "Voicemail not found");
        if (op.equals("markVoiceMail")) {
            vm.heard = "N".equals(value(xml, "vmType"));
            return status(OK, "");
        }
        if (op.equals("renewVoiceMail")) {
            vm.expiration = System.currentTimeMillis() + 30 * DAY;
            vm.deletion = vm.expiration + 7 * DAY;
            return status(OK, "");
        }
        if (op.equals("FetchVoiceMailMessage")) {
            if (vm.audio == null)
                vm.audio = gsmWave(vm.seconds);
            return Reply.xml("<FDVCResponse>\n<statuscode>0</statuscode>\n<statusmessage></statusmessage>\n<bin>"
                    + Base64.getEncoder().encodeToString(vm.audio) + "</bin>\n</FDVCResponse>\n");
        }
        return status(NO_SUCH_ITEM, "Unknown operation " + op);
    }

    private Reply profile(Account account) {
        if (account.limited)
            return status(LIMITED_ACCESS, "Limited access: a PIN is needed for full access");
        StringBuilder xml = new StringBuilder("<FDVCResponse>\n<statuscode>0</statuscode>\n<statusmessage></statusmessage>\n")
                .append("<accountId>").append(account.userId).append("</accountId>\n")
                .append("<User>\n<UserID>").append(account.userId).append("</UserID>\n<FirstName>").append(account.userId)
                .append("</FirstName>\n<LastName></LastName>\n<BTN>").append(account.lines.get(0).tn).append("</BTN>\n</User>\n")
                .append("<UserAndTNInfo>\n");
        for (Line line : account.lines)
            xml.append("<UserTN>\n<BTN>").append(line.tn).append("</BTN>\n<TN>").append(line.tn).append("</TN>\n<AlterTN></AlterTN>\n")
                    .append("<TNType>FDV</TNType>\n<IsDefaultTN>").append(line == account.lines.get(0) ? "Y" : "N").append("</IsDefaultTN>\n")
                    .append("<HasVM>").append(line.hasVoicemail ? "Y" : "N").append("</HasVM>\n<VMMailBoxes>\n")
                    .append(line.hasVoicemail ? "<MailBox>\n<MailBoxNo>0</MailBoxNo>\n<IsInitialized>" + (line.mailboxInitialized ? "Y" : "N")
                            + "</IsInitialized>\n</MailBox>\n" : "")
                    .append("</VMMailBoxes>\n</UserTN>\n");
        return Reply.xml(xml.append("</UserAndTNInfo>\n</FDVCResponse>\n").toString());
    }

    private Reply calls(Line line) {
        StringBuilder xml = new StringBuilder("<CallDetailsResp>\n<StatusCode>0</StatusCode>\n<Message></Message>\n<CallsTN>")
                .append(line.tn).append("</CallsTN>\n");
        for (Call call : line.calls)
            xml.append("<Call>\n<CallerTN>").append(call.callerTN).append("</CallerTN>\n<CallerName>").append(call.callerName)
                    .append("</CallerName>\n<CallTimeZone>GMT</CallTimeZone>\n<CallSequenceID>").append(call.sequenceId)
                    .append("</CallSequenceID>\n<CallDTTM>").append(date(call.time)).append("</CallDTTM>\n<CallRetrieved>")
                    .append(call.retrieved ? "Y" : "N").append("</CallRetrieved>\n<ActionType>").append(call.actionType)
                    .append("</ActionType>\n<PersonalityType>").append(call.personalityType).append("</PersonalityType>\n</Call>\n");
        return Reply.xml(xml.append("</CallDetailsResp>\n").toString());
    }

    private Reply voicemails(Line line) {
        int fresh = 0;
        for (Voicemail vm : line.voicemails)
            if (!vm.heard)
                fresh++;
        StringBuilder xml = new StringBuilder("<FDVCResponse>\n<statuscode>0</statuscode>\n<statusmessage></statusmessage>\n<TN>\n<number>")
                .append(line.tn).append("</number>\n<count>").append(line.voicemails.size()).append("</count>\n<newvoicemail>")
                .append(fresh).append("</newvoicemail>\n");
        for (Voicemail vm : line.voicemails)
            xml.append("<Message>\n<TimeStamp>").append(date(vm.time)).append("</TimeStamp>\n<DeletionDate>").append(date(vm.deletion))
                    .append("</DeletionDate>\n<ExpirationDate>").append(date(vm.expiration)).append("</ExpirationDate>\n<CallerTN>")
                    .append(vm.callerTN).append("</CallerTN>\n<CallerName>").append(vm.callerName).append("</CallerName>\n<IsHeard>")
                    .append(vm.heard).append("</IsHeard>\n<MessageID>").append(vm.messageId).append("</MessageID>\n<Duration>")
                    .append(vm.seconds).append("</Duration>\n<IsVMUrgent>").append(vm.urgent).append("</IsVMUrgent>\n<IsVMPrivate>")
                    .append(vm.isPrivate).append("</IsVMPrivate>\n</Message>\n");
        return Reply.xml(xml.append("</TN>\n</FDVCResponse>\n").toString());
    }

    private Reply blocked(Line line) {
        StringBuilder xml = new StringBuilder("<FDVCResponse>\n<statuscode>0</statuscode>\n<statusmessage></statusmessage>\n<ICBTNs>\n");
        int seq = 1;
        for (Map.Entry<String, String> entry : line.blocked.entrySet())
            xml.append("<ICBTN>\n<TN>").append(entry.getKey()).append("</TN>\n<NickName>").append(entry.getValue())
                    .append("</NickName>\n<SeqID>").append(seq++).append("</SeqID>\n</ICBTN>\n");
        return Reply.xml(xml.append("</ICBTNs>\n</FDVCResponse>\n").toString());
    }

    /** The calling-features, voicemail-settings and PIN pages: they show what they were asked for. */
    private Reply page(Request request) {
        String name = request.path.substring("/fdv/web/".length());
        StringBuilder html = new StringBuilder("<html><body><h1>").append(name).append("</h1><ul>");
        for (Map.Entry<String, String> field : request.query.entrySet())
            html.append("<li>").append(field.getKey()).append(": ").append(field.getValue().replace("<", "&lt;")).append("</li>");
        return new Reply(200, "text/html; charset=utf-8", html.append("</ul></body></html>").toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    private static Reply status(int code, String message) {
        return Reply.xml("<FDVCResponse>\n<statuscode>" + code + "</statuscode>\n<statusmessage>" + message + "</statusmessage>\n</FDVCResponse>\n");
    }

    private static Voicemail voicemail(Line line, String messageId) {
        for (Voicemail vm : line.voicemails)
            if (vm.messageId.equals(messageId))
                return vm;
        return null;
    }

    private static String date(long time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date(time));
    }

    private static String value(String xml, String tag) {
        List<String> all = values(xml, tag);
        return all.isEmpty() ? null : all.get(0);
    }

    private static List<String> values(String xml, String tag) {
        List<String> found = new ArrayList<String>();
        Matcher m = Pattern.compile("<" + tag + ">(.*?)</" + tag + ">", Pattern.DOTALL).matcher(xml);
        while (m.find())
            found.add(m.group(1).trim());
        return found;
    }

    /**
     * A WAVE file of MS GSM 6.10 audio, 8 kHz mono: a two-tone chime for the given seconds, encoded by
     * jmf's JavaEncoder_ms (320 samples to one 65-byte block), after a 60-byte header, plus a pad byte.
     */
    static byte[] gsmWave(int seconds) throws Exception {
        int samples = Math.max(1, seconds) * 8000 / 320 * 320;
        byte[] pcm = new byte[samples * 2];
        for (int i = 0; i < samples; i++) {
            double t = i / 8000.0;
            double tone = (i / 4000) % 2 == 0 ? 440 : 660;
            short s = (short) (6000 * Math.sin(2 * Math.PI * tone * t) * Math.min(1, (i % 4000) / 400.0));
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        AudioFormat linear = new AudioFormat(AudioFormat.LINEAR, 8000, 16, 1, AudioFormat.LITTLE_ENDIAN, AudioFormat.SIGNED);
        JavaEncoder_ms encoder = new JavaEncoder_ms();
        encoder.setInputFormat(linear);
        encoder.setOutputFormat(encoder.getSupportedOutputFormats(linear)[0]);
        encoder.open();
        Buffer in = new Buffer();
        in.setData(pcm);
        in.setOffset(0);
        in.setLength(pcm.length);
        in.setFormat(linear);
        Buffer out = new Buffer();
        encoder.process(in, out);
        encoder.close();
        byte[] blocks = java.util.Arrays.copyOfRange((byte[]) out.getData(), out.getOffset(), out.getOffset() + out.getLength());
        ByteArrayOutputStream wave = new ByteArrayOutputStream();
        int n = blocks.length / 65;
        ascii(wave, "RIFF");
        le(wave, 52 + blocks.length + 1, 4);
        ascii(wave, "WAVE");
        ascii(wave, "fmt ");
        le(wave, 20, 4);
        le(wave, 0x31, 2);      // WAVE_FORMAT_GSM610
        le(wave, 1, 2);         // mono
        le(wave, 8000, 4);
        le(wave, 1625, 4);      // bytes a second
        le(wave, 65, 2);        // block align
        le(wave, 0, 2);         // bits a sample
        le(wave, 2, 2);         // extra size
        le(wave, 320, 2);       // samples a block
        ascii(wave, "fact");
        le(wave, 4, 4);
        le(wave, n * 320, 4);
        ascii(wave, "data");
        le(wave, blocks.length, 4);
        wave.write(blocks);
        wave.write(0);
        return wave.toByteArray();
    }

    private static void ascii(ByteArrayOutputStream out, String text) {
        for (char c : text.toCharArray())
            out.write(c);
    }

    private static void le(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++)
            out.write((value >> (8 * i)) & 0xff);
    }
}
