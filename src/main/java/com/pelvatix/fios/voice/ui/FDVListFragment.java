/*
 * Base list fragment for the voice screens: it loads the user and their telephone numbers in the
 * background, then fills the action bar with either one number or a spinner of numbers. Picking a
 * different number writes the global Constants.selectedTN, refreshes the menu, shows progress and
 * calls the restartLoader and startSync hooks that subclasses fill in. The action-bar menu opens
 * calling-feature and voicemail-setting web pages, and a contextual action mode handles
 * multi-select deletion through the areItemsSelected and getSelectedItemCount hooks. A static
 * contact cache is shared by all instances and emptied whenever a contact screen is launched, and
 * a cleanup receiver is registered only between onAttach and onDetach.
 */
package com.pelvatix.fios.voice.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.pelvatix.android.analytics.Track;
import com.pelvatix.fios.voice.Constants;
import com.pelvatix.fios.voice.FDVConfig;
import com.pelvatix.fios.voice.FDVService;
import com.pelvatix.fios.voice.FDVUtils;
import com.pelvatix.fios.voice.models.Call;
import com.pelvatix.fios.voice.models.MailBox;
import com.pelvatix.fios.voice.models.Message;
import com.pelvatix.fios.voice.models.Telephone;
import com.pelvatix.fios.voice.models.User;
import com.pelvatix.fios.voice.tasks.IncomingCallBlockUnit;
import com.pelvatix.jibe.TaskManager;
import com.pelvatix.oxygen.R;
import com.pelvatix.thebe.activity.AppBaseFragment;
import com.pelvatix.thebe.activity.WebViewActivity;
import com.pelvatix.util.AsyncWorker;

import java.util.HashMap;
import java.util.List;

/**
 * Most behaviour hooks here (isFragmentVisible, areItemsSelected, the loader callbacks, refresh
 * and delete) are empty or return false, so this class does nothing visible until a subclass
 * overrides them.
 */
public class FDVListFragment extends AppBaseFragment
		implements ActionBar.OnNavigationListener,
		LoaderManager.LoaderCallbacks<Cursor> {
	private static final String TAG = "FDVFragment";
	protected ListView list;
	protected ActionBar actionBar;
	protected FDVDevicesSpinnerAdapter deviceListAdapter;
	protected List<Telephone> telephones;
	protected User user;
	protected MenuItem refreshItem;
	protected String title = "";
	private boolean refreshStatus = false;
	/**
	 * One receiver per fragment, created with the instance, so onDetach unregisters the same
	 * object that onAttach registered.
	 */
	private FDVReceiver fdvReceiver = new FDVReceiver();
	protected MailBox primaryMailbox;
	private ActionMode mActionMode;
	private MenuItem mActionTextItem;

	// Projection array. Creating indices for this array instead of
	// doing dynamic lookups improves performance.
	final static String[] PHONES_PROJECTION = new String[] { "_id",
			"display_name", "type", "label", "number" };

	/**
	 * These indices are positions in PHONES_PROJECTION; reordering the projection requires
	 * changing them too.
	 */
	static final int PERSON_ID_COLUMN_INDEX = 0;
	static final int NAME_COLUMN_INDEX1 = 1;
	static final int PHONE_TYPE_COLUMN_INDEX = 2;
	static final int LABEL_COLUMN_INDEX = 3;
	static final int MATCHED_NUMBER_COLUMN_INDEX = 4;
	protected static final String VOICEMAIL_TITLE = "Voicemail";
	protected static final String CALL_LOG_TITLE = "Call Logs";

	/**
	 * %s is the selected number and %d the mailbox index; the only caller passes 0.
	 */
	private static final String VM_URL_DATA_SEGMENT = "?selectedTN=%s&SelectedMailBox=%d&cross=true";
	/**
	 * The first %s takes quoted alternate numbers, the second quoted billing numbers, the third
	 * the selected number; billing numbers 111 and 222 give TN={"TN":["111","222"]}.
	 */
	private static final String CF_URL_DATA_SEGMENT = "?VTN={\"VTN\":[%s]}&TNS={\"TN\":[%s]}&selectedTN=%s&cross=true";
	/**
	 * Keyed by the raw number string. A lookup that finds no contact stores null here, so that
	 * number is not queried again until the cache is cleared.
	 */
	protected static final HashMap<String, ContactInfo> mCachedContacts = new HashMap<String, ContactInfo>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The action bar can only be filled once the fragment has an activity, so the number list
		// is loaded after the view exists.
		loadUserTNs();
	}

	/**
	 * Constants.selectedTN is static, so the change is seen by every screen that reads it. The
	 * menu is rebuilt before reloading so menu items reflect the new number, and subclasses are
	 * expected to hide the progress shown here once their loader or sync finishes.
	 */
	public void switchTN(String selectedTN) {
		Track.event("FDV", "FDV_SwitchTN", selectedTN);
		// set the selected TN in app.
		Constants.selectedTN = selectedTN;

		// refresh the menu
		if (getActivity() != null)
			getSherlockActivity().invalidateOptionsMenu();

		showProgress();
		restartLoader();
		startSync();
	}

	/**
	 * Subclasses override this method.
	 * 
	 */
	public void restartLoader() {

	}

	/**
	 * Subclasses override this method.
	 * 
	 */
	public void resetLoader() {

	}

	/**
	 * Runs only when the subclass reports itself visible; with the base isFragmentVisible this
	 * never starts the task.
	 */
	protected void loadUserTNs() {
		if (isFragmentVisible()) {
			(new PopulateDeviceTask()).execute();

		}
	}

	/**
	 * Fills the user and telephones fields off the UI thread; onPostExecute then reads telephones
	 * on the UI thread to build the action bar.
	 */
	private class PopulateDeviceTask extends AsyncWorker {
		@Override
		protected void doInBackground() throws Exception {
			user = User.getUser();
			telephones = Telephone.getTelephoneList();
		}

		@Override
		protected void onPostExecute() {
			populateDeviceList();
		}
	}

	/**
	 * Contextual bar for multi-select; actionInvoked tells onDestroyActionMode whether the mode
	 * ended through a menu item or through the user closing it.
	 */
	protected ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

		private boolean actionInvoked = false;

		// Called when the action mode is created; startActionMode() was called
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// Inflate a menu resource providing context menu items
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.fdv_menu_contextual, menu);
			// Stored so setActionText can write the selection count into this item's action view.
			setActionTextItem(menu.findItem(R.id.item_text));
			return true;
		}

		// Called when the user selects a contextual menu item
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			// Any item, not only delete, finishes the mode after being handled.
			switch (item.getItemId()) {
			case R.id.menuFDVDelete:
				deleteSelectedItems();
				break;
			default:
				break;
			}
			// Finish and close the action mode
			actionInvoked = true;
			mode.finish();
			return true;
		}

		// Called when the user exits the action mode
		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Only a close without an item click clears the selection here; after a click the
			// item's handler such as deleteSelectedItems deals with the selected rows.
			if (!actionInvoked) {
				clearSelection();
			}
			mActionMode = null;
			actionInvoked = false;

		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// False tells the framework the menu was not changed.
			return false;
		}
	};

	/**
	 * Spinner adapter for the number list: getView draws the closed spinner as the page title over
	 * the formatted number, and getDropDownView draws each row with a check image. Both inflate a
	 * new view on every call, so convertView is never reused.
	 */
	public class FDVDevicesSpinnerAdapter extends ArrayAdapter<Telephone> {
		protected List<Telephone> deviceList;

		protected LayoutInflater mInflater;

		public FDVDevicesSpinnerAdapter(Context context, int textViewResourceId,
				List<Telephone> deviceList) {

			super(context, textViewResourceId, deviceList);
			this.deviceList = deviceList;
			mInflater = LayoutInflater.from(context);

		}

		@Override
		public View getDropDownView(int position, View convertView,
				ViewGroup parent) {

			View view = mInflater.inflate(
					com.pelvatix.sso.R.layout.actionbar_spinner_dropdown_item2, null);

			TextView deviceView = (TextView) view.findViewById(com.pelvatix.sso.R.id.text1);
			deviceView
					.setText(FDVUtils.FormatDisplayTN(deviceList.get(position).Number));

			ImageView image1 = (ImageView) view.findViewById(com.pelvatix.sso.R.id.image1);

			// Compares the stored Number with selectedTN, ignoring case; only the row for the
			// current number shows the image.
			if (deviceList.get(position).Number
					.equalsIgnoreCase(Constants.selectedTN))
				image1.setVisibility(View.VISIBLE);
			else
				image1.setVisibility(View.GONE);

			return view;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = mInflater.inflate(com.pelvatix.sso.R.layout.actionbar_spinner_item2,
					null);

			TextView deviceView = (TextView) view.findViewById(com.pelvatix.sso.R.id.text2);
			deviceView
					.setText(FDVUtils.FormatDisplayTN(deviceList.get(position).Number));

			TextView titleView = (TextView) view.findViewById(com.pelvatix.sso.R.id.text1);
			titleView.setText(title);

			return view;
		}

	}

	/**
	 * On the cleanup action a visible fragment finishes its activity and starts a new one,
	 * CallActivity for a CallFragment and VoiceMailActivity otherwise, so the screen is rebuilt
	 * from scratch.
	 */
	public class FDVReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String action = intent.getAction();
				if (action != null) {
					if (action
							.equalsIgnoreCase("com.pelvatix.fios.voice.FDV_CLEANUP_ACTION")) {
						if (getActivity() != null && isFragmentVisible()) {
							getActivity().finish();
							if (FDVListFragment.this instanceof CallFragment) {
								getActivity().startActivity(
										new Intent(getActivity(),
												CallActivity.class));
							} else {
								getActivity().startActivity(
										new Intent(getActivity(),
												VoiceMailActivity.class));
							}
						}
					}
				}
			}
		}

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Local broadcasts only, so only intents sent inside this app's process reach the
		// receiver.
		LocalBroadcastManager.getInstance(activity).registerReceiver(
				fdvReceiver, new IntentFilter("com.pelvatix.fios.voice.FDV_CLEANUP_ACTION"));
	}

	@Override
	public void onDetach() {
		// Unregistered before super.onDetach, while getActivity still returns the activity the
		// receiver was registered with.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
				fdvReceiver);

		super.onDetach();
	}

	protected void startSync() {
	}

	/**
	 * Guards dialogs, intents and resource lookups that would fail once the fragment has left its
	 * activity.
	 */
	protected boolean isAttached() {
		return (getActivity() != null && isAdded() && !isDetached());
	}

	/**
	 * Asks for confirmation only until the user taps OK once; that stores
	 * SETTINGS_CALLS_USAGE_ALERT as true and later calls dial straight away. Cancel stores
	 * nothing, so the dialog appears again next time.
	 */
	protected void callbackCaller(final String selectedtn) {
		if (isAttached()) {
			SharedPreferences settings = getActivity().getSharedPreferences(
					"FDV_SETTINGS", Context.MODE_PRIVATE);
			final SharedPreferences.Editor editor = settings.edit();
			if(settings.getBoolean("SETTINGS_CALLS_USAGE_ALERT", false))
			{
				invokeCallback(selectedtn);
				return;
			}
			String dialogtitle = getString(R.string.dialog_title_call) + "  " + FDVUtils
					.FormatDisplayTN(selectedtn);

			AlertDialog callalert = new AlertDialog.Builder(getActivity())
					.setTitle(dialogtitle)
					.setMessage(getString(R.string.dialog_confirm_minutes_message_usage))
					.setIcon(android.R.drawable.ic_menu_help)
					.setPositiveButton(getString(R.string.button_ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
	
									invokeCallback(selectedtn);
									editor.putBoolean("SETTINGS_CALLS_USAGE_ALERT", true);
									editor.commit();
								}
	
							})
					.setNegativeButton(getString(R.string.button_cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
	
								}
	
							}).create();
			callalert.show();

		}
	}

	/**
	 * @param selectedtn
	 */
	private void invokeCallback(String selectedtn) {
		try {

			// ACTION_DIAL opens the dialer with the number filled in and does not place the call
			// itself.
			Uri myUri = Uri.fromParts("tel", selectedtn, null);
			Intent dialIntent = new Intent(android.content.Intent.ACTION_DIAL, myUri);
			dialIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(dialIntent);
		} catch (ActivityNotFoundException anf) {
			Toast.makeText(getActivity(), getString(R.string.alert_device_does_not_support_telephony),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Result of a contact lookup; callers treat both null and EMPTY as no contact found.
	 */
	static final class ContactInfo {
		public long personId;
		public String name;
		public int type;
		public String label;
		public String number;
		public static ContactInfo EMPTY = new ContactInfo();
	}

	/**
	 * Returns the cached entry when present, even a cached null. If detached it returns null
	 * without caching. Otherwise it queries the phone lookup table, takes only the first matching
	 * row and caches the result; a null cursor caches nothing. Exceptions are logged and whatever
	 * was built so far is returned.
	 */
	private ContactInfo getContactInfo(String number) {
		ContactInfo contactInfo = null;

		try {
			if (mCachedContacts.containsKey(number)) {
				return mCachedContacts.get(number);
			}
			if (!isAttached()) {
				return contactInfo;
			}
			Uri personUri = Uri.withAppendedPath(
					ContactsContract.PhoneLookup.CONTENT_FILTER_URI, number);
			Cursor cursor = getActivity().getContentResolver().query(personUri,
					PHONES_PROJECTION, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					contactInfo = new ContactInfo();
					contactInfo.personId = cursor
							.getLong(PERSON_ID_COLUMN_INDEX);
					contactInfo.name = cursor.getString(NAME_COLUMN_INDEX1);
					contactInfo.type = cursor.getInt(PHONE_TYPE_COLUMN_INDEX);
					contactInfo.label = cursor.getString(LABEL_COLUMN_INDEX);
					contactInfo.number = cursor
							.getString(MATCHED_NUMBER_COLUMN_INDEX);
				}
				cursor.close();
				// Null is cached too, so list rows for unknown numbers do not repeat the query.
				mCachedContacts.put(number, contactInfo);
			}
		} catch (Exception e) {
			Log.e(TAG, "error?: getContactInfo() -- " + e.getMessage(), e);
		}

		return contactInfo;
	}

	protected void showError(String displayMessage) {

		if (isAttached()) {
			AlertDialog alert = new AlertDialog.Builder(getActivity())
					.setMessage(displayMessage)
					.setTitle(R.string.dialog_fdv_error_title)
					.setPositiveButton(R.string.button_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();
								}
							}).create();
			alert.show();

		}
	}

	/**
	 * Uses the same first-time confirmation pattern as callbackCaller with its own preference. It
	 * opens the existing contact when the lookup finds one, otherwise an insert-or-edit screen
	 * prefilled with the number and name.
	 */
	protected void showAddViewContact(final String selectedTn,
			final String selectedContactName) {
		final String callerTN = selectedTn;
		final String callerName = selectedContactName;
		if (isAttached()) {

			SharedPreferences settings = getActivity().getSharedPreferences(
					"FDV_SETTINGS", Context.MODE_PRIVATE);
			final SharedPreferences.Editor editor = settings.edit();
			if (settings.getBoolean(
					"SETTINGS_ADD_CONTACT_TO_DEVICE_PHONEBOOK", false)) {
				ContactInfo contactInfo = getContactInfo(callerTN);

				final boolean contactInfoPresent = (contactInfo != null && contactInfo != ContactInfo.EMPTY);
				if (!contactInfoPresent)
					addContactToAB(callerTN, callerName);
				else
					viewContact(contactInfo.personId);
				return;
			}
			String dialogtitle = getString(R.string.dialog_title_add_to_phonebook) + "  "
					+ FDVUtils.FormatDisplayTN(selectedTn);

			AlertDialog callalert = new AlertDialog.Builder(getActivity())
					.setTitle(dialogtitle)
					.setMessage(getString(R.string.dialog_confirm_add_contact_to_device_phone_book))
					.setIcon(android.R.drawable.ic_menu_help)
					.setPositiveButton(getString(R.string.button_ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

									ContactInfo contactInfo = getContactInfo(callerTN);

									final boolean contactInfoPresent = (contactInfo != null && contactInfo != ContactInfo.EMPTY);
									if (!contactInfoPresent)
										addContactToAB(callerTN, callerName);
									else
										viewContact(contactInfo.personId);
									editor.putBoolean(
											"SETTINGS_ADD_CONTACT_TO_DEVICE_PHONEBOOK",
											true);
									editor.commit();
								}

							})
					.setNegativeButton(getString(R.string.button_cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

								}

							}).create();
			callalert.show();

		}
	}

	private void addContactToAB(String callerTN, String callerName) {
		// The user may add or change a contact on the screen opened below, so cached lookups,
		// including cached misses, are dropped and requeried next time.
		mCachedContacts.clear();
		Intent intent = new Intent();
		// INSERT_OR_EDIT lets the user attach the number to an existing contact or create a new
		// one.
		intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
		intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
		intent.putExtra(ContactsContract.Intents.Insert.PHONE, callerTN);
		intent.putExtra(ContactsContract.Intents.Insert.NAME, callerName);
		startActivity(intent);
	}

	/**
	 * Builds the contact URI by appending the id, so id 42 gives the contacts URI ending in /42. A
	 * failure to start the activity is logged, not thrown.
	 */
	protected void viewContact(long contactId) {
		try {
			mCachedContacts.clear();

			Intent intent = new Intent();
			intent = new Intent(Intent.ACTION_VIEW, ContentUris.withAppendedId(
					ContactsContract.Contacts.CONTENT_URI, contactId));
			startActivity(intent);
		} catch (Exception e) {
			Log.e(TAG, "error?: showViewContact -- " + e.getMessage(), e);
		}
	}

	/**
	 * Called with "" when the action bar shows the number list, so the activity title does not
	 * compete with it.
	 */
	private void setPageTitle(String title) {
		if (getActivity() != null)
			getActivity().setTitle(title);
	}

	/**
	 * Subclasses supply the real loaders; the base returns no loader and ignores results.
	 */
	public Loader<Cursor> onCreateLoader(int arg0, Bundle args) {
		return null;
	}

	public void onLoadFinished(Loader<Cursor> arg0, Cursor arg1) {

	}

	public void onLoaderReset(Loader<Cursor> arg0) {

	}

	protected boolean areItemsSelected() {
		return false;
	}

	private void setActionTextItem(MenuItem item) {
		mActionTextItem = item;
	}

	/**
	 * Requires onCreateActionMode to have stored mActionTextItem; called before that, it fails on
	 * the null item.
	 */
	private void setActionText(String value) {
		TextView tv = (TextView) mActionTextItem.getActionView().findViewById(
				R.id.ab_text);
		tv.setText(value);
	}

	/**
	 * Subclasses call this after each selection change. The first selection starts the mode and
	 * later calls only update the label, so 3 selected rows show "3 Selected". With nothing
	 * selected an open mode is finished and forgotten.
	 */
	protected void setActionMode() {
		// Go to/out of action mode
		if (areItemsSelected()) {
			// Start the CAB using the ActionMode.Callback defined above
			if (mActionMode == null)
				mActionMode = getSherlockActivity().startActionMode(
						mActionModeCallback);

			setActionText(getSelectedItemCount() + " Selected");

		} else if (mActionMode != null) {
			mActionMode.finish();
			mActionMode = null;
		}
	}

	/**
	 * Starts a mode only so it can be finished; finishing runs onDestroyActionMode, which clears
	 * the selection.
	 */
	protected void resetActionMode() {
		if (mActionMode == null)
			mActionMode = getSherlockActivity().startActionMode(
					mActionModeCallback);

		mActionMode.finish();
		mActionMode = null;
	}

	protected int getSelectedItemCount() {
		return 0;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Every item is passed to super afterwards. Both settings items need at least one
		// telephone, because their URLs are built from the number list.
		switch (item.getItemId()) {
		case R.id.menuFDVRefresh:
			refreshItems();
			break;
		case R.id.menuFDVCallingFeatures:

			if((telephones!=null && telephones.size()>0))
			{
				launchCallingFeatures();
			}
			
			break;

		case R.id.menuFDVVMSettings:

			if((telephones!=null && telephones.size()>0)){
						
				launchVoicemailSettings();
			}
			

			break;
		}

		return super.onOptionsItemSelected(item);
	}

	protected void deleteSelectedItems() {
	}

	protected void refreshItems() {
	}

	protected void clearSelection() {
	}

	protected boolean isFragmentVisible() {
		return false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// returning from the calling features page
		if (requestCode == Constants.FDV_REQUEST_CODE_CALLING_FEATURES) {
			this.refreshICBList();
		}

	}

	/**
	 * Clears the recorded run time of the incoming-call-block unit for the selected number, then
	 * asks the task manager to run the refresh task.
	 */
	private void refreshICBList() {
		TaskManager.resetLastRunTime(getActivity(), IncomingCallBlockUnit.class, Constants.selectedTN);
		Uri task = FDVService.TASK_REFRESH_ICB_LIST;
		TaskManager.requestTaskExecution(getActivity(), task);

	}

	private void launchCallingFeatures() {
		if (isAttached()) {
			Track.event("FDV", "FDV_ActionBar", "FDV_Settings_CallingFeatures",
					"");
			Intent settingsIntent = new Intent();

			// vtns keeps only non-empty alternate numbers, each quoted, with the trailing comma
			// removed; alternates "" and "5" give "5" in quotes.
			String vtns = "", tns = "";

			for (Telephone item : telephones) {
				if (!item.AlternateNumber.isEmpty())
					vtns += "\"" + item.AlternateNumber + "\",";

			}
			if (!vtns.isEmpty())
				vtns = vtns.substring(0, vtns.length() - 1);

			for (Telephone item : telephones)
				tns += "\"" + item.BillingNumber + "\",";

			// Assumes at least one telephone, as the caller checks; with an empty tns,
			// substring(0, -1) would throw.
			tns = tns.substring(0, tns.length() - 1);

			final String httpurl = String.format(FDVConfig.getConfig().calling_features
					+ CF_URL_DATA_SEGMENT, vtns, tns, Constants.selectedTN);

			settingsIntent.putExtra("httpurl", httpurl);
			settingsIntent.setClass(getActivity(), FDVWebViewActivity.class);
			settingsIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivityForResult(settingsIntent, Constants.FDV_REQUEST_CODE_CALLING_FEATURES);
		}
	}

	/**
	 * Reads the primary mailbox for the selected number off the UI thread; the web settings page
	 * opens only for an initialized mailbox, and any other result shows an error dialog.
	 */
	private class InvokeVoiceMailSettignsTask extends AsyncWorker {

		@Override
		protected void doInBackground() throws Exception {
			primaryMailbox = MailBox.getPrimaryMailBox(Constants.selectedTN);

		}

		@Override
		protected void onPostExecute() {
			super.onPostExecute();
			if (primaryMailbox != null) {
				if (primaryMailbox.isInitialized) {
					if (isAttached()) {
						Track.event("FDV", "FDV_ActionBar",
								"FDV_Settings_Voicemail", "");
						Intent settingsIntent = new Intent();
						final String httpurl = String.format(FDVConfig.getConfig().voicemail_settings
								+ VM_URL_DATA_SEGMENT, Constants.selectedTN, 0);
						settingsIntent.putExtra("httpurl", httpurl);
						settingsIntent.setClass(getActivity(),
								WebViewActivity.class);
						getActivity().startActivity(settingsIntent);
					}
				} else {
					showError(getString(R.string.voicemail_box_not_initialized));
				}
			} else {
				showError(getString(R.string.no_voicemail_box));
			}

		}

	}

	private void launchVoicemailSettings() {
		(new InvokeVoiceMailSettignsTask()).execute();
	}

	/**
	 * With one number the action bar shows the title and that number as subtitle. With several it
	 * switches to list navigation with the spinner adapter, reported back through
	 * onNavigationItemSelected, and preselects the row whose BillingNumber matches selectedTN.
	 */
	private void populateDeviceList() {
		if (isAttached()) {

			if (telephones != null && telephones.size() > 0) {
				setPageTitle("");

				actionBar = ((SherlockFragmentActivity) getActivity())
						.getSupportActionBar();
				Track.event("FDV", "FDV_ProfileTN", telephones.get(0).Number);
				if (telephones.size() == 1) {

					actionBar.setTitle(title);
					actionBar.setSubtitle(FDVUtils
							.FormatDisplayTN(telephones.get(0).Number));

				} else {
					actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
					deviceListAdapter = new FDVDevicesSpinnerAdapter(
							getActivity(), android.R.layout.simple_spinner_item,
							telephones);
					actionBar.setListNavigationCallbacks(deviceListAdapter,
							this);

					if (Constants.selectedTN != null) {
						// i tracks the list position, because the action bar selects by index
						// rather than by number.
						int i = 0;
						for (Telephone device : telephones) {
							if (device.BillingNumber
									.equalsIgnoreCase(Constants.selectedTN)) {
								actionBar.setSelectedNavigationItem(i);
								break;
							}

							i++;
						}
					}

				}

			}
		}
	}

	/**
	 * Switches only when no number is selected yet or the chosen row's Number differs from it,
	 * passing the unformatted number; returns true only when a switch happened.
	 */
	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {

		boolean switchTN = false;
		if (Constants.selectedTN == null
				|| (!Constants.selectedTN.equals(telephones.get(itemPosition).Number))) {
			switchTN = true;
			switchTN(FDVUtils.unFormatTN(telephones.get(itemPosition).Number));
		}

		return switchTN;
	}

	/**
	 * Swaps the refresh item's icon for a spinning progress view; hideProgress and completeRefresh
	 * put the icon back. All are no-ops until a subclass calls setRefreshItem.
	 */
	public void showProgress() {
		if (refreshItem != null)
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);

	}

	protected void setRefreshItem(MenuItem item) {
		refreshItem = item;
	}

	protected void onRefresh() {
		refreshStatus = true;

		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
		}
	}

	public void hideProgress() {
		if (refreshItem != null && refreshItem.getActionView() != null)
			refreshItem.setActionView(null);
	}

	protected void completeRefresh() {
		refreshStatus = false;

		if (refreshItem != null && refreshItem.getActionView() != null) {
			refreshItem.setActionView(null);

		}

	}

	/**
	 * Finds the telephone whose Number equals tN and returns its voicemail flag. A missing row or
	 * any exception gives false.
	 */
	protected boolean hasVoicemail(final String tN) {
		boolean hasVM = false;
		Telephone profileTN;
		try {
			profileTN = Telephone.getTelephone("Number=?", tN);
			if (profileTN != null) {
				hasVM = profileTN.HasVoicemail;
			}

		} catch (Exception e) {

			if (e != null)
				Log.e(TAG, "error?: hasVoicemail() -- " + e.getMessage());

		}
		return hasVM;

	}

	/**
	 * A private number shows the private label, decided by callerTN rather than the name. An
	 * empty, unknown or unavailable name shows the unknown label, and any other name is returned
	 * unchanged.
	 */
	protected String getCallerName(Message item) {
		String callerName = item.getCallerName();
		if (item.callerTN.equalsIgnoreCase(getString(R.string.tn_private))) {
			callerName = getString(R.string.private_caller);

		} else if (TextUtils.isEmpty(callerName)
				|| callerName.equalsIgnoreCase(getString(R.string.tn_unknown))
				|| callerName
						.equalsIgnoreCase(getString(R.string.tn_unavailable))) {

			callerName = getString(R.string.unknown_caller);

		}

		return callerName;
	}

	/**
	 * Same rules as the Message version, applied to a call entry.
	 */
	protected String getCallerName(Call item) {
		String callerName = item.getCallerName();
		if (item.callerTN.equalsIgnoreCase(getString(R.string.tn_private))) {
			callerName = getString(R.string.private_caller);

		} else if (TextUtils.isEmpty(callerName)
				|| callerName.equalsIgnoreCase(getString(R.string.tn_unknown))
				|| callerName
						.equalsIgnoreCase(getString(R.string.tn_unavailable))) {

			callerName = getString(R.string.unknown_caller);

		}

		return callerName;
	}

}
