/*
 * Receives GCM broadcasts and decides which intent service class handles them, using the name
 * stored in the app's meta-data.
 */
package com.pelvatix.pushed.api;

import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.gcm.GCMBroadcastReceiver;

/*
 * the purpose of this class is to override the service name, which is read from the
 * application's metadata instead of being derived from the receiver's package.
 */
public class PushedBroadcastReceiver
extends GCMBroadcastReceiver
{
   @Override
   protected String getGCMIntentServiceClassName(Context context)
   {
      String service;
      
      try
      {
         service = Registrar.getServiceName(context);
      }
      catch (PackageManager.NameNotFoundException e)
      {
         e.printStackTrace();
         service = super.getGCMIntentServiceClassName(context);
      }
      
      return service;
   }
}
