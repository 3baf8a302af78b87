/*
 * Shows in-app suggestions in a card. The host calls onQueryChange as the text changes, and once
 * the text reaches the minimum length this starts a SearchAppUnit task. The task's result list
 * arrives in onProgress through the listener, which is registered from onAttach until onDetach. A
 * non-empty list rebuilds the adapter and sizes the list to its full content height so it can sit
 * inside a scrolling parent, while an empty or null list hides the card. Tapping a row fires the
 * item's pending intent and records a metric.
 */
package com.pelvatix.support.search.ui;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.pelvatix.android.analytics.Track;
import com.pelvatix.incubate.jibe.Tasker;
import com.pelvatix.jibe.TaskStatusListener;
import com.pelvatix.oxygen.R;
import com.pelvatix.support.SupportMetrics;
import com.pelvatix.support.search.SearchConfig;
import com.pelvatix.support.search.jibe.SearchAppUnit;
import com.pelvatix.support.search.model.SearchAppResponse.AppSearchResulItem;

import java.util.List;

public class AppSuggestionsFragment extends SherlockFragment{
	
	private SuggestionsAdapter mAdapter;
	private ListView mvItemList;
	private CardView mSuggestionsContainer;
	private TextView mCardHeader;
	LayoutInflater mInflater;
	static final int MAX_ITEMS_VISIBLE = 50;
	
	/**
	 * Sums the measured height of every row plus the dividers between rows and sets that total as
	 * the ListView's fixed height. Rows are measured at no more than the list's current width and
	 * with unbounded height, and one view is reused across iterations. For three rows of 48 px
	 * with 1 px dividers, the height becomes 144 + 2 = 146.
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView) {
		ListAdapter listAdapter = listView.getAdapter(); 
		if (listAdapter == null) {
			// pre-condition
			return;
		}
		int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);
		int totalHeight = 0;
		View view = null;
		for (int i = 0; i < listAdapter.getCount(); i++) {
			view = listAdapter.getView(i, view, listView);
			// Only the first view is given layout params, because the adapter reuses that same
			// view as convertView for the later rows.
			if (i == 0)
				view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));   	     
			view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
			totalHeight += view.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
		listView.setLayoutParams(params);
		listView.requestLayout();
	} 
	
	@Override
	public void onActivityCreated(Bundle saved)
	{
		super.onActivityCreated(saved);
		
	}
	
	@Override
	public void onAttach(Activity act)
	{
		super.onAttach(act);
		// The listener receives SearchAppUnit progress only while the fragment is attached;
		// onDetach removes it.
		Tasker.registerListener(SearchAppUnit.class, taskListener);
	}
	
	@Override
	public void onDetach()
	{
		super.onDetach();
		Tasker.unregisterListener(taskListener);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.support_search_app_suggestion_fragment, container, false);
		
		mvItemList = (ListView) view.findViewById(R.id.search_suggestion_list_view);
		mSuggestionsContainer = (CardView) view.findViewById(R.id.server_suggestion_view);
		// The card stays hidden until a non-empty result arrives.
		mSuggestionsContainer.setVisibility(View.GONE);
		mCardHeader = (TextView) view.findViewById(R.id.card_header);
		mInflater = getActivity().getLayoutInflater();
		// While a finger is down, the parent is barred from intercepting touches, so the list
		// handles its own gestures inside a scrolling parent. The event is then passed to the list
		// and always reported as consumed.
		mvItemList.setOnTouchListener(new View.OnTouchListener() {
			  @Override
			  public boolean onTouch(View v, MotionEvent event) {
			    int action = event.getAction();
			    switch (action) {
			    case MotionEvent.ACTION_DOWN:
			      // Disallow the parent to intercept touch events.
			      v.getParent().requestDisallowInterceptTouchEvent(true);
			      break;

			    case MotionEvent.ACTION_UP:
			      // Allow the parent to intercept touch events.
			      v.getParent().requestDisallowInterceptTouchEvent(false);
			      break;
			    }

			    // Handle ListView touch events.
			    v.onTouchEvent(event);
			    return true;
			  }
			});
		return view;
	}
	
	protected TaskStatusListener taskListener = new TaskStatusListener() {
		
		@Override
		public void onStarted(Bundle jibeData) {
			
		}
		
		@SuppressWarnings("unchecked")
		@Override
		public void onProgress(Bundle jibeData, Object result) {
			List<AppSearchResulItem> suggestionsResult = (List<AppSearchResulItem>) result;
			// The card is hidden first, so a null or empty result leaves it hidden.
			mSuggestionsContainer.setVisibility(View.GONE);
			if (suggestionsResult != null && suggestionsResult.size() > 0) {
				mSuggestionsContainer.setVisibility(View.VISIBLE);
				Log.d("SUPPORT", "App Suggestions Result, Count :" + suggestionsResult.size());
				// A new adapter is built for each result instead of updating the old one; mAdapter
				// is what onQueryChange checks.
				mAdapter = new SuggestionsAdapter(getActivity(), suggestionsResult);
				
				mvItemList.setAdapter(mAdapter);
				setListViewHeightBasedOnChildren(mvItemList);
			} 
		}
		
		@Override
		public void onFinished(Bundle jibeData) {
			
		}
		
		@Override
		public void onSuccess(Bundle jibeData) {
			
		}
		
		@Override
		public void onError(Bundle jibeData, Exception exception) {
			Track.error("Error in in-app search", exception);
		}
	};
	
	private class SuggestionsAdapter extends ArrayAdapter<AppSearchResulItem> {
		private List<AppSearchResulItem> suggestionResult;

		public SuggestionsAdapter(Context context, List<AppSearchResulItem> suggestionResult) {
			super(context, 0, suggestionResult);
			this.suggestionResult = suggestionResult;
		}
		
		@Override
		public int getCount() {
			// Returns 0 when the held list is null.
			return suggestionResult != null?suggestionResult.size():0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			AppSearchResulItem sug = suggestionResult.get(position);
			ViewHolder viewHolder;
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.support_search_suggestion_list_item, parent, false);
				viewHolder = new ViewHolder(convertView);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// The holder keeps the bound item so the click listener, created once per inflated
			// row, acts on whichever item the recycled row currently shows.
			viewHolder.item = sug;
			viewHolder.itemText.setText(sug.title);
			return convertView;
		}
		
		class ViewHolder{
			TextView itemText;
			AppSearchResulItem item;
			public ViewHolder(View itemView){
				itemText = (TextView) itemView.findViewById(R.id.suggestion_item_text);
				itemView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						PendingIntent pendingIntent = item.getPendingIntent(getActivity());
						try {
							if (pendingIntent != null)
								pendingIntent.send();
						} catch (PendingIntent.CanceledException e) {
							e.printStackTrace();
						}
						// The metric is recorded even when sending the intent fails.
						SupportMetrics.trackSearchEvent("IN_APP_SUGGEST_CLICK", item.clickStream, item.title);
					}
				});
			}
		}
	}
	
	/**
	 * Hides the card when nothing is shown yet or the text is shorter than
	 * SUGGEST_MIN_START_CHARS, and starts a new search whenever the text is at least that long. A
	 * card that is already showing stays visible until the new result replaces it. If the minimum
	 * were 3, typing "ab" would only hide the card, while "abc" would start a task.
	 */
	public void onQueryChange(String newText) {
		if (mAdapter == null || mAdapter.getCount() == 0 || 
				newText.length() < SearchConfig.SUGGEST_MIN_START_CHARS) {
			mSuggestionsContainer.setVisibility(View.GONE);
		}
		if (newText.length() >= SearchConfig.SUGGEST_MIN_START_CHARS) {
			Tasker.build(getActivity(), SearchAppUnit.class).addOption("term", newText).execute2();
		} 
	}
}
