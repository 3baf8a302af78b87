/*
 * Edits an existing pass or creates a new one, depending on whether the arguments carry a pass id.
 * setupUI fills both spinners, shows today as the start date and sets isNewPass, and initLoader
 * relies on that flag already being set. A new pass gets a fresh Pass and never starts the loader;
 * an existing one is loaded through BaseFragment and shown by updateUI. The date picker writes
 * start_time back through onActivityResult. Done copies the fields into modelData, validates,
 * saves and queues an insert or an update before finishing the activity.
 */
package com.pelvatix.bhr4.guest;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.pelvatix.activeandroid.content.ContentProvider;
import com.pelvatix.bhr4.Bhr4Contracts;
import com.pelvatix.bhr4.R;
import com.pelvatix.bhr4.common.BaseFragment;
import com.pelvatix.bhr4.common.DatePickDialog;
import com.pelvatix.bhr4.models.Pass;
import com.pelvatix.bhr4.tasks.SyncManager;
import com.pelvatix.bhr4.util.AppUtil;
import com.pelvatix.jibe.TaskManager;

import java.util.Date;

public class PassEditFragment extends BaseFragment<Pass> {
	
	/**
	 * Set in setupUI; decides both whether the loader runs and whether Done sends SyncManager an
	 * insert or an update.
	 */
	boolean isNewPass = false;

	@Override
	protected int getLayoutResourceId() {
		return R.layout.bhr4_fragment_pass_edit;
	}

	@Override
	protected String getTitle() {
		return "Guest Pass";
	}

	@Override
	protected void setupUI() {
		holder.getSpinner(R.id.duration).setAdapter(new ArrayAdapter(getActivity(), 
			android.R.layout.simple_spinner_dropdown_item, Pass.DURATION_LABELS));
		holder.getSpinner(R.id.devices).setAdapter(new ArrayAdapter(getActivity(), 
				android.R.layout.simple_spinner_dropdown_item, Pass.DEVICE_LABELS));
		
		// Only the label shows today; modelData.start_time is left unchanged until a date is
		// picked.
		holder.getTextView(R.id.startDate).setText(Bhr4Contracts.dateFormat.format(new Date(System.currentTimeMillis())));
		holder.getTextView(R.id.startDate).setOnClickListener(startDateClick);
		holder.getButton(R.id.done).setOnClickListener(doneClick);
		
		// A new pass is assumed when there are no arguments at all, or when they lack the pass id
		// extra.
		isNewPass = getArguments() == null || !getArguments().containsKey("com.pelvatix.bhr4.extra.pass_id");
		
		if (isNewPass)
			modelData = new Pass();
	}
	
	@Override
	protected void initLoader() {
		if (!isNewPass)
			super.initLoader();
	}

	@Override
	protected Class getDataClass() {
		return Pass.class;
	}

	@Override
	protected String getDataQuery() {
		// Matters only for an existing pass, because a new pass never starts the loader; for
		// example, id 7 gives "_id=7".
		return getArguments() == null ? "" : "_id=" + getArguments().getLong("com.pelvatix.bhr4.extra.pass_id");
	}

	@Override
	protected void updateUI(Pass mData) {
		holder.getTextView(R.id.name).setText(mData.name);
		holder.getTextView(R.id.password).setText(mData.password);
		// Stored values that are not in the value lists fall back to spinner position 0.
		holder.getSpinner(R.id.duration).setSelection(getDurationPosition(mData.duration));
		holder.getSpinner(R.id.devices).setSelection(getDevicePosition(mData.allowed_device_count));
		holder.getTextView(R.id.startDate).setText(Bhr4Contracts.dateFormat.format(new Date(mData.start_time)));
	}
	

	private View.OnClickListener doneClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			modelData.name = holder.getTextView(R.id.name).getText().toString();
			modelData.password = holder.getTextView(R.id.password).getText().toString();
			// The spinner position indexes DURATION_VALUES directly, so each labels list and its
			// values list must stay the same length and in the same order.
			modelData.duration = Pass.DURATION_VALUES.get(holder.getSpinner(R.id.duration).getSelectedItemPosition());
			modelData.allowed_device_count = Pass.DEVICE_VALUES.get(holder.getSpinner(R.id.devices).getSelectedItemPosition());
			// Status is reset to 0 on every save, including edits of an existing pass.
			modelData.status = 0;
			
			// When the pass is invalid, validate() runs a second time to get the message for the
			// alert.
			if (!modelData.validate().isValid){
				AppUtil.showInfoAlert(getActivity(), "Info", modelData.validate().message);
			}
			else {
				modelData.save();
				
				if (isNewPass) {
					Toast.makeText(getActivity(), "Guest Pass Created", Toast.LENGTH_SHORT).show();
					SyncManager.doInsert(modelData);
				}
				else {
					Toast.makeText(getActivity(), "Guest Pass Updated", Toast.LENGTH_SHORT).show();
					SyncManager.doUpdate(modelData);
				}
				
				InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
				      Context.INPUT_METHOD_SERVICE);
				// Hides the soft keyboard from the text fields before the activity finishes.
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				TaskManager.requestTaskExecution(getActivity(), Bhr4Contracts.TASK_PASSES);
				getActivity().getContentResolver().notifyChange(ContentProvider.createUri(Pass.class), null);
				// Closes the hosting activity, whether that is PassCreateActivity or
				// PassDetailActivity after an edit.
				getActivity().finish();
			}
		}
	};
	
	private View.OnClickListener startDateClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			DialogFragment frag = new DatePickDialog();
	    	// onActivityResult matches on this target fragment and DATE_PICKER_REQUEST_CODE.
	    	frag.setTargetFragment(PassEditFragment.this, DATE_PICKER_REQUEST_CODE);
	    	frag.show(getFragmentManager(), "datePicker");
		}
	};
	
	@Override
	protected Uri getTaskUri() {
		return Bhr4Contracts.TASK_ROUTER;
	}

	@Override
	protected int getLoaderId() {
		return PassEditFragment.class.hashCode();
	}
	
	private static final int DATE_PICKER_REQUEST_CODE = 1;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode){
		case DATE_PICKER_REQUEST_CODE:
			if (resultCode == Activity.RESULT_OK) {
				// Falls back to the current time if the result carries no date extra.
				modelData.start_time = data.getLongExtra("com.pelvatix.datepicker.extra.date", System.currentTimeMillis());
				holder.getTextView(R.id.startDate).setText(Bhr4Contracts.dateFormat.format(new Date(modelData.start_time)));
            }
			break;
		}
	}
	
	/**
	 * Linear search: if value sits at index 2 of DURATION_VALUES, this returns 2; a value not in
	 * the list returns 0.
	 */
	private int getDurationPosition(long value){
		for (int i = 0; i < Pass.DURATION_VALUES.size(); i++){
			if(Pass.DURATION_VALUES.get(i).longValue() == value)
				return i;
		}
		return 0;
	}
	
	private int getDevicePosition(long value){
		for (int i = 0; i < Pass.DEVICE_VALUES.size(); i++){
			// The int from intValue is widened to long for the comparison with value.
			if(Pass.DEVICE_VALUES.get(i).intValue() == value)
				return i;
		}
		return 0;
	}
}
