/*
 * Holds one analytics event and turns a list of events into one METRICS XML document. Each event
 * copies the current session, package version and user id from Helper when it is built. toXML
 * writes one SESSION element whose attributes come from the first event and Helper, then one EVENT
 * element per event. A single static serializer and writer are reused for every call.
 */
package com.pelvatix.android.analytics;

import android.os.Build;
import android.util.Xml;

import java.io.IOException;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.xmlpull.v1.XmlSerializer;

public class Event
{
	public static String TYPE_USER_ACTION = "UA";

	public static String TYPE_VIEW = "VIEW";

	public static String TYPE_SYSTEM_LOG = "LOG";

	public static String TYPE_APP_ERROR = "APP_ERROR";

	static String LABEL_CRASH = "APP_CRASH";

	static String LABEL_ERROR = "APP_ERROR";

	public static String ACTION_START = "START";

	public static String ACTION_PAUSE = "PAUSE";

	public static String ACTION_RESUME = "RESUME";

	public static String ACTION_STOP = "STOP";

	/**
	 * Shared formatter for the CTS attribute of each EVENT; it uses the device's local time zone.
	 */
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");

	private static final XmlSerializer xmlSer = Xml.newSerializer();

	/**
	 * Created lazily by initSerializer and then reused; toXML reads its result from here.
	 */
	private static StringWriter writer = null;

	private static final Object syncObj = new Object();

	public int mId;

	public String mSessionId;

	public String mSessionStartTime;

	public String mType;

	public String mAction;

	public String mLabel;

	public String mValue;

	public long mTimeStamp;

	public String mMessage;  //This has to be per event.  Not as static value of type.

	public int mAppId;

	public String mUserId;

	public String mPkgVersion;
	
	/**
	 * Sets only the time stamp; session, version and user fields stay null unless assigned by the
	 * caller.
	 */
	public Event()
	{
		mTimeStamp = System.currentTimeMillis();
	}

	public Event(String aType, String aLabel, String aAction)
	{
		mType = aType;
		mLabel = aLabel;
		mAction = aAction;
		init();
	}

	public Event(String aType, String aLabel, String aAction, String aMessage)
	{
		mType = aType;
		mLabel = aLabel;
		mAction = aAction;
		mMessage = aMessage;
		init();
	}

	/**
	 * The session values are copied at construction, so a later Helper.reInitSession does not
	 * change events already built.
	 */
	private void init()
	{
		mTimeStamp = System.currentTimeMillis();
		mSessionId = Helper.SESSION_ID;
		mSessionStartTime = Helper.SESSION_START_TIME;
		mPkgVersion = Helper.PKG_VERSION;
		mUserId = Helper.getUserId();
	}

	/**
	 * Creates the writer and binds it to the serializer once, then empties its buffer on every
	 * call so each toXML result holds only the current document.
	 */
	private static void initSerializer() throws IllegalArgumentException, IllegalStateException,
			IOException
	{
		if (null == writer)
		{
			synchronized (syncObj)
			{
				if (null == writer)
				{
					writer = new StringWriter();
					xmlSer.setOutput(writer);
				}
			}
		}
		writer.getBuffer().setLength(0);
	}

	/**
	 * Synchronized on the class because every call writes through the same serializer and writer.
	 * An empty list makes metrics.get(0) throw; the catch logs it and the method returns null, as
	 * it does on any serializer error.
	 */
	public synchronized static String toXML(ArrayList<Event> metrics)
	{
		String ret=null;
		try
		{
			Iterator<Event> iter = metrics.iterator();

			initSerializer();

			xmlSer.startDocument("", false);
			xmlSer.startTag("", "METRICS");
			xmlSer.attribute("", "VER", "1.3");
			xmlSer.startTag("", "SESSION");
			// Session-level attributes are taken from the first event only; later events are
			// assumed to share its session.
			xmlSer.attribute("", "ID", metrics.get(0).mSessionId);
			xmlSer.attribute("", "CTS", metrics.get(0).mSessionStartTime);
			xmlSer.attribute("", "AID", metrics.get(0).mAppId + "");
			xmlSer.attribute("", "PID", Helper.PLATFORM_ID);
			xmlSer.attribute("", "OS", android.os.Build.VERSION.RELEASE);
			xmlSer.attribute("", "MDL", Helper.DEVICE_MODEL);
			xmlSer.attribute("", "AVER", Helper.PKG_NAME_SHORT + "-" + metrics.get(0).mPkgVersion);
			xmlSer.attribute("", "PROV", Helper.CARRIER_NAME);
			xmlSer.attribute("", "UDID", Helper.getDeviceId());
			xmlSer.attribute("", "UID", metrics.get(0).mUserId);

			Event evt;
			while (iter.hasNext())
			{
				evt = iter.next();
				serializeSingleEvent(xmlSer, evt);

			}
			xmlSer.endTag("", "SESSION");

			xmlSer.endTag("", "METRICS");

			xmlSer.endDocument();
			// Drops the first 50 characters of the output before it is returned.
			writer.getBuffer().delete(0, 50);
			ret=writer.toString();
		}
		catch (Exception ex)
		{
			Helper.L.e("failed to serialized event.", ex);
		}
		return ret;
	}

	private static void serializeSingleEvent(XmlSerializer xmls, Event event)
			throws IllegalArgumentException, IllegalStateException, IOException
	{
		// For example a time stamp of 0 ms renders as 01/01/1970 00:00:00 on a device set to UTC.
		String timeStamp = dateFormat.format(new Date(event.mTimeStamp));
		xmls.startTag("", "EVENT");
		writeAttrib(xmls, "ID", Integer.toString(event.mId));
		writeAttrib(xmls, "CTS", timeStamp);
		writeAttrib(xmls, "CAT", event.mType);
		writeAttrib(xmls, "ACT", event.mAction);
		writeAttrib(xmls, "LBL", event.mLabel);
		writeAttrib(xmls, "VAL", event.mValue);
		writeAttrib(xmls, "SRC", "3");

		xmls.endTag("", "EVENT");
	}

	/**
	 * Writes a child element holding the text, or nothing when the value is null.
	 */
	private static void writeElement(XmlSerializer xmls, String tagName, String value)
			throws IllegalArgumentException, IllegalStateException, IOException
	{
		if (value != null)
		{
			xmls.startTag("", tagName);
			xmls.text(value);
			xmls.endTag("", tagName);
		}
	}

	/**
	 * Null values are left out, so an event with no label or value simply has no LBL or VAL
	 * attribute.
	 */
	private static void writeAttrib(XmlSerializer xmls, String tagName, String value)
			throws IllegalArgumentException, IllegalStateException, IOException
	{
		if (value != null)
		{
			xmls.attribute("", tagName, value);
		}
	}
}
