/*
 * Shows the user's points and account dates. onAttach starts two background units, one for the
 * rewards summary and one for account activity, and registers a listener for each. Each successful
 * run starts a cursor loader over that model's table through the content provider. onLoadFinished
 * tells the two loaders apart by id, reads the first row, and fills either current and lifetime
 * points or the member-since and last-activity dates. Three rows open redeem, expiring points and
 * points history through launch methods.
 */
package com.pelvatix.rewards.ui;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvatix.activeandroid.content.ContentProvider;
import com.pelvatix.android.analytics.Track;
import com.pelvatix.incubate.jibe.Tasker;
import com.pelvatix.jibe.TaskStatusListener;
import com.pelvatix.oxygen.R;
import com.pelvatix.rewards.RewardsMetrics;
import com.pelvatix.rewards.service.jibe.AccountActivityUnit;
import com.pelvatix.rewards.service.jibe.RewardsSummaryUnit;
import com.pelvatix.rewards.service.model.AccountActivity;
import com.pelvatix.rewards.service.model.RewardsSummary;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class RewardsSummaryFragment extends MyRewardsBaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

	TextView currentPoints;
	TextView lifetimePoints;
	TextView memberSince;
	TextView lastActivity;
	
	/**
	 * Loader ids; each id picks the table in onCreateLoader and the views filled in
	 * onLoadFinished.
	 */
	private static final int curPointsLoaderId = 1001;
	private static final int accountActivityLoaderId = 1002;
	
	//Task completion listener to load the points summary
	TaskStatusListener pointsTaskListener = new TaskStatusListener() {
		@Override
		public void onSuccess(Bundle data) {
			
			if(isAttached()) {
		
				// initLoader reuses a loader already created under this id, so a later success
				// does not start a second one.
				getLoaderManager().initLoader(curPointsLoaderId, null, RewardsSummaryFragment.this);
			}
		}
		
		@Override
		public void onError(Bundle data, Exception ex) {
			// Failures are only reported to Track; the views keep their earlier text.
			Track.error("Error refreshing myrewards summary fragment", ex);
			
			if(isAttached()) {
			}
		}
	};
	
	TaskStatusListener accActivityTaskListener = new TaskStatusListener() {
		@Override
		public void onSuccess(Bundle data) {
			
			if(isAttached()) {
		
				getLoaderManager().initLoader(accountActivityLoaderId, null, RewardsSummaryFragment.this);
			}
		}
		
		@Override
		public void onError(Bundle data, Exception ex) {
			Track.error("Error refreshing myrewards summary fragment", ex);
			
			if(isAttached()) {
			}
		}
	};
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.myrewards_points_summary_fragment, null);

		return view;
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    
        RewardsMetrics.trackEvent("SocialRewards_viewPoints_summary");
        
        currentPoints = (TextView) view.findViewById(R.id.current_points);
        lifetimePoints = (TextView) view.findViewById(R.id.lifetime_points);
        memberSince = (TextView) view.findViewById(R.id.member_since);
        lastActivity = (TextView) view.findViewById(R.id.last_activity);
        
        RelativeLayout optionRedeemPoints = (RelativeLayout) view.findViewById(R.id.option_redeem_points);
        
        optionRedeemPoints.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
			
				launchRedeemPoints();
			}
		});
        
        RelativeLayout optionExpiringPoints = (RelativeLayout) view.findViewById(R.id.option_expiring_points);
        
        optionExpiringPoints.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
			
				launchExpiringPoints();
			}
		});

        RelativeLayout optionPointsHistory = (RelativeLayout) view.findViewById(R.id.option_points_history);
        
        optionPointsHistory.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
			
				launchPointsHistory();
			}
		});        
    }

	@Override
	public void onAttach(Activity activity) {

		// Both units run on every attach; their listeners are removed again in onDetach so results
		// stop reaching a detached fragment.
		Tasker.execute(getActivity(), RewardsSummaryUnit.class);
		Tasker.registerListener(RewardsSummaryUnit.class, pointsTaskListener);
		
		Tasker.execute(getActivity(), AccountActivityUnit.class);
		Tasker.registerListener(AccountActivityUnit.class, accActivityTaskListener);
		
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {

		Tasker.unregisterListener(pointsTaskListener);
		Tasker.unregisterListener(accActivityTaskListener);
	
		super.onDetach();
	}	

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		
		// Stays null for an id other than the two loader ids.
		CursorLoader cl = null;
		
		if(id == curPointsLoaderId) {
			
			Uri table = ContentProvider.createUri(RewardsSummary.Summary.class);
			// No projection, selection or sort order, so the whole table is loaded; only its first
			// row is used later.
			cl = new CursorLoader(getActivity().getApplicationContext(), table, null, null, null, null);
		
		} else if(id == accountActivityLoaderId) {
			
			Uri table = ContentProvider.createUri(AccountActivity.Activity.class);
			cl = new CursorLoader(getActivity().getApplicationContext(), table, null, null, null, null);
		}
		
		return cl;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
		
		// Only the first row is read; an empty cursor leaves every view unchanged.
		cursor.moveToFirst();
		
		if (cursor.getCount() != 0) {
			
			if(cursorLoader.getId() == curPointsLoaderId) {
	
				// The cursor's first row is handed to a fresh model through loadFromCursor, and
				// its available and earned counts feed the two point views.
				RewardsSummary.Summary ent = new RewardsSummary.Summary();
				ent.loadFromCursor(cursor, false);
				
				currentPoints.setText(formatPointsString("" + ent.available));
				lifetimePoints.setText(formatPointsString("" + ent.earned));
				
			}
			else if(cursorLoader.getId() == accountActivityLoaderId)
			{
				AccountActivity.Activity ent = new AccountActivity.Activity();
				ent.loadFromCursor(cursor, false);
				
				// Empty or missing dates show n/a; a date that fails to parse shows the empty
				// string formatDate returns.
				memberSince.setText(TextUtils.isEmpty(ent.memberSince)  ? "n/a" : formatDate(ent.memberSince));
	
				lastActivity.setText(TextUtils.isEmpty(ent.lastActivity) ? "n/a" :  formatDate(ent.lastActivity));
			}
		}
	}

	/**
	 * No cursor is kept outside onLoadFinished, so nothing is released here.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {
		
	}
	
	/**
	 * Keeps only the date part: the input must match month/day/year, hours, minutes, seconds and
	 * an AM/PM marker, and the result is that value as month/day/year. A ParseException is printed
	 * and an empty string returned.
	 */
	public String formatDate(String inDateString)
	{
		// created a source format for the given date 
	    SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss a");
	    // creating the destination pattern format
	    SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy");
	    Date date = null;
	    String outDateString = "";
	   // parsing the string to convert it to the Date format
	    try {
	        date = sdf.parse(inDateString);
	        outDateString = formatter.format(date);
	    } catch (ParseException e) {
	        e.printStackTrace();
	    }              
	    
	    return outDateString;
	}
}
