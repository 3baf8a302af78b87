/*
 * Base for per-server agents. The static newInstance loads the agent and AuthenticationAware class
 * names configured through Registrar, caches both Class objects and ties an awareness instance to
 * each new agent. The public register, unregister, getInbox and setMessageRead methods ask the
 * subclass for an HttpUriRequest, reject null, run it on a fresh client from HttpClientFactory,
 * and turn the response or failure into a result or a checked exception. Registration state is
 * recorded through GCMRegistrar.setRegisteredOnServer; only register retries, with growing waits.
 */
package com.pelvatix.pushed.api;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.gcm.GCMRegistrar;
import com.pelvatix.mammoth.HttpClientFactory;
import com.pelvatix.util.StreamCopier;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A machine to send and retrieve messages to/from the application server.
 * This class must be extended to process register/unregister and modify 
 * the message content provided to the application.  The <code>register</code>
 * and <code>unregister</code> methods can be called directly as needed but
 * should be expected to be called from the Registrar.
 * </p>
 * This class is back-off aware and will attempt to register up to three
 * times with a random wait in between retries to not cause spikes in the 
 * app server traffic or loading.  Backoff starts between 2s and 3s and
 * doubles on each failure/wait.
 * 
 *
 */

public abstract class AppServerAgent {

	/*
	 * Constants for back-off operation during communication failure with the
	 * application server.
	 */
	private static final int BACKOFF_MILLI_SECONDS = 2000;
	/**
	 * Counts total attempts in register, not extra retries: execute is called at most three times,
	 * with a sleep between attempts.
	 */
	private static final int MAX_RETRIES = 3;
	/**
	 * Shared by all agents; it adds up to 999 ms of jitter to the first backoff.
	 */
	private static final Random random = new Random();
	
	/**
	 * Filled on the first successful Class.forName and reused by every later newInstance call, so
	 * the configured class name is not read again while the cache holds.
	 */
	private static Class<AppServerAgent> agentType = null;
	/**
	 * Cached independently of agentType, so one type can be cached while the other failed to load.
	 */
	private static Class<AuthenticationAware> authType = null;
		
	/**
	 * Set only by newInstance; it stays null for agents created any other way.
	 */
	private AuthenticationAware awareness;

	/**
	 * Creates a new instance of an <code>AppServerAgent</code> specific to the 
	 * implementation settings provided in the application AndroidManifest.xml.
	 * This method is synchronized to protect against multiple thread access
	 * to this method potentially creating many instances.
	 * </p>
	 * Problems loading or instantiating the configured implementation classes
	 * are reported as an {@link AgentInstantiationException}.
	 * 
	 * @param context the application {@link Context}.
	 * @return a new instance of the specified child AppServerAgent class.
	 * @throws AgentInstantiationException thrown if the configured classes
	 * 		could not be loaded or instantiated.
	 */
	public static synchronized AppServerAgent newInstance(Context context) 
			throws AgentInstantiationException {
		
		// Synchronization guards the two static type caches against concurrent first loads; the
		// agent is created first, so when the agent class fails, the awareness class is never
		// read.
		AppServerAgent result = loadAgent(context);
		
		//load the awareness
		result.awareness = loadAwareness(context);	
		
		// A returned agent always has its awareness set, which the staging agent's request
		// builders rely on.
		return result;
	}

	/**
	 * Load the specified {@link AppServerAgent} from the applications AndroidManifest
	 * file.  The loaded type is cached for future instantiations.
	 * 	
	 * @param context the application {@link Context}.
	 * @return returns the loaded AppServerAgent
	 * @throws AgentInstantiationException thrown if anything goes awry during
	 * program operation.
	 */
	@SuppressWarnings("unchecked")
	private static AppServerAgent loadAgent(Context context) 
			throws AgentInstantiationException {
		
		AppServerAgent result = null;		
		try {		
			// The cache is filled only after Class.forName succeeds, so a missing class is looked
			// up again on the next call; an instantiation failure leaves the type cached.
			if(agentType == null) {
				String className = Registrar.getAgentImplementation(context);
				agentType = (Class<AppServerAgent>) Class.forName(className);
				// Class.newInstance needs an accessible no-argument constructor, so subclasses
				// must keep one; otherwise InstantiationException or IllegalAccessException
				// becomes an AgentInstantiationException.
				result = agentType.newInstance();
			} else {
				result = agentType.newInstance(); //type already cached from an earlier call.
			}
		} catch (ClassNotFoundException e) {			
			e.printStackTrace();
			throw new AgentInstantiationException(
					"Configured AppServerAgent implementation type not found");			
		} catch (PackageManager.NameNotFoundException e) {		
			// Registrar reports a missing manifest entry as NameNotFoundException, which is mapped
			// here to its own message.
			e.printStackTrace();
			throw new AgentInstantiationException("Configured AppServerAgent "
					+ "implementation type not found where expected in the manifest");
		} catch (InstantiationException e) {
			e.printStackTrace();
			throw new AgentInstantiationException("Configured AppServerAgent " +
					"implementation type won't instantiate." );
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			throw new AgentInstantiationException("Configured AppServerAgent " +
					"implementation type not allowed to exist");
		}
		// Never null on return: every failure path throws.
		return result;
	}

	/**
	 * Load the specified {@link AuthenticationAware} from the applications AndroidManifest
	 * file.  The loaded type is cached for future instantiations.
	 * 	
	 * @param context the application {@link Context}.
	 * @return returns the loaded AuthenticationAware
	 * @throws AgentInstantiationException thrown if anything goes awry during
	 * program operation.
	 */	
	@SuppressWarnings("unchecked")
	private static AuthenticationAware loadAwareness(Context context) 
			throws AgentInstantiationException {

		AuthenticationAware result;
		try {
			if(authType == null) {				
				// Same lookup and caching as loadAgent, using the authentication class name from
				// Registrar.
				String className = Registrar.getAuthenticationImplementation(context);
				authType = (Class<AuthenticationAware>) Class.forName(className);
				result = authType.newInstance();
			} else {
				result = authType.newInstance();
			}
			return result;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			throw new AgentInstantiationException("Configured AuthenticationAware "
					+ "implementation type not found where expected in the manifest");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			throw new AgentInstantiationException("Configured AuthenticationAware"
					+ " implementation type not found");
		} catch (InstantiationException e) {
			e.printStackTrace();
			throw new AgentInstantiationException("Configured AuthenticationAware " +
					"implementation type won't instantiate." );
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			throw new AgentInstantiationException("Configured AuthenticationAware " +
					"implementation type not allowed to exist");
		}
	}
	
	/**
	 * Retrieve the {@link AuthenticationAware} instance associated with 
	 * this server agent instance.
	 * 
	 * @return the reference to the user information provider instance to
	 * 		call when registering.
	 */
	protected final AuthenticationAware getAwareness() {				
		return this.awareness;
	}
	
	/**
	 * Get the unique device id to associate with push notifications.  
	 * <br/> 
	 * This method wraps the default {@link MigrationDeviceIdStrategy} class.
	 */
	protected final String getDeviceId(Context context) {
		// Final, so subclasses cannot change which strategy supplies the device id.
		return MigrationDeviceIdStrategy.getDeviceId(context);		
	}
	
	/**
	 * Reads this package's versionName from the PackageManager; if the package lookup fails, the
	 * stack trace is printed and "0.9" is returned.
	 */
	protected String getAppVersion(Context context) {		
		PackageManager manager = context.getPackageManager();
		String appVer = "0.9"; //default, just in case package info isn't found... It should be.
		try {
			appVer = manager.getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException ex) {
			ex.printStackTrace();
		}
		
		return appVer;
	}
	
	/**
	 * Registers the specified id with the application server.  This method will attempt to
	 * perform a back-off algorithm to support all apps in case of communication failures.
	 * <p/> 
	 * The
	 * requesting application does not need to worry about back-off logic when calling this
	 * method.
	 * 
	 * @param context the current application context.
	 * @param registrationId the id to associate with the device for push purposes.
	 */
	public void register(Context context, String registrationId) 
			throws RegisterException {
		
		// The base wait is 2000 ms plus 0 to 999 ms of jitter, so the first wait lies between 2000
		// and 2999 ms.
		long backoff = BACKOFF_MILLI_SECONDS + (random.nextInt(1000));			
		HttpUriRequest request = getRegisterRequest(context, registrationId);		
		if(request == null) {
			throw new RegisterException("No app server registration action defined.");
		}
		
		//
		//Alternatively, the backoff code should be made a nicer library with "closures"
		//but Java doesn't support closure objects/semantics.
		//
		HttpResponse result = null;
		// Each attempt uses a new client, and the same request object is executed again on retry.
		for(int i = 0; i < MAX_RETRIES; i++) {
			
			DefaultHttpClient client = HttpClientFactory.newInstance();
			try {
				if(result != null) {
					result = null;
				}
				result = client.execute(request);					
				int statusCode = result.getStatusLine().getStatusCode();		
				// Any status other than 200 throws RegisterException with the status and reason
				// phrase; only a 200 marks the device as registered on the server and returns.
				if(statusCode != HttpStatus.SC_OK) {
					String statusMsg = result.getStatusLine().getReasonPhrase();
					throw new RegisterException(statusCode, statusMsg);
				} else {
					//update application shared preferences.
					GCMRegistrar.setRegisteredOnServer(context, true);
					return;
				}
			} catch (ClientProtocolException e) {				
				e.printStackTrace();
				// Protocol errors are not retried; they abort at once as RegisterException.
				throw new RegisterException(e.getMessage());
			} catch (IOException e) {
				e.printStackTrace();
				// After the third I/O failure the attempts end without sleeping and the failure is
				// thrown as RegisterException, so the registered-on-server flag stays as it was.
				if(i == MAX_RETRIES - 1) {
					throw new RegisterException(e.getMessage());
				}
				try {
		           // An interrupt cuts the wait short, and the loop still goes on to the next
		           // attempt.
		           Thread.sleep(backoff);
				} catch (InterruptedException e1) {
		           //restore the interrupt flag.
		           Thread.currentThread().interrupt();
				}

				// Doubling happens only after a sleep, e.g. a first wait of 2400 ms makes the
				// second 4800 ms; a third wait never occurs because the last failure throws first.
				backoff *= 2;
			} finally {
				if(client != null) {
					client.getConnectionManager().shutdown();
				}				
			}
		} 
		
	}

	/**
	 * Sends the subclass's unregister request once, with no retry. Any completed response,
	 * whatever its status code, clears the registered-on-server flag; protocol and I/O failures
	 * become UnregisterException.
	 */
	public void unregister(Context context, String registrationId) 
			throws UnregisterException {
		
		HttpUriRequest request = getUnregisterRequest(context, registrationId);
		if(request == null) {
			throw new UnregisterException(
					"No appserver unregister implementation found.");
		}
		
		DefaultHttpClient client = HttpClientFactory.newInstance();
		try {
			client.execute(request);					
			//update application shared preferences.
			GCMRegistrar.setRegisteredOnServer(context, false);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			throw new UnregisterException(e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			throw new UnregisterException(e.getMessage());
		} finally {
			client.getConnectionManager().shutdown();
		}
	}
	
	/**
	 * Performs a request to the perspective inbox service for user inbox content.
	 * @param context the current context.
	 * @return an {@link ArrayList} of inbox items for display.
	 */
	public ArrayList<InboxItem> getInbox(Context context) 
			throws InboxFetchException {
		ArrayList<InboxItem> results = new ArrayList<InboxItem>();
		
		HttpUriRequest request = getInboxRequest(context);
		if(request == null) {
			throw new InboxFetchException(
					"No action defined for fetching inbox content.");
		}
		
		DefaultHttpClient client = HttpClientFactory.newInstance();
		try {		
			HttpResponse response = client.execute(request);		
			
			int statusCode = response.getStatusLine().getStatusCode();
			String statusLine = response.getStatusLine().getReasonPhrase();
			
			// Both app server headers are required even on a non-200 response, so a response
			// missing either fails with "Missing expected header." before the HTTP status is
			// checked.
			if(!response.containsHeader(InboxFetchException.ERROR_CODE_HEADER)) {
				throw new InboxFetchException("Missing expected header.");
			}
			if(!response.containsHeader(InboxFetchException.ERROR_MESSAGE_HEADER)) {
				throw new InboxFetchException("Missing expected header.");
			}
			// The code header must be a decimal integer; a non-numeric value throws
			// NumberFormatException, which is not wrapped in InboxFetchException.
			int serverStatusCode = Integer.parseInt(response.getFirstHeader(
					InboxFetchException.ERROR_CODE_HEADER).getValue());
			String serverStatusMessage = response.getFirstHeader(
					InboxFetchException.ERROR_MESSAGE_HEADER).getValue();
			
			// The HTTP status is checked before the app server code, e.g. HTTP 200 with code 0
			// passes, while HTTP 200 with code 5 throws with the message header's text.
			if(statusCode != HttpStatus.SC_OK) {
				throw new InboxFetchException(statusCode, statusLine);			
			} else if(serverStatusCode != InboxFetchException.APPSERVER_STATUS_OK) {
				throw new InboxFetchException(serverStatusCode, serverStatusMessage);
			}
						
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// The whole body is copied into memory before parsing.
			StreamCopier.copy(response.getEntity().getContent(), stream);
			
			// The bytes are decoded with the platform default charset.
			String jsonArrayString = new String(stream.toByteArray());
			JSONObject rootObject = new JSONObject(jsonArrayString);
			// The body must be a JSON object with a Notifications array; a missing array or bad
			// JSON becomes InboxFetchException, and an empty array gives an empty list.
			JSONArray messages = rootObject.getJSONArray("Notifications");
			
			for(int i = 0; i < messages.length(); i++) {
				JSONObject messageObj = messages.getJSONObject(i);
				InboxItem msg = InboxItem.read(messageObj);
				results.add(msg);
			}
					
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			throw new InboxFetchException(e.getMessage());
		}catch (IOException e) {
			e.printStackTrace();
			throw new InboxFetchException(e.getMessage());
		} catch (JSONException e) {
			e.printStackTrace();
			throw new InboxFetchException("Unable to read response from server");
		} finally {
			client.getConnectionManager().shutdown();
		}			
		
		// Items keep the order of the Notifications array.
		return results;
	}

	/**
	 * Sends a notification to the application server indicating that a particular
	 * {@link InboxItem} from the user inbox has been read.
	 *  
	 * @return <code>true</code> if the server response is success and the item 
	 * 		has been marked as read, the server provides a "read" flag for the
	 * 		object.
	 */
	public boolean setMessageRead(Context context, 
			String notificationId, boolean read) 
			throws SetStatusException { 				
		
		HttpUriRequest request = getStatusRequest(context, notificationId, read);
		if(request == null) {
			throw new SetStatusException(
					"No action defined for setting status flag on a message");
		}
		
		DefaultHttpClient client = HttpClientFactory.newInstance();
		try {
			
			HttpResponse response = client.execute(request);			
			int statusCode = response.getStatusLine().getStatusCode();
			String statusLine = response.getStatusLine().getReasonPhrase();
			// Any status but 200 throws with a message like "404 - Not Found"; otherwise true is
			// returned, so false is never returned.
			if(statusCode != HttpStatus.SC_OK){
				throw new SetStatusException(
						String.format("%s - %s", statusCode, statusLine));			
			}			
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			throw new SetStatusException(e.getMessage());			
		} catch (IOException e) {
			e.printStackTrace();
			throw new SetStatusException(e.getMessage());
		} finally {
			client.getConnectionManager().shutdown();
		} 
		
		return true;
	}
	
	/**
	 * Builds the request which registers the device with your application server.
	 * The posted format is up to you for how you interface with your application
	 * server.
	 * 
	 * @param context the current context.
	 * @param pushId the registration id for communication with Google GCM servers.
	 * 
	 * @return the request to submit to your application server signalling that
	 * 		the current user would like to register their device and the
	 * 		associated {@link AppServerAgent#getDeviceId} with your application
	 * 		server.  Returning <code>null</code> makes registration fail with
	 * 		a {@link RegisterException}.
	 */
	protected abstract HttpUriRequest getRegisterRequest(Context context, String pushId) 
			throws RegisterException;

	/**
	 * Builds the request which unregisters the device from your application server.
	 * The posted format is up to you for how you interface with your application
	 * server.
	 * 
	 * @param context the current context.
	 * @param pushId the registration id for communication with Google GCM servers.
	 * 
	 * @return the request to submit to your application server signalling that
	 * 		the current user would like to unregister their device.  Returning
	 * 		<code>null</code> makes unregistration fail with an
	 * 		{@link UnregisterException}.
	 */
	protected abstract HttpUriRequest getUnregisterRequest(Context context, String pushId) 
			throws UnregisterException;

	/**
	 *  Override this method to process the incoming push message content.  You have the ability
	 *  to display a native notification, quietly handle the data, etc.  The messaage processing
	 *  is expected to be non-blocking and should avoid long running calls on the UI or Main app
	 *  thread.  
	 *  
	 *  @param content the intent that woke the application with the appropriate message data.
	 */
	public abstract void processMessage(Context context, Intent content);

	/**
	 * Builds the {@link HttpUriRequest} capable of retrieving inbox messaging for your
	 * application.
	 * 
	 * @return a semi-populated implementation of <code>HttpUriRequest</code> for 
	 * 		retrieval of app server inbox content for display to the user.
	 */
	protected abstract HttpUriRequest getInboxRequest(Context context) 
			throws InboxFetchException;

	/**
	 * Builds the  status request which will set read/unread on a message for
	 * your application server.
	 * 
	 * @param context the calling context to the agent.
	 * @param notificationId the notification identifier for status updating.
	 * @param read <code>true</code> if the object should be marked as read.
	 * 		This only determines the action to take if your application server
	 * 		supports this particular action.  Refer to the documentation for
	 * 		the application-server for details.
	 * 
	 * @return a configured {@link HttpUriRequest} for submission
	 * 		to the application server. 
	 * 
	 * @throws SetStatusException thrown if an exception occurs while building
	 * 		the request.  This is not generated by an response problem from the
	 * 		server.
	 */
	protected abstract HttpUriRequest getStatusRequest(Context context, String notificationId,
			boolean read) throws SetStatusException;

	/**
	 * Return the application id to communicate with your application server with.
	 * This value identifies your application to the Application-Server.
	 * 
	 * @param context the application context.
	 * @return the application identifier which will be used by tracking and your
	 * application server.
	 */
	protected abstract String getAppId(Context context);
}
