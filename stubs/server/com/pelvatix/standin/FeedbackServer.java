/*
 * Stand-in for the feedback service, a route of MiscServer on 18019 (AppConfig.feedback_url):
 * rating/jibe/RatingUnit POSTs a FeedbackRequest XML
 * (text/xml) with the user, device, stars, effort, recommendation and comment. The server keeps
 * each feedback by user id and answers with its number, or 400 when the XML is not a
 * FeedbackRequest. The app ignores the answer.
 */
package com.pelvatix.standin;

import com.pelvatix.standin.StandIn.Reply;
import com.pelvatix.standin.StandIn.Request;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class FeedbackServer implements MiscServer.Route {

    /** Every feedback received, in order; each is the request's fields by element name. */
    public final List<Map<String, String>> received = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    /** The feedback received from this user, oldest first. */
    public List<Map<String, String>> from(String userId) {
        List<Map<String, String>> found = new ArrayList<Map<String, String>>();
        synchronized (received) {
            for (Map<String, String> feedback : received)
                if (userId.equals(feedback.get("UserID")))
                    found.add(feedback);
        }
        return found;
    }

    @Override
    public Reply answer(Request request) throws Exception {
        if (!request.path.equals("/feedback") || !request.method.equals("POST"))
            return Reply.text(404, "no such page: " + request.path);
        Element root;
        try {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(request.body.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        } catch (Exception e) {
            return Reply.text(400, "not XML: " + e.getMessage());
        }
        if (!root.getTagName().equals("FeedbackRequest"))
            return Reply.text(400, "expected a FeedbackRequest, got " + root.getTagName());
        Map<String, String> feedback = new LinkedHashMap<String, String>();
        for (Node child = root.getFirstChild(); child != null; child = child.getNextSibling())
            if (child instanceof Element)
                feedback.put(child.getNodeName(), child.getTextContent());
        int number;
        synchronized (received) {
            received.add(feedback);
            number = received.size();
        }
        return Reply.xml("<FeedbackResponse><StatusCode>0</StatusCode><FeedbackID>" + number + "</FeedbackID></FeedbackResponse>");
    }
}
