/*
 * SAX handler that builds AppItem objects from the app list XML. onStartElement opens a new item
 * at each item tag. onEndElement copies the text of each closing child element into the current
 * item and adds the item to the list when item closes. The imagebaseUri value is kept and prefixed
 * to each icon value read after it.
 */
package com.pelvatix.util.apps;

import com.pelvatix.util.BaseParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

class AppParser extends BaseParser
{
  private AppItem current;
  public ArrayList<AppItem> list = new ArrayList<AppItem>();
  private String imageBase;

  public static ArrayList<AppItem> parseStream(InputStream stream)
    throws IOException, SAXException, ParserConfigurationException
  {
    AppParser parser = new AppParser();
    parser.parse(stream);
    return parser.list;
  }

  public void onEndElement(String uri, String localName, String qName, String value)
  {
    // Checked before the null test, so a base URI given before any item is still captured.
    if (localName.equals("imagebaseUri"))
      imageBase = value;
    // Closing elements seen before the first item opens are ignored.
    if (current == null)
      return;
    // The same object stays in current after being added, until the next item tag replaces it.
    if (localName.equals("item"))
      list.add(current);
    else if (localName.equals("title"))
      current.title = value;
    else if (localName.equals("icon"))
      current.iconUrl = (imageBase + value);
    else if (localName.equals("description"))
      current.description = value;
    else if (localName.equals("appId"))
      current.appId = value;
    else if (localName.equals("alert"))
      current.alert = value;
    else if (localName.equals("version"))
      try
      {
        // A value that does not parse as an int is stored as 0 instead of failing the whole list.
        current.version = Integer.parseInt(value);
      }
      catch (Exception e)
      {
        current.version = 0;
      }
    else if (localName.equals("minVersion"))
      try
      {
        current.minVersion = Integer.parseInt(value);
      }
      catch (Exception e)
      {
        current.minVersion = 0;
      }
    else if (localName.equals("requiredMsg"))
      current.requiredMsg = value;
    else if (localName.equals("optionalMsg"))
      current.optionalMsg = value;
    else if (localName.equals("notificationUrl"))
      current.notificationUrl = value;
    else if (localName.equals("storeUrl"))
      current.storeUrl = value;
  }

  public void onStartElement(String uri, String localName, String qName, Attributes attributes)
  {
    if (localName.equals("item"))
      current = new AppItem();
  }
}
