/*
 * Shows the home Wi-Fi name and password in a tile, with an alert icon when the encryption is not
 * WPA2. Each resume either marks the tile blocked by CPNI or starts a fetch task and restarts a
 * loader that reads one stored WifiData row. When the task reports completion,
 * notifyDataFetchComplete restarts the loader so the stored row is read again. The stored key is
 * decrypted before it is shown.
 */
package com.pelvatix.persona.ui.tiles;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvatix.activeandroid.query.Select;
import com.pelvatix.android.analytics.Track;
import com.pelvatix.fios.wifi.jibe.WifiUnit;
import com.pelvatix.fios.wifi.model.WifiData;
import com.pelvatix.jibe.TaskManager;
import com.pelvatix.oxygen.R;
import com.pelvatix.util.Crypto;

/**
 * Class to display WIFI Tile
 * extends BaseTile
 *
 */
public class WifiTile extends BaseTile implements LoaderManager.LoaderCallbacks<WifiData>  
{
    private TextView net_name;
    private TextView net_pwd;
    private ImageView wifi_alert;
    
    @Override
    protected boolean isCpniTile() {
        return false;
    }
    
    /*
     * (non-Javadoc)
     * @see com.pelvatix.persona.ui.tiles.BaseTile#onCreateTile(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
  	protected View onCreateTile(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) 
  	{
		View wifiView = inflater.inflate(R.layout.persona_tile_wifi, container, false);
      
		net_name = (TextView) wifiView.findViewById(R.id.net_name);
		net_pwd = (TextView) wifiView.findViewById(R.id.net_password);
		wifi_alert = (ImageView) wifiView.findViewById(R.id.wifi_alert);
		
		wifiView.setOnClickListener(getDefaultTileListener());

        return wifiView;
  	} 
    
    @Override
    public void onResume()
    {
        super.onResume();
        loadTileData();
    }
    
    @Override
    protected void loadTileData()
    {
        // When CPNI blocks the tile, it only sets visibility status 105 and neither fetches nor
        // loads.
        if (isBlockedByCPNI()) {
            setVisibilityStatus(105);
        }
        else {
            // The listener is registered before the task is requested so its status callbacks are
            // not missed; the loader restart then shows data that is already stored.
            Uri tileDataUri = WifiUnit.getTileTaskUri(true, false);
            TaskManager.registerListener(tileDataUri, taskTileListener);
            TaskManager.requestTaskExecution(getActivity(), tileDataUri);
            getActivity().getSupportLoaderManager().restartLoader(WifiTile.class.hashCode(), null, this);
        }  
    }

    @Override
    public Loader<WifiData> onCreateLoader(int id, Bundle args)
    {
        return new WifiAsyncLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<WifiData> wLoader, WifiData wInfo)
    {
        if (wInfo != null) {
            displayData(wInfo);
        }
    }

    @Override
    public void onLoaderReset(Loader<WifiData> wLoader)
    {
    }
    
    @Override
    protected void notifyDataFetchComplete()
    {
        // Rereads the stored row after the fetch completes, using the same loader id as
        // loadTileData.
        getActivity().getSupportLoaderManager().restartLoader(WifiTile.class.hashCode(), null, this);
    }

    private void displayData(WifiData wData) {
        net_name.setText(wData.ssid);
        if (!TextUtils.isEmpty(wData.webkey)) {
            try {
                // If decryption throws, the error is logged and the password field keeps its
                // previous text.
                net_pwd.setText(Crypto.getInstance(getActivity()).decrypt(wData.webkey));
            } catch (Exception ex) {
                Track.error("Error showing wifi key", ex);
                ex.printStackTrace();
            }
        } else {
            net_pwd.setText("");
        }

        // The alert is hidden only for WPA2, compared ignoring case: "wpa2" hides it, while "WPA"
        // or an empty value shows it.
        if (!TextUtils.isEmpty(wData.encryption) && wData.encryption.equalsIgnoreCase("WPA2")) {
            wifi_alert.setVisibility(View.GONE);
        } else {
            wifi_alert.setVisibility(View.VISIBLE);
        }
	}
    
    @Override
    protected String getErrorMsg(Exception ex) {
        return String.format(getString(R.string.default_err_msg),"wifi info");
    }

    private static class WifiAsyncLoader extends AsyncTaskLoader<WifiData>  {

        public WifiAsyncLoader(Context context) {
            super(context);
            // Marks content as changed before the loader starts, so the first start forces a load.
            onContentChanged();
        }

        @Override
        public WifiData loadInBackground() {
            // Reads a single WifiData row; a null result is skipped by onLoadFinished.
            return new Select().from(WifiData.class).executeSingle();
        }

        @Override
        protected void onStartLoading() {
            if (takeContentChanged())
                forceLoad();
        }
    }
}
