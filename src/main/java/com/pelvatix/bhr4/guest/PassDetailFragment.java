/*
 * Displays one stored pass and lets the user share, edit or delete it. BaseFragment receives the
 * data class and the query from this class, and updateUI fills the views from a Pass. sharePass,
 * the edit menu and deletePass all read the pass from modelData. Editing is handed to the host
 * activity as a PassEditListener. Deletion asks for confirmation, removes the row locally, queues
 * the delete for sync and closes the activity.
 */
package com.pelvatix.bhr4.guest;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.pelvatix.activeandroid.content.ContentProvider;
import com.pelvatix.activeandroid.query.Select;
import com.pelvatix.bhr4.Bhr4Contracts;
import com.pelvatix.bhr4.R;
import com.pelvatix.bhr4.common.BaseFragment;
import com.pelvatix.bhr4.models.Pass;
import com.pelvatix.bhr4.models.Wifi;
import com.pelvatix.bhr4.tasks.SyncManager;
import com.pelvatix.jibe.TaskManager;
import com.pelvatix.unity.ShareActivity;

import java.util.Date;

public class PassDetailFragment extends BaseFragment<Pass>{

	@Override
	protected int getLayoutResourceId() {
		return R.layout.bhr4_fragment_pass_detail;
	}

	@Override
	protected String getTitle() {
		return "Guest Pass";
	}

	@Override
	protected void setupUI() {
		holder.getButton(R.id.share).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				sharePass();
			}
		});
	}

	@Override
	protected Class getDataClass() {
		return Pass.class;
	}
	
	@Override
	protected String getDataQuery() {
		long passId = getArguments().getLong("com.pelvatix.bhr4.extra.pass_id");
		// For example, pass id 42 gives the where clause "_id=42"; a missing extra gives "_id=0".
		return "_id=" + passId;
	}

	@Override
	protected void updateUI(Pass mData) {
		holder.getTextView(R.id.name).setText(mData.name);
		holder.getTextView(R.id.password).setText(mData.password);
		holder.getTextView(R.id.duration).setText(mData.getDurationLabel());
		holder.getTextView(R.id.maxdevices).setText(mData.getDevicesLabel());
		// start_time is taken as epoch milliseconds by the Date constructor.
		holder.getTextView(R.id.startDate).setText(Bhr4Contracts.dateFormat.format(new Date(mData.start_time)));
		holder.getTextView(R.id.expires).setText(mData.getExpiresLabel());
	}
	
	
	private void sharePass(){
		Intent shareIntent = new Intent(getActivity(), ShareActivity.class);
		// Reads the row whose pathID is guest2; if that row is missing there is nothing to share.
		Wifi guestWifi = getGuestWifi();
		if (guestWifi == null) {
			return;
		}
		// For example, ssid Home-Guest and password abc123 produce "...network name is
		// [Home-Guest] and the password is [abc123]".
		String value = "I would like to share network access with you.\nThe network name is ["+guestWifi.ssid+"] and the password is ["+modelData.password+"]";
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TITLE, "Share Guest Info");
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Share Guest Pass");
		shareIntent.putExtra(Intent.EXTRA_TEXT, value);
		
		startActivity(shareIntent);
	}
	
	private Wifi getGuestWifi() {
		return new Select().from(Wifi.class).where("pathID='guest2'").executeSingle();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.bhr4_passdetail, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		// The host activity must implement PassEditListener or this cast throws;
		// PassDetailActivity does implement it.
		if (item.getItemId() == R.id.menu_edit){
			((Bhr4Contracts.PassEditListener)getActivity()).onPassEdit(modelData.getId());
			
			handled = true;
		}
		else if (item.getItemId() == R.id.menu_delete) {
			showDeleteConfirmation();
			
			handled = true;
		}
		
		// Items other than edit and delete return false here without a call to super.
		return handled;
	}
	
	private void showDeleteConfirmation() {
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
        .setTitle("Confirmation")
    	.setMessage("Are you sure you want to delete this pass?")
        .setNegativeButton("Cancel", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
        })
        .setPositiveButton("Delete", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				deletePass();
			}
        })
        .create();
        alertDialog.setCancelable(true);
        alertDialog.show();
	}
	
	private void deletePass(){
		// modelData keeps its fields after the local delete, and that same object is what
		// SyncManager receives.
		modelData.delete();
		SyncManager.doDelete(modelData);
		TaskManager.requestTaskExecution(getActivity(), Bhr4Contracts.TASK_PASSES);
		// Notifying the Pass URI lets loaders built on it, such as PassListFragment's, reload
		// before this activity closes.
		getActivity().getContentResolver().notifyChange(ContentProvider.createUri(Pass.class), null);
		getActivity().finish();
	}
	
	@Override
	protected Uri getTaskUri() {
		return Bhr4Contracts.TASK_PASSES;
	}

	@Override
	protected int getLoaderId() {
		// The loader id is the class's hash code rather than a fixed constant.
		return PassDetailFragment.class.hashCode();
	}
}
