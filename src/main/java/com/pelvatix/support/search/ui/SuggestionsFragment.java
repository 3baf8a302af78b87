/*
 * Shows server search suggestions in a card that becomes visible only when a usable result
 * arrives. onQueryChange records the decoded term. Once the term reaches
 * SearchConfig.SUGGEST_MIN_START_CHARS, it starts a SearchSuggestionsUnit through Tasker. Results
 * come back to a listener that is registered from attach to detach. That listener hides the card
 * and shows it again with a new adapter only when the result has suggestions and its term is
 * contained in the latest query, ignoring case. Tapping a suggestion opens SearchResultActivity
 * with its text.
 */
package com.pelvatix.support.search.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.pelvatix.android.analytics.Track;
import com.pelvatix.incubate.jibe.Tasker;
import com.pelvatix.jibe.TaskStatusListener;
import com.pelvatix.oxygen.R;
import com.pelvatix.support.SupportMetrics;
import com.pelvatix.support.search.SearchConfig;
import com.pelvatix.support.search.jibe.SearchSuggestionsUnit;
import com.pelvatix.support.search.model.SearchSuggestions;

public class SuggestionsFragment extends SherlockFragment {

	private ListView mvItemList;
	private CardView mServerSuggestionsContainer;
	private TextView mCardHeader;
	private SuggestionsAdapter mAdapter;
	LayoutInflater mInflater;
	/**
	 * Decoded form of the newest term passed to onQueryChange; results are matched against it.
	 * Holds null until the first call.
	 */
	private String lastTerm = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(
				R.layout.support_search_suggestion_fragment, container, false);

		mvItemList = (ListView) view
				.findViewById(R.id.search_suggestion_list_view);
		mServerSuggestionsContainer = (CardView) view
				.findViewById(R.id.server_suggestion_view);
		mCardHeader = (TextView) view.findViewById(R.id.card_header);

		// The card stays hidden until a valid result arrives.
		mServerSuggestionsContainer.setVisibility(View.GONE);
		mInflater = getActivity().getLayoutInflater();
		// On touch-down the list asks its ancestors, including the activity's ScrollView, not to
		// intercept, so the list can scroll by itself. Touch-up lets them intercept again. Each
		// event is handed to the list directly and always consumed.
		mvItemList.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				switch (action) {
				case MotionEvent.ACTION_DOWN:
					v.getParent().requestDisallowInterceptTouchEvent(true);
					break;
				case MotionEvent.ACTION_UP:
					v.getParent().requestDisallowInterceptTouchEvent(false);
					break;
				}
				v.onTouchEvent(event);
				return true;
			}
		});
		return view;
	}

	@Override
	public void onActivityCreated(Bundle saved) {
		super.onActivityCreated(saved);
	}

	@Override
	public void onAttach(Activity act) {
		super.onAttach(act);
		// Both this fragment and the activity listen to SearchSuggestionsUnit. This listener
		// handles results, and the activity's listener handles the progress item.
		Tasker.registerListener(SearchSuggestionsUnit.class,
				taskListener);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		Tasker.unregisterListener(taskListener);
	}

	protected TaskStatusListener taskListener = new TaskStatusListener() {

		@Override
		public void onStarted(Bundle data) {
			// off - handled globally

		}

		@Override
		public void onProgress(Bundle data, Object result) {
			// The progress result is cast to SearchSuggestions; the unit is expected to report
			// that type.
			SearchSuggestions suggestionsResult = (SearchSuggestions) result;
			Log.d("SUPPORT", "Suggestions Result, Count :"
					+ suggestionsResult.totalCount);
			// Hiding the card first means a stale or empty result leaves it hidden instead of
			// showing older suggestions.
			mServerSuggestionsContainer.setVisibility(View.GONE);

			if (isValidResult(suggestionsResult)) {
				mAdapter = new SuggestionsAdapter(getActivity(),
						suggestionsResult);
				mvItemList.setAdapter(mAdapter);
				// Sizes the list from its children with the helper from AppSuggestionsFragment
				// before the card is shown.
				AppSuggestionsFragment
						.setListViewHeightBasedOnChildren(mvItemList);
				mServerSuggestionsContainer.setVisibility(View.VISIBLE);
			}
		}

		// A result is valid when it has at least one suggestion and its suggestionsFor text is
		// contained in lastTerm, ignoring case. For example, with lastTerm "Wifi Setup", a result
		// for "wifi" is kept and one for "bluetooth" is dropped.
		private boolean isValidResult(SearchSuggestions suggestionsResult) {
			boolean isValid = false;
			if (suggestionsResult != null && suggestionsResult.suggestions != null &&
					suggestionsResult.suggestions.size() > 0 &&
					lastTerm.toLowerCase().contains(suggestionsResult.suggestionsFor.toLowerCase()))
				isValid = true;
			return isValid;
		}

		@Override
		public void onFinished(Bundle data) {
			// off - handled globally

		}

		@Override
		public void onSuccess(Bundle data) {
		}

		@Override
		public void onError(Bundle data, Exception ex) {
			// Errors are only reported; the card keeps whatever visibility it had.
			Track.error("Error getting server suggestions", ex);
		}

	};

	/**
	 * The term arrives URI-encoded from the activity. lastTerm keeps the decoded form for
	 * matching, while the encoded text is length-checked and sent to the unit. The encoded length
	 * can exceed the typed length: "a b" becomes "a%20b", which is 5 characters.
	 */
	public void onQueryChange(String term) {
		lastTerm = Uri.decode(term);
		
		// The card is hidden when there is no adapter yet, the last result was empty, or the term
		// is too short. Otherwise the previous suggestions stay visible until the next result
		// arrives.
		if (mAdapter == null || mAdapter.getCount() == 0
				|| term.length() < SearchConfig.SUGGEST_MIN_START_CHARS)
			mServerSuggestionsContainer.setVisibility(View.GONE);

		if (term.length() >= SearchConfig.SUGGEST_MIN_START_CHARS) {
			// Each qualifying change starts a new lookup, with the encoded term under the "term"
			// option.
			Tasker.build(getActivity(), SearchSuggestionsUnit.class)
					.addOption("term", term).execute2();
		}
	}

	/**
	 * getCount reads straight from the held result, so the count is 0 when the result or its list
	 * is null.
	 */
	private class SuggestionsAdapter extends ArrayAdapter<String> {

		private SearchSuggestions suggestionResult;

		public SuggestionsAdapter(Context context,
				SearchSuggestions suggestionResult) {
			// Resource id 0 is passed because getView inflates its own row layout.
			super(context, 0, suggestionResult.suggestions);
			this.suggestionResult = suggestionResult;
		}

		@Override
		public int getCount() {
			return suggestionResult != null && suggestionResult.suggestions != null ? suggestionResult.suggestions
					.size() : 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder viewHolder;
			String sug = suggestionResult.suggestions.get(position);

			// A row is inflated only when there is no view to reuse. A recycled row gets its
			// ViewHolder back from the tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(
						R.layout.support_search_suggestion_list_item, parent,
						false);
				viewHolder = new ViewHolder(convertView);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			viewHolder.itemText.setText(sug);
			return convertView;
		}

		class ViewHolder {
			TextView itemText;

			public ViewHolder(View itemView) {
				itemText = (TextView) itemView
						.findViewById(R.id.suggestion_item_text);
				// The click listener reads itemText when the click happens, so a recycled row
				// opens the suggestion it currently shows. The extra carries the displayed
				// CharSequence as is, with no URI encoding.
				itemView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						Intent intent = new Intent(getActivity(),
								com.pelvatix.support.search.ui.SearchResultActivity.class);
						intent.putExtra("searchterm", itemText.getText());
						getActivity().startActivity(intent);
						SupportMetrics.trackSearchEvent("SERVER_SUGGEST_CLICK", itemText.getText().toString(), "");
					}
				});
			}
		}
	}
}
