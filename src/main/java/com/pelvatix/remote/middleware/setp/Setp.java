/*
 * Runs discovery of and connection to STBs over a Wi-Fi transport, as one shared instance that the
 * transport calls back into. getSetpObject(port, uid, pwd, mgr) builds that instance, and the port
 * it sets is the one the transport is created with. startDeviceDiscovery sends a request carrying
 * SHA-1 digests of the STB ids. The transport then reports each answering device through
 * onSetpConnectionReceived and ends with onDiscoveryCompleted, which hands the devices to the
 * registered events object and the manager. connect keeps one device, drops the other sockets and
 * starts the heartbeat and read threads, after which every received packet is passed to each
 * discovered device.
 */
package com.pelvatix.remote.middleware.setp;

import com.pelvatix.remote.middleware.setp.command.SetpCommands;
import com.pelvatix.remote.middleware.setp.data.SetpBroadcastData;
import com.pelvatix.remote.middleware.setp.packet.SetpPacket;
import com.pelvatix.remote.middleware.setp.packet.SetpPacketHandler;
import com.pelvatix.remote.middleware.util.Utilities;

import java.lang.reflect.Array;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;

public class Setp implements SetpPacketHandler, SetpCommands {

    static String TAG = "Remote-Setp : ";
    /**
     * Static, so every SetpDevice created later through createSetpDevice receives whatever uid and
     * pwd hold at that moment.
     */
    static String uid = null;
    static String pwd = null;
    static int port = 0;
    static Setp setpObject = null;
    static SetpEvents eventsObj = null;
    /**
     * Overwritten by getValidDigestValue and by connect, which copies the row of matchedSTBs for
     * the chosen device.
     */
    static byte[] digest;
    static byte[] wifiosLogo = null;
    private SetpManager sManager;

    /**
     * Read in connect with the same index as devices, so row i belongs to devices[i].
     */
    static byte[][] matchedSTBs;
    /**
     * A SHA-1 result is 20 bytes, which matches this length.
     */
    static int MAX_DIGEST_LENGTH = 20;
    // Stores all STBs discovered after a discovery request from the mobile device.
    static ArrayList<SetpDevice> deviceList= new ArrayList<SetpDevice>();
    public static boolean DEBUG = false;
    public SetpDevice[] devices = null;
    String displayName = null;

    /**
     * Heartbeat control flags, read and written through the synchronized accessors at the end of
     * the class.
     */
    boolean isPauseHeartBeat = false;
    boolean isStopHeartBeat = false;
    boolean isSendHeartBeat = true;

    /**
     * Field initializers run inside the constructor, so this reads port only after getSetpObject
     * has stored the caller's value in it.
     */
    SetpWifiTransport transport = SetpWifiTransport.getWifiTransport(port);

    /**
     * Installs a no-op listener so that callbacks can use eventsObj without a null check,
     * replacing any listener already in the static field.
     */
    private Setp() {
        transport.registerPacketHandler(this);
        eventsObj = new DummySetpEvents();
    }

    protected void turnoffreadTCP(){
        transport.setReadTCPFlag(false); // Turning off the ReadTCPThread
    }

    public void setWifiosLogoData(byte[] wifios) {
        wifiosLogo = wifios;
    }

    public static Setp getSetpObject() {
        return setpObject;
    }

    /**
     * Only the first call builds the instance, so later calls ignore their arguments. uid and pwd
     * are copied only when both are non-null.
     */
    public static Setp getSetpObject(int port, String uid, String pwd, SetpManager mgr) {
        if (setpObject == null) {
            if ((uid != null) && (pwd != null)) {
                Setp.uid = new String(uid);
                Setp.pwd = new String(pwd);
            }
            Setp.port = port;
            setpObject = new Setp();
            setpObject.sManager = mgr;
        }
        return setpObject;
    }

    public void onSetpConnectionReceived(SetpDevice device) {
        if(DEBUG)System.out.println(TAG + "onSetpConnectionReceived: Adding device to list");
        deviceList.add(device);
    }

    /*
     * called when a new packet is received for a matching device connection.
     */
    public void onSetpPacketReceived(SetpPacket pkt) {
        // Relies on devices having been filled by onDiscoveryCompleted; each packet is offered to
        // every device in that array.
        for(int i = 0; i < devices.length; i++)
        {
            devices[i].onSetpPacketReceived(pkt);
        }

    }

    /**
     * Copies the collected connections into the devices array, so two accepted connections give an
     * array of length 2. The events object is notified before the manager. When nothing was
     * discovered, both receive null, and devices keeps its earlier value.
     */
    public void onDiscoveryCompleted() {

        try{
            if(deviceList.size() > 0){
                devices = new SetpDevice[deviceList.size()];
                for(int i = 0; i < deviceList.size(); i++){
                    devices[i]=deviceList.get(i);
                }
                if (DEBUG) System.out.println(TAG + "onDiscoveryCompleted: Discovery is completed !!!");
                eventsObj.onDeviceDetected(devices);
                sManager.onDeviceDetected(devices);
            }else{
                if (DEBUG) System.out.println(TAG + "onDiscoveryCompleted: No devices are discovered");
                eventsObj.onDeviceDetected(null);
                sManager.onDeviceDetected(null);
            }
        }catch(Exception e){
            if (DEBUG) {
                System.out.println(TAG + "onDiscoveryCompleted: Error");
                e.printStackTrace();
            }
        }
    }

    public void onSocketConnectionBroken(String stbIp) {
        // Heartbeats are paused and sending is switched off before the listeners hear of the loss.
        setPauseHeartBeatFlag(true);
        setSendHeartBeatFlag(false);
        eventsObj.onConnectionLost(stbIp);
        sManager.onConnectionLost(stbIp);
    }

    public void registerEvents(SetpEvents events) {
        // A null argument leaves the current listener in place.
        if (events != null)
            eventsObj = events;
        else {
            if (DEBUG) System.out.println(TAG + "registerEvents: Error");
        }
    }

    public void startDeviceDiscovery(boolean isDiscoveryForPreviousSTB, String stbIP, ArrayList<String> stbIdList) {
        byte[] name;
        // Results of an earlier discovery are dropped before the new request goes out.
        deviceList.clear();
        SetpPacket pkt = createSetpPacket();
        pkt.cmd = SETP_COMMAND_BROADCASTREQUEST;
        // Without a display name, authInfo receives a single zero byte; otherwise the name's bytes
        // in the platform charset are copied from index 0.
        if (displayName == null)
            name = new byte[]{'\0'};
        else {
            name = new byte[displayName.getBytes().length];
            name = displayName.getBytes();
        }
        for (int i = 0; i < name.length; i++) {
            pkt.authInfo[i] = name[i];
        }
        // The timestamp has to be set before the digests are built, because it is part of their
        // input.
        pkt.timeStamp = pkt.getTimeStamp();
        // With a null or empty id list no packet is sent, so discovery only clears the device
        // list.
        if ((stbIdList != null) && (stbIdList.size() > 0)) {
            int size = stbIdList.size();
            if (DEBUG) System.out.println(TAG + "startDeviceDiscovery: Total no. of STB Ids: " + size);
            if (DEBUG) {
                for (int i = 0; i < size; i++) {
                    System.out.println(TAG + "startDeviceDiscovery: STB Id: " + stbIdList.get(i));
                }
            }
            byte digest[][] = new byte[size][MAX_DIGEST_LENGTH];
            String[] strArray = new String[size];
            // One SHA-1 digest is made for each string returned by Utilities.getInputToDigest.
            digest = getDigestValue(Utilities.getInputToDigest(stbIdList, pkt.timeStamp));
            //creating Broadcasting Message with a type, port number and Digest Value
            SetpBroadcastData broadcastPayload = new SetpBroadcastData("SR", (short)port, digest);
            pkt.payload = broadcastPayload.getDataAsByteArray();
            pkt.payloadLen = pkt.payload.length;

            // Both branches set up socket acceptance before sending. A previous STB gets the
            // packet sent to its IP alone and makes the first id the uid and pwd; otherwise the
            // packet is broadcast.
            if (isDiscoveryForPreviousSTB == true) {
                transport.acceptSockets(stbIdList,isDiscoveryForPreviousSTB);
                if (DEBUG)
                    System.out.println(TAG + "startDeviceDiscovery: in previous STB connection");
                uid = pwd = stbIdList.get(0);
                transport.sendBroadcastPacketToSTB(pkt, stbIP);
            }else{
                if (DEBUG) System.out.println(TAG + "startDeviceDiscovery: first STB connection");
                transport.acceptSockets(stbIdList,isDiscoveryForPreviousSTB);
                transport.sendBroadcastPacket(pkt);
            }
        }
    }

    /**
     * A null device is only logged and nothing changes.
     */
    public void connect(SetpDevice device) {

        if(device != null){
            SetpWifiTransport.setSocket(device.socket);
            for (int i = 0; i < devices.length; i++) {
                // IPs are compared case-insensitively. Every other device's socket is
                // unregistered, and the matching device supplies the digest and, when its mac is
                // set, the uid and pwd.
                if (devices[i].ip.equalsIgnoreCase(device.ip) == false) {
                    if (DEBUG) System.out.println(TAG + "connect: Unregistering the device: "+device.ip);
                    transport.unregisterSocket(devices[i].socket);
                }else{
                    digest = matchedSTBs[i];
                    if(devices[i].mac != null)
                        uid = pwd = devices[i].mac;
                    if (DEBUG) {
                        System.out.println(TAG + "connect: Connected to the STB: " + device.ip);
                        System.out.println(TAG + "connect: Connected to the STB ID: " + uid);
                    }
                }
            }
            if (DEBUG) {
                for(int i=0;i < digest.length; i++)
                    System.out.println(TAG + "connect: Connected to the STB digest: " + digest[i]);
            }
            // The heartbeat flags are reset before the threads start, so a pause set by an earlier
            // onSocketConnectionBroken does not carry over. The heartbeat thread is started before
            // the TCP read thread.
            isPauseHeartBeat = false;
            isStopHeartBeat = false;
            isSendHeartBeat = true;
            device.startHeartBeatThread();
            transport.startReadTCPThread();
        }else{
            if (DEBUG) System.out.println(TAG + "connect: Device object is null");
        }
    }

    /**
     * Hashes the input bytes in the platform charset. It also stores the 20-byte result in the
     * static digest and returns null if hashing fails.
     */
    static byte[] getValidDigestValue(String input) {
        MessageDigest mDigest;
        byte[] result;
        try {
            mDigest = MessageDigest.getInstance("SHA1");
            mDigest.update(input.getBytes());
            result = mDigest.digest();
            digest = result;
        } catch (Exception e) {
            if (DEBUG) e.printStackTrace();
            result = null;
        }
        return result;
    }

    /**
     * digest() resets the MessageDigest, so each entry hashes only its own string. Any exception
     * makes the whole result null.
     */
    static byte[][] getDigestValue(String input[]) {
        MessageDigest mDigest;
        byte[][] digestValues = new byte[input.length][MAX_DIGEST_LENGTH];
        try {
            mDigest = MessageDigest.getInstance("SHA1");
            for(int i=0; i < input.length;i++)
            {
                mDigest.update(input[i].getBytes());
                digestValues[i] = mDigest.digest();
            }
            if (DEBUG) {
                for(int i=0; i< input.length; i++)
                    System.out.println("Setp: getDigestValue: input to digest: "+input[i]);
            }
        } catch (Exception e) {
            if (DEBUG) e.printStackTrace();
            digestValues = null;
        }
        return digestValues;
    }

    /**
     * uid and pwd are taken from the static fields rather than from the arguments.
     */
    static SetpDevice createSetpDevice(Socket socket, String ip, int port, String mac, String stbName) {
        return new SetpDevice(uid, pwd, socket, ip, port, mac, stbName);
    }

    static SetpPacket createSetpPacket() {
        return new SetpPacket();
    }

    /**
     * Being static and synchronized, it locks on the class, so sends made through it from several
     * threads are serialized.
     */
    synchronized static boolean sendSetpPacket(Socket socket, SetpPacket pkt) {
        return SetpWifiTransport.sendSetpPacket(socket, pkt);
    }

    /**
     * Returns true when both arrays are null, or when they have the same length and the same
     * bytes.
     */
    static boolean compareDigest(byte[] digest1, byte[] digest2) {
        return Arrays.equals(digest1, digest2);
    }

    /**
     * Default listener that ignores every event until registerEvents supplies a real one.
     */
    private class DummySetpEvents implements SetpEvents {

        @Override
        public void onDeviceDetected(SetpDevice[] device) {

        }

        @Override
        public void onConnectionLost(String stbIp) {

        }

        @Override
        public void onHeartBeatNotReceived() {

        }

    }

    /**
     * The heartbeat flag accessors share the instance lock, so a thread reading a flag sees the
     * latest value set through them.
     */
    synchronized void setPauseHeartBeatFlag(boolean isPauseHeartBeat){
        this.isPauseHeartBeat = isPauseHeartBeat;
    }

    synchronized boolean getPauseHeartBeatFlag(){
        return isPauseHeartBeat;
    }

    synchronized void setStopHeartBeatFlag(boolean isStopHeartBeat){
        this.isStopHeartBeat = isStopHeartBeat;
    }

    synchronized boolean getStopHeartBeatFlag(){
        return isStopHeartBeat;
    }

    synchronized void setSendHeartBeatFlag(boolean isSendHeartBeat){
        this.isSendHeartBeat = isSendHeartBeat;
    }

    synchronized boolean getSendHeartBeatFlag(){
        return isSendHeartBeat;
    }

}
