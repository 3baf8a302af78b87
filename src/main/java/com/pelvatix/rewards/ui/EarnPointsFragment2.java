/*
 * Lists campaigns of one type from the local database and lets the user open a campaign's action.
 * The type comes from the arguments in onCreateView; onViewCreated sets up the list, its click
 * handler and an empty CursorAdapter, then starts a loader whose id is the type's hash.
 * EarnPointsLoader queries campaigns of that type left-joined with matching account activity, and
 * onLoadFinished swaps the cursor into the adapter. bindView decides per row whether to show a
 * complete-now link or a completed status, and stores the link's type and URL as view tags for the
 * click handler.
 */
package com.pelvatix.rewards.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvatix.activeandroid.Cache;
import com.pelvatix.activeandroid.content.ContentProvider;
import com.pelvatix.activeandroid.query.Select;
import com.pelvatix.oxygen.R;
import com.pelvatix.rewards.RewardsMetrics;
import com.pelvatix.rewards.service.model.AccountActivity;
import com.pelvatix.rewards.service.model.Campaign;
import com.pelvatix.thebe.activity.WebViewActivity;
import com.pelvatix.thebe.util.AppUtil;

public class EarnPointsFragment2 extends MyRewardsBaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {
	public static final String TYPE_EARN_NOW = "EarnPointsNow";
	public static final String TYPE_EARN_OTHER = "OtherWay";
	
	private String earnType = TYPE_EARN_NOW;
	/**
	 * True when the type equals TYPE_EARN_OTHER, ignoring case; then rows show neither a completed
	 * status nor a complete-now link, and carry no link.
	 */
	private boolean disableCompleteStatus = false;
	
	private ListView list;
	private TextView emptyView;
	private EarnPointsAdapter earnPointsAdapter;
	
	public EarnPointsFragment2() {
	}
	
	/**
	 * Non-default constructor; the type is kept in the arguments, so a fragment recreated by the
	 * system through the no-arg one keeps it.
	 */
	public EarnPointsFragment2(String earnType){
		Bundle args = new Bundle();
		args.putString("earnType", earnType);
		setArguments(args);
	}
	
	 @Override
	 public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	 	// Relies on the arguments set by the type constructor; a fragment built with the no-arg
	 	// constructor has none here.
	 	earnType = getArguments().getString("earnType");
	 	disableCompleteStatus = TYPE_EARN_OTHER.equalsIgnoreCase(this.earnType);
	 	View view = inflater.inflate(R.layout.myrewards_list_fragment, null);
	 	
	 	return view;
	 }
	 
	 @Override
	 public void onViewCreated(View view, Bundle savedInstanceState){
		super.onViewCreated(view, savedInstanceState);
			
		emptyView = (TextView) view.findViewById(R.id.emptyview);
		emptyView.setText(R.string.processing_request);
		list = (ListView) view.findViewById(android.R.id.list);
		list.setEmptyView(emptyView);
		list.setItemsCanFocus(true);
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Rows without a link carry empty-string tags rather than null, so they pass this
				// check and stop at the isEmpty check below.
				if(v.getTag(R.id.campaign_type) == null || v.getTag(R.id.campaign_url) == null){
					return;
				}
				
				String campaignType = (String)v.getTag(R.id.campaign_type);
				String url = (String)v.getTag(R.id.campaign_url);
				
				if(TextUtils.isEmpty(url))
					return;
				
				// An action of type "normal" (any case) opens the URL through ACTION_VIEW in
				// whatever app handles it; any other type opens it inside WebViewActivity through
				// the "httpurl" extra.
				Intent intent = null;
				
				//complete now button link
				if(campaignType.equalsIgnoreCase("normal")){
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url) );
				}else{
					intent = new Intent();
					intent.putExtra("httpurl", url);
					intent.setClass(getActivity(), WebViewActivity.class);
				}
				
				RewardsMetrics.trackEvent("SocialRewards_specialOffer_started");
				
				getActivity().startActivity(intent);

			}
		});
		
		earnPointsAdapter = new EarnPointsAdapter();
		list.setAdapter(earnPointsAdapter);
		
        // The loader id is the type's hashCode, so the earn-now and other-ways fragments use
        // different ids, and onCreateLoader matches against the same value.
        getLoaderManager().initLoader(earnType.hashCode(), null, this);
	 }

	@Override
	public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		android.support.v4.content.Loader<Cursor> loader = null;
		
		// Any other id gets a null loader.
		if(id == earnType.hashCode()){
			loader = new EarnPointsLoader(getActivity().getApplicationContext(), earnType);
		}
		
		
		return loader;
	}

	@Override
	public void onLoadFinished(android.support.v4.content.Loader<Cursor> loader, Cursor cursor) {
		// When isAttached() is false, the new cursor is not handed to the adapter.
		if(!isAttached())
			return;
		
		earnPointsAdapter.swapCursor(cursor);
	}

	@Override
	public void onLoaderReset(android.support.v4.content.Loader<Cursor> loader) {
		// Clears the adapter's cursor when the loader resets, because the loader closes the cursor
		// it delivered and the list must not read it afterwards.
		earnPointsAdapter.swapCursor(null);
	}
	
	class EarnPointsAdapter extends CursorAdapter {
		LayoutInflater mInflater;
		
		public EarnPointsAdapter() {
			// Starts with no cursor. No flags are set, so content changes reach the list through
			// the loader rather than an adapter requery.
			super(EarnPointsFragment2.this.getActivity(), null, 0);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			ViewHolder holder = (ViewHolder) view.getTag();
			
			Campaign.Item campaign = new Campaign.Item();
			campaign.loadFromCursor(cursor, false);
			
			holder.title.setText(campaign.name);
			holder.points.setText(campaign.strPoints);
			
			
			// Each bind first resets the image to the default drawable, so a recycled row starts
			// from it before the campaign's large icon is applied.
			holder.image.setImageDrawable(getResources().getDrawable(R.drawable.rewards_default_image));
			bm.setBitmap(holder.image, AppUtil.BITMAP_LOADER, campaign.icon_large);
			holder.description.setText(campaign.description);
			
			// Rows are recycled, so every bind hides both status views and empties both tags
			// before deciding; otherwise a row could keep the previous campaign's status or link.
			holder.status_completed.setVisibility(View.GONE);
			holder.complete_now.setVisibility(View.GONE);
			
			view.setTag(R.id.campaign_type, "");
			view.setTag(R.id.campaign_url, "");
			
			if(!disableCompleteStatus){
				
				// bname comes from the left join and is null when no account activity row with
				// activityType 1 has an id equal to the campaign's actionId.
				String acountActivityName = cursor.getString(cursor.getColumnIndex("bname"));
				
				boolean completedOnAccount = (acountActivityName == null) ? false : true;
				// An action counts only when actionType is non-empty and not "none" (any case) and
				// action is non-empty.
				boolean completeNow = (!TextUtils.isEmpty(campaign.actionType) && !campaign.actionType.equalsIgnoreCase("none") && !TextUtils.isEmpty(campaign.action)) ? true : false;
				
				// Of the four branches only completed-and-not-recurring clears completeNow. For
				// example, a one-time campaign already in the account's activity shows the
				// completed status, while a recurring one keeps its link.
				if(completeNow){ //campaign has an action to complete
					
					if(!completedOnAccount && !campaign.isRecurring){ //show with link
						completeNow = true;
					}else if(!completedOnAccount && campaign.isRecurring){ //show completeNow with link
						completeNow = true;
					}else if(completedOnAccount && !campaign.isRecurring){ //hide completeNow link
						completeNow = false;
					}else if(completedOnAccount && campaign.isRecurring){ //show completeNow with link
						completeNow = true;
					}
				}
				
				if(completeNow){									
					holder.status_completed.setVisibility(View.GONE);
					holder.complete_now.setVisibility(View.VISIBLE);
					
					if(campaign.action != null){
						// These tags are what the item click listener reads to choose between
						// ACTION_VIEW and WebViewActivity.
						view.setTag(R.id.campaign_type, campaign.actionType);
						view.setTag(R.id.campaign_url, campaign.action);
					}
				}else{				
					// When there is no link and the account has no matching activity, both status
					// views stay hidden from the reset above.
					if(completedOnAccount){
						holder.status_completed.setVisibility(View.VISIBLE);
						holder.complete_now.setVisibility(View.GONE);
					}						
				}
			}
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
			// newView attaches the ViewHolder as the view's tag; bindView reads that tag without a
			// null check, so every row must come from here.
			mInflater = LayoutInflater.from(EarnPointsFragment2.this.getActivity());
	        View view = mInflater.inflate(R.layout.myrewards_earnpoints_listitem, null);
	        ViewHolder holder = new ViewHolder();
	        
	        holder = new ViewHolder();
	        holder.title = (TextView) view.findViewById(R.id.earn_point_title);
	        holder.points = (TextView) view.findViewById(R.id.earn_point_points);
	        holder.description = (TextView) view.findViewById(R.id.earn_point_description);
	        holder.image = (ImageView) view.findViewById(R.id.earn_point_image);
	        holder.status_completed = (TextView) view.findViewById(R.id.earn_point_status_completed);
	        holder.complete_now = (TextView) view.findViewById(R.id.earn_point_complete_now);
	        view.setTag(holder);
	        
	        return view;
	    }
		
		public class ViewHolder{
			public TextView title, points, description, status_completed, complete_now;
			public ImageView image;
		}
	}
	
	public static class EarnPointsLoader extends CursorLoader {
		/**
		 * ForceLoadContentObserver forces a reload of this loader when the observed cursor reports
		 * a change.
		 */
		final ForceLoadContentObserver mObserver = new ForceLoadContentObserver();
		Context ctxt;
		String type;

		public EarnPointsLoader(Context context, String type) {
			super(context);
			
			this.ctxt = context;
			this.type = type;
		}

		@Override
		public Cursor loadInBackground() {
			// Selects every campaign column plus the joined activity name as bname, keeps only
			// campaigns whose type equals this loader's type, and groups by actionId to give one
			// row per action. The left join keeps campaigns with no matching activity, with bname
			// null.
			String query = new Select("a.*, b.name as bname").from(Campaign.Item.class).as("a")
					.leftJoin(AccountActivity.Item.class).as("b").on("b.activityType=1 AND b.id=a.actionId")
					.where("a.type='"+this.type+"'")
					.groupBy("a.actionId").toSql();
					
			Cursor cursor = Cache.openDatabase().rawQuery(query, null);
			// getCount runs the query on the loader's background thread, so the UI thread doesn't
			// fill the cursor window later.
			if (cursor != null) {
				//in order to fill cursor, this is required
				cursor.getCount();
	
				// The notification URI for Campaign.Item ties content changes there to this
				// cursor, whose observer then forces a reload that reaches onLoadFinished.
				cursor.registerContentObserver(mObserver);
				cursor.setNotificationUri(ctxt.getContentResolver(), ContentProvider.createUri(Campaign.Item.class));
			}
			return cursor;
		}

	}
}
