/*
 * Collects application and device details plus a logcat dump into a text view, and can share that
 * text through the system chooser. The number of log lines comes from the no_of_log_lines string
 * array, chosen with a spinner and held in `lines`. Collection runs in a background CollectLogTask
 * whose onPostExecute replaces the text view's content. A collection starts on every resume, on
 * each spinner change and on the refresh menu item. The send menu item starts a task that shares
 * whatever text is currently shown.
 */
package com.pelvatix.thebe.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.pelvatix.oxygen.R;
import com.pelvatix.thebe.ThebeApplication;
import com.pelvatix.thebe.util.AppUtil;
import com.pelvatix.util.DeviceIdentity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class LogCollectorActivity extends AppBaseActivity {
	
	private TextView logData;
	private TextView header;
	/**
	 * Entries come from the no_of_log_lines resource. An entry equal to "All", ignoring case,
	 * means no line limit; any other entry is passed to logcat verbatim after -t.
	 */
	private String[] linesSelectionOptions= null;
	private String lines;
	
	/**
	 * Also used to find the old option's text inside the header when it is replaced.
	 */
	private int lastSelectedOptionIndex;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.log_collector_screen);
		this.logData= (TextView) findViewById(R.id.log_data_field);
		this.header= (TextView) findViewById(R.id.log_screen_header);
		
		linesSelectionOptions=getResources().getStringArray(R.array.no_of_log_lines);
		// The first entry is the default, matching the spinner's starting position 0. The
		// spinner's initial callback for position 0 therefore fails the change check and does not
		// trigger a second collection besides the one in onResume.
		lines=linesSelectionOptions[0];
		lastSelectedOptionIndex=0;

		final Spinner spinner = (Spinner) findViewById(R.id.logs_line_selector);
		
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,R.array.no_of_log_lines, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {


			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				System.out.println("\n\n Printing the values"+parent+"   "+view+"   "+position+"   "+id+"\n\n");
				if(position!=lastSelectedOptionIndex && position <= linesSelectionOptions.length){

					lines=linesSelectionOptions[position];
					// Works only if the header already contains the previous option's text. For
					// example, moving from "100" to "500" rewrites "Last 100 lines" as "Last 500
					// lines".
					header.setText(((String)header.getText()).replace(linesSelectionOptions[lastSelectedOptionIndex], lines));

					lastSelectedOptionIndex=position;
					// A placeholder is shown until the task's onPostExecute overwrites it.
					logData.setText("Retrieving System Logs... Please wait");
					new CollectLogTask().execute();

				}

			}


			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});


	}

	@Override
	protected void onResume() {
		super.onResume();

		// Re-collects on every return to the screen, so the log shown is fresh each time.
		new CollectLogTask().execute();
	}
	
	


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater=getSupportMenuInflater();
		inflater.inflate(R.menu.logcollector_menu, menu);
		return true;
	}
	
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean result=true;
		switch(item.getItemId()){
		case com.pelvatix.bhr4.R.id.menu_refresh:
			// Refresh shows the placeholder and then runs the same collection as a resume.
			logData.setText("Retrieving System Logs... Please wait");
			new CollectLogTask().execute();
			break;
		case R.id.menu_send_email:
			new SendingEmailTask().execute();
			break;
			// Other items fall through to the base class, which handles the Up button.
			default: result= super.onMenuItemSelected(featureId, item);
		}

		return result;
	}

	/*
	 *  Task to share the System Logs via email or another app.
	 * */
	private class SendingEmailTask extends AsyncTask{
		@Override
		protected String doInBackground(Object...params){
			String result="";
			try{
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, logData.getText());
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Android System Logs");
				startActivity(Intent.createChooser(sendIntent, "Share Logs Via"));
				result = "Success";
			}catch(Exception e){
				System.out.println("\n\n *********LOG COLLECTOR -------- ERROR IN SendMail"+e);
				result="Failure --> "+e;
			}
			return result;
		}
	}

	private class CollectLogTask extends AsyncTask{
		@Override
		protected StringBuilder doInBackground(Object... params) {
			StringBuilder log= new StringBuilder();
			addDeviceAndApplicationDetails(log);
			int lineCount=0;
			Process process = null;
			BufferedReader bufferedReader = null;
			try {
				StringBuilder requestString= new StringBuilder("logcat -d ");
				if (!lines.equalsIgnoreCase("All")){
					// For example, with lines set to "200" the command becomes "logcat -d -t 200",
					// which keeps only the newest 200 entries.
					requestString.append("-t "+lines);
				}
				process = Runtime.getRuntime().exec(requestString.toString());
				bufferedReader = new BufferedReader(
						new InputStreamReader(process.getInputStream()));
				String line;
			
				while ((line = bufferedReader.readLine()) != null) {
					log.append("*****");
					log.append(line);
					log.append("\n");
					lineCount++;
				}
				
			} catch (IOException e) {
				System.out.println("\n\n *********LOG COLLECTOR-------------------- : ERROR OCCURED "+e);
			} finally {
				if (bufferedReader != null) {
					try {
						bufferedReader.close();
					} catch (IOException e) {
						System.out.println("\n\n *********LOG COLLECTOR-------------------- : ERROR OCCURED "+e);
					}
				}
				if (process != null) {
					process.destroy();
				}
			}
			// The total is appended even after a read error, so a count of 0 shows that logcat
			// produced nothing.
			log.append("*******TOTAL NO. OF LINES CAPTURED --"+lineCount);
			return log;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			if(result!=null){
				if( result instanceof StringBuilder){
					StringBuilder log= (StringBuilder)result;
					System.out.println("\n *********LOG COLLECTOR-------------------- DATA LENGTH IS--> "+log.length());
					// The whole text is replaced on the UI thread, including the device header
					// built in the background.
					logData.setText(log.toString());
				}
			}else{
				logData.setText("Unable to fetch system(adb) logs");
			}
			
		}

	}

	/**
	 * Appends labelled lines for the package, app version, environment, app id, SSO user, OS and
	 * device identity, then a blank line. It runs inside CollectLogTask, so it executes on the
	 * background thread.
	 */
	private void addDeviceAndApplicationDetails(StringBuilder log) {
		log.append("****** Application Details *******\n");
		
		log.append("*Package - "+ ThebeApplication.getContext().getPackageName() +" \n");
		log.append("*App Version - "+ AppUtil.getAppVersion() +" \n");
		log.append("*Environment - "+ AppUtil.getAppEnv() +" \n");
		log.append("*AppId - "+ ThebeApplication.APPLICATION_ID +" \n");
		log.append("*User Name - "+ getUserId_2() +" \n");
		log.append("*OS Type - "+ DeviceIdentity.getOSType() +" \n");
		log.append("*OS Version - "+ DeviceIdentity.getOSVersion() +" \n");
		log.append("*OS Manufacturer - "+ DeviceIdentity.getManufactureName() +" \n");
		log.append("*Device Model - "+ DeviceIdentity.getModel() +" \n");
		log.append("*Device Id - "+ DeviceIdentity.getId(this) +" \n\n");
		
	
	}
	
}
