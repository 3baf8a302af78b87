/*
 * Works as a SAX handler that turns a response document into a list of SetTopBox objects and also
 * captures an error code, an error message and a cookie string. startElement builds one SetTopBox
 * from the attributes of each profile element and sets a flag when an errorcode, errormsg or sid
 * element opens. characters appends text to whichever fields are flagged, and endElement clears
 * the flag and finishes that value. The box list is static, so every parser instance shares it:
 * the constructor replaces it and the static getters read it. Error code, message and cookie stay
 * per instance.
 */
package com.pelvatix.remote.helper;

import com.pelvatix.remote.model.SetTopBox;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class STBListParser extends DefaultHandler {

	/**
	 * Replaced by each new parser, so getSTBList returns the list of the most recently constructed
	 * parser; after cleanSTBList it returns null until another parser is built.
	 */
	private static ArrayList<SetTopBox> stbList;
	/**
	 * These three flags tell characters which element's text is currently being read.
	 */
	private boolean isErrorCode;
	private boolean isErrorMsg;
	private boolean startSid;
	private int error_code;
	private String error_msg;
	/**
	 * Never cleared, so parseSSOCookie sees the text of every sid element read so far by this
	 * instance.
	 */
	private StringBuffer sid = new StringBuffer();
	private StringBuffer errorCodeText = new StringBuffer();
	private String cookie;

	private static final String PROFILE = "profile";

	private static final String ERROR_CODE = "errorcode";
	private static final String ERROR_MSG = "errormsg";

	public STBListParser() {
		stbList = new ArrayList<SetTopBox>();
	}

	@Override
	public void startDocument() throws SAXException {
	}

	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {
		// Elements are matched on localName, which SAX fills only when the parser is namespace
		// aware.
		if (localName.equals(PROFILE)) {
			SetTopBox stbbox = new SetTopBox();
			int length = atts.getLength();
			for (int i = 0; i < length; i++) {
				// Attribute names must match exactly and in case; unknown attributes are ignored.
				if (atts.getLocalName(i).equals("activated"))
					stbbox.activated = atts.getValue(i).equalsIgnoreCase("true");
				else if (atts.getLocalName(i).equals("regionId"))
					stbbox.regionId = atts.getValue(i);
				else if (atts.getLocalName(i).equals("stbId"))
					stbbox.stbId = atts.getValue(i);
				else if (atts.getLocalName(i).equals("display"))
					stbbox.displayName = atts.getValue(i);
				else if (atts.getLocalName(i).equals("vhoId"))
					stbbox.vhoId = atts.getValue(i);
				else if (atts.getLocalName(i).equals("timeOffset"))
					stbbox.timeOffset = Integer.parseInt(atts.getValue(i));
				else if (atts.getLocalName(i).equals("status"))
					stbbox.status = atts.getValue(i);
				else if (atts.getLocalName(i).equals("circuitId"))
					stbbox.circuitID = atts.getValue(i);
				else if (atts.getLocalName(i).equals("serialNum"))
					stbbox.SerialNum = atts.getValue(i);
				else if (atts.getLocalName(i).equals("deviceModel"))
					stbbox.model = atts.getValue(i);
				else if (atts.getLocalName(i).equals("deviceModelType"))
					stbbox.modelType = atts.getValue(i);
				else if (atts.getLocalName(i).equals("isDvr"))
					stbbox.isDVREnabled = atts.getValue(i).equalsIgnoreCase(
							"True");

			} // end for
			// An empty modelType is derived from isDvr: isDvr="TRUE" gives "DVR", and any other
			// value or no isDvr gives "NonDVR".
			if (stbbox.modelType.length() == 0) {
				if (stbbox.isDVREnabled)
					stbbox.modelType = "DVR";
				else
					stbbox.modelType = "NonDVR";
			}
			// Profiles with an empty regionId are built but not added to the list.
			if (stbbox.regionId.length() > 0)
				stbList.add(stbbox);
		} // end if
		else if (localName.equals(ERROR_CODE)) {
			isErrorCode = true;
			// Cleared here so that text from an earlier errorcode element is not mixed in.
			errorCodeText.setLength(0);
		} else if (localName.equals(ERROR_MSG)) {
			isErrorMsg = true;
			error_msg = "";
		} else if (localName.equals("sid")) {
			startSid = true;
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		// A null array leaves the chunk empty, so nothing is appended.
		String chString = "";
		if (ch != null)
			chString = new String(ch, start, length);
		if (isErrorCode) {
			// SAX may deliver an element's text in several chunks, so the chunks are gathered and
			// parsed when the element closes.
			errorCodeText.append(chString);
		}
		if (isErrorMsg) {
			error_msg = error_msg.concat(chString);
		}
		if (startSid)
			sid.append(chString);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		if (localName.equals(ERROR_CODE)) {
			isErrorCode = false;
			// Trims before parsing, so " 401 " gives 401; empty or non-numeric text throws
			// NumberFormatException.
			error_code = Integer.valueOf(errorCodeText.toString().trim());
		} else if (localName.equals(ERROR_MSG)) {
			isErrorMsg = false;
		} else if (localName.equals("sid")) {
			startSid = false;
			// The cookie is extracted only once the sid element closes, after all of its text
			// chunks have arrived.
			parseSSOCookie(sid.toString());
		}
	}

	/**
	 * Returns 0 when no errorcode element was seen.
	 */
	public int getErrorCode() {
		return error_code;
	}

	public String getErrorMsg() {
		return error_msg;
	}

	public static ArrayList<SetTopBox> getSTBList() {
		return stbList;
	}

	public static void cleanSTBList() {
		stbList = null;
	}

	// Keeps the "dotcomsid" entry of the sid text, up to the next ';'.
	private void parseSSOCookie(String text) {
		if (text.length() == 0)
			return;
		// For example, "a=1;dotcomsid=xy;b=2" gives "dotcomsid=xy", and "dotcomsid=xy" with no ';'
		// keeps the whole rest. Without "dotcomsid" the cookie stays as it was.
		int startIndex = text.indexOf("dotcomsid");
		if (startIndex > -1) {
			String tempString = text.substring(startIndex);
			int endIndex = tempString.indexOf(';');
			if (endIndex < 0 || endIndex > tempString.length())
				endIndex = tempString.length();
			this.cookie = tempString.substring(0, endIndex);
		}
	}

	public String getCookie() {
		return cookie;
	}
}
