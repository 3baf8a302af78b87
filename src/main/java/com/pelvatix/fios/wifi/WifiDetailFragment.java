/*
 * Shows the stored Wi-Fi details (network name, decrypted key, encryption type, router model) and,
 * when the type is not WPA2, a warning with a button that opens a web page to change encryption. A
 * task listener registered while attached drives the screen state: start shows loading, success
 * restarts the loader to reread the stored record, error shows a message, cancel finishes the
 * activity. onResume requests the task each time, and the refresh menu item requests it with the
 * refresh flag set. The fields refreshStatus and dataAvailable carry state between these callbacks
 * and decide whether the details or the empty text is shown.
 */
package com.pelvatix.fios.wifi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.pelvatix.activeandroid.query.Select;
import com.pelvatix.android.analytics.Track;
import com.pelvatix.fios.wifi.jibe.WifiUnit;
import com.pelvatix.fios.wifi.model.WifiData;
import com.pelvatix.jibe.TaskManager;
import com.pelvatix.jibe.TaskStatusListener;
import com.pelvatix.oxygen.R;
import com.pelvatix.thebe.util.WebViewUtil;
import com.pelvatix.util.Crypto;

public class WifiDetailFragment extends SherlockFragment implements
		LoaderManager.LoaderCallbacks<WifiData> {

	private TextView netNameView;
	private TextView netPasswordView;
	private TextView encryptionView;
	private TextView routerModelView;
	private LinearLayout wifiView;
	private TextView emptyText;

	private Button changeEncryptionButton;
	private TextView getWepEncryptionMsgView;
	private LinearLayout wepWarning;
	private MenuItem refreshItem;
	private String wifiLoadingMsg;
	private String wifiErrorMsg;
	/**
	 * True from a task start until its completion; setRefreshItem reads it so a menu built
	 * mid-task still shows the spinner.
	 */
	private boolean refreshStatus = false;
	/**
	 * Set only by onLoadFinished; when true, loading and error states keep the details visible
	 * instead of replacing them with a message.
	 */
	private boolean dataAvailable = false;
	/**
	 * Taken from the last displayed record; changeEncryption shows a toast instead of opening a
	 * page when it is empty.
	 */
	private String changeEncUrl;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.wifi_layout, container, false);

		emptyText = (TextView) view.findViewById(R.id.emptyText);
		wifiView = (LinearLayout) view.findViewById(R.id.wifi_view);
		netNameView = (TextView) view.findViewById(R.id.net_name);
		netPasswordView = (TextView) view.findViewById(R.id.net_pwd);
		encryptionView = (TextView) view.findViewById(R.id.net_encryption);
		routerModelView = (TextView) view.findViewById(R.id.net_model);
		getWepEncryptionMsgView = (TextView) view
				.findViewById(R.id.net_encryption_msg);
		wepWarning = (LinearLayout) view.findViewById(R.id.wep_warning);
		wifiLoadingMsg = getResources().getString(R.string.wifi_loading_msg);
		wifiErrorMsg = getResources().getString(R.string.wifi_error_msg);

		changeEncryptionButton = (Button) view
				.findViewById(R.id.change_encryption_action);
		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		TaskManager.registerListener(WifiUnit.getTaskServiceUri(),
				taskWifiListener);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		TaskManager.unregisterListener(taskWifiListener);
	};

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The class hash code is the loader id, and onSuccess restarts the loader with that same
		// id.
		getActivity().getSupportLoaderManager().initLoader(
				WifiDetailFragment.class.hashCode(), null, this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Passes refreshClicked as false; only the refresh menu item passes true.
		loadData(false);

	}

	private void loadData(boolean refreshClicked) {
		TaskManager.requestTaskExecution(getActivity(),
				WifiUnit.getTileTaskUri(true, refreshClicked));
	}

	protected boolean isAttached() {
		return (getActivity() != null && isAdded() && !isDetached());
	}

	/**
	 * Each callback checks isAttached first because it uses getActivity() or the views, and
	 * getActivity() returns null once the fragment is detached.
	 */
	protected TaskStatusListener taskWifiListener = new TaskStatusListener() {
		@Override
		public void onStarted(Bundle extras) {
			if (isAttached()) {
				onRefresh(wifiLoadingMsg);
			}
		}

		@Override
		public void onCanceled(Bundle extras) {
			if (isAttached()) {
				getActivity().finish();
			}
		}

		@Override
		public void onSuccess(Bundle extras) {
			if (isAttached()) {
				// Restarting creates a new WifiAsyncLoader, whose constructor marks content
				// changed, so the database is queried again.
				getActivity().getSupportLoaderManager().restartLoader(
						WifiDetailFragment.class.hashCode(), null,
						WifiDetailFragment.this);
				// With errorState false the details view is shown at once, even though the
				// restarted loader delivers its result asynchronously.
				completeRefresh(false, null);
			}
		}

		@Override
		public void onError(Bundle extras, Exception e) {
			if (isAttached()) {
				// The error text appears only when nothing has loaded yet; otherwise the earlier
				// details stay visible.
				completeRefresh(true, wifiErrorMsg);
			}
		}
	};

	@Override
	public Loader<WifiData> onCreateLoader(int id, Bundle wBundle) {
		return new WifiAsyncLoader(getActivity());
	}

	@Override
	public void onLoadFinished(Loader<WifiData> wLoader, WifiData wInfo) {
		// A null result leaves the views untouched and only clears dataAvailable, so later loading
		// and error messages go to the empty text.
		if (wInfo != null) {
			dataAvailable = true;
			displayData(wInfo);
		} else {
			dataAvailable = false;
		}

	}

	@Override
	public void onLoaderReset(Loader<WifiData> loader) {
		// No Op.

	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.wifi_menu, menu);
		// Can not use ViewById since the menu object is initialized
		// on the onCreateOptionsMenu call.
		setRefreshItem(menu.findItem(R.id.menuWifiRefresh));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		// For refresh label
		case R.id.menuWifiRefresh:
			loadData(true);
			break;
		default:
			break;
		}
		return true;

	}

	/**
	 * refreshItem stays null until the menu is inflated, which is why onRefresh and
	 * completeRefresh check it; applying refreshStatus here syncs the spinner with a task already
	 * running.
	 */
	public void setRefreshItem(MenuItem item) {
		refreshItem = item;
		if (refreshStatus) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
		} else {
			refreshItem.setActionView(null);
		}
	}

	/**
	 * With no data yet, the details are hidden and taskMsg is shown in the empty text; with data,
	 * the details stay visible under the spinner.
	 */
	private void onRefresh(String taskMsg) {
		refreshStatus = true;
		if (dataAvailable) {
			wifiView.setVisibility(View.VISIBLE);
			emptyText.setVisibility(View.GONE);
		} else {
			wifiView.setVisibility(View.GONE);
			emptyText.setText(taskMsg);
			emptyText.setVisibility(View.VISIBLE);
		}
		if (refreshItem != null)
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
	}

	private void completeRefresh(boolean errorState, String taskMsg) {
		refreshStatus = false;
		if (refreshItem != null && refreshItem.getActionView() != null)
			refreshItem.setActionView(null);
		// For example, an error after a successful earlier load keeps the details visible and only
		// stops the spinner.
		if (errorState && !dataAvailable) {
			wifiView.setVisibility(View.GONE);
			emptyText.setText(taskMsg);
			emptyText.setVisibility(View.VISIBLE);
		} else {
			wifiView.setVisibility(View.VISIBLE);
			emptyText.setVisibility(View.GONE);
		}

	}

	private void displayData(WifiData wData) {
		netNameView.setText(wData.ssid);

		// display decrypted password
		if (!TextUtils.isEmpty(wData.webkey)) {
			try {
				// webkey holds the key in encrypted form; if decryption throws, the error is
				// tracked and the password view keeps its previous text.
				netPasswordView.setText(Crypto.getInstance(getActivity())
						.decrypt(wData.webkey));
			} catch (Exception ex) {
				Track.error("Error showing wifi key", ex);
				ex.printStackTrace();
			}
		} else {
			netPasswordView.setText("");
		}

		encryptionView.setText(wData.encryption);
		routerModelView.setText(wData.routermodel);
		changeEncUrl = wData.httpUrl;

		// Only WPA2, matched in any letter case, hides the warning; "wpa2" hides it, while "WEP",
		// "WPA" or an empty value show it.
		if (!TextUtils.isEmpty(wData.encryption)
				&& "WPA2".equalsIgnoreCase(wData.encryption)) {
			wepWarning.setVisibility(View.GONE);
		} else {
			wepWarning.setVisibility(View.VISIBLE);
			// An empty msg leaves the message view with whatever text it already had.
			if (!TextUtils.isEmpty(wData.msg)) {
				getWepEncryptionMsgView.setText(wData.msg);
			}

			// The click handler is attached only on this non-WPA2 branch.
			changeEncryptionButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					changeEncryption();
				}
			});
		}

	}

	private void changeEncryption() {
		if (TextUtils.isEmpty(changeEncUrl)) {
			Toast.makeText(getActivity(),
					"Change Encryption URL not available", Toast.LENGTH_SHORT)
					.show();
		} else {
			Intent intent = WebViewUtil.getIntentForWebActivity(changeEncUrl,
					"Change Encryption");
			getActivity().startActivity(intent);
			TaskManager.resetLastRunTime(getActivity(), WifiUnit.class, null);
		}
	}

	/**
	 * Reads the stored WifiData record off the main thread for this fragment's loader callbacks.
	 */
	public static class WifiAsyncLoader extends AsyncTaskLoader<WifiData> {

		public WifiAsyncLoader(Context context) {
			super(context);
			// Marking content changed here makes the first onStartLoading call forceLoad;
			// takeContentChanged clears the flag, so later starts do not query again unless
			// content is marked changed.
			onContentChanged();
		}

		@Override
		public WifiData loadInBackground() {
			// The query returns one WifiData record; onLoadFinished treats a null result by
			// clearing dataAvailable.
			return new Select().from(WifiData.class).executeSingle();
		}

		@Override
		protected void onStartLoading() {
			if (takeContentChanged())
				forceLoad();
		}
	}
}
