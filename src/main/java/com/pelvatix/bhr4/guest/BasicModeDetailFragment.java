/*
 * Shows the basic guest network, which is the Wifi row with pathID guest1, and lets the user turn
 * it on or off. Each load builds a WifiStateManager from the row and fills in the switch, name,
 * password and status label. The switch listener then routes changes through that manager. The
 * edit menu item hands control to the host activity, which must implement BasicModeEditListener.
 */
package com.pelvatix.bhr4.guest;

import android.net.Uri;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.pelvatix.bhr4.Bhr4Contracts;
import com.pelvatix.bhr4.Bhr4Metrics;
import com.pelvatix.bhr4.R;
import com.pelvatix.bhr4.common.BaseFragment;
import com.pelvatix.bhr4.models.Wifi;
import com.pelvatix.bhr4.util.AppUtil;
import com.pelvatix.bhr4.wifi.WifiStateManager;

public class BasicModeDetailFragment extends BaseFragment<Wifi> {

	Switch guestWifiModeSwitch;
	private TextView enabledLabel;
	WifiStateManager sMgr;

	/**
	 * Turning the network on is refused while no basic-mode password is set: an alert is shown and
	 * the switch is flipped back. The listener does nothing until the first load has created sMgr.
	 */
	CompoundButton.OnCheckedChangeListener ccListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton compoundButton, boolean value) {
			if (sMgr != null) {
				if (value && !sMgr.isGuestBasicModePasswordSet()) {
					AppUtil.showInfoAlert(getActivity(), "Info",
							getString(R.string.bhr4_wifi_pwd_not_set_msg));
					// The listener is detached while reverting, so setChecked(false) does not
					// re-enter this callback.
					guestWifiModeSwitch.setOnCheckedChangeListener(null);
					guestWifiModeSwitch.setChecked(false);
					guestWifiModeSwitch.setOnCheckedChangeListener(ccListener);
				} else {
					enableWifi(value);
				}
			}
		}
	};

	@Override
	protected int getLayoutResourceId() {
		return R.layout.bhr4_fragment_guestmodebasic_detail;
	}

	@Override
	protected String getTitle() {
		return getString(R.string.title_bhr4_wifi_guest_network);
	}

	@Override
	protected void setupUI() {
		guestWifiModeSwitch = ((Switch) holder.getView(R.id.guestWifiEnableSwitch));
		enabledLabel = (TextView) holder.getView(R.id.enabledLabel);
	}

	/**
	 * This only acts when the requested state differs from the stored one, so setting the same
	 * value again changes nothing. The click metric is tracked either way.
	 */
	private void enableWifi(boolean value) {
		Bhr4Metrics.trackEvent("Bhr4_Guest_WIFI_Enabled_Click");
		if (sMgr.isGuestBasicModeWifiEnabled() != value) {
			sMgr.enableBasicWifi(getActivity(), value);
			enabledLabel.setText(value ? "Enabled" : "Disabled");
			enabledLabel.setEnabled(value);
			AppUtil.showInfoAlert(getActivity(), "Info",
					String.format(getString(R.string.bhr4_wifi_status_change_msg),
							value ? "enable" : "disable"));
		}
	}

	@Override
	protected Class getDataClass() {
		return Wifi.class;
	}

	@Override
	protected String getDataQuery() {
		return "pathID='guest1'";
	}

	@Override
	protected void updateUI(Wifi mData) {
		sMgr = new WifiStateManager(mData);
		guestWifiModeSwitch.setChecked(sMgr.isGuestBasicModeWifiEnabled());
		holder.getTextView(R.id.ssid).setText(mData.ssid);
		holder.getTextView(R.id.password).setText(mData.getPassword());
		enabledLabel.setText(sMgr.isGuestBasicModeWifiEnabled() ? "Enabled" : "Disabled");
		enabledLabel.setEnabled(sMgr.isGuestBasicModeWifiEnabled());
		// The listener is attached last, so filling in the switch on the first load does not run
		// the enable logic.
		guestWifiModeSwitch.setOnCheckedChangeListener(ccListener);
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		inflater.inflate(R.menu.bhr4_guestwifibasic, menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = false;
		if (item.getItemId() == R.id.menu_edit) {
			Bhr4Metrics.trackEvent("Bhr4_Guest_WIFI_Edit_Click");
			// This cast throws ClassCastException if the host activity does not implement the
			// listener.
			Bhr4Contracts.BasicModeEditListener listener = (Bhr4Contracts.BasicModeEditListener) getActivity();
			listener.onEdit();
			handled = true;
		} else {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}
	
	@Override
	protected Uri getTaskUri() {
		return Bhr4Contracts.TASK_ROUTER;
	}	

	@Override
	protected int getLoaderId() {
		// The class hash gives each fragment class its own loader id.
		return BasicModeDetailFragment.class.hashCode();
	}

}
