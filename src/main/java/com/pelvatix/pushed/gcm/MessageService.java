/*
 * Concrete GCM service that gets its agent from AppServerAgent.newInstance. On errors it logs
 * through the base class and also broadcasts the same readable text through LifecycleUtil, so a
 * screen can show it.
 */
package com.pelvatix.pushed.gcm;

import android.content.Context;

import com.pelvatix.pushed.api.AgentInstantiationException;
import com.pelvatix.pushed.api.AppServerAgent;
import com.pelvatix.pushed.api.PushedIntentService;

public class MessageService 
extends PushedIntentService
{  
   @Override
   protected AppServerAgent getAppServerAgent(Context context)
   throws AgentInstantiationException
   {
      // The base class calls this on every callback, so a new agent is requested each time.
      return AppServerAgent.newInstance(context);
   }
   
   
   @Override
   protected void onError(Context context, String errorId)
   {
      // The base call logs first; this method then maps the same six error ids to broadcast text.
      // An unknown id produces neither a log line nor a broadcast.
      super.onError(context, errorId);
      
      if(errorId.equals("ACCOUNT_MISSING")){
         LifecycleUtil.displayMessage(context, "User is missing a google account.");
      }
      else if(errorId.equals("AUTHENTICATION_FAILED")){
         LifecycleUtil.displayMessage(context, "User has a google account on device but needs to re-authenticate.");
      }
      else if(errorId.equals("INVALID_PARAMETERS")){
         LifecycleUtil.displayMessage(context, "request sent by the device doesn't contain the expected parameters and/or the device doesn't support GCM");
      }
      else if(errorId.equals("INVALID_SENDER")){
         LifecycleUtil.displayMessage(context, "SENDER_ID isn't correct");
      }
      else if(errorId.equals("PHONE_REGISTRATION_ERROR")){
         LifecycleUtil.displayMessage(context, "incorrect phone registration with google. device doesn't support GCM");
      }
      else if(errorId.equals("SERVICE_NOT_AVAILABLE")){
         LifecycleUtil.displayMessage(context, "might be able to retry what was attempted");
      }
   }

}
