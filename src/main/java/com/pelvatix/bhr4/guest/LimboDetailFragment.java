/*
 * Shows one guest-network device awaiting a decision and turns the user's choice into a pass for
 * that device alone. onViewCreated starts a loader that reads the Device row whose id comes from
 * the arguments. The loader is a ModelLoader built with the Device and RuleInfo content URIs, and
 * onLoadFinished fills the views and keeps the row in a field. Approve and decline each build a
 * Pass bound to that device's mac, save it, queue it for sync and request the passes task. They
 * then leave the screen and notify Device observers.
 */
package com.pelvatix.bhr4.guest;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.pelvatix.activeandroid.content.ContentProvider;
import com.pelvatix.activeandroid.query.Select;
import com.pelvatix.bhr4.Bhr4Contracts;
import com.pelvatix.bhr4.R;
import com.pelvatix.bhr4.models.Device;
import com.pelvatix.bhr4.models.Pass;
import com.pelvatix.bhr4.models.RuleInfo;
import com.pelvatix.bhr4.tasks.SyncManager;
import com.pelvatix.jibe.TaskManager;
import com.pelvatix.linea.ui.ModelLoader;
import com.pelvatix.linea.ui.ViewHolder;

public class LimboDetailFragment extends Fragment implements LoaderManager.LoaderCallbacks<Device>{
	
	/**
	 * Created in onCreateView, before the loader is started in onViewCreated, so onLoadFinished
	 * can rely on it being set.
	 */
	private ViewHolder holder;
	
	/**
	 * Null until the first load delivers a row, and again if the row disappears; both click
	 * listeners then return without doing anything.
	 */
	private Device device;
	
	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState){
		View layout = inflater.inflate(R.layout.bhr4_fragment_limbo_detail, null);
		holder = ViewHolder.getHolder(layout);
		holder.getButton(R.id.approve).setOnClickListener(approveClick);
		holder.getButton(R.id.decline).setOnClickListener(declineClick);
		getActivity().setTitle("Device Request");
		return layout;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Uses loader id 0 and hands the fragment's arguments to onCreateLoader, where getResult
		// reads the device id from them.
		getLoaderManager().initLoader(0, getArguments(), this);
	}

	@Override
	public Loader<Device> onCreateLoader(int id, final Bundle args) {
		return new ModelLoader<Device>(getActivity(), ContentProvider.createUri(Device.class), ContentProvider.createUri(RuleInfo.class)) {
			
			@Override
			public Device getResult() {
				// Bundle.getLong returns 0 when the extra is absent, so a missing id queries
				// _id=0.
				Long id = args.getLong("com.pelvatix.bhr4.extra.device_id");
				// Stored in the field from onLoadFinished because both click listeners read the
				// device's mac and name from it.
				return new Select().from(Device.class).where("_id=?", id).executeSingle();
			}
		};
	}
	
	@Override
	public void onLoadFinished(Loader<Device> loader, Device device) {
		// A null result means the device no longer exists; the views then keep their last values.
		this.device = device;
		if (device == null)
			return;
		holder.getTextView(R.id.name).setText(device.name);
		holder.getTextView(R.id.status).setText(device.status ? "Online:Yes" : "Online:No");
		holder.getTextView(R.id.macaddress).setText(device.mac);
		holder.getTextView(R.id.connectionType).setText(device.getConnectionTypeLabel());
	}

	@Override
	public void onLoaderReset(Loader<Device> loader) {
		
	}

	/**
	 * Leaves the screen: pops this fragment where it was stacked, else closes the activity it fills
	 * (LimboDetailActivity).
	 */
	private void leave() {
		if (!getFragmentManager().popBackStackImmediate())
			getActivity().finish();
	}

	/**
	 * Approve and decline build the same one-device pass and differ only in duration, status, name
	 * suffix and toast text.
	 */
	View.OnClickListener approveClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (device == null)
				return;
			Pass pass = new Pass();
			pass.allowed_device_count = 1;
			pass.devices = new String[] { device.mac };
			pass.duration = -1;
			// For example, a device named Laptop gets a pass called "Laptop Device Pass".
			pass.name = device.name + " Device Pass";
			pass.type = 0;
			pass.status = 0;
			// Saved to the local table first, then handed to SyncManager as an insert, and the
			// passes task is asked to run.
			pass.save();
			SyncManager.doInsert(pass);
			TaskManager.requestTaskExecution(getActivity(), Bhr4Contracts.TASK_PASSES);
			Toast.makeText(getActivity(), "Device Pass Created", Toast.LENGTH_SHORT).show();
			
			leave();
			// Lets observers of the Device URI reload; LimboManager.getDevices skips any device
			// whose mac appears in a pass, so it no longer returns this one.
			getActivity().getContentResolver().notifyChange(ContentProvider.createUri(Device.class), null);
		}
	};
	
	View.OnClickListener declineClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (device == null)
				return;
			Pass pass = new Pass();
			pass.allowed_device_count = 1;
			pass.devices = new String[] { device.mac };
			// Decline builds the same shape as approve, but with duration 0, status 2 and a
			// "Blocked Pass" name suffix.
			pass.duration = 0;
			pass.name = device.name + " Blocked Pass";
			pass.type = 0;
			pass.status = 2;
			pass.save();
			SyncManager.doInsert(pass);
			TaskManager.requestTaskExecution(getActivity(), Bhr4Contracts.TASK_PASSES);
			Toast.makeText(getActivity(), "Device Blocked", Toast.LENGTH_SHORT).show();
			
			leave();
			getActivity().getContentResolver().notifyChange(ContentProvider.createUri(Device.class), null);
		}
	};
}
