/*
 * Runs a low-priority background thread with its own Looper that moves queued analytics events
 * into the SQLite store and posts them to a server over HTTP. Callers hand batches to
 * enqueuServerTask, which stages them in a shared list under its lock. A task posted to the
 * thread's handler then saves that list and reads either one crash or error event or a batch of
 * ordinary events, which it sends as a LogTask. A 200 response deletes the sent rows, and the
 * listener is told the outcome. Failed posts count toward a limit; once it is reached, sending
 * pauses for a hibernate period.
 */
package com.pelvatix.android.analytics;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

public class NetworkHandlerThread extends Thread
{
	/**
	 * Created inside run on this thread, so posting to it sends work to this thread's message
	 * loop; it stays null until run has executed, so tasks can only be queued after the thread has
	 * started.
	 */
	private Handler handler;
	public final SQLiteStore mSQLStore;
	DefaultHttpClient httpclient;
	/**
	 * Counts posts that threw in a row; any post that gets a response back resets it, whatever its
	 * status, and so does the hibernate timer.
	 */
	private long consecutiveNetworkFailures = 0;
	private boolean hibernating = false;
	/**
	 * Staging list shared between caller threads and the network thread; every access holds its
	 * monitor.
	 */
	private ArrayList<Event> evtTmpHolder = new ArrayList<Event>(40);

	public NetworkHandlerThread(SQLiteStore SQLStore)
	{
		mSQLStore = SQLStore;
		setPriority(Thread.MIN_PRIORITY);
		httpclient = new DefaultHttpClient();
		// Keeps pooled connections alive for the duration set in Track instead of what the
		// server's response headers say.
		httpclient.setKeepAliveStrategy(new ConnectionKeepAliveStrategy()
		{
			@Override
			public long getKeepAliveDuration(HttpResponse response, HttpContext context)
			{
				return Track.KEEP_ALIVE_SERVER_CONNECTION;
			}
		});
	}

	public void run()
	{
		try
		{
			// Looper.prepare must come before the Handler is built so the handler binds to this
			// thread; Looper.loop then blocks, running posted tasks until quit.
			Looper.prepare();
			handler = new Handler();
			Looper.loop();
		}
		catch (Exception ex)
		{
			Helper.L.e("Error while starting network thread", ex);
		}
	}

	public void requestStop()
	{
		// The one-second delay lets tasks already queued ahead of it run before idle connections
		// are closed and the loop quits.
		handler.postDelayed(new Runnable()
		{
			public void run()
			{
				if (httpclient != null)
					httpclient.getConnectionManager().closeIdleConnections(10, TimeUnit.MILLISECONDS);
				Looper.myLooper().quit();
			}
		}, 1000);
	}

	public void enqueuServerTask(final LogTaskCompleteListener listener, ArrayList<Event> newEvents)
	{
		synchronized (evtTmpHolder)
		{
			// If more than 100 events are still staged, they are dropped before the new batch is
			// added, so the list cannot grow without bound when the thread falls behind.
			if (evtTmpHolder.size() > 100)
				evtTmpHolder.clear();

			evtTmpHolder.addAll(newEvents);
		}
		// The caller's list is emptied after its contents are copied, so the caller can keep
		// reusing it.
		newEvents.clear();

		Runnable task = new Runnable()
		{
			public void run()
			{
				try
				{
					// Saving and clearing under one lock keeps events added meanwhile by another
					// caller from being cleared before they are saved.
					synchronized (evtTmpHolder)
					{
						if (evtTmpHolder.size() > 0)
						{
							mSQLStore.save(evtTmpHolder);
							evtTmpHolder.clear();
						}
					}

					if (Helper.isDataConnected() && Track.isServerPushEnabled())
					{
						if (consecutiveNetworkFailures < Track.NETWORK_HIBERNATE_MAX_FAILURES)
						{
							boolean isCrashLog = true;
							// Crash and error events go first, one per task, with isCrashLog true;
							// only if none are stored is a batch of up to MAX_EVENTS_TO_SERVER
							// ordinary events sent.
							ArrayList<Event> events = mSQLStore.peekCrashesOrErrors(1);
							if (events.size() == 0)
							{
								isCrashLog = false;
								events = mSQLStore.peek(Track.MAX_EVENTS_TO_SERVER);
							}

							if (events.size() > 0)
							{
								LogTask task = new LogTask(events, isCrashLog);
								task.mListener = listener;
								// Called directly, not posted, so the send happens inside this
								// task on the network thread.
								task.run();
							}
						}
						else
						{
							// Only one reset timer is scheduled per hibernation; until it fires,
							// each task still saves staged events but sends nothing.
							if (!hibernating)
							{
								hibernating = true;
								handler.postDelayed(new Runnable()
								{
									public void run()
									{
										consecutiveNetworkFailures = 0;
										hibernating = false;
									}
								}, Track.NETWORK_HIBERNATE_PERIOD);
							}
						}
					}
				}
				catch (Exception ex)
				{
					// On any failure the staged list is emptied, so events not yet saved are
					// dropped rather than retried.
					synchronized (evtTmpHolder)
					{
						evtTmpHolder.clear();
					}
					Helper.L.e("Error while enqueuing waiting events.", ex);
				}
			}
		};
		handler.post(task);
	}

	public void enqueuTask(final LogTask task)
	{
		Runnable runner = new Runnable()
		{
			public void run()
			{
				try
				{
					task.run();
				}
				catch (Exception ex)
				{
					Helper.L.e("Error while running task.", ex);
				}
			}
		};
		handler.post(runner);
	}

	/**
	 * Sends one batch of events and removes them from the store on success; it runs on the network
	 * thread and uses the outer httpclient and failure counter.
	 */
	public class LogTask implements Runnable
	{
		private ArrayList<Event> mEvents;
		private boolean mBooleanIsCrashLog = false;
		private String mUrl, mXmlPostData;
		private boolean mTaskSuccess = false;

		public LogTaskCompleteListener mListener;

		public LogTask(ArrayList<Event> events, LogTaskCompleteListener listener)
		{
			mEvents = events;
			mListener = listener;
		}

		public LogTask(ArrayList<Event> events, boolean isCrashLog)
		{
			mEvents = events;
			mBooleanIsCrashLog = isCrashLog;
		}

		public void run()
		{
			try
			{
				// Ordinary events go as XML to the metrics URL; crash logs go to the crash URL as
				// a single CrashLogRequest built from the first event only, and an empty crash
				// list returns without sending.
				if (!mBooleanIsCrashLog)
				{
					mUrl = Track.SERVICE_ROOT + "/xml/async/postmetrics";
					mXmlPostData = Event.toXML(mEvents);
				}
				else
				{
					if (mEvents == null || mEvents.size() < 1)
						return;

					mUrl = Track.CRASH_LOG_URL;
					mXmlPostData = Event.toXML(mEvents);
					mXmlPostData = getCrashLogXml();
				}

				postHttp();

				// Rows are deleted only after an HTTP 200, so a failed post leaves them in the
				// store to be peeked and sent again later.
				if (mTaskSuccess)
					mSQLStore.delete(mEvents);

				if (mListener != null)
					mListener.onCompleteTask(mTaskSuccess, this);
			}
			catch (Exception ex)
			{
				Helper.L.e("unable to log events to server :", ex);
			}
		}

		private void postHttp()
		{
			try
			{
				HttpPost httppost = new HttpPost(mUrl);
				HttpParams params = new BasicHttpParams();
				// Redirects are not followed, so a redirect status reaches the response handler as
				// it is.
				params.setParameter("http.protocol.handle-redirects", false);
				HttpConnectionParams.setConnectionTimeout(params, Track.URL_CON_TIMEOUT);
				HttpConnectionParams.setSoTimeout(params, Track.URL_DATA_TIMEOUT);
				httppost.setParams(params);

				StringEntity entity = new StringEntity(mXmlPostData, "UTF-8");
				entity.setContentType("text/xml");
				httppost.setHeader("Content-Type", "text/xml;charset=UTF-8");
				for (Header h : Track.HTTP_HEADERS)
					httppost.addHeader(h);

				httppost.setEntity(entity);

				ResponseHandler<String> responseHandler = new BasicResponseHandler();

				HttpResponse httpResponse = httpclient.execute(httppost);
				int httpResponseStatus = httpResponse.getStatusLine().getStatusCode();

				// BasicResponseHandler throws for any status of 300 or above, which lands in the
				// catch and counts as a failure; only 2xx statuses reach the check below, and of
				// those only 200 marks success.
				String response = responseHandler.handleResponse(httpResponse);

				if (httpResponseStatus == HttpStatus.SC_OK)
					mTaskSuccess = true;
				else
					Helper.L.e("error response from server:" + response);

				// Any response that did not throw resets the failure streak, even a 2xx other than
				// 200.
				consecutiveNetworkFailures = 0;
			}
			catch (Exception ex)
			{
				// Each exception, whether from connecting, timing out or an error status, adds one
				// toward the hibernate limit.
				consecutiveNetworkFailures++;
				Helper.L.e("unable to log events to server :", ex);
			}
		}

		private String getCrashLogXml()
		{
			Event evt = mEvents.get(0);
			StringBuilder xml = new StringBuilder(800);
			SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
			dateFormat.format(new Date(evt.mTimeStamp));
			// Falls back to the current user id when the event's own is null or empty.
			String userId = (evt.mUserId != null && evt.mUserId.length() > 0) ? evt.mUserId : Helper.getUserId();
			xml.append("<CrashLogRequest><AppID>")
			.append(evt.mAppId)
			.append("</AppID><SSOVersion></SSOVersion><UserID>")
			.append(userId)
			.append("</UserID><AppVersion>")
			.append(Helper.PKG_NAME)
			.append("-")
			.append(evt.mPkgVersion)
			.append("-")
			.append(Track.ENV_NAME)
			.append("</AppVersion><OSType>android</OSType><OSVersion>")
			.append(Build.VERSION.RELEASE)
			.append("</OSVersion><DeviceName></DeviceName><DeviceModel>")
			.append(Helper.DEVICE_MODEL)
			.append("</DeviceModel><DeviceID>")
			.append(Helper.DEVICE_ID)
			.append("</DeviceID><IPAddress></IPAddress><CrashLogType>")
			.append(evt.mLabel)
			.append("</CrashLogType><CrashLog><![CDATA[")
			.append(Helper.getCrashId(evt))
			.append("--")
			.append(evt.mAction)
			.append("--")
			.append(evt.mMessage)
			.append("]]></CrashLog></CrashLogRequest>");
			return xml.toString();
		}
	}

	/**
	 * Called on the network thread after the post of each LogTask that reaches it, with whether
	 * the server answered 200.
	 */
	public interface LogTaskCompleteListener
	{
		public void onCompleteTask(Boolean success, LogTask task);
	}

	public interface NetworkHandlerThreadListener
	{
		public void onNetworkLogUpdate();
	}
}
