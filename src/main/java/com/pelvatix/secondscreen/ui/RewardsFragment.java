/*
 * Shows a dialog summarising reward points for one event. onCreateView inflates and wires the
 * view, reads the "eventId" argument, starts a cursor loader over the rewards summary URI and sets
 * the logo from the stored SocialEvent row for that id. When the loader delivers, the first
 * summary row is read, and only for a registered user are the event points, available points and
 * event label filled in. The Done button dismisses the dialog and the other button opens
 * EnrollActivity. The "eventId" argument and a matching SocialEvent row must exist before the view
 * is created.
 */
package com.pelvatix.secondscreen.ui;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.pelvatix.activeandroid.content.ContentProvider;
import com.pelvatix.activeandroid.query.Select;
import com.pelvatix.oxygen.R;
import com.pelvatix.rewards.service.model.RewardsSummary;
import com.pelvatix.rewards.ui.EnrollActivity;
import com.pelvatix.secondscreen.LoaderIds;
import com.pelvatix.secondscreen.service.model.SocialEvent;
import com.pelvatix.thebe.util.AppUtil;
import com.pelvatix.util.BitmapManager;

public class RewardsFragment extends SherlockDialogFragment implements
		LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Filled in by onLoadFinished; stays as laid out when the user is not registered.
	 */
	TextView totalPointsForEvent;
	TextView totalPoints;
	TextView totalPointsForEventLabel;
	ImageView logoImage;
	BitmapManager bitmapManager;
	String eventId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.second_screen_reward_dialog, null);
		totalPointsForEvent = (TextView) view.findViewById(R.id.total_points_for_event);
		totalPoints = (TextView) view.findViewById(R.id.total_points);
		logoImage = (ImageView) view.findViewById(R.id.event_logo);
		totalPointsForEventLabel = (TextView) view.findViewById(R.id.total_points_for_event_info);
		Button gotoRewardsButton = (Button) view.findViewById(R.id.goto_rewards);
		gotoRewardsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), EnrollActivity.class);
				getActivity().startActivity(intent);
			}
		});
		Button doneButton = (Button) view.findViewById(R.id.done);
		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				 getDialog().dismiss();
		}
	});
	
		bitmapManager = BitmapManager.getInstance(getActivity().getApplicationContext(), 1);
		// Read before the loader starts and before setLogoImage, since both look up the
		// SocialEvent by this id.
		eventId = getArguments().getString("eventId");
		// Loader id 9000 reports back to this fragment's onCreateLoader and onLoadFinished.
		getLoaderManager().initLoader(LoaderIds.REWARDS_LOADER_ID, null, this);
		setLogoImage();
		return view;
    }

	/**
	 * Negative points give an empty string. Otherwise a comma goes before each group of three
	 * digits: 12345 gives "12,345" and 1234567 gives "1,234,567", while 999 stays "999".
	 */
	private String formatPointsString(int points) {
		String pointsString;
		if (points < 0) {
		 pointsString = "";
		} else {
			StringBuilder sb = new StringBuilder("" + points);
			for (int i = sb.length() - 3; i > 0; i -= 3) {
				sb.insert(i, ",");
			}
			pointsString = sb.toString();
		}
		
		return pointsString;
	}	
	
	/**
	 * Dereferences the looked-up row directly, so a SocialEvent for eventId must already be
	 * stored.
	 */
	private void setLogoImage() {
		SocialEvent socialEvent = new Select().from(SocialEvent.class).
				where("eventId=?", eventId).executeSingle();
		bitmapManager.setBitmap(logoImage, AppUtil.BITMAP_LOADER, socialEvent.logoUrl);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return super.onCreateDialog(savedInstanceState);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// No selection, so every summary row is returned and only the first is used.
		String where = null;
		Uri uri = ContentProvider.createUri(RewardsSummary.Summary.class);
		return new CursorLoader(getActivity().getApplicationContext(), uri, null, where, null,null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
		// Positions on the first row so loadFromCursor reads it; an empty cursor skips all
		// updates.
		cursor.moveToFirst();
		if (cursor.getCount() > 0) {
			RewardsSummary.Summary rewards = new RewardsSummary.Summary();
	     	rewards.loadFromCursor(cursor, false);
	     	if (rewards.isRegistered()) {
	     		// The event row is queried again here to get its current points and name.
	     		SocialEvent socialEvent = new Select().from(SocialEvent.class).
	     				where("eventId=?", eventId).executeSingle();
	     		totalPointsForEvent.setText(formatPointsString(socialEvent.points));
	     		totalPoints.setText(formatPointsString(rewards.available));
	     		totalPointsForEventLabel.setText("Total Reward Points for \n" + socialEvent.name);
	     	}
		}		
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}
}
