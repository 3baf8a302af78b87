/*
 * Dashboard layout and tile models kept in the ORM store. DashBoard holds a layout JSON from which
 * a string grid is read per screen orientation. TileInfo is one tile row: saveData writes its
 * cached data and minute timestamp, and its action string becomes a view Intent or PendingIntent
 * for a tap.
 */
package com.pelvatix.persona.model;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.pelvatix.activeandroid.Model;
import com.pelvatix.activeandroid.query.Select;

import java.util.List;

public class DashBoard extends Model {
	public JsonObject layout;

	public List<TileInfo> widget;
	public long minRetrievedOn;
	
    public int refreshInterval;

	/**
	 * Only ORIENTATION_PORTRAIT reads the portrait object; every other value, including undefined
	 * or square, reads "landscape". A missing orientation object makes getAsJsonObject return
	 * null, so the following get throws NullPointerException.
	 */
	public String [][] getTileGrid(int orientation) {
		Gson gson = new Gson();

		String tileGrid[][];

		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			tileGrid = gson.fromJson(this.layout.getAsJsonObject("potrait").get("grid"), String[][].class);
		} else {
			tileGrid = gson.fromJson(this.layout.getAsJsonObject("landscape").get("grid"), String[][].class);
		}

		return tileGrid;

	}

	public TileInfo getTile(String widgetId) {
		return new Select().from(TileInfo.class).where("widgetId = ?", widgetId).executeSingle();
	}

	public static class TileInfo extends Model {

		/**
		 * The JSON key "id" fills widgetId, the column TileUnit looks tiles up by.
		 */
		@SerializedName("id") public String widgetId;
		public String refreshInterval;
		public String widgetType;
		public String portrait;
		public String landScape;
		public String title;
		public String dataUrl;
		public String action;
		public String httpUrl;
		public String type;
		public JsonObject data;
		public String body;
		public long minRetrievedOn; //in minutes
		public String img;
		public String clickStream;
		
		/**
		 * The timestamp is minutes since the epoch, the same unit TileUnit.dataFetchRequired
		 * compares against. save() then writes the whole row, data included.
		 */
		public void saveData(JsonObject joData) {
			data = joData;
			minRetrievedOn = System.currentTimeMillis()/60000;
			this.save();
		}

		public Intent getIntent(Context context) {
			
			Intent intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse(this.action));

			// nav_root is false here, while NavItem's local intent sets it true; the other extra
			// keys match that intent's keys.
			intent.putExtra("nav_root", false);
			intent.putExtra("title", title);
			intent.putExtra("httpurl", httpUrl);
			intent.putExtra("type", type);
			intent.putExtra("clickstream", clickStream);

			return intent;

		}

		public PendingIntent getPendingIntent(Context context) {
			// Request code 0 with FLAG_ONE_SHOT means the returned PendingIntent can be sent only
			// once.
			return PendingIntent.getActivity(context, 0, getIntent(context), PendingIntent.FLAG_ONE_SHOT);
		}

		public static TileInfo getTile(String widgetType) {
			return new Select().from(TileInfo.class).where("widgetType = ?", widgetType).executeSingle() ;
		}

	}

}
