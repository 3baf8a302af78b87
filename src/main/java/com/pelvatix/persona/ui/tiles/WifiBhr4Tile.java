/*
 * Shows the home Wi-Fi network names and the number of active devices in a tile. Each resume
 * restarts an AsyncTaskLoader that reads the stored networks and device count into a ViewModel,
 * and also requests the DASH_SYNC task to refresh that stored data. The inherited taskTileListener
 * is registered for DASH_SYNC on attach. When a fetch completes, notifyDataFetchComplete restarts
 * the same loader so the refreshed data is shown.
 */
package com.pelvatix.persona.ui.tiles;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvatix.bhr4.Bhr4Contracts;
import com.pelvatix.bhr4.models.Device;
import com.pelvatix.bhr4.models.Wifi;
import com.pelvatix.jibe.TaskManager;
import com.pelvatix.oxygen.R;

import java.util.List;

/**
 * Class to display WIFI BHR4 Tile
 * extends BaseTile
 * 
 */
public class WifiBhr4Tile extends BaseTile implements LoaderManager.LoaderCallbacks<WifiBhr4Tile.ViewModel> {

	private TextView net_name1;
	private TextView net_name2;
	private TextView wifi_status;

	/**
	 * Set by notifyDataFetchStart and notifyDataFetchComplete to record when a sync began and
	 * whether it has ended.
	 */
	private long syncStartTime;
	private boolean isDataFetchComplete = false;

	/**
	 * Result of one background read: up to two network names, left null when absent, plus the
	 * active device count.
	 */
	static class ViewModel {
		public String netName1;
		public String netName2;
		public int enabledDeviceCount;
	}

	@Override
	protected View onCreateTile(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState) {
		View wifiView = inflater.inflate(R.layout.persona_tile_wifi_bhr4, container, false);
      
		net_name1 = (TextView) wifiView.findViewById(R.id.net_name1);
		net_name2 = (TextView) wifiView.findViewById(R.id.net_name2);
		wifi_status = (TextView) wifiView.findViewById(R.id.wifi_status);
        
		wifiView.setOnClickListener(getDefaultTileListener());
      
		return wifiView;
	}
  
	/*
	 * (non-Javadoc)
	 * @see com.pelvatix.persona.ui.tiles.BaseTile#onTileCreated()
	 */
	@Override
	protected void onTileCreated() {
	}

	@Override
	protected void loadTileData() {

		// Restarting the loader first shows what is already stored, then DASH_SYNC refreshes it;
		// notifyDataFetchComplete later restarts this same loader id to show the new data.
		getActivity().getSupportLoaderManager().restartLoader(WifiBhr4Tile.class.hashCode(), null, this);
		TaskManager.requestTaskExecution(getActivity(), Bhr4Contracts.DASH_SYNC);	
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		TaskManager.registerListener(Bhr4Contracts.DASH_SYNC, taskTileListener);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so each return to the screen rereads stored data and starts
		// another sync.
		loadTileData();
	}

	@Override
	public Loader<ViewModel> onCreateLoader(int loaderId, Bundle args) {
		return new WifiAsyncLoader(getActivity());
	}

	@Override
	public void onLoadFinished(Loader<ViewModel> viewModelLoader, ViewModel viewModel) {
		if (viewModel != null)
			displayData(viewModel);
	}

	@Override
	public void onLoaderReset(Loader<ViewModel> viewModelLoader) {
	}

	@Override
	protected void notifyDataFetchStart() {
		syncStartTime = System.currentTimeMillis();
		isDataFetchComplete = false;
	}

	@Override
	protected void notifyDataFetchComplete() {
		getActivity().getSupportLoaderManager().restartLoader(WifiBhr4Tile.class.hashCode(), null, this);
		isDataFetchComplete = true;
	}

	private void displayData(ViewModel wData) {
		net_name1.setText(wData.netName1);
		net_name2.setText(wData.netName2);
		// For example, 3 active devices gives "3 Enabled Devices".
		wifi_status.setText(wData.enabledDeviceCount + " Enabled Devices");
		wifi_status.setEnabled(true);
	}

	@Override
	protected boolean isDataAvailable() {
		return Wifi.getHomeWifiDataAvailable();
	}

	@Override
	protected String getProgressMsg() {
		return String.format(getString(R.string.default_progress_msg),"wifi info");
	}

	@Override
	protected String getErrorMsg(Exception ex) {
		return String.format(getString(R.string.default_err_msg), "wifi info");
	}

	private static class WifiAsyncLoader extends AsyncTaskLoader<ViewModel> {

		public WifiAsyncLoader(Context context) {
			super(context);
			// Calling onContentChanged before the loader starts marks the content as changed. The
			// first onStartLoading's takeContentChanged then returns true and forceLoad runs;
			// later starts without a new change do not reload.
			onContentChanged();
		}

		@Override
		public ViewModel loadInBackground() {

            ViewModel model = new ViewModel();
			
			model.enabledDeviceCount = Device.getActiveDevices();

			List<Wifi> homeWifiList = Wifi.getHomeWifiTile();

			// Handle 1 WiFi Network or 2 WiFi Networks
			if (homeWifiList != null) {

				// Only the first two entries are used: [A, B, C] gives A and B. A single entry
				// fills only netName1, an empty list leaves both null, and a null entry becomes an
				// empty string.
				if (homeWifiList.size() > 1) {
                    model.netName1 = (homeWifiList.get(0) != null) ? homeWifiList.get(0).ssid : "";
                    model.netName2 = (homeWifiList.get(1) != null) ? homeWifiList.get(1).ssid : "";
				} else if (homeWifiList.size() == 1) {
                    model.netName1 = (homeWifiList.get(0) != null) ? homeWifiList.get(0).ssid : "";
				}
			}

			return model;
		}

		@Override
		protected void onStartLoading() {
			if (takeContentChanged())
				forceLoad();
		}
	}
}
