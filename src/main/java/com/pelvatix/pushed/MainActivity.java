/*
 * Shows push lifecycle messages and inbox content as text in one TextView. onCreate binds the view
 * and registers a receiver for the DISPLAY_EVENT broadcast, which appends each message's text.
 * onDestroy removes that receiver and calls Registrar.close, so the two lifecycle methods must
 * stay paired. CheckInboxTask builds an AppServerAgent off the main thread, formats every inbox
 * item into its own buffer and appends that buffer to the view once the work finishes.
 */
package com.pelvatix.pushed;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.pelvatix.pushed.api.AgentInstantiationException;
import com.pelvatix.pushed.api.AppServerAgent;
import com.pelvatix.pushed.api.InboxFetchException;
import com.pelvatix.pushed.api.InboxItem;
import com.pelvatix.pushed.api.Registrar;

import java.util.ArrayList;

public class MainActivity extends Activity {
	TextView textView;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        
        textView = (TextView) findViewById(R.id.content);
        
        //register the lifecycle receiver to get feedback/logging.
        this.registerReceiver(lifecycleReceiver,
        		new IntentFilter("com.pelvatix.pushed.gcm.DISPLAY_EVENT"));        
    }
    
    @Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregistering here matches the registration in onCreate; Android reports a leaked
		// receiver if an activity is destroyed while still registered.
		this.unregisterReceiver(lifecycleReceiver);
		Registrar.close(this);
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_main, menu);
        return true;
    }
    
    public void doClick(View view) {
    	view.getId();
    }
    
    private final BroadcastReceiver lifecycleReceiver 
    	= new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String msg = intent.getStringExtra("lifecycle.msg");
			textView.append(msg);
		}
	};
	
	/**
	 * As an inner class it reads the activity's textView; doInBackground runs off the main thread
	 * and only fills contents, while onPostExecute touches the view on the main thread.
	 */
	class CheckInboxTask extends AsyncTask<Void, Void, Void> {
		private final Context context;
		private final StringBuilder contents;
		
		public CheckInboxTask(Context context) {
			this.context = context;
			this.contents = new StringBuilder();
		}
		
		@Override
		protected void onPreExecute() {
			// Clearing before the background work starts means the output holds only this run's
			// items.
			contents.delete(0, contents.length());
		}
		
		@Override
		protected void onPostExecute(Void result) {
			textView.append(contents.toString());
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			
			try {
				AppServerAgent agent = AppServerAgent.newInstance(context);
				ArrayList<InboxItem> items = agent.getInbox(context);
				
				for(InboxItem item : items) {
					contents.append(
							String.format(
									"msg: %s, code:%s, data:%s, date:%s, id:%s\n\r", 
								item.getMessage(),
								item.getActionCode(),
								item.getData(),
								item.getDate(),
								item.getMessageId()
						)
					);
				}
						
			} catch (InboxFetchException e) {
				// Failures are only logged; items are appended only after getInbox returns, so on
				// any exception the view gets an empty string.
				e.printStackTrace();
			} catch (AgentInstantiationException e) {
				e.printStackTrace();
			}
			return null;
		}
		
	}
}
