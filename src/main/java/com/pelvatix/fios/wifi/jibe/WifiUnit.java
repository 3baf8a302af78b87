/*
 * Refreshes the stored Wi-Fi details shown on a dashboard tile. shouldDoWork skips the run while a
 * saved row with an SSID is younger than WifiConstants.WIFI_DATA_REFRESH_INTERVAL. Otherwise
 * doWork finds the tile whose widgetId is 12, and fetchData downloads its dataUrl as JSON,
 * validates it, replaces the single WifiData row and notifies observers of that table. Tracking
 * events go out at each stage, with the WebKey value masked.
 */
package com.pelvatix.fios.wifi.jibe;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelvatix.activeandroid.content.ContentProvider;
import com.pelvatix.activeandroid.query.Delete;
import com.pelvatix.activeandroid.query.Select;
import com.pelvatix.android.analytics.Track;
import com.pelvatix.fios.wifi.WifiConstants;
import com.pelvatix.fios.wifi.model.WifiData;
import com.pelvatix.persona.jibe.TileDataException;
import com.pelvatix.persona.jibe.TileUnit;
import com.pelvatix.persona.model.DashBoard;
import com.pelvatix.util.Crypto;

public class WifiUnit extends TileUnit {

	private final static String LABEL_WIFI_UNIT = "WiFiUnit";
	private Context context;

	public WifiUnit() {
	}

	@Override
	public void doWork(Context cxt, Uri uri, Bundle bundle) throws Exception{
    	// Kept for fetchData and saveData, which use it for the content resolver and for Crypto.
    	this.context = cxt;
		mTileInfo = new Select().from(DashBoard.TileInfo.class).where("widgetId = '12'").executeSingle();
        
        if(mTileInfo == null){
        	Log.e("TileUnit","Widget/TileInfo not found for widgetId :12");
        }else{
        	// Skipped when no tile row matches, so the method returns normally and nothing is
        	// fetched or stored.
        	fetchData();
        }
		
	}
	
	public static Uri getTaskServiceUri() {
		return TileUnit.PERSONA_SERVICE_URI.buildUpon().appendPath("wifitile")
				.build();
	}

	public static Uri getTileTaskUri(boolean useTimeOut, boolean forceLoad) {

		Uri.Builder urib = getTaskServiceUri().buildUpon();
		// For (true, false) the result is <service
		// uri>/wifitile?useTimeOut=true&forceLoad=false&cpni=false, since cpni is always false
		// here.
		urib.appendQueryParameter("useTimeOut", useTimeOut + "");
		urib.appendQueryParameter("forceLoad", forceLoad + "");
		urib.appendQueryParameter("cpni", false + "");

		return urib.build();
	}

	@Override
	protected void fetchData() throws Exception {
    	JsonObject tileData = null;
		try {
			Track.event("WiFi", "WiFiUnit", "WiFi_Fetch_Data", mTileInfo.dataUrl);
			tileData = this.getJsonObject(mTileInfo.dataUrl);
			// If validate throws, saveData never runs, so the previously stored row survives a
			// rejected payload.
			validate(tileData);
			saveData(tileData);
            // Sent only after the save, so observers of the WifiData table reload the new row.
            context.getContentResolver().notifyChange(
                    ContentProvider.createUri(WifiData.class,null),
                    null);
			Track.event("WiFi", "WiFiUnit", "WiFi_Received_Data", redactedForTracking(tileData));
		} catch (Exception ex) {
			// tileData is still null when the download itself failed, so the payload part is
			// empty; the exception is rethrown after tracking.
			Track.event("VZError", "WiFiUnit", "WiFi_Error", " Data ["+(tileData!=null? redactedForTracking(tileData) : "")+"]");
			throw ex;
		}
	}

	// Copy of the tile data with the Wi-Fi key values masked, for tracking events
	private static String redactedForTracking(JsonObject json) {
		if (json == null) {
			return "";
		}
		try {
			// Round-tripping through toString and the parser yields a separate tree, so masking
			// never alters the object the caller goes on to save.
			JsonObject copy = new JsonParser().parse(json.toString()).getAsJsonObject();
			JsonArray items = copy.getAsJsonObject("widget").getAsJsonArray("item");
			for (int i = 0; i < items.size(); i++) {
				JsonArray dataCol = items.get(i).getAsJsonObject().getAsJsonArray("dataCol");
				for (int x = 0; x < dataCol.size(); x++) {
					JsonObject entry = dataCol.get(x).getAsJsonObject();
					if (entry.has("key") && "WebKey".equalsIgnoreCase(entry.get("key").getAsString())) {
						entry.addProperty("value", "****");
					}
				}
			}
			return copy.toString();
		} catch (Exception e) {
			return "";
		}
	}

	private void saveData(JsonObject json) throws TileDataException {
		
		WifiData wData = new WifiData();
		wData.httpUrl = json.getAsJsonObject("widget")
							.getAsJsonPrimitive("httpUrl").getAsString();
		JsonArray widgetArray = json.getAsJsonObject("widget").getAsJsonArray("item");
		
		for (int i = 0; i < widgetArray.size(); i++) {
			JsonArray dataCol=null;
			dataCol = widgetArray.get(i).getAsJsonObject().getAsJsonArray("dataCol");
			// Keys match case-insensitively, and a later entry with the same key overwrites an
			// earlier one; an entry lacking key or value throws a NullPointerException at
			// getAsString().
			for (int x=0; x < dataCol.size(); x++) {
				JsonObject innerElement=null;
				innerElement = dataCol.get(x).getAsJsonObject();
					String key=innerElement.get("key").getAsString();
						if(key.equalsIgnoreCase("SSID")){
							wData.ssid=innerElement.get("value").getAsString();
							if(TextUtils.isEmpty(wData.ssid)){
								Track.event("WiFi", LABEL_WIFI_UNIT, "WiFi_Blank_SSID", redactedForTracking(json));
								// Only an SSID entry with an empty value fails here, and the
								// stored table is left untouched because the delete comes later.
								throw new TileDataException("Blank SSID returned for Wifi Data");
							}
						}
						if(key.equalsIgnoreCase("WebKey")){
							// Only the encrypted value is ever assigned to wData.webkey.
							wData.webkey=Crypto.getInstance(context).encrypt(innerElement.get("value").getAsString());
						}
						if(key.equalsIgnoreCase("Security"))
							wData.security=innerElement.get("value").getAsString();
						if(key.equalsIgnoreCase("Encryption"))
							wData.encryption=innerElement.get("value").getAsString();
						if(key.equalsIgnoreCase("RouterModel"))
							wData.routermodel=innerElement.get("value").getAsString();
						if(key.equalsIgnoreCase("Message"))
							wData.msg=innerElement.get("value").getAsString();
			
				}
		}
		// Clearing every row before saving keeps the table at one row, which shouldDoWork reads
		// with executeSingle.
		new Delete().from(WifiData.class).execute();
		wData.save();
    }

	@Override
	public boolean shouldDoWork(Context context, Uri uri, Bundle bundle, Long timeSinceLastRunMillis) throws Exception {	
		boolean shouldDoWork = true;
		mContext = context.getApplicationContext();

        mUri = uri;
        if (!forceLoad()) {
        	WifiData wData=new Select().from(WifiData.class).executeSingle();
            // Work is skipped only when not forced, a saved row has a non-empty SSID and the
            // elapsed time does not exceed the refresh interval; the Long is unboxed here, so it
            // must be non-null in that case.
            if(wData!=null && (!TextUtils.isEmpty(wData.ssid)) && timeSinceLastRunMillis <=WifiConstants.WIFI_DATA_REFRESH_INTERVAL)
            	shouldDoWork=false;
        }
        return shouldDoWork;
	}

}
