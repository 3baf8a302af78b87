/*
 * Shows the account's redemption history as a list. onViewCreated finds the list and its empty
 * view, shows a processing message, then calls bindData. bindData reads
 * AccountActivity.getRedemptionActivity() and either sets an ArrayAdapter over those items or
 * switches the empty-view text to the no-activity message. Each row shows the item's name with
 * HTML markup stripped, its points followed by " pts.", and its creation date rewritten as
 * MM/dd/yyyy.
 */
package com.pelvatix.rewards.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvatix.oxygen.R;
import com.pelvatix.rewards.RewardsMetrics;
import com.pelvatix.rewards.service.model.AccountActivity;
import com.pelvatix.rewards.service.model.AccountActivity.Item;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ClaimedPointsFragment extends MyRewardsBaseFragment{
	private ListView list;
	private TextView emptyView;
	private ClaimedPointsAdapter claimedPointsAdapter;
	
	 public ClaimedPointsFragment() {

	 }
	
	 @Override
	 public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		 // The layout is inflated with a null parent, so layout attributes on its root are not
		 // resolved against the container.
		 View view = inflater.inflate(R.layout.myrewards_list_fragment, null);
		 
		 return view;
	 }
	 
	 @Override
	 public void onViewCreated(View view, Bundle savedInstanceState){
		super.onViewCreated(view, savedInstanceState);
			
			emptyView = (TextView) view.findViewById(R.id.emptyview);
			// The processing text is what the empty view shows until bindData either sets an
			// adapter with rows or replaces the text.
			emptyView.setText(R.string.processing_request);
			list = (ListView) view.findViewById(android.R.id.list);
			list.setEmptyView(emptyView);
			list.setItemsCanFocus(true);
			
		 bindData();
	 }
	 
	 @Override
	 public void bindData(){
		 // Returns without work when isAttached() is false; the adapter below is built from
		 // getActivity(), which needs an attached activity.
		 if (!isAttached())
			 return;
		 
		 RewardsMetrics.trackEvent("SocialRewards_viewPoints_history_redeemed");
		 
		 List<Item> claimedItems = AccountActivity.getRedemptionActivity();
			
		 if(claimedItems.size() > 0){
			 // The returned List must be an ArrayList at runtime for this cast to succeed; the
			 // adapter holds the application context, while row inflation in getView uses the
			 // activity.
			 claimedPointsAdapter = new ClaimedPointsAdapter(getActivity().getApplicationContext(), R.layout.myrewards_points_history_listitem, (ArrayList<Item>)claimedItems);
			 list.setAdapter(claimedPointsAdapter);
		 }else{
			 emptyView.setText(R.string.no_activity_data);
		 }
	 }
	 
	 private class ClaimedPointsAdapter extends ArrayAdapter<Item>{
		 public ClaimedPointsAdapter(Context context, int resource, ArrayList<Item> objects) {
			 super(context, resource, objects);
		 }
		 
			public View getView(int position, View convertView, ViewGroup parent) {
				ViewHolder viewHolder = null;
				final Item item = getItem(position);

				// A recycled row carries its ViewHolder as its tag, so findViewById runs once per
				// inflated row and later binds only reset the text.
				if(convertView == null){
					viewHolder = new ViewHolder();
					convertView = LayoutInflater.from(ClaimedPointsFragment.this.getActivity()).inflate(R.layout.myrewards_points_history_listitem, null);
					viewHolder.title = (TextView)convertView.findViewById(R.id.point_title);
					viewHolder.claimed_points = (TextView)convertView.findViewById(R.id.point_info);
					viewHolder.datetime = (TextView)convertView.findViewById(R.id.point_datetime);
					convertView.setTag(viewHolder);
				}else{
					viewHolder = (ViewHolder)convertView.getTag();
				}
				// Html.fromHtml followed by toString keeps only the plain text, so an entity such
				// as "&amp;" shows as "&" and tags are dropped.
				viewHolder.title.setText(Html.fromHtml(item.name).toString());
				// The points value becomes a String by concatenation before formatPointsString
				// sees it, and " pts." is appended to whatever that returns.
				viewHolder.claimed_points.setText(formatPointsString(item.points +"") +" pts.");
				viewHolder.datetime.setText(formatDate(item.createDate));
				
				return convertView;
			}


			/**
			 * Turns "yyyy-MM-dd HH:mm:ss" into "MM/dd/yyyy", both in the default time zone, so the
			 * day is not shifted. Input that doesn't match the pattern prints a stack trace and
			 * yields "", leaving the row's date blank.
			 */
			public String formatDate(String inDateString) {
				String outDateString ="";
				SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				SimpleDateFormat out = new SimpleDateFormat("MM/dd/yyyy");
				Date date;
				try {
					date = in.parse(inDateString);
					outDateString = out.format(date);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				return outDateString;
			}
			
			 /**
			  * Caches the three TextViews of one history row.
			  */
			 public class ViewHolder{
					public TextView title, claimed_points, datetime;
				}
	 }
}
