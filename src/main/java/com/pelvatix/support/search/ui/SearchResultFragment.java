/*
 * Shows full server search results for the term passed in the host activity's "searchterm" intent
 * extra. Attaching the fragment registers the listener and immediately starts a SearchResultsUnit
 * task. The view opens on a progress panel, and onSearchResults replaces it with the results list,
 * a no-results message or an error message. Task errors take the same path as a null response.
 * Tapping a result records a metric and opens its URL in the web activity.
 */
package com.pelvatix.support.search.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.pelvatix.android.analytics.Track;
import com.pelvatix.incubate.jibe.Tasker;
import com.pelvatix.jibe.TaskStatusListener;
import com.pelvatix.oxygen.R;
import com.pelvatix.support.SupportMetrics;
import com.pelvatix.support.search.jibe.SearchResultsUnit;
import com.pelvatix.support.search.model.SearchResponse;
import com.pelvatix.support.search.model.SearchResponse.SearchRecord;
import com.pelvatix.thebe.util.WebViewUtil;

public class SearchResultFragment extends SherlockFragment{
	
	private ResultsAdapter mAdapter;
	private ListView mvItemList;
	private LinearLayout mProgressView;
	private LinearLayout mResultsView;
	private LinearLayout mErrorView;
	private TextView mSearchTermView;
	private TextView mMsgView;
	private String mSearchTerm;
	LayoutInflater mInflater;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.support_search_result_fragment, container, false);
		mvItemList = (ListView) view.findViewById(R.id.search_result_list_view);
		mProgressView = (LinearLayout) view.findViewById(R.id.progress_view);
		// Progress is visible and the results and error panels are hidden until onSearchResults
		// runs.
		mProgressView.setVisibility(View.VISIBLE);
		mResultsView = (LinearLayout) view.findViewById(R.id.results_view);
		mResultsView.setVisibility(View.GONE);
		mMsgView = (TextView) view.findViewById(R.id.msg_view);
		mErrorView = (LinearLayout) view.findViewById(R.id.error_view);
		mErrorView.setVisibility(View.GONE);
		mSearchTermView = (TextView) view.findViewById(R.id.search_term);
		mInflater = getActivity().getLayoutInflater();
		return view;
	}
	
	@Override
	public void onAttach(Activity act)
	{
		super.onAttach(act);
		// The listener is registered before execute is called. mSearchTerm is kept for the click
		// metric.
		Tasker.registerListener(SearchResultsUnit.class, taskListener);
		mSearchTerm = act.getIntent().getStringExtra("searchterm");
		Tasker.build(getActivity(), SearchResultsUnit.class).addOption("term", mSearchTerm).execute();
	}
	
	@Override
	public void onDetach()
	{
		// The listener is removed before super.onDetach, the reverse of onAttach's order.
		Tasker.unregisterListener(taskListener);
		super.onDetach();
	}
	
	protected TaskStatusListener taskListener = new TaskStatusListener() {
		
		@Override
		public void onStarted(Bundle jibeData) {
			
		}
		
		@Override
		public void onProgress(Bundle jibeData, Object result) {
			SearchResponse s = (SearchResponse) result;
			if (s != null) {
				Log.d("SEARCH", "Search onProgress , " + 
						"serversearched_for: " + s.searchString + ", " + "adjusted: " + s.adjustedString + ", " + 
						"returned: " + (s.searchRecords != null ? s.searchRecords.size() : "null") + ", " + "server_result_count: " + s.totalCount +
						", " + "startIndex: " + s.startIndex + ", " + "activity: " + getActivity()); 
				
			} else
				Log.d("SEARCH", "Search onProgress NULL");
			// Both null and non-null responses go to onSearchResults; a null response shows the
			// error message.
			onSearchResults(s);
		}
		
		@Override
		public void onFinished(Bundle jibeData) {
			
		}
		
		@Override
		public void onSuccess(Bundle jibeData) {
			
		}
		
		@Override
		public void onError(Bundle jibeData, Exception exception) {
			Track.error("Error getting server search results", exception);
			// A failed task is shown the same way as a null response.
			onSearchResults(null);
		}
	};
	
	private void onSearchResults(SearchResponse s) {
		// All three panels are hidden first, and then exactly one is shown: results for a
		// non-empty list, the no-results text for an empty list, and the error text for a null
		// response or a null list.
		mResultsView.setVisibility(View.GONE);
		mErrorView.setVisibility(View.GONE);
		mProgressView.setVisibility(View.GONE);
		if (s != null && s.searchRecords != null) {
			if (s.searchRecords.size() > 0) {
				mResultsView.setVisibility(View.VISIBLE);
				// searchString may be the server's adjusted term rather than what the user typed.
				mSearchTermView.setText(String.format("Results for '%s'", s.searchString));
				mAdapter = new ResultsAdapter(getActivity(), s);
				mvItemList.setAdapter(mAdapter);
			} else {
				mErrorView.setVisibility(View.VISIBLE);
				mMsgView.setText(R.string.support_search_no_results);
			}
		} else if (s == null || s.searchRecords == null || s.searchRecords.size() == 0) {
			mErrorView.setVisibility(View.VISIBLE);
			mMsgView.setText(R.string.support_search_error);
		}
	}
	
	private class ResultsAdapter extends ArrayAdapter<SearchRecord> {
		private SearchResponse searchResult;

		public ResultsAdapter(Context context, SearchResponse sr) {
			super(context, 0, sr.searchRecords);
			this.searchResult = sr;
		}

		@Override
		public int getCount() {
			// Returns 0 when either the response or its record list is null.
			return searchResult != null && searchResult.searchRecords != null ? searchResult.searchRecords.size():0;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			SearchRecord result = searchResult.searchRecords.get(position);
			ViewHolder viewHolder;
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.support_search_result_list_item, parent, false);
				viewHolder = new ViewHolder(convertView);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			viewHolder.itemTitle.setText(result.title);
			viewHolder.itemDesc.setText(result.description);
			// The URL is kept in the holder so the row's click listener opens the record currently
			// bound to it.
			viewHolder.itemUrl = result.url;
			return convertView;
		}
		
		class ViewHolder{
			TextView itemTitle;
			TextView itemDesc;
			String itemUrl;
			public ViewHolder(View itemView){
				itemTitle = (TextView) itemView.findViewById(R.id.result_item_title);
				itemDesc = (TextView) itemView.findViewById(R.id.result_item_desc);
				itemView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The metric uses the term from the intent, not the server's adjusted
						// term.
						SupportMetrics.trackSearchEvent("SERVER_SEARCH_CLICK", itemUrl, mSearchTerm);
						getActivity().startActivity(WebViewUtil.getIntentForWebActivity(itemUrl));
					}
				});
			}
		}
	}
}
