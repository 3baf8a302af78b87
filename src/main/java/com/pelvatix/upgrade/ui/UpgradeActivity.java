/*
 * Shows a screen saying an upgrade is required and sends the user to the store listing. On
 * creation it always shows the built-in default message and records a "shown" event. The button
 * records a "clicked" event and then fires a view intent for a market URI. If no installed app can
 * handle that URI, the launch fails and a long toast asks the user to enable the store app.
 */
package com.pelvatix.upgrade.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.pelvatix.oxygen.R;
import com.pelvatix.upgrade.UpgradeMetrics;

/**
 * This activity is displayed when the upgrade is required
 * for the application.
 *
 */
public class UpgradeActivity extends SherlockFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upgrade_activity);
		
		TextView msgView = (TextView) findViewById(R.id.upgrade_msg);
		// The text comes from a string resource, not from any server-supplied message.
		msgView.setText(R.string.default_upgrade_required_msg);
		Button btnUpgrade = (Button) findViewById(R.id.btnUpgrade);

		btnUpgrade.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		        try {
		            // The market scheme is handled by the store app, so without an enabled handler
		            // startActivity throws ActivityNotFoundException.
		            String defaultAction = "market://details?id=com.pelvatix.myfios";

		            Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(defaultAction));
		            
		            // Tracked before startActivity, so the click is counted even when the launch
		            // fails and the toast appears.
		            UpgradeMetrics.trackEvent("UPGRADE_CLICKED", "","");
		            startActivity(intent);
		        } catch (ActivityNotFoundException e) {
		            Toast.makeText(UpgradeActivity.this, 
		            		"Google Play store application is disabled in your device. Please enable the application from the settings -> Application Manager", 
		            		Toast.LENGTH_LONG).show();
		        }
		    }
		});

		// Sent each time onCreate runs, including when the activity is recreated.
		UpgradeMetrics.trackEvent("UPGRADE_REQD_SHOWN", "","");
	}
	
}
