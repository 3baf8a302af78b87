/*
 * Wraps GCMRegistrar for device registration and reads the library's settings from the
 * application's manifest meta-data. The public methods register, check, unregister and release GCM
 * state. The package-private getters look up the service class, agent class, awareness
 * implementation and sender id under the gcm keys. All getters share one meta-data Bundle that is
 * loaded lazily and cached in a static field.
 */
package com.pelvatix.pushed.api;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gcm.GCMRegistrar;

public final class Registrar
{   
   final static String KEY_SERVICE = "gcm.service";
   final static String KEY_SENDER_ID = "gcm.sender_id";
   final static String KEY_AGENT = "gcm.agent";
   final static String KEY_AWARENESS ="gcm.awareness";

   private static Bundle metadata = null;
   
   public static void registerDevice(Context context)
   throws Exception
   {
      // checkDevice runs first, so an unsupported device throws before any registration attempt.
      // register is called only when no registration id is stored yet, so repeat calls on a
      // registered device do nothing.
      GCMRegistrar.checkDevice(context);
      
      String regId = GCMRegistrar.getRegistrationId(context);
      
      if (TextUtils.isEmpty(regId))
      {
         GCMRegistrar.register(context, getSenderId(context));
      }
   }
   
   public static boolean isRegistered(Context context)
   {
      return !(TextUtils.isEmpty(GCMRegistrar.getRegistrationId(context)));
   }
   
   public static void unregisterDevice(Context context)
   {
      GCMRegistrar.unregister(context);
   }
   
   public static void close(Context context)
   {
      GCMRegistrar.onDestroy(context);
   }
     
   /*
    * package-private getters used by the library eco-system of classes
    */
   static String getServiceName(Context context)
   throws PackageManager.NameNotFoundException
   {
      Bundle metadata = getMetadata(context);
      
      return (String)metadata.get(KEY_SERVICE);
   }   
   
   static String getAgentImplementation(Context context) 
   throws PackageManager.NameNotFoundException
   {
      Bundle metadata = getMetadata(context);
      
      return (String)metadata.get(KEY_AGENT);
   }
   
   static String getAuthenticationImplementation(Context context) 
   throws PackageManager.NameNotFoundException
   {
      Bundle metadata = getMetadata(context);
      
      return (String)metadata.get(KEY_AWARENESS);
   }
   
   static String getSenderId(Context context) 
   throws PackageManager.NameNotFoundException
   {
      Bundle metadata = getMetadata(context);
      // A value such as gcm:12345 becomes 12345. Every occurrence of "gcm:" is removed, not only a
      // leading one, and an absent or empty value yields an empty string.
      String senderId = metadata.getString(KEY_SENDER_ID);
      String value = "";
      
      if (!TextUtils.isEmpty(senderId))
            value = senderId.replace("gcm:", "");
            
      return value;
   }
   
   /*
    * helper methods
    */
   private synchronized static Bundle getMetadata(Context context)
   throws PackageManager.NameNotFoundException
   {
      // Synchronized so that concurrent first calls load the Bundle only once. Later calls return
      // the cached Bundle without querying PackageManager again.
      if(metadata == null)
      {
         PackageManager pm = context.getPackageManager();
         String pkg = context.getPackageName();
         ApplicationInfo ai = pm.getApplicationInfo(pkg, PackageManager.GET_META_DATA);
         
         metadata = ai.metaData;
      }
      
      return metadata;
   }
}
