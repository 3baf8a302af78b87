/*
 * Edits the name and password of the basic guest network row (pathID guest1). Save validates both
 * fields and asks for confirmation. It then writes the loaded model, saves it, queues it with
 * SyncManager and requests the router task. Finally it tells the user and closes the activity.
 * Loaded data is displayed through updateUI, which reads the base-class modelData field.
 */
package com.pelvatix.bhr4.guest;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.pelvatix.bhr4.Bhr4Contracts;
import com.pelvatix.bhr4.Bhr4Metrics;
import com.pelvatix.bhr4.R;
import com.pelvatix.bhr4.common.BaseFragment;
import com.pelvatix.bhr4.common.Bhr4PasswordInfoActivity;
import com.pelvatix.bhr4.models.Wifi;
import com.pelvatix.bhr4.tasks.SyncManager;
import com.pelvatix.bhr4.util.AppUtil;
import com.pelvatix.jibe.TaskManager;

public class BasicModeEditFragment extends BaseFragment<Wifi>  {

	View.OnClickListener pwdInfoClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Bhr4Metrics.trackEvent("Bhr4_Guest_WIFI_Edit_PasswordRecommendations_Click");
			getActivity().startActivity(new Intent(getActivity(), Bhr4PasswordInfoActivity.class));
		}
	};
	
	private View.OnClickListener saveClick  = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The checks run in order, so only the first failing field is reported. Nothing is
			// saved until both fields pass.
			if (!Wifi.validateSSID(holder.getTextView(R.id.ssid).getText().toString())) {
				AppUtil.showInfoAlert(
						getActivity(),
						"Info",
						"Network Name (SSID) is required and must be made up of letters, numbers or special characters.");
			}  else if (!Wifi.validatePassword(holder.getTextView(R.id.password).getText()
					.toString())) {
				AppUtil.showInfoAlert(
						getActivity(),
						"Info",
						"Network password is required, its length must be between 8 and 63 characters and it must be made up of letters, numbers or special characters.");
			} else {
				Bhr4Metrics.trackEvent("Bhr4_Guest_WIFI_Save_Click");
				doSaveOnConfirmation(v);
			}
		}
	};

	@Override
	protected int getLayoutResourceId() {
		return R.layout.bhr4_fragment_guestmodebasic_edit;
	}

	@Override
	protected String getTitle() {
		return getString(R.string.title_bhr4_guest_network_edit);
		
	}
	
	

	@Override
	protected void setupUI() {
		holder.getButton(R.id.done).setOnClickListener(saveClick);
		holder.getView(R.id.pwdInfo).setOnClickListener(pwdInfoClick);
		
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
		
		holder.getTextView(R.id.ssid).setText(modelData.ssid);
		
		holder.getTextView(R.id.password).setText(modelData.getPassword());
	}
	
	/**
	 * The save only runs from the OK button. Cancel closes the alert and leaves the model
	 * untouched.
	 */
	private void doSaveOnConfirmation(final View v) {
		AppUtil.showConfirmationAlert(getActivity(), "Confirmation",
				"OK", "Cancel", getString(R.string.bhr4_wifi_update_alert),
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
	
	private void doSave(View v) {
		// If no data has loaded yet, the save is skipped silently, so confirming before the load
		// finishes does nothing.
		if (modelData != null) {
			modelData.ssid = holder.getTextView(R.id.ssid).getText().toString();
			modelData.updatePassword(holder.getTextView(R.id.password).getText().toString());
			// The local save comes first, and the sync update and router task request follow using
			// the same updated model.
			modelData.save();
			InputMethodManager imm = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			// The keyboard is hidden using the window token of the Done button that started the
			// save.
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			SyncManager.doUpdate(modelData);
			TaskManager.requestTaskExecution(getActivity(), Bhr4Contracts.TASK_ROUTER);
			AppUtil.showInfoAlert(getActivity(), "Info", getString(R.string.bhr4_edit_data_msg),
					new AppUtil.AlertCallback() {

						@Override
						public void OnPositive() {
							// This finishes the host activity rather than popping the fragment.
							// Inside BasicModeActivity, that closes the detail screen beneath it
							// as well.
							getActivity().finish();
						}

						@Override
						public void OnNegative() {
						}
					});
		}
	}


	@Override
	protected Uri getTaskUri() {
		return Bhr4Contracts.TASK_ROUTER;
	}	

	@Override
	protected int getLoaderId() {
		// Uses the same per-class loader id scheme as the detail fragment.
		return BasicModeEditFragment.class.hashCode();
	}
}
