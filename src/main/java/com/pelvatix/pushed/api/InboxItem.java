/*
 * Holds one inbox notification that read builds from a JSON object. Each field is filled once and
 * the class has no setters, so the getters return the parsed values unchanged. Top-level keys
 * supply the message text, date, data, status and id. The nested NavigationDetail object supplies
 * the navigation fields, such as app id, action code, both URLs, title and subject line.
 */
package com.pelvatix.pushed.api;

import org.json.JSONException;
import org.json.JSONObject;

public final class InboxItem
{
   private String msg;  
   private boolean read;  
   private String date;  
   private String data;  
   private String msgId;  
   private String type;
   private String url;  
   private String httpurl;
   private String actionCode;  
   private String appId;
   private String imageName;
   private String clickStream; 
   private String title;
   private String subjectLine;
   
   
   public String getMsg()
   {
      return msg;
   }
   public String getMsgId()
   {
      return msgId;
   }
   public String getAppId()
   {
      return appId;
   }
   public String getClickStream()
   {
      return clickStream;
   }
   public String getImageName()
   {
      return imageName;
   }
   public String getSubjectLine()
   {
      return subjectLine;
   }
   public String getTitle()
   {
      return title;
   }
   public String getType()
   {
      return type;
   }
   public String getUrl()
   {
      return url;
   }
   public String getHttpurl()
   {
      return httpurl;
   }
   
    /**
     * Every key except ImageName is fetched with getString, so any such missing key throws JSONException and no partly
     * filled item is returned. A NavigationDetail value that is not an object makes the cast throw
     * ClassCastException.
     */
    static InboxItem read(JSONObject itemObj) throws JSONException
    {
      InboxItem item = new InboxItem();

      item.data = itemObj.getString("Data");
      item.date = itemObj.getString("Date");
      item.msg = itemObj.getString("Message");
      // Only the exact status "U" marks the item unread; any other value, such as "R" or lowercase
      // "u", sets read to true.
      item.read = !itemObj.getString("MessageStatus").equals("U");
      item.msgId = itemObj.getString("NotificationID");
      
      JSONObject js = (JSONObject)itemObj.get("NavigationDetail");
      item.appId=js.getString("AppId");
      item.actionCode=js.getString("ActionCode");
      item.clickStream=js.getString("ClickStream");
      item.subjectLine=js.getString("SubjectLine");
      item.title=js.getString("Title");
      item.imageName=js.optString("ImageName", null);
      item.type=js.getString("Type");
      item.url=js.getString("Url");
      item.httpurl=js.getString("HttpUrl");

      return item;
   }
   public String getActionCode()
   {
      return actionCode;
   }
   public String getData()
   {
      return data;
   }
   public String getDate()
   {
      return date;
   }
   public String getMessage()
   {
      return msg;
   }
   public boolean isRead()
   {
      return read;
   }
   public String getMessageId()
   {
      return msgId;
   }

   
}
