/*
 * Stands in for the set-top-box profile service (DVRProfile.aspx): takes the brewPage XML the app
 * POSTs (remote/tasks/STBProfileUnit), reads the user id from it and answers that household's boxes
 * as <profile .../> elements, the format STBListParser reads. Each user id gets a small sample
 * household on first use (two boxes, one of an HD model); tests add or remove boxes through the
 * Java methods. A body without a user id gets an <errorcode>/<errormsg> answer and no profiles.
 */
package com.pelvatix.standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StbProfileServer extends StandIn {
    public static final int PORT = 18017;

    public static class Box {
        public final String stbId, display, model, regionId;

        Box(String stbId, String display, String model, String regionId) {
            this.stbId = stbId;
            this.display = display;
            this.model = model;
            this.regionId = regionId;
        }
    }

    private final Map<String, List<Box>> households = new LinkedHashMap<String, List<Box>>();
    /** The user ids of the requests answered, in order. */
    public final List<String> asked = new ArrayList<String>();

    public StbProfileServer() throws IOException {
        super(PORT);
    }

    @Override
    protected synchronized Reply answer(Request request) {
        if (!"POST".equals(request.method) || !request.path.endsWith("/DVRProfile.aspx"))
            return Reply.text(404, "no such page");
        String userId = element(request.body, "userId");
        asked.add(userId);
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><brewPage>");
        if (userId.isEmpty()) {
            xml.append("<errorcode>101</errorcode><errormsg>No user id in the request</errormsg>");
        } else {
            xml.append("<errorcode>0</errorcode><profiles>");
            for (Box box : boxes(userId))
                xml.append("<profile activated=\"true\" regionId=\"").append(box.regionId)
                        .append("\" stbId=\"").append(box.stbId).append("\" display=\"").append(box.display)
                        .append("\" vhoId=\"VHO").append(box.regionId.substring(0, 2))
                        .append("\" timeOffset=\"-300\" status=\"active\" circuitId=\"CIR").append(box.stbId.substring(0, 6))
                        .append("\" serialNum=\"SN").append(box.stbId).append("\" deviceModel=\"").append(box.model)
                        .append("\" deviceModelType=\"").append(box.model.startsWith("QIP7") ? "DVR" : "NonDVR")
                        .append("\" isDvr=\"").append(box.model.startsWith("QIP7") ? "True" : "False").append("\"/>");
            xml.append("</profiles>");
        }
        return Reply.xml(xml.append("</brewPage>").toString());
    }

    /** The user's boxes; a new user id gets a sample household of two. */
    public synchronized List<Box> boxes(String userId) {
        List<Box> boxes = households.get(userId);
        if (boxes == null) {
            boxes = new ArrayList<Box>();
            households.put(userId, boxes);
            add(userId, "Living Room", "QIP7100");
            add(userId, "Bedroom", "QIP2500");
        }
        return boxes;
    }

    /** Adds a box to the user's household; its id is made from the user id and its place in the list. */
    public synchronized Box add(String userId, String display, String model) {
        List<Box> boxes = boxes(userId);
        int code = Math.abs((userId + "#" + boxes.size()).hashCode());
        String region = String.valueOf(1000 + Math.abs(userId.hashCode()) % 9000);
        Box box = new Box(String.format("%08X%04X", code, boxes.size() + 1), display, model, region);
        boxes.add(box);
        return box;
    }

    /** Every box of every household, as the home network the box stand-in plays would hold them. */
    public synchronized List<Box> allBoxes() {
        List<Box> all = new ArrayList<Box>();
        for (List<Box> boxes : households.values())
            all.addAll(boxes);
        return all;
    }

    private static String element(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(xml);
        return m.find() ? m.group(1).trim() : "";
    }
}
