/*
 * Lets the user rename one device. The base fragment loads the Device matching getDataQuery into
 * modelData, and updateUI puts its name in the field and wires the done button. On done, a valid
 * name is saved and synced, other screens are told the device changed, and the fragment leaves the
 * back stack.
 */
package com.pelvatix.bhr4.device;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.pelvatix.activeandroid.content.ContentProvider;
import com.pelvatix.bhr4.Bhr4Contracts;
import com.pelvatix.bhr4.Bhr4Metrics;
import com.pelvatix.bhr4.R;
import com.pelvatix.bhr4.common.BaseFragment;
import com.pelvatix.bhr4.models.Device;
import com.pelvatix.bhr4.tasks.SyncManager;
import com.pelvatix.bhr4.util.AppUtil;
import com.pelvatix.jibe.TaskManager;

public class DeviceEditFragment extends BaseFragment<Device> {

	View.OnClickListener doneClick = new View.OnClickListener() {

		@Override
		public void onClick(final View v) {

			// An invalid name only shows an alert. Nothing is saved and the screen stays open.
			if (!Device.validateDeviceName(holder.getTextView(R.id.name).getText().toString())) {
				AppUtil.showInfoAlert(getActivity(), "Info", "Device name is required.");
			}
			else {
				
				modelData.name = holder.getTextView(R.id.name).getText().toString();
				modelData.save();
				Bhr4Metrics.trackEvent("Bhr4_DeviceEdit_Done");
				
				 // Hides the soft keyboard through the done button's window token before the
				 // fragment is popped.
				 InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                 imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                 // The name is saved locally first, so the queued update and the device task both
                 // carry it.
                 SyncManager.doUpdate(modelData);
                 TaskManager.requestTaskExecution(getActivity(), Bhr4Contracts.TASK_DEVICES);
                 getActivity().getContentResolver().notifyChange(ContentProvider.createUri(Device.class), null);
                 getFragmentManager().popBackStack();
			}

		}
	};

	
	
	@Override
	protected int getLayoutResourceId() {

		return R.layout.bhr4_fragment_device_edit;
	}

	@Override
	protected String getTitle() {

		return getString(R.string.title_bhr4_device_detail_edit);
	}

	@Override
	protected void setupUI() {

	}

	@Override
	protected Uri getTaskUri() {

		return Bhr4Contracts.TASK_DEVICES;
	}

	@Override
	protected int getLoaderId() {

		return DeviceEditFragment.class.hashCode();
	}

	@Override
	protected Class getDataClass() {

		return Device.class;
	}

	@Override
	protected String getDataQuery() {

		// Builds the selection from the device id argument. A missing extra gives "_id=0".
		return "_id=" + getArguments().getLong("com.pelvatix.bhr4.extra.device_id");
	}

	@Override
	protected void updateUI(final Device mData) {

		holder.getTextView(R.id.name).setText(mData.name);
				
		holder.getButton(R.id.done).setOnClickListener(doneClick);
	}
}
