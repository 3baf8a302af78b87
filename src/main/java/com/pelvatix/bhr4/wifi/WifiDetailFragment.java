/*
 * Displays one Wi-Fi radio's SSID, enabled state and password, and lets the user switch the radio
 * on or off or ask to edit it. The frequency comes from the fragment argument. getDataQuery uses
 * it to select the Wifi row on the primary or secondary path with that radioFreq, and BaseFragment
 * supplies that row as modelData and to updateUI. A switch toggle saves the model, queues it with
 * SyncManager, requests the router task and notifies the Router URI. The edit menu item passes
 * modelData's id to the host activity, which has to implement WifiEditListener.
 */
package com.pelvatix.bhr4.wifi;

import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.pelvatix.activeandroid.content.ContentProvider;
import com.pelvatix.bhr4.Bhr4Contracts;
import com.pelvatix.bhr4.Bhr4Metrics;
import com.pelvatix.bhr4.R;
import com.pelvatix.bhr4.common.BaseFragment;
import com.pelvatix.bhr4.models.Router;
import com.pelvatix.bhr4.models.Wifi;
import com.pelvatix.bhr4.tasks.SyncManager;
import com.pelvatix.bhr4.util.AppUtil;
import com.pelvatix.jibe.TaskManager;

public class WifiDetailFragment extends BaseFragment<Wifi> {
	
	private TextView ssid,wifiModeLabel;
	private Switch wifiEnableSwitch;
	private TextView enabledLabel;
	/**
	 * Stays -1 until setupUI reads the argument. After that, 0 means 5.0 GHz and 1 means 2.4 GHz,
	 * which matches the labels and metrics.
	 */
	private int frequencyMode = -1;

	/**
	 * Opens the informational pages in WifiInfoActivity without passing any extras.
	 */
	View.OnClickListener wifiInfoClick = new View.OnClickListener()
	{
        @Override
        public void onClick(View v)
        {
            Bhr4Metrics.trackEvent("Bhr4_MyNetwork_Frequency_Info_Click");
            
            getActivity().startActivity(new Intent(getActivity(), WifiInfoActivity.class));
        }
    };

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		super.onCreateOptionsMenu(menu, menuInflater);
		menuInflater.inflate(R.menu.bhr4_wifidetail, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = false;
		if (item.getItemId() == R.id.menu_edit) {
			if(frequencyMode == 0)
				Bhr4Metrics.trackEvent("Bhr4_5GHz_WIFI_Edit_Click");
			else
				Bhr4Metrics.trackEvent("Bhr4_2.4GHz_WIFI_Edit_Click");
			
			// The cast throws unless the host activity implements WifiEditListener, and the call
			// needs modelData to be loaded already.
			Bhr4Contracts.WifiEditListener wifiEditListener = (Bhr4Contracts.WifiEditListener)getActivity();
			wifiEditListener.onWifiEdit(modelData.getId());
			retVal = true;
		} else {
			// Default case
			retVal = false;
		}
		// Returns true only for the edit item, which leaves every other menu item to other
		// handlers.
		return retVal;
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.bhr4_fragment_wifi_detail;
	}

	@Override
	protected String getTitle() {
		return getString(R.string.title_bhr4_wifi_home_network);
	}

	@Override
	protected void setupUI() {
		ssid = holder.getTextView(R.id.ssid);
		wifiModeLabel = (TextView)holder.getView(R.id.wifi_type);
		wifiEnableSwitch = (Switch)holder.getView(R.id.wifiEnableSwitch);
		enabledLabel = (TextView)holder.getView(R.id.enabledLabel);
		// getArguments must be non-null here. A missing key returns Bundle's default of 0, so the
		// fragment falls back to the 5.0 GHz mode.
		frequencyMode = getArguments().getInt(
				"com.pelvatix.bhr4.extra.wifi_frequency");
		wifiModeLabel.setText(
				frequencyMode == 0 ? "5.0 GHz Internet Access"
				: "2.4 GHz Internet Access");

        holder.getView(R.id.wifiInfo).setOnClickListener(wifiInfoClick);
	}

	@Override
	protected Uri getTaskUri() {
		return Bhr4Contracts.TASK_ROUTER;
	}

	@Override
	protected int getLoaderId() {
		return WifiDetailFragment.class.hashCode();
	}

	@Override
	protected Class getDataClass() {
		return Wifi.class;
	}

	@Override
	protected String getDataQuery() {
		// For example, frequencyMode 1 produces "(pathID='primary' or pathID='secondary') and
		// radioFreq=1"; before setupUI runs it would use radioFreq=-1.
		return "(pathID='primary' or pathID='secondary') and radioFreq=" + frequencyMode;
	}
	
	/**
	 * Records the metric, persists the new flag, refreshes the label, then queues the model for
	 * sync and requests the router task. It notifies the Router URI and finally fills "enable" or
	 * "disable" into the status message format.
	 */
	private void updateEnableState(boolean enable)
	{
		if(frequencyMode == 1)
			Bhr4Metrics.trackEvent("Bhr4_2.4GHz_WIFI_Enabled_Click");
		else
			Bhr4Metrics.trackEvent("Bhr4_5GHz_WIFI_Enabled_Click");

        modelData.enabled = enable;
        modelData.save();
        enabledLabel.setText(enable ? "Enabled" : "Disabled");
        enabledLabel.setEnabled(enable);
        SyncManager.doUpdate(modelData);
        TaskManager.requestTaskExecution(getActivity(), Bhr4Contracts.TASK_ROUTER);
        getActivity().getContentResolver().notifyChange(ContentProvider.createUri(Router.class), null);
        AppUtil.showInfoAlert(getActivity(), "Info", String.format(getString(R.string.bhr4_wifi_status_change_msg), enable ? "enable" : "disable"));
    }

	@Override
	protected void updateUI(Wifi wifi) {
		ssid.setText(wifi.ssid);
		// The listener is detached while the switch is set from loaded data; otherwise setChecked
		// would call updateEnableState and save, sync and show an alert with no user action.
		wifiEnableSwitch.setOnCheckedChangeListener(null);
		if(wifi.enabled)
			wifiEnableSwitch.setChecked(true);
		else
			wifiEnableSwitch.setChecked(false);
		// The listener is reattached only after the state is set, so only later user toggles reach
		// updateEnableState.
		wifiEnableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                updateEnableState(isChecked);
            }
        });
		
		enabledLabel.setText(wifi.enabled ? "Enabled" : "Disabled");
		enabledLabel.setEnabled(wifi.enabled);
		if (wifi.getSecurityModeIndex() == -1) {
			// no known security mode, nothing to show
			holder.getView(R.id.passwordLayout).setVisibility(View.GONE);
		} else {
			holder.getView(R.id.passwordLayout).setVisibility(View.VISIBLE);
			holder.getTextView(R.id.password).setText(wifi.getPassword());
		}
	}
}
