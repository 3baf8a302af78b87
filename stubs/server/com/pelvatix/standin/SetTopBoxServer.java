/*
 * Stands in for the set-top boxes on the home network, speaking SETP ("V" 2.2, 70-byte big-endian
 * header, name/length/value payloads) as the app's remote/middleware/setp code reads and writes it.
 * It listens for the discovery packet on UDP 127.0.0.1:18018 (AppConfig.stb_discovery_host/_port).
 * A box whose id matches one of the packet's digests, SHA1(id + id + timestamp), then opens TCP to
 * the phone on the port the packet names (the phone is the TCP server, as on a real network) and
 * runs the handshake: it answers Init (cmd 3) with cmd 4 carrying SHA1(id + id + the phone's
 * timestamp), checks the phone's Init ACK digest against its own timestamp, answers Device Info
 * (cmd 33) with cmd 34 and each heartbeat (cmd 41) with cmd 25 sub 1. Remote-control keys (cmd 29)
 * count only when the header carries the session digest; digits are collected until OK (0x0D)
 * and then recorded as the channel tuned. The boxes are those of the profile stand-in.
 */
package com.pelvatix.standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SetTopBoxServer {
    public static final int PORT = 18018;

    /** What one box has seen. */
    public static class Box {
        public final String stbId;
        /** Remote-control key codes received with a valid session digest. */
        public final List<Integer> keys = new ArrayList<Integer>();
        /** Channels tuned: the digits entered before each OK. */
        public final List<Integer> channels = new ArrayList<Integer>();
        public volatile int heartbeats;
        public volatile boolean connected;
        /** Key packets refused for a wrong digest. */
        public volatile int refused;
        private final StringBuilder digits = new StringBuilder();

        Box(String stbId) {
            this.stbId = stbId;
        }
    }

    private final StbProfileServer profiles;
    private final DatagramSocket udp;
    private final Map<String, Box> boxes = new LinkedHashMap<String, Box>();
    private volatile boolean running = true;
    /** Ids of boxes switched off: they ignore the discovery packet. */
    public final java.util.Set<String> poweredOff = java.util.concurrent.ConcurrentHashMap.newKeySet();

    public SetTopBoxServer(StbProfileServer profiles) throws IOException {
        this.profiles = profiles;
        udp = new DatagramSocket(PORT, InetAddress.getByName("127.0.0.1"));
        Thread listener = new Thread("stb-discovery") {
            public void run() {
                byte[] buffer = new byte[4096];
                while (running) {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    try {
                        udp.receive(packet);
                        discovered(Arrays.copyOf(packet.getData(), packet.getLength()));
                    } catch (Exception e) {
                        if (running)
                            e.printStackTrace();
                    }
                }
            }
        };
        listener.setDaemon(true);
        listener.start();
    }

    public synchronized Box box(String stbId) {
        Box box = boxes.get(stbId);
        if (box == null) {
            box = new Box(stbId);
            boxes.put(stbId, box);
        }
        return box;
    }

    public void stop() {
        running = false;
        udp.close();
    }

    /** A discovery packet (cmd 1): the boxes whose digest it carries connect to the port it names. */
    private void discovered(byte[] data) {
        if (data.length < 70 || data[0] != 0x56 || data[5] != 1)
            return;
        int timeStamp = ByteBuffer.wrap(data, 7, 4).getInt();
        List<byte[]> digests = new ArrayList<byte[]>();
        int port = -1;
        for (int i = 70; i + 3 <= data.length;) {
            int name = data[i], length = ByteBuffer.wrap(data, i + 1, 2).getShort() & 0xFFFF;
            if (name == 7)
                digests.add(Arrays.copyOfRange(data, i + 3, i + 23));
            else if (name == 9)
                port = ByteBuffer.wrap(data, i + 3, 2).getShort() & 0xFFFF;
            i += 3 + length;
        }
        for (StbProfileServer.Box known : profiles.allBoxes())
            for (byte[] digest : digests)
                if (!poweredOff.contains(known.stbId) && Arrays.equals(digest, sha1(known.stbId + known.stbId + timeStamp))) {
                    final String stbId = known.stbId;
                    final int phonePort = port;
                    new Thread("stb-" + stbId) {
                        public void run() {
                            session(box(stbId), phonePort);
                        }
                    }.start();
                }
    }

    private void session(Box box, int phonePort) {
        Socket socket = null;
        for (long end = System.currentTimeMillis() + 5000; socket == null && System.currentTimeMillis() < end;) {
            try {
                socket = new Socket("127.0.0.1", phonePort);
            } catch (IOException notListeningYet) {
                sleep(100);
            }
        }
        if (socket == null)
            return;
        box.connected = true;
        byte[] sessionKey = null;
        boolean acknowledged = false;
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            StbProfileServer.Box profile = profile(box.stbId);
            while (true) {
                byte[] header = new byte[70];
                in.readFully(header);
                byte[] payload = new byte[ByteBuffer.wrap(header, 66, 4).getInt()];
                in.readFully(payload);
                int cmd = header[5] & 0xFF, sub = header[61] & 0xFF;
                int phoneTime = ByteBuffer.wrap(header, 7, 4).getInt();
                if (cmd == 3) {
                    int myTime = now();
                    sessionKey = sha1(box.stbId + box.stbId + myTime);
                    ByteArrayOutputStream p = new ByteArrayOutputStream();
                    nlv(p, 18, new byte[] { 2 });
                    nlv(p, 1, "STB".getBytes(StandardCharsets.US_ASCII));
                    nlv(p, 4, new byte[] { 1 });
                    nlv(p, 5, ByteBuffer.allocate(4).putInt(myTime).array());
                    nlv(p, 6, new byte[] { 0, 0, 0, 19 });
                    nlv(p, 7, Arrays.copyOf(sha1(box.stbId + box.stbId + phoneTime), 32));
                    send(out, 4, 0, myTime, p.toByteArray());
                } else if (cmd == 4 && sub == 1 && sessionKey != null) {
                    // the ACK's key entry: after 18(1), 1(L), 4(1), 5(1), 6(4)
                    int i = 0;
                    for (int n = 0; n < 5; n++)
                        i += 3 + (ByteBuffer.wrap(payload, i + 1, 2).getShort() & 0xFFFF);
                    acknowledged = Arrays.equals(Arrays.copyOfRange(payload, i + 3, i + 23), sessionKey);
                } else if (cmd == 33) {
                    ByteArrayOutputStream p = new ByteArrayOutputStream();
                    nlv(p, 1, (profile == null ? "FiOS TV" : profile.display).getBytes(StandardCharsets.UTF_8));
                    nlv(p, 2, mac(box.stbId).getBytes(StandardCharsets.US_ASCII));
                    nlv(p, 3, "1.9.4".getBytes(StandardCharsets.US_ASCII));
                    nlv(p, 4, (profile == null ? "QIP7100" : profile.model).getBytes(StandardCharsets.US_ASCII));
                    nlv(p, 5, "500GB".getBytes(StandardCharsets.US_ASCII));
                    nlv(p, 6, "0GB".getBytes(StandardCharsets.US_ASCII));
                    nlv(p, 7, new byte[] { 1 });
                    send(out, 34, 0, now(), p.toByteArray());
                } else if (cmd == 41) {
                    box.heartbeats++;
                    send(out, 25, 1, now(), new byte[0]);
                } else if (cmd == 29) {
                    if (acknowledged && Arrays.equals(Arrays.copyOfRange(header, 29, 49), sessionKey))
                        key(box, sub);
                    else
                        box.refused++;
                }
            }
        } catch (IOException closed) {
            // the phone closed the connection (disconnect) or went away
        } finally {
            box.connected = false;
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static void key(Box box, int code) {
        synchronized (box) {
            box.keys.add(code);
            if (code >= 0x22 && code <= 0x2A)
                box.digits.append(code - 0x21);
            else if (code == 0x2B)
                box.digits.append(0);
            else if (code == 0x0D && box.digits.length() > 0) {
                box.channels.add(Integer.parseInt(box.digits.toString()));
                box.digits.setLength(0);
            }
        }
    }

    private StbProfileServer.Box profile(String stbId) {
        for (StbProfileServer.Box known : profiles.allBoxes())
            if (known.stbId.equals(stbId))
                return known;
        return null;
    }

    private static void send(OutputStream out, int cmd, int sub, int time, byte[] payload) throws IOException {
        ByteBuffer packet = ByteBuffer.allocate(70 + payload.length);
        packet.put(new byte[] { 0x56, 2, 2, 1, 0, (byte) cmd, 0 }).putInt(time);
        packet.position(61);
        packet.put((byte) sub).put(new byte[] { 0x0A, 0, 0, 0 }).putInt(payload.length).put(payload);
        out.write(packet.array());
        out.flush();
    }

    private static void nlv(ByteArrayOutputStream out, int name, byte[] value) {
        out.write(name);
        out.write(value.length >> 8);
        out.write(value.length);
        out.write(value, 0, value.length);
    }

    /** The SETP timestamp 0x00HHMMSS, never 0 (0 would tell the phone to read the payload's). */
    private static int now() {
        Calendar c = Calendar.getInstance();
        int time = (c.get(Calendar.HOUR_OF_DAY) << 16) | (c.get(Calendar.MINUTE) << 8) | c.get(Calendar.SECOND);
        return time == 0 ? 1 : time;
    }

    private static String mac(String stbId) {
        byte[] d = sha1(stbId);
        return String.format("00:1A:%02X:%02X:%02X:%02X", d[0], d[1], d[2], d[3]);
    }

    static byte[] sha1(String text) {
        try {
            return MessageDigest.getInstance("SHA1").digest(text.getBytes());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ignored) {
        }
    }
}
