package com.pelvatix.ads;

import com.pelvatix.util.BaseParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

class AdParser extends BaseParser {
	/** Item list */
	public ArrayList<AdItem> list = new ArrayList<AdItem>();

	/** Current item being parsed */
	private AdItem current;

	/** Small method to parse the stream and return the list */
	public static ArrayList<AdItem> parseStream(InputStream stream)
			throws IOException, SAXException, ParserConfigurationException {
		AdParser parser = new AdParser();
		parser.parse(stream);
		return parser.list;
	}

	// set events here
	@Override
	public void onStartElement(String uri, String localName, String qName,
			Attributes attributes) {
		if (localName.equals("item"))
			current = new AdItem();// new item
	}

	@Override
	public void onEndElement(String uri, String localName, String qName,
			String value) {
		if (localName.equals("item")) {
			list.add(current); // add to list
		} else if (localName.equals("smallImg")) {
			current.imgUrl = value;
		} else if (localName.equals("webUri")) { // webView uri
			current.webUrl = value;
		}
	}
}
