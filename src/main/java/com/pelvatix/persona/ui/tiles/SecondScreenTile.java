/*
 * Shows an image for one social TV event as a tile. Its task URI carries this tile's widget ID.
 * When data arrives, the JSON is ignored and the event is read from the local table instead. The
 * soonest event that has not yet ended is picked, or else the one with the latest start. The tile
 * then loads the image for that event's phase, or hides itself if the table is empty. Launching
 * fills in a default action when the tile has none.
 */
package com.pelvatix.persona.ui.tiles;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.gson.JsonObject;
import com.pelvatix.activeandroid.query.Select;
import com.pelvatix.oxygen.R;
import com.pelvatix.persona.model.DashBoard;
import com.pelvatix.secondscreen.SecondScreenConfig;
import com.pelvatix.secondscreen.service.model.EventManager;
import com.pelvatix.secondscreen.service.model.SocialEvent;
import com.pelvatix.thebe.util.AppUtil;
import com.pelvatix.util.BitmapManager;

public class SecondScreenTile extends BaseTile {

	private ImageView imgView;
	BitmapManager bm;

	@Override
	protected View onCreateTile(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.persona_tile_social_tv, container, false);
		imgView = (ImageView) rootView.findViewById(R.id.event_image);
		bm = BitmapManager.getInstance(getActivity(), 1);
		rootView.setOnClickListener(getDefaultTileListener());
		// Starts the data load as soon as the view is built rather than on resume.
		loadTileData();
		return rootView;
	}

	@Override
	protected Uri getTileTaskUri() {
		return SecondScreenConfig.Tasks.TASK_SECONDSCREEN_EVENT_LIST_URI.buildUpon().appendQueryParameter("tileId", this.getTileInfo().widgetId).build();
	}

	protected SocialEvent getEvent() {
		// Try to get the upcoming or current events
		// Events end times are after now
		SocialEvent showEvent = new Select().from(SocialEvent.class).where("endTime > " + EventManager.getLocalTime())
				.orderBy("startTime asc").executeSingle();

		if (showEvent == null) {
			// If there are no such events, get whatever is the latest
			showEvent = new Select().from(SocialEvent.class).orderBy("startTime desc").executeSingle();
		}

		return showEvent;
	}

	@Override
	protected void onDataLoadFinished(JsonObject json) {
		SocialEvent showEvent = getEvent();
		// Finding an event shows the tile again even if it was hidden.
		if (showEvent != null) { // Chk whether there is any event or not
			showTile();

			bm.setBitmap(imgView, AppUtil.BITMAP_LOADER, getImageUrl(showEvent));
		} else {
			Log.d("SecondScreen", "No events found to display the second screen tile. Hiding the tile");
			hideTile();
		}
	}

	String getImageUrl(SocialEvent event) {
		int status = event.getEventStatus();
		// 1: upcoming, 0: current, -1: past
		String imageUrl = status == 1 ? event.imgPreEventDashUrl : status == 0 ? event.imgDuringEventDashUrl : status == -1 ? event.imgPostEventDashUrl
				: event.imgGenericDashUrl;

		return imageUrl;
	}
	
	@Override
	protected void launchWidget() {
		DashBoard.TileInfo tileInfo = getTileInfo();
		// A null, empty or whitespace-only action is replaced with the internal social TV route
		// before the base launch runs.
		if (tileInfo.action == null || tileInfo.action.trim().length() == 0)
			tileInfo.action = "app_internal://com.pelvatix.thebe/SocialTV";

		super.launchWidget();
	}
}
