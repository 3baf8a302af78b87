/*
 * Edits the SSID and password of the Wifi row whose id arrives in the fragment arguments;
 * getDataQuery selects it by _id, and updateUI fills the fields. Pressing Done validates the
 * fields and then asks for confirmation, once normally or twice when Wifi.isHomeWifiCollapsed
 * returns true. It then calls doSave, which writes the fields into modelData and saves it. doSave
 * also hides the keyboard, queues a sync, requests the router task, notifies the Wifi URI, and
 * finishes the activity after the user acknowledges the result.
 */
package com.pelvatix.bhr4.wifi;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.pelvatix.activeandroid.content.ContentProvider;
import com.pelvatix.bhr4.Bhr4Contracts;
import com.pelvatix.bhr4.Bhr4Metrics;
import com.pelvatix.bhr4.R;
import com.pelvatix.bhr4.common.BaseFragment;
import com.pelvatix.bhr4.common.Bhr4PasswordInfoActivity;
import com.pelvatix.bhr4.models.Wifi;
import com.pelvatix.bhr4.tasks.SyncManager;
import com.pelvatix.bhr4.util.AppUtil;
import com.pelvatix.jibe.TaskManager;

public class WifiEditFragment extends BaseFragment<Wifi> {

	View.OnClickListener doneClick = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			// Done does nothing until the row is loaded, because both the message choice and
			// doSave read modelData.
			if (modelData == null)
				return;
			String alertMsg;
			// radioFreq 0 selects the first message and any other value selects the second; the
			// message is used only on the collapsed path.
			if(modelData.radioFreq == 0)
				alertMsg = getString(R.string.bhr4_wifi_pwd_change_msg_1);
			else
				alertMsg = getString(R.string.bhr4_wifi_pwd_change_msg_2);
			
			if (inputsValid()) {
				// On the collapsed path the user confirms twice: first alertMsg, then the generic
				// update alert in doSaveOnConfirmation. Either Cancel leaves the edited fields
				// unsaved.
				if (Wifi.isHomeWifiCollapsed()) {
					AppUtil.showConfirmationAlert(
							getActivity(),
							"Confirmation",
							"OK",
							"Cancel",
							alertMsg,
							new AppUtil.AlertCallback() {
								@Override
								public void OnPositive() {
									doSaveOnConfirmation(v);
								}

								@Override
								public void OnNegative() {
								}
							});
				} else {
					doSaveOnConfirmation(v);
				}
			}
		}
	};
	
	View.OnClickListener pwdInfoClick = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
        	// The metric is sent only after the row has loaded, but the recommendations page opens
        	// either way.
        	if(modelData != null)
        	{
        		if(modelData.radioFreq == 1)
        			Bhr4Metrics.trackEvent("Bhr4_2.4GHz_WIFI_Edit_PasswordRecommendations_Click");
        		else
        			Bhr4Metrics.trackEvent("Bhr4_5GHz_WIFI_Edit_PasswordRecommendations_Click");
        	}

            getActivity().startActivity(new Intent(getActivity(), Bhr4PasswordInfoActivity.class));
		}
	};

	private void doSaveOnConfirmation(final View v) {
		AppUtil.showConfirmationAlert(getActivity(), "Confirmation", "OK",
				"Cancel", getString(R.string.bhr4_wifi_update_alert),
				new AppUtil.AlertCallback() {
					@Override
					public void OnPositive() {
						doSave(v);
					}

					@Override
					public void OnNegative() {
					}
				});
	}

	/**
	 * Checks the SSID first and the password second, and shows only the first failure. It returns
	 * true only when both Wifi validators accept the text.
	 */
	private boolean inputsValid() {
		boolean retVal = false;
		if(!Wifi.validateSSID(holder.getTextView(R.id.ssid).getText().toString())) {
			AppUtil.showInfoAlert(getActivity(), "Info", "Network Name (SSID) is required and must be made up of letters, numbers or special characters.");
		} else if(!Wifi.validatePassword(holder.getTextView(R.id.password).getText().toString())) {
			AppUtil.showInfoAlert(getActivity(), "Info", "Network password is required, its length must be between 8 and 63 characters and it must be made up of letters, numbers or special characters.");
		} else {
			retVal = true;
		}
		return retVal;
	}
	

	private void doSave(View v) {
		// Does nothing when modelData is null, so no save, sync or alert happens.
		if (modelData != null) {
			if(modelData.radioFreq == 1)
				Bhr4Metrics.trackEvent("Bhr4_2.4GHz_WIFI_Save_Click");
			else
				Bhr4Metrics.trackEvent("Bhr4_5GHz_WIFI_Save_Click");

			modelData.ssid = holder.getTextView(R.id.ssid).getText().toString();
			((Wifi) modelData).updatePassword(holder.getTextView(R.id.password).getText().toString());
			modelData.save();
			// v is the Done button, and its window token is what the keyboard is hidden from.
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			SyncManager.doUpdate(modelData);
			TaskManager.requestTaskExecution(getActivity(),
					Bhr4Contracts.TASK_ROUTER);
			// Notifies observers of the Wifi content URI; the enable toggle in WifiDetailFragment
			// notifies the Router URI instead.
			getActivity().getContentResolver().notifyChange(
					ContentProvider.createUri(Wifi.class), null);
			AppUtil.showInfoAlert(getActivity(), "Info",
					getString(R.string.bhr4_edit_data_msg),
					new AppUtil.AlertCallback() {
						@Override
						public void OnPositive() {
							// The activity finishes only when the user confirms the info alert, so
							// the edit screen stays open until then.
							getActivity().finish();
						}

						@Override
						public void OnNegative() {
						}
					});
		}
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.bhr4_fragment_wifi_edit;
	}

	@Override
	protected String getTitle() {
		return getString(R.string.title_bhr4_wifi_home_network_edit);
	}

	@Override
	protected void setupUI() {
		holder.getButton(R.id.done).setOnClickListener(doneClick);
		holder.getView(R.id.pwdInfo).setOnClickListener(pwdInfoClick);
	}

	@Override
	protected Uri getTaskUri() {
		return Bhr4Contracts.TASK_ROUTER;
	}

	@Override
	protected int getLoaderId() {
		return WifiEditFragment.class.hashCode();
	}

	@Override
	protected Class getDataClass() {
		return Wifi.class;
	}

	@Override
	protected String getDataQuery() {
		// For example, id 42 produces "_id=42"; if the activity got no id extra the query becomes
		// "_id=0".
		return "_id=" + getArguments().getLong("com.pelvatix.bhr4.extra.wifi_id");
	}

	@Override
	protected void updateUI(Wifi wifi) {
		holder.getTextView(R.id.ssid).setText(wifi.ssid);
		// When security is null the password field keeps whatever text it already had.
		if (wifi.security != null)
			holder.getTextView(R.id.password).setText(
					wifi.security.getPassword());
	}
}
