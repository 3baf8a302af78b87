/*
 * Refreshes one dashboard tile's cached JSON. doWork reads the tile id from the task URI and loads
 * that tile's stored row. Only when the cache is stale, or has never been filled, does it fetch
 * from the tile's dataUrl, check the statusCode, save the data with a fresh minute timestamp and
 * notify observers of that tile. The static helpers build the task URI carrying tileId and the
 * useTimeOut and ignoreCacheExpiry flags.
 */
package com.pelvatix.persona.jibe;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.google.gson.JsonObject;
import com.pelvatix.activeandroid.content.ContentProvider;
import com.pelvatix.activeandroid.query.Select;
import com.pelvatix.jibe.TaskUnit;
import com.pelvatix.persona.model.DashBoard;
import com.pelvatix.thebe.util.AppUtil;

public class TileUnit extends PersonaBaseUnit implements TaskUnit {

	protected DashBoard.TileInfo mTileInfo;

	@Override
	public void doWork(Context context, Uri uri, Bundle extras) throws Exception {
		mContext = context.getApplicationContext();
		mUri = uri;

		String widgetId = mUri.getQueryParameter("tileId");
		mTileInfo = new Select("_id,widgetId,widgetType,refreshInterval,minRetrievedOn").from(DashBoard.TileInfo.class)
				.where("widgetId = ?", widgetId).executeSingle();
		// A missing row is logged and the task returns without throwing, so no fetch or notify
		// happens.
		if (mTileInfo == null) {
			Log.e("TileUnit", "Widget/TileInfo not found for widgetId :" + widgetId);
			return;
		}

		if (dataFetchRequired(ignoreExpiry())) {
			fetchData();
		}

	}

	protected void fetchData() throws Exception {
		JsonObject tileData = getJsonObject(mTileInfo.dataUrl);
		validate(tileData);
		mTileInfo.saveData(tileData);

		// The notification passes this tile's widgetId, so it is tied to the one tile just saved.
		ContentProvider.notify(DashBoard.TileInfo.class, mTileInfo.widgetId);
	}

	protected void validate(JsonObject jsonObj) throws Exception {
		// statusCode is required and status is optional. Any non-zero code throws
		// TileDataException before saveData, so the previous cache and timestamp stay in place.
		int rc = jsonObj.get("statusCode").getAsInt();
		String status = jsonObj.has("status") ? jsonObj.get("status").getAsString() : "";

		if (rc != 0) {
			throw new TileDataException(String.format("Data fetch failed for %s. status: %s, code: %d",
					mTileInfo.widgetType, status, rc));
		}

	}

	@SuppressWarnings("unused")
	protected boolean dataExists() {
		return dataFetchRequired(true);
	}

	// minRetrievedOn and refreshInterval are in minutes
	protected boolean dataFetchRequired(boolean ignoreExpiry) {
		if (ignoreExpiry) {
			return mTileInfo.minRetrievedOn <= 0;
		}
		long refreshInterval = AppUtil.tryParse(mTileInfo.refreshInterval, 0);
		return (mTileInfo.minRetrievedOn + refreshInterval) <= (System.currentTimeMillis() / 60000);
	}

	public static Uri getTaskServiceUri() {
		return (PERSONA_SERVICE_URI.buildUpon()).appendPath("tile").build();
	}

    public static Uri getTileTaskUri(String widgetId, boolean useTimeOut, boolean ignoreCacheExpiry) {
        Uri.Builder urib = getTaskServiceUri().buildUpon();
        return addOptionalParam(urib, widgetId, useTimeOut, ignoreCacheExpiry);
    }

	/**
	 * The booleans are written as the strings "true" or "false".
	 */
	protected static Uri addOptionalParam(Uri.Builder urib, String widgetId, boolean useTimeOut, boolean ignoreCacheExpiry) {
        //Add the query params
        urib.appendQueryParameter("useTimeOut", ""+useTimeOut);
		urib.appendQueryParameter("ignoreCacheExpiry", ""+ignoreCacheExpiry);
		urib.appendQueryParameter("tileId", widgetId);
		return urib.build();
	}

}
