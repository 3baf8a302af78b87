/*
 * Broadcasts plain-text lifecycle messages to any receiver registered for DISPLAY_MESSAGE_ACTION,
 * with the text stored under EXTRA_MESSAGE.
 */
package com.pelvatix.pushed.gcm;

import android.content.Context;
import android.content.Intent;

public class LifecycleUtil
{
	public static final String DISPLAY_MESSAGE_ACTION = "com.pelvatix.pushed.gcm.DISPLAY_EVENT";
    public static final String EXTRA_MESSAGE = "lifecycle.msg";
    
    
    /**
    * Notifies UI to display a message.
    *
    * @param context application's context.
    * @param message message to be displayed.
    */
   static void displayMessage(Context context, String message)
   {
       Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
       intent.putExtra(EXTRA_MESSAGE, message);
       // Receivers read the text back with getStringExtra(EXTRA_MESSAGE); if no receiver is
       // registered, nothing happens.
       context.sendBroadcast(intent);
   }
}
