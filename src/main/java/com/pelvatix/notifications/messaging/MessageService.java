/*
 * Push intent service that hands the events from its PushedIntentService base to an
 * AppServerAgent. Incoming messages go to processMessage. A new registration token is sent to
 * agent.register. On unregistration the base runs first, then agent.unregister. Agent creation,
 * register and unregister failures are logged and tracked, not rethrown, so the service callback
 * always returns normally.
 */
package com.pelvatix.notifications.messaging;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.pelvatix.android.analytics.Track;
import com.pelvatix.pushed.api.AgentInstantiationException;
import com.pelvatix.pushed.api.AppServerAgent;
import com.pelvatix.pushed.api.PushedIntentService;
import com.pelvatix.pushed.api.RegisterException;
import com.pelvatix.pushed.api.UnregisterException;

public class MessageService extends PushedIntentService {

	private static final String TAG = "MessageService";

	@Override
	protected AppServerAgent getAppServerAgent(Context context) throws AgentInstantiationException {
		// A new agent instance is created on each call; no agent is cached across events.
		return AppServerAgent.newInstance(context);
	}

    @Override
    protected void onMessage(Context context, Intent content) {
        try {
            // A failure to create the agent drops the message after logging and tracking it.
            getAppServerAgent(context).processMessage(context, content);
        } catch (AgentInstantiationException e) {
            e.printStackTrace();
            Log.i(TAG, "" + e.getMessage());
            Track.error("VZError", e);
        }
    }

	@Override
	protected void onError(Context context, String errorId) {

		try {
			super.onError(context, errorId);
		} catch (NullPointerException e) {
			// NullPointerException from the base implementation is swallowed
			e.printStackTrace();
		}

	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		try {
			AppServerAgent agent = AppServerAgent.newInstance(context);
			agent.register(context, registrationId);

		} catch (AgentInstantiationException e) {
			e.printStackTrace();
			Log.i(TAG, "" + e.getMessage());
			Track.error("VZError", e);
		} catch (RegisterException e) {
			e.printStackTrace();
			Log.i(TAG, "" + e.getMessage());
			// The server status code from the exception is tracked as a string next to the
			// message.
			Track.event("VZError", e.getMessage(),"Notification_Register_Exception", String.valueOf(e.getAppServerStatusCode()));
		}

	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		// The base handling runs before the server call, and still runs if the agent cannot be
		// created.
		super.onUnregistered(context, registrationId);
		try {
			AppServerAgent agent = AppServerAgent.newInstance(context);
			agent.unregister(context, registrationId);

		} catch (UnregisterException e) {
			e.printStackTrace();
			Log.i(TAG, "" + e.getMessage());
			// Reported without a status code, unlike register failures.
			Track.event("VZError", e.getMessage(),"Notification_Register_Exception", null);
		} catch (AgentInstantiationException e) {
			e.printStackTrace();
			Log.i(TAG, "" + e.getMessage());
			Track.error("VZError", e);
		}

	}
}
