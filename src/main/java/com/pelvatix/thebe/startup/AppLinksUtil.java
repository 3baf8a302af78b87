package com.pelvatix.thebe.startup;

import android.content.Context;
import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;

public class AppLinksUtil {
	// Parse the app links XML resource into a uri -> handler map, returning null on a malformed item or error
	public static HashMap<String, String> getHashMapResource(Context context, int hashMapResId) {
		int eventType = -1;	
		HashMap<String, String> hashMap = null;
		String key = null;
		String value = null;
		// Open up the XML resource
		XmlResourceParser parser = context.getResources().getXml(hashMapResId);
		try {

			eventType = parser.getEventType();

			// Iterate through the resource tags until we're done
			while (eventType != XmlPullParser.END_DOCUMENT) {

				if (eventType == XmlPullParser.START_DOCUMENT) {

				} else if (eventType == XmlPullParser.START_TAG) {

					if (parser.getName().equals("applinks")) {
						hashMap = new HashMap<String, String>();
					}
					else if (parser.getName().equals("item")) {
						key = parser.getAttributeValue(null, "uri");
						value = parser.getAttributeValue(null, "handler");
						if(key == null) {
							parser.close();
							return null;
						}					
					}

				} else if (eventType == XmlPullParser.END_TAG) {
					if (parser.getName().equals("item")) {
						hashMap.put(key, value);
						key = null;
						value = null;
					}
				}

				eventType = parser.next();
			}
		} catch(Exception e) {
			hashMap = null;
			e.printStackTrace();
		} finally {
			parser.close();
		}
		return hashMap;
	}
}
