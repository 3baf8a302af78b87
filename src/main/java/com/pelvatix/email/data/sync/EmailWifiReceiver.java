/*
 * Broadcast receiver that starts an email sync once a Wi-Fi state broadcast reports the radio
 * enabled. Before requesting TASK_SYNC_EMAILS it polls ConnectivityManager until an active,
 * connected network appears, and gives up after a fixed number of polls.
 */
package com.pelvatix.email.data.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

import com.pelvatix.email.jibe.EmailTaskContract;
import com.pelvatix.jibe.TaskManager;

public class EmailWifiReceiver  extends BroadcastReceiver
{
	private static final int MAX_RETRY_COUNT=10;
	/**
	 * Poll counter kept on the receiver instance; it only grows, and once it passes
	 * MAX_RETRY_COUNT runSync returns without syncing.
	 */
	private int retryCount=0;
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// A missing extra reads as WIFI_STATE_UNKNOWN and falls to the default case, so no sync
		// starts.
		int wifiValue = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
		switch(wifiValue)
		{
			case WifiManager.WIFI_STATE_ENABLED:
				
				// The wait for a connected network runs off the main thread; the broadcast is
				// kept open until it ends.
				final PendingResult result = goAsync();
				new Thread(new Runnable() {
					public void run() {
						runSync(context);
						result.finish();
					}
				}).start();
				break;
			default:
				break;
		}
		
	}
	
	private void runSync(Context context)
	{
		
		if(context!=null)
		{
			try
			{
				//make sure n/w interfaces and all settings has been done sdk takes 
				//some time to connect check frequently
				ConnectivityManager conMan = (ConnectivityManager)
				context.getSystemService(Context.CONNECTIVITY_SERVICE);
				// Wi-Fi being enabled does not mean a network is connected yet, so the loop waits
				// until the active network reports isConnected().
				while(conMan==null||conMan.getActiveNetworkInfo()==null||!conMan.getActiveNetworkInfo().isConnected() )
				{
					// The post-increment lets counts 0 to 9 pass, so at most 10 sleeps of 500 ms,
					// about 5 seconds, happen before the next failed check returns.
					if(retryCount++<MAX_RETRY_COUNT)
					{
						try
						{
							Thread.sleep(500);
							conMan = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
						}
						catch (InterruptedException e)
						{
							// An interrupted sleep still counts as one retry, and the loop checks
							// again at once.
							e.printStackTrace();
						}
					}
					else
					{
						return;
					}
				}
				
				//now connected
				TaskManager.requestTaskExecution(context,
						EmailTaskContract.TASK_SYNC_EMAILS);
				
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}	
	}
}
