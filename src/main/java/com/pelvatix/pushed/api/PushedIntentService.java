/*
 * Base service that takes GCM callbacks and hands registration, unregistration and incoming
 * messages to an AppServerAgent. The agent comes from the subclass's getAppServerAgent, which is
 * called once per callback. The sender id is read from the app's meta-data through Registrar.
 * Every failure is logged or printed and then swallowed, so no callback throws back into the GCM
 * base class. This covers a null agent, an agent that cannot be created, and a register or
 * unregister error.
 */
package com.pelvatix.pushed.api;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

/*
 * base GCM service that forwards GCM events to the app server agent
 */
public abstract class PushedIntentService
extends GCMBaseIntentService
{
   private static final String TAG = "PushedIntentService";
   
   @Override
   protected String[] getSenderIds(Context context)
   {
      // Always returns a one-element array; if the meta-data lookup throws, that element stays
      // null.
      String []senderIds = new String[1];
      
      try
      {
         String id = Registrar.getSenderId(context);
         senderIds[0] = id;
      }
      catch (PackageManager.NameNotFoundException e)
      {
         e.printStackTrace();
      }
      
      return senderIds;
   }
   
   /**
    * Called again in every callback, so any caching of the agent is up to the subclass. A null
    * result is allowed and only leads to a log line.
    */
   protected abstract AppServerAgent getAppServerAgent(Context context) throws AgentInstantiationException;
   
   @Override
   protected void onError(Context context, String errorId)
   {
      // Only logs. Error ids outside these six are ignored without output, and MessageService
      // calls this before adding its own broadcast.
      if(errorId.equals("ACCOUNT_MISSING")){
         // User is missing a google account.
         Log.d(TAG, "User is missing a google account.");
      }
      else if(errorId.equals("AUTHENTICATION_FAILED")){
         // User has a google account on device but needs to re-authenticate.
         Log.d(TAG, "User has a google account on device but needs to re-authenticate.");
      }
      else if(errorId.equals("INVALID_PARAMETERS")){
         // request sent by the device doesn't contain the expected parameters 
         // and/or the device doesn't support GCM
         Log.d(TAG, "request sent by the device doesn't contain the expected parameters and/or the device doesn't support GCM");
      }
      else if(errorId.equals("INVALID_SENDER")){
         // SENDER_ID isn't correct
         Log.d(TAG, "SENDER_ID isn't correct");
      }
      else if(errorId.equals("PHONE_REGISTRATION_ERROR")){
         // incorrect phone registration with google. device doesn't support GCM
         Log.d(TAG, "incorrect phone registration with google. device doesn't support GCM");
      }
      else if(errorId.equals("SERVICE_NOT_AVAILABLE")){
         // might be able to retry what was attempted
         Log.d(TAG, "might be able to retry what was attempted");
      }
   }

   @Override
   protected void onMessage(Context context, Intent intent)
   {
      try
      {
         // The intent is passed to the agent untouched; reading its payload is left entirely to
         // the agent.
         AppServerAgent agent = getAppServerAgent(context);
         
         if (agent != null)
         {
            agent.processMessage(context, intent);
         }
         else
         {
            Log.d(TAG, "Message received from GCM but unable to to process it because AppServer agent is null");
         }
      }
      catch (AgentInstantiationException aie)
      {
         aie.printStackTrace();
      }
   }

   @Override
   protected void onRegistered(Context context, String id)
   {
      try
      {
         AppServerAgent agent = getAppServerAgent(context);

         if (agent != null)
         {
            // The registration id GCM just issued is handed to the agent for the app server. A
            // RegisterException is only printed, so nothing here retries a failed server
            // registration.
            agent.register(context, id);
         }
         else
         {
            Log.d(TAG, "AppServer registration not attempted because AppServer agent is null");
         }
      }
      catch (AgentInstantiationException aie)
      {
         aie.printStackTrace();
      }
      catch (RegisterException re)
      {
         re.printStackTrace();
      }
   }

   @Override
   protected void onUnregistered(Context context, String id)
   {
      try
      {
         AppServerAgent agent = getAppServerAgent(context);

         if (agent != null)
         {
            // The id being dropped goes to the agent; an UnregisterException is printed and not
            // retried.
            agent.unregister(context, id);
         }
         else
         {
            Log.d(TAG, "AppServer unregistration not attempted because AppServer agent is null");
         }
      }
      catch (AgentInstantiationException aie)
      {
         aie.printStackTrace();
      }
      catch (UnregisterException ue)
      {
         ue.printStackTrace();
      }
   }
}
