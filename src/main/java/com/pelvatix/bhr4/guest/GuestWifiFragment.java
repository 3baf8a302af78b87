/*
 * Guest Wi-Fi settings screen for choosing between basic mode (Wifi row guest1) and passes mode
 * (row guest2). A custom loader reads both rows into a ViewModel. updateUI builds a
 * WifiStateManager from them and sets the master switch. The switch's listener, wired in setupUI,
 * flips the guestEnabled flag that gates the mode rows. Tapping a mode enables it through the
 * manager, asking for confirmation first when the other mode is active; the nav rows open each
 * mode's own activity.
 */
package com.pelvatix.bhr4.guest;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.pelvatix.activeandroid.content.ContentProvider;
import com.pelvatix.activeandroid.query.Select;
import com.pelvatix.bhr4.Bhr4Contracts;
import com.pelvatix.bhr4.R;
import com.pelvatix.bhr4.common.BaseFragment;
import com.pelvatix.bhr4.models.RuleInfo;
import com.pelvatix.bhr4.models.Wifi;
import com.pelvatix.bhr4.wifi.WifiStateManager;
import com.pelvatix.linea.ui.ModelLoader;

public class GuestWifiFragment extends BaseFragment<GuestWifiFragment.ViewModel> {
	/**
	 * These are the status label states. TOBE_ENABLED means the switch is on but no mode has been
	 * chosen yet.
	 */
	private static final int WIFI_STATE_DISABLED = 0;
	private static final int WIFI_STATE_TOBE_ENABLED = 1;
	private static final int WIFI_STATE_ENABLED = 2;
	/**
	 * Tells the confirmation dialog which mode its Switch button enables.
	 */
	private static final int WIFI_ENABLE_BASIC = 0;
	private static final int WIFI_ENABLE_PASSES = 1;

	Switch wifiModeSwitch;
	TextView wifiStatus;
	ImageView wifiBasicModeImage;
	ImageView wifiPassesModeImage;
	WifiStateManager sMgr;
	/**
	 * Gates every tap. It follows the master switch through enableWifi and disableWifi, not the
	 * stored network state directly.
	 */
	boolean guestEnabled = false;
	
	/**
	 * Holds both guest network rows from one load. updateUI ignores a model in which either row is
	 * null.
	 */
	public static class ViewModel {
		Wifi basicModeWifi;
		Wifi passesModeWifi;
	}

	View.OnClickListener modeSelectedListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			// While the switch is off, every tap is ignored, including the nav rows.
			if (!guestEnabled) {
				return;
			}
			// If passes mode is on, tapping basic asks before switching. With neither mode on,
			// basic is enabled at once. With basic already on, the tap does nothing.
			if (view.getId() == R.id.basicModeLayout) {
				if (sMgr.isGuestPassModeWifiEnabled()) {
					showAlertMessage(
							WIFI_ENABLE_BASIC,
							"Are you sure you want to switch to Basic Guest Wi-Fi?. This will reset the password previously setup for Guest Pass Wi-Fi.");
				} else if (!sMgr.isGuestBasicModeWifiEnabled()) {
					enableBasicMode(true);
				}
			} else if (view.getId() == R.id.passesModeLayout) {
				if (sMgr.isGuestBasicModeWifiEnabled()) {
					showAlertMessage(
							WIFI_ENABLE_PASSES,
							"Are you sure you want to switch to Guest Pass Wi-Fi?. This will reset the password previously setup for Basic Guest Wi-Fi.");
				} else if (!sMgr.isGuestPassModeWifiEnabled()) {
					enablePassesMode(true);
				}
			} else if (view.getId() == R.id.basicModeNav) {
				navBasicMode();
			} else if (view.getId() == R.id.passesModeNav) {
				navPassesMode();
			}
		}
	};

	@Override
	protected void setupUI() {
		wifiStatus = holder.getTextView(R.id.wifiStatus);

		wifiModeSwitch = (Switch) holder.getView(R.id.wifiModeSwitch);

		wifiBasicModeImage = holder.getImageView(R.id.basicModeImage);
		wifiPassesModeImage = holder.getImageView(R.id.passesModeImage);

		holder.getView(R.id.basicModeNav).setOnClickListener(modeSelectedListener);
		holder.getView(R.id.passesModeNav).setOnClickListener(modeSelectedListener);

		holder.getView(R.id.basicModeLayout).setOnClickListener(modeSelectedListener);
		holder.getView(R.id.passesModeLayout).setOnClickListener(modeSelectedListener);

		// The listener ignores changes until a complete load has created sMgr.
		wifiModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean value) {
				if (sMgr != null) {
					if (value) {
						enableWifi();
					} else {
						disableWifi();
					}
				}
			}
		});

		// Every view setup starts from off with the mode rows disabled; the first complete load
		// then sets the switch.
		guestEnabled = false;
		enableInput(false);
	}

	/**
	 * Only updates the label and unlocks the rows; no mode is turned on until one is tapped. The
	 * guard stops repeated calls from doing anything.
	 */
	private void enableWifi() {
		if (!guestEnabled) {
			setStatusLabel(sMgr.isGuestWifiEnabled() ? WIFI_STATE_ENABLED : WIFI_STATE_TOBE_ENABLED);
			guestEnabled = true;
			enableInput(true);
		}

	}

	/**
	 * Unlike enableWifi, this writes through the manager and turns guest Wi-Fi off.
	 */
	private void disableWifi() {
		if (guestEnabled) {
			setStatusLabel(WIFI_STATE_DISABLED);
			guestEnabled = false;
			sMgr.disableWifi(getActivity());
			enableInput(false);
		}

	}

	/**
	 * The value parameter is only forwarded to the manager, and both callers pass true.
	 */
	private void enableBasicMode(boolean value) {
		setStatusLabel(WIFI_STATE_ENABLED);
		sMgr.enableBasicMode(getActivity(), value);
	}

	private void enablePassesMode(boolean value) {
		setStatusLabel(WIFI_STATE_ENABLED);
		sMgr.enablePassesMode(getActivity(), value);
	}

	private void enableInput(boolean value) {
		holder.getView(R.id.basicModeNav).setEnabled(value);
		holder.getView(R.id.passesModeNav).setEnabled(value);
		holder.getView(R.id.basicModeLayout).setEnabled(value);
		holder.getView(R.id.passesModeLayout).setEnabled(value);
	}

	/**
	 * Each icon's enabled state follows that mode's security flag, and its activated state follows
	 * whether that mode is on.
	 */
	private void setIcons(WifiStateManager sMgr) {
		wifiBasicModeImage.setEnabled(sMgr.isGuestBasicModeWifiSecuirtyEnabled());
		wifiPassesModeImage.setEnabled(sMgr.isGuestPassModeWifiSecurityEnabled());

		wifiBasicModeImage.setActivated(sMgr.isGuestBasicModeWifiEnabled());
		wifiPassesModeImage.setActivated(sMgr.isGuestPassModeWifiEnabled());
	}

	private void navBasicMode() {
		getActivity().startActivity(new Intent(getActivity(), BasicModeActivity.class));
	}

	private void navPassesMode() {
		getActivity().startActivity(new Intent(getActivity(), PassesModeActivity.class));
	}

	private void setStatusLabel(int status) {
		// Any other value leaves the text unchanged.
		switch (status) {
		case WIFI_STATE_DISABLED:
			wifiStatus.setText("Disabled");
			break;
		case WIFI_STATE_TOBE_ENABLED:
			wifiStatus.setText("Please choose Guest Wifi");
			break;
		case WIFI_STATE_ENABLED:
			wifiStatus.setText("Enabled");
			break;
		}

	}

	private void showAlertMessage(final int type, String message) {
		AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
				.setTitle("Confirmation").setMessage(message)
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

					}
				}).setPositiveButton("Switch", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (type == WIFI_ENABLE_BASIC) {
							enableBasicMode(true);
						} else {
							enablePassesMode(true);
						}
					}
				}).create();

		// Back dismisses the dialog without enabling either mode.
		alertDialog.setCancelable(true);
		alertDialog.show();
	}

	private void updateUI() {
		// setChecked only calls the listener when the state actually changes. Example: if the
		// switch is off and guest Wi-Fi is on, it flips on and enableWifi sets guestEnabled. If
		// both are off, nothing fires and the rows stay locked.
		if (sMgr.isGuestWifiEnabled()) {
			wifiModeSwitch.setChecked(true);
		} else {
			wifiModeSwitch.setChecked(false);
		}

		setIcons(sMgr);
	}

	@Override
	protected Loader<ViewModel> getLoader(int loaderId, Bundle bundle) {
		// The loader is built over the RuleInfo and Wifi content URIs, and getResult looks up each
		// guest row by its pathID.
		return new ModelLoader<ViewModel>(getActivity(), ContentProvider.createUri(RuleInfo.class),
				ContentProvider.createUri(Wifi.class)) {

			@Override
			public ViewModel getResult() {
				ViewModel model = new ViewModel();

				model.basicModeWifi = new Select().from(Wifi.class).where("pathID=?", "guest1")
						.executeSingle(true);
				model.passesModeWifi = new Select().from(Wifi.class).where("pathID=?", "guest2")
						.executeSingle(true);

				return model;

			}
		};
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.bhr4_fragment_guest_wifi;
	}

	@Override
	protected String getTitle() {
		return "Guest Wi-Fi Settings";
	}

	@Override
	protected Class getDataClass() {
		return ViewModel.class;
	}

	@Override
	protected String getDataQuery() {
		return null;
	}

	@Override
	protected void updateUI(ViewModel mData) {
		// When either row is missing, sMgr keeps its previous value, so before any complete load
		// the switch listener stays inert.
		if (mData == null || mData.basicModeWifi == null || mData.passesModeWifi == null) {
			return;
		}

		sMgr = new WifiStateManager(mData.basicModeWifi, mData.passesModeWifi);
		updateUI();

	}
	
	@Override
	protected Uri getTaskUri() {
		return Bhr4Contracts.TASK_ROUTER;
	}	

	@Override
	protected int getLoaderId() {
		return GuestWifiFragment.class.hashCode();
	}
}
