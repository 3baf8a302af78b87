/*
 * Shows the call log for the currently selected telephone number as a checkable list, filtered by
 * the type code passed in the "calls_filter" argument. onCreateView reads the filter and
 * preferences, onViewCreated builds the CursorsAdapter-backed list and starts a CursorLoader, and
 * onCreateLoader turns the filter and Constants.selectedTN into a query sorted newest first. Row
 * checkboxes feed a static selection list that drives row highlighting, the pager title, the
 * action mode and the confirm-then-delete flow, where DeleteCallsTask queues SyncAction deletes,
 * removes rows locally and then starts a sync. A TaskManager listener for the call sync task
 * toggles progress and reloads the list. Tapping a row with nothing selected loads that Call in
 * the background and opens DetailActivity for a result.
 */
package com.pelvatix.fios.voice.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.pelvatix.activeandroid.content.ContentProvider;
import com.pelvatix.android.analytics.Track;
import com.pelvatix.fios.voice.Constants;
import com.pelvatix.fios.voice.FDVService;
import com.pelvatix.fios.voice.FDVUtils;
import com.pelvatix.fios.voice.exceptions.FDVBlockedCallerListException;
import com.pelvatix.fios.voice.exceptions.FDVCallSyncException;
import com.pelvatix.fios.voice.exceptions.FDVException;
import com.pelvatix.fios.voice.exceptions.FDVProfileException;
import com.pelvatix.fios.voice.models.Call;
import com.pelvatix.fios.voice.models.SyncAction;
import com.pelvatix.fios.voice.models.Telephone;
import com.pelvatix.fios.voice.models.User;
import com.pelvatix.fios.voice.tasks.CallSyncUnit;
import com.pelvatix.fios.voice.tasks.IncomingCallBlockUnit;
import com.pelvatix.jibe.TaskManager;
import com.pelvatix.jibe.TaskStatusListener;
import com.pelvatix.oxygen.R;
import com.pelvatix.thebe.ThebeApplication;
import com.pelvatix.util.AsyncWorker;

import java.util.ArrayList;

/**
 * Fragment class for call logs
 */
public class CallFragment extends FDVListFragment {
	/**
	 * Static, so one selection of callSequenceId values is shared by every CallFragment instance
	 * and outlives any single fragment; bindView reads it for check state and highlight,
	 * clearSelection empties it, and DeleteCallsTask removes the ids it processed.
	 */
	private static final ArrayList<Long> selectedCalls = new ArrayList<Long>();
	private static final int CALL_LOG_LOADER_ID = 1604;

	private SharedPreferences prefs;
	/**
	 * Compared with each row's sequence id in bindView to pick the isSelectedItem flag passed to
	 * updateCallDirectionIcon; no code in this class assigns it after this initializer.
	 */
	private long selectedCallSeqId = -1;
	private CallsAdapter callLogAdapter;
	private AlertDialog confirmDialog;
	TextView emptyView;
	Drawable missedCallDrawable;
	Drawable incomingCallDrawable;
	Drawable outgoingCallDrawable;
	boolean syncInProgress = false;
	/**
	 * One of "A", "M", "I" or "O" (compared ignoring case) when set from the arguments; with any
	 * other value, including this empty default, the loader query has no type or number filter,
	 * getFragmentPosition returns -1 and showStatus keeps the processing text.
	 */
	private String filterBy = "";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		title = "Call Logs";
		// getArguments() must not be null here; only a non-null "calls_filter" replaces the empty
		// default.
		if (getArguments().getString("calls_filter") != null) {
			filterBy = getArguments().getString("calls_filter");
		}
		// prefs has to be set before onResume, because updateListVisitTime writes through it.
		prefs = PreferenceManager.getDefaultSharedPreferences(ThebeApplication
				.getContext());
		return inflater.inflate(R.layout.fdv_calls_fragment, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		emptyView = (TextView) view.findViewById(R.id.emptyview);
		// The processing text stays until showStatus replaces it after an empty load with no sync
		// running.
		emptyView.setText(R.string.processing_calls);
		list = (ListView) view.findViewById(android.R.id.list);
		list.setEmptyView(emptyView);
		list.setItemsCanFocus(true);
		callLogAdapter = new CallsAdapter();
		list.setAdapter(callLogAdapter);

		resetActionMode();
		getDrawables();

		// If the activity already has a sync running when the view is rebuilt, the progress
		// indicator is shown again straight away.
		if (((CallActivity) getActivity()).isSyncInProgress()) {
			showProgress();
		}

		// Passing this fragment as the callbacks means onCreateLoader, onLoadFinished and
		// onLoaderReset below feed the adapter.
		getActivity().getSupportLoaderManager().initLoader(
				CALL_LOG_LOADER_ID, null, this);
	}

	@Override
	public void onResume() {
		super.onResume();
		updateListVisitTime();
	}

	@Override
	public void restartLoader() {
		super.restartLoader();
		// The attach check keeps restarts that come from async callbacks (sync listener, delete
		// task) from touching the loader manager after the fragment has left its activity.
		if ( isAttached() ) {
			getLoaderManager().restartLoader(CALL_LOG_LOADER_ID, null, this);
		}
	}

	@Override
	public void resetLoader() {
		super.resetLoader();
		if ( isAttached() ) {
			callLogAdapter.swapCursor(null);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {

		// user and telephones are refreshed on every load; when no number has been chosen yet, the
		// first telephone's billing number becomes the shared selection used by the query, the
		// sync and the delete keys.
		user = User.getUser();
		telephones = Telephone.getTelephoneList();

		if (Constants.selectedTN == null && telephones.size() > 0) {
			Constants.selectedTN = telephones.get(0).BillingNumber;
		}
		String selection = null;
		String[] selectionArgs = null;
		// "A" limits rows to the selected number; "M", "I" and "O" also match callType, e.g.
		// filter "i" gives selection "calledTN=? AND callType=?" with arguments {selectedTN, "I"};
		// any other filter leaves selection null, so every Call row is returned.
		if (filterBy.equalsIgnoreCase("A")) {
			selection = "calledTN=?";
			selectionArgs = new String[] { Constants.selectedTN };
		} else if (filterBy.equalsIgnoreCase("M")) {
			selection = "calledTN=? AND callType=?";
			selectionArgs = new String[] { Constants.selectedTN, "M" };
		} else if (filterBy.equalsIgnoreCase("I")) {
			selection = "calledTN=? AND callType=?";
			selectionArgs = new String[] { Constants.selectedTN, "I" };
		} else if (filterBy.equalsIgnoreCase("O")) {
			selection = "calledTN=? AND callType=?";
			selectionArgs = new String[] { Constants.selectedTN, "O" };
		}
       // With no selected number, this replaces whatever the filter chose with a calledTN match
       // against an empty string argument.
       if(Constants.selectedTN == null){
    	   selection = "calledTN=?";
    	   selectionArgs = new String[] {""};
       }

		// "callDateTime desc" puts the newest call first.
		return new CursorLoader(getActivity(),
				ContentProvider.createUri(Call.class, null), null, selection,
				selectionArgs, "callDateTime desc");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
		if ( isAttached() ) {
			// An empty result posts showStatus so the empty view shows the message for this filter
			// instead of the processing text.
			if (cursor.getCount() == 0) {
				getActivity().runOnUiThread(showStatus);
			}
			callLogAdapter.swapCursor(cursor);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> cursorLoader) {
		if ( isAttached() ) {
			callLogAdapter.swapCursor(null);
		}
	}

	/**
	 * get the missed, outgoin and incoming call drawables.
	 */
	private void getDrawables() {
		// setBounds is required because updateCallDirectionIcon uses setCompoundDrawables, which
		// draws with the drawable's own bounds; each icon is fixed at 30 by 30 pixels.
		missedCallDrawable = getActivity().getResources().getDrawable(
				R.drawable.icon_calls_missed);
		missedCallDrawable.setBounds(0, 0, 30, 30);
		incomingCallDrawable = getActivity().getResources().getDrawable(
				R.drawable.icon_calls_incoming);
		incomingCallDrawable.setBounds(0, 0, 30, 30);
		outgoingCallDrawable = getActivity().getResources().getDrawable(
				R.drawable.icon_calls_outgoing);
		outgoingCallDrawable.setBounds(0, 0, 30, 30);
	}

	/**
	 * sync the calls.
	 */
	@Override
	protected void startSync() {
		// The activity owns the sync itself; this fragment only shows progress and records the
		// visit time for the "A" and "M" lists.
		if ( isAttached() ) {
			showProgress();
			((CallActivity) getActivity()).startSync();
			updateListVisitTime();
		}
	}

	/**
	 * Registered in onAttach and removed in onDetach, so it only receives sync events while
	 * attached.
	 */
	TaskStatusListener syncStatus = new TaskStatusListener() {
		@Override
		public void onStarted(Bundle extras) {
			showProcessing();
		}

		@Override
		public void onSuccess(Bundle extras) {
			Track.event("FDV", "CallLogs", "FDV_CallLog_List", "");
		}

		@Override
		public void onError(Bundle extras, Exception e) {
			// Profile and call sync errors show their displayError only when this fragment's page
			// is visible; other errors are not shown, and the list is reloaded either way.
			if (isFragmentVisible()) {
				if ((e instanceof FDVProfileException)
						|| (e instanceof FDVCallSyncException)) {
					showError(((FDVException) e).displayError);
				} else if (e instanceof FDVBlockedCallerListException) {
					// blocked caller list errors are not shown here
				}
				restartLoader();
			}
		}

		@Override
		public void onFinished(Bundle bundle) {
			String taskUriString = bundle
					.getString("com.pelvatix.jibe.EXTRA_TASK_URI");
			// The task URI carries the number the sync ran for as the FDV_SELECTED_TN query
			// parameter.
			String taskTN = Uri.parse(taskUriString).getQueryParameter(
					"FDV_SELECTED_TN");
			if(Constants.selectedTN!=null)
			{
				// Progress is hidden and the list reloaded only when the finished task had no
				// number (absent or the literal "null") or ran for the currently selected number,
				// so a finished sync for another number leaves this list alone; nothing happens
				// while no number is selected.
				if(taskTN==null || taskTN.equalsIgnoreCase("null") || Constants.selectedTN.equalsIgnoreCase(taskTN)){
					hideProgress();
					loadUserTNs();
					restartLoader();
				}
			}
		}

	};

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		TaskManager.registerListener(FDVService.TASK_SYNC_CALLS, syncStatus);
	}


	@Override
	public void onDetach() {
		super.onDetach();
		TaskManager.unregisterListener(syncStatus);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The detail screen opened by InvokeChevronTask can ask for a reload by returning
		// FDV_RESULT_CODE_REFRESH_SCREEN.
		if (requestCode == Constants.FDV_REQUEST_CODE_LAUNCH_DETAIL_FRAGMENT && resultCode == Constants.FDV_RESULT_CODE_REFRESH_SCREEN) {
			restartLoader();
		}
	}

	private boolean isSyncInProgress() {
		if ( !isAttached() ) return false;
		return ((CallActivity) getActivity()).isSyncInProgress();
	}

	private void showProcessing() {
		emptyView.setText(R.string.processing_calls);
		list.setEmptyView(emptyView);
	}

	/**
	 * Run on the UI thread after an empty load; while a sync is running it leaves the processing
	 * text, otherwise it picks the empty message for the filter, with unknown filters falling back
	 * to the processing text.
	 */
	Runnable showStatus = new Runnable() {

		@Override
		public void run() {
			if (!isSyncInProgress()) {
				if (filterBy.equalsIgnoreCase("A")) {
					emptyView.setText(R.string.call_log_empty);
            	}else if (filterBy.equalsIgnoreCase("I")) {
        			emptyView.setText(R.string.no_incoming_calls);
				}else if (filterBy.equalsIgnoreCase("O")) {
					emptyView.setText(R.string.no_outgoing_calls);
				}else if (filterBy.equalsIgnoreCase("M")) {
					emptyView.setText(R.string.no_missed_calls);
				} else {
					emptyView.setText(R.string.processing_calls);
				}
			}
		}

	};

	@Override
	protected boolean isFragmentVisible() {
		super.isFragmentVisible();
		// The answer comes from CallActivity for this fragment's page position, and is false
		// whenever the activity is missing or finishing or this fragment is detached.
		return getActivity() != null && !getActivity().isFinishing() && !isDetached() ? ((CallActivity) getActivity())
				.isFragmentVisible(getFragmentPosition()) : false;
	}


	public void reloadTNs() {
		// Does nothing unless the fragment is added and not detached.
		if ( !isAdded() || isDetached() ) return;
		loadUserTNs();
	}

	private int getFragmentPosition() {
		int fragmentPosition = -1;
		// Maps the filter to a page index: "A" 0, "M" 1, "I" 2, "O" 3, anything else -1.
		if (filterBy.equalsIgnoreCase("A")) {
			fragmentPosition = 0;
		} else if (filterBy.equalsIgnoreCase("M")) {
			fragmentPosition = 1;
		} else if (filterBy.equalsIgnoreCase("I")) {
			fragmentPosition = 2;
		} else if (filterBy.equalsIgnoreCase("O")) {
			fragmentPosition = 3;
		}
		return fragmentPosition;
	}


	/**
	 * confirm the delete operation on call logs
	 */
	@Override
	protected void deleteSelectedItems() {
		// deleteItems only shows the confirmation dialog, so the pager title and reload below
		// happen at once, before the user answers; the actual delete runs later in
		// DeleteCallsTask.
		deleteItems();
		((CallActivity) getActivity()).showPagerTitle();
		restartLoader();
	}

	/**
	 * reset the last sync run times and sync the calls.
	 */
	@Override
	protected void refreshItems() {
		// Both the call sync unit and the incoming call block unit have their last-run record
		// cleared for the selected number before startSync runs.
		TaskManager.resetLastRunTime(((CallActivity) getActivity()),
				CallSyncUnit.class, Constants.selectedTN);
		TaskManager.resetLastRunTime(((CallActivity) getActivity()),
				IncomingCallBlockUnit.class, Constants.selectedTN);
		Track.event("FDV", "CallLogs", "FDV_CallLog_List_Refresh", "");
		startSync();
	}

	/**
	 * clear the list selection.
	 */
	@Override
	protected void clearSelection() {
		// Clearing the shared list and reloading rebinds every row unchecked and unhighlighted.
		selectedCalls.clear();
		((CallActivity) getActivity()).showPagerTitle();
		restartLoader();
	}

	/**
	 * check if any call log is selected.
	 */
	@Override
	protected boolean areItemsSelected() {
		return (selectedCalls.size() > 0);
	}

	/**
	 * get the selected call logs count.
	 */
	@Override
	protected int getSelectedItemCount() {
		return selectedCalls.size();
	}

	/**
	 * ask for confirmation before deleting the selected call logs.
	 */
	public void deleteItems() {
		showConfirmationDialog();
	}

	/**
	 * get the Call Adapter.
	 * 
	 */
	class CallsAdapter extends CursorAdapter {

		private static final String Column_CallSequenceId = "callSequenceId";
		private static final String Column_CallerName = "callerName";
		private static final String Column_CallerTN = "callerTN";
		private static final String Column_DeviceContactName = "deviceContactName";
		private static final String Column_DeviceTNType = "deviceTNType";
		private static final String Column_CallType = "callType";
		private static final String Column_CallDateTime = "callDateTime";

		private LayoutInflater mInflater;
		private int IDX_CallSequenceId;
		private int IDX_CallerName;
		private int IDX_CallerTN;
		private int IDX_DeviceContactName;
		private int IDX_DeviceTNType;
		private int IDX_CallType;
		private int IDX_CallDateTime;

		public class ViewHolder {
			public RelativeLayout row;
			public CheckBox checkBox;
			public TextView text1;
			public TextView text2;
			public TextView text3;
		}

		/**
		 * constructor
		 */
		public CallsAdapter() {

			// Starts with no cursor and flags 0; onLoadFinished supplies the cursor through
			// swapCursor.
			super(getActivity(), null, 0);
		}

		/**
		 * bind the call log data to the view.
		 */
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			ViewHolder holder = (ViewHolder) view.getTag();

			// The IDX_ column indexes are filled in newView, which CursorAdapter always calls
			// before binding a freshly created view.
			long callSequenceId = cursor.getLong(IDX_CallSequenceId);

			String callerName = cursor.getString(IDX_CallerName);
			String deviceContactName = cursor.getString(IDX_DeviceContactName);
			String tn = cursor.getString(IDX_CallerTN);
			long callDateTime = cursor.getLong(IDX_CallDateTime);
			String phoneType = getPhoneTypeLabel(cursor
					.getInt(IDX_DeviceTNType));
			String callType = cursor.getString(IDX_CallType);

			// A name from the device contacts takes priority over the caller name stored with the
			// call.
			if (deviceContactName != null && !deviceContactName.isEmpty()) {
				callerName = deviceContactName;
			}

			CheckBox checkBox = holder.checkBox;
			// The tag is set before setChecked further down, so when a reused row is rebound the
			// checkbox listener sees this row's id and the selection guards make it a no-op.
			checkBox.setTag(new Long(callSequenceId));

			// Private calls show the private caller text on both lines whatever name is stored.
			if (tn.equalsIgnoreCase(getString(R.string.tn_private))) {

				holder.text1.setText(R.string.private_caller);
				holder.text2.setText(R.string.private_caller);

			} else if (tn.length() != 4 && !FDVUtils.hasAlphabets(tn)) {
				if (!TextUtils.isEmpty(callerName)
						&& !callerName.equalsIgnoreCase(getString(R.string.tn_unknown))
						&& !callerName.equalsIgnoreCase(getString(R.string.tn_unavailable))) {
					holder.text1.setText(callerName);
					holder.text2.setText(
							FDVUtils.FormatDisplayTN(tn) + " " + phoneType);

				} else {
					holder.text1.setText(FDVUtils.FormatDisplayTN(tn));
					holder.text2.setText(R.string.unknown_caller);
				}
			} else {
				// four digit or alphanumeric numbers are shown unformatted
				if (callerName == null || callerName
						.equalsIgnoreCase(getString(R.string.caller_unknown))) {

					// A null name or the caller_unknown text falls back to the raw number over the
					// unknown caller text.
					holder.text1.setText(tn);
					holder.text2.setText(R.string.unknown_caller);
				} else if (!TextUtils.isEmpty(callerName)
						&& !callerName
								.equalsIgnoreCase(getString(R.string.tn_unknown))
						&& !callerName
								.equalsIgnoreCase(getString(R.string.tn_unavailable))) {
					holder.text1.setText(callerName);
					holder.text2.setText(tn + " "
							+ phoneType);
				} else {
					holder.text1.setText(tn);
					holder.text2.setText(R.string.unknown_caller);

				}

			}

			// if call type is missed Then caller name should be in bold and
			// dark red

			if (callType.equalsIgnoreCase("M")) {
				holder.text1.setTypeface(Typeface.DEFAULT_BOLD);
				holder.text1.setTextColor(getResources().getColor(
						R.color.dark_red));

			} else {
				holder.text1.setTypeface(Typeface.DEFAULT_BOLD);
				holder.text1.setTextColor(Color.BLACK);
			}

			holder.text3.setText(FDVUtils.getDate(callDateTime));

			// Only the selected-row flag differs between the two calls; the drawable is chosen
			// from callType.
			if (selectedCallSeqId == callSequenceId) {
				updateCallDirectionIcon(holder.text2, callType, true);
			} else {
				updateCallDirectionIcon(holder.text2, callType, false);
			}

			// Checked rows get a fixed highlight colour and the rest the normal list background;
			// the long id is boxed, so contains compares by value.
			if (selectedCalls.contains(callSequenceId)) {
				checkBox.setChecked(true);
				view.setBackgroundColor(Color.parseColor("#cfe9f3"));
			} else {
				checkBox.setChecked(false);
				view.setBackgroundResource(R.drawable.listitem_background);
			}

		}

		/**
		 * Maps the Contacts phone type to a short suffix, e.g. Phone.TYPE_WORK gives "(W)"; any
		 * other type gives an empty string, leaving just a trailing space after the number.
		 */
		private String getPhoneTypeLabel(int deviceTNType) {
			String phoneType = "";
			switch (deviceTNType) {
			case Phone.TYPE_HOME:
				phoneType = "(H)";
				break;

			case Phone.TYPE_MOBILE:
				phoneType = "(M)";
				break;

			case Phone.TYPE_WORK:
				phoneType = "(W)";
				break;

			default:
				break;
			}
			return phoneType;
		}

		/**
		 * inflate a list item and set up its view holder.
		 */
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
			// Inflated without a parent, the item layout's root layout params are not applied.
			mInflater = LayoutInflater.from(getActivity());
			View view = mInflater.inflate(R.layout.fdv_calllogs_listitem, null);
			ViewHolder holder = new ViewHolder();
			holder = new ViewHolder();
			holder.row = (RelativeLayout) view
					.findViewById(com.pelvatix.sso.R.id.layout0);
			holder.checkBox = (CheckBox) view
					.findViewById(com.pelvatix.sso.R.id.checkBox);
			holder.text1 = (TextView) view
					.findViewById(com.pelvatix.sso.R.id.text1);
			holder.text2 = (TextView) view
					.findViewById(com.pelvatix.sso.R.id.text2);
			holder.text3 = (TextView) view
					.findViewById(com.pelvatix.sso.R.id.text3);

			view.setTag(holder);
			// A tap on the row either opens the detail screen or toggles the checkbox, depending
			// on whether anything is already selected.
			holder.row.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					invokeChevronTask(v);
				}
			});
			holder.checkBox
					.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton button,
								boolean isChecked) {
							// Changes count only while this page is visible; the contains checks
							// keep adds and removes unique and turn the setChecked calls made by
							// bindView into no-ops, so rebinding cannot loop through this
							// listener.
							boolean doRestartLoader = false;
							if ( isFragmentVisible() ) {
								if (isChecked
										&& !selectedCalls.contains(button.getTag())) {
									selectedCalls.add((Long) button.getTag());
									((CallActivity) getActivity())
											.hidePagerTitle();
									doRestartLoader = true;
								} else if (!isChecked
										&& selectedCalls.contains(button.getTag())) {
									selectedCalls.remove((Long) button.getTag());
									doRestartLoader = true;
									if (selectedCalls.isEmpty()) {
										((CallActivity) getActivity())
												.showPagerTitle();
									}
								}
								setActionMode();
								if (doRestartLoader) {
									// Reloading makes bindView redraw the row highlight from the
									// updated selection.
									restartLoader();
								}
							}
						}
					});
			// Column indexes are looked up again from the cursor on each newView and reused by
			// bindView.
			IDX_CallSequenceId = cursor
					.getColumnIndex(Column_CallSequenceId);
			IDX_CallerName = cursor.getColumnIndex(Column_CallerName);
			IDX_CallerTN = cursor.getColumnIndex(Column_CallerTN);
			IDX_DeviceContactName = cursor
					.getColumnIndex(Column_DeviceContactName);
			IDX_DeviceTNType = cursor.getColumnIndex(Column_DeviceTNType);
			IDX_CallType = cursor.getColumnIndex(Column_CallType);
			IDX_CallDateTime = cursor.getColumnIndex(Column_CallDateTime);
			return view;
		}
	}

	private void invokeChevronTask(View v) {
		// Expects the clicked view to carry the ViewHolder set as a tag in newView.
		CallsAdapter.ViewHolder holder = (CallsAdapter.ViewHolder) v.getTag();

		CheckBox checkBox = holder.checkBox;

		// With no selection a tap opens details for the row's call id; once selection mode is
		// active a tap toggles the checkbox instead, which goes through the checkbox listener.
		if (selectedCalls.isEmpty()) {
			long selectedCall = (Long) (checkBox.getTag());
			new InvokeChevronTask(selectedCall).execute();
		} else {
			if (checkBox != null)
				checkBox.setChecked(!checkBox.isChecked());
		}
	}

	public class InvokeChevronTask extends AsyncWorker {

		Call item = null;
		long selectedCallId = 0;

		public InvokeChevronTask(final long selectedCallId) {
			this.selectedCallId = selectedCallId;
		}

		@Override
		protected void doInBackground() throws Exception {
			// The Call lookup runs on the worker thread; onPostExecute only reads the result.
			item = Call.getSingleCall("callSequenceId=?",
					selectedCallId);
		}

		@Override
		protected void onPostExecute() {
			if ( isAttached() ) {
				if (item != null) {
					Track.event("FDV", "CallLogs", "FDV_CallLog_Detail", "");
					Intent detailIntent = new Intent();
					detailIntent.putExtra("com.pelvatix.fios.voice.ui.KEY_CALL_SEQUENCE_ID",
							item.callSequenceId);
					detailIntent.putExtra("com.pelvatix.fios.voice.ui.KEY_TN", item.callerTN);
					detailIntent.putExtra("com.pelvatix.fios.voice.ui.KEY_CALLER_NAME",
							getCallerName(item));
					detailIntent.putExtra("com.pelvatix.fios.voice.ui.KEY_CALL_DATE",
							item.callDateTime);
					// Only "M", "I" and "O" get a detail type label; any other call type leaves
					// KEY_DETAIL_TYPE out of the intent.
					if (item.callType.equalsIgnoreCase("M")) {
						detailIntent.putExtra("com.pelvatix.fios.voice.ui.KEY_DETAIL_TYPE",
								"Missed Call");
					} else if (item.callType.equalsIgnoreCase("I")) {
						detailIntent.putExtra("com.pelvatix.fios.voice.ui.KEY_DETAIL_TYPE",
								"Incoming Call");
					} else if (item.callType.equalsIgnoreCase("O")) {
						detailIntent.putExtra("com.pelvatix.fios.voice.ui.KEY_DETAIL_TYPE",
								"Outgoing Call");
					}
					detailIntent.putExtra("com.pelvatix.fios.voice.ui.KEY_PHONE_TYPE",
							item.getPhoneTypeLabel());
					detailIntent.setClass(getActivity(), DetailActivity.class);
					// The request code is matched in onActivityResult to reload the list when the
					// detail screen asks for it.
					startActivityForResult(detailIntent, Constants.FDV_REQUEST_CODE_LAUNCH_DETAIL_FRAGMENT);
				}
			}
		}
	}

	private class DeleteCallsTask extends AsyncWorker {

		ArrayList<Long> itemSelected = new ArrayList<Long>();
		/**
		 * The selection is copied when the task is constructed, so changes to selectedCalls while
		 * it runs do not change which calls are deleted.
		 */
		ArrayList<Long> callsToDelete = new ArrayList<Long>(selectedCalls);

		@Override
		protected void doInBackground() throws Exception {
			for (long callId : callsToDelete) {
				itemSelected.add(new Long(callId));
				Call item = Call.getSingleCall(
						"callSequenceId=?", callId);
				// Each delete is queued as a SyncAction keyed by the selected number and sequence
				// id, separated by "|", before the local row is removed.
				SyncAction.createAndAdd(item, SyncAction.Operation.DELETE,
						"Deleting call record from " + item.callerName,
						Constants.selectedTN+ "|" + item.callSequenceId);
				Call.deleteSingle(item.callSequenceId);
				Track.event("FDV", "CallLogs","FDV_CallLog_List_DeleteCalls", ""+callId);
			}
		}

		@Override
		protected void onPostExecute() {
			startSync();
			// Only the ids this task processed leave the shared selection, and the reload then
			// drops the deleted rows from the list.
			selectedCalls.removeAll(itemSelected);
			restartLoader();
		}

	}

	private void showConfirmationDialog() {
		if ( isAttached() ) {
			confirmDialog = new AlertDialog.Builder(getActivity())
					.setTitle(R.string.title_confirmation)
					.setMessage(getString(R.string.call_logs_del_Confirm_msg))
					.setIcon(android.R.drawable.ic_menu_help)
					.setPositiveButton("Yes",
							new DialogInterface.OnClickListener() {
	
								@Override
								public void onClick(
										DialogInterface dialog, int which) {
									// The call sync unit's last-run record is cleared before the
									// delete, and DeleteCallsTask starts a sync when it finishes.
									TaskManager.resetLastRunTime(
											((CallActivity) getActivity()),
											CallSyncUnit.class,
											Constants.selectedTN);
									new DeleteCallsTask().execute();
	
								}
							})
					.setNegativeButton("No",
							new DialogInterface.OnClickListener() {
	
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Saying no or cancelling the dialog also drops the whole
									// selection.
									clearSelection();
									dialog.dismiss();
								}
							})
					.setOnCancelListener(
							new DialogInterface.OnCancelListener() {
	
								@Override
								public void onCancel(DialogInterface dialog) {
									clearSelection();
									dialog.dismiss();
								}
							}).create();
	
			confirmDialog.show();
		}
	}

	/**
	 * update the border color on the seleted item and change title's font
	 * color.
	 * 
	 * @param callerNameView
	 * @param timestampView
	 * @param phoneTypeView
	 */
	public void selectView(View view, TextView callerNameView,
			TextView timestampView, TextView phoneTypeView) {
		// Only the view is null-checked; the three text views must be non-null whenever the view
		// is.
		if (view != null) {
			view.setBackgroundResource(R.drawable.bg_mag_o);
			callerNameView.setTextColor(Color.WHITE);
			timestampView.setTextColor(Color.WHITE);
			phoneTypeView.setTextColor(Color.WHITE);

		}
	}

	/**
	 * reset the border on the non selected item and change title's font color
	 * to default.
	 * 
	 * @param callerNameView
	 * @param timestampView
	 * @param phoneTypeView
	 */
	public void resetView(View view, TextView callerNameView,
			TextView timestampView, TextView phoneTypeView) {
		if (view != null) {
			view.setBackgroundColor(Color.TRANSPARENT);
			callerNameView.setTextColor(Color.BLACK);
			timestampView.setTextColor(Color.BLACK);
			phoneTypeView.setTextColor(Color.BLACK);

		}
	}

	/**
	 * update the call direction icon.
	 * 
	 * @param txtCallDirecton
	 * @param callType
	 * @param isSelectedItem
	 */
	private void updateCallDirectionIcon(TextView txtCallDirecton,
			String callType, boolean isSelectedItem) {
		// A null view is ignored and an empty call type hides the view; "M" and "V" share the
		// missed icon, and any other non-empty type keeps whatever drawable the view already had.
		if (txtCallDirecton != null) {
			if (callType.length() > 0) {
				txtCallDirecton.setVisibility(View.VISIBLE);
				if (callType.equalsIgnoreCase("I")) {
					txtCallDirecton.setCompoundDrawables(incomingCallDrawable,
							null, null, null);
				} else if (callType.equalsIgnoreCase("O")) {
					txtCallDirecton.setCompoundDrawables(outgoingCallDrawable,
							null, null, null);
				} else if (callType.equalsIgnoreCase("M")
						|| callType.equalsIgnoreCase("V")) {
					txtCallDirecton.setCompoundDrawables(missedCallDrawable,
							null, null, null);
				}

			} else {
				txtCallDirecton.setVisibility(View.GONE);
			}

		}

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		super.onCreateOptionsMenu(menu, inflater);
		// Only the fragment whose page CallActivity reports visible adds the call log menu, so
		// several pages cannot each add their own.
		if(isFragmentVisible() && isAttached()) {
			inflater.inflate(R.menu.fdv_menu_calllogs, menu);
			setRefreshItem(menu.findItem(R.id.menuFDVRefresh));
			MenuItem vmSettings = menu.findItem(R.id.menuFDVVMSettings);
			// The voicemail settings item is shown only when the selected number has voicemail.
			if (!hasVoicemail(Constants.selectedTN)) {
				vmSettings.setVisible(false);
			} else {
				vmSettings.setVisible(true);
			}
			if (isSyncInProgress()) {
				showProgress();
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
	}

	private void updateListVisitTime() {
		// Only the "A" and "M" lists record a visit time, stored per user id with commit, which
		// writes synchronously.
		if (filterBy.equalsIgnoreCase("A") || filterBy.equalsIgnoreCase("M")) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putLong(
					"calllogs_last_visit_time_" + getUserId(),
					System.currentTimeMillis()).commit();
		}
	}

}
