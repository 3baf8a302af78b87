/*
 * Runs a search screen that passes each change in the action-bar SearchView to two suggestion
 * fragments and opens the results screen when a query is submitted. App suggestions get the raw
 * text at once. Server suggestions are debounced: each change reposts one Runnable on a Handler,
 * so only the text left when typing pauses for SearchConfig.SUGGEST_WAIT_AFTER_TYPE is trimmed,
 * URI-encoded and sent to SuggestionsFragment. A Tasker listener for SearchSuggestionsUnit shows a
 * progress menu item while those lookups run. Both the progress callbacks and the debounced run
 * use fields that are set only in onCreateOptionsMenu.
 */
package com.pelvatix.support.search.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ScrollView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.pelvatix.incubate.jibe.Tasker;
import com.pelvatix.jibe.TaskStatusListener;
import com.pelvatix.oxygen.R;
import com.pelvatix.support.SupportMetrics;
import com.pelvatix.support.search.SearchConfig;
import com.pelvatix.support.search.jibe.SearchSuggestionsUnit;
import com.pelvatix.thebe.activity.AppBaseActivity;

public class SuggestionActivity extends AppBaseActivity implements SearchView.OnQueryTextListener {

	private ScrollView mScrollView;
	private SearchView mSearch;
	private ViewGroup mSuggestionsView;
	private AppSuggestionsFragment mAppSuggestionsFrag;
	private SuggestionsFragment mSuggestionsFrag;
	private MenuItem mMenuProgress;
	MenuItem searchItem;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.support_search_suggestion_activity);

		mSuggestionsView = (ViewGroup) findViewById(R.id.suggestions_view);
		mScrollView = (ScrollView) findViewById(R.id.parent_scroll);
		// Touching the scroll area hides the soft keyboard. Returning false leaves the event to
		// the ScrollView, so scrolling still works.
		mScrollView.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View view, MotionEvent motionEvent) {
				hideKeyboard();
				return false;
			}
		});

		initFragments();
		// This listener stays registered until onDestroy, so it outlives onStop and drives
		// mMenuProgress from any SearchSuggestionsUnit run.
		Tasker.registerListener(SearchSuggestionsUnit.class,
				progressListener);
	}

	/**
	 * The keyboard is hidden through the focused view's window token, so nothing happens when no
	 * view has focus.
	 */
	private void hideKeyboard() {
		View v = getCurrentFocus();
		if (v != null) {
			InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(v.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * Each fragment goes into its own container in a separate transaction. Using replace means any
	 * fragment already in that container is swapped out.
	 */
	private void initFragments() {
		mAppSuggestionsFrag = new AppSuggestionsFragment();
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.app_suggestions_list, mAppSuggestionsFrag)
				.commit();

		mSuggestionsFrag = new SuggestionsFragment();
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.suggestions_list, mSuggestionsFrag).commit();
	}

	@Override
	public void onStop() {
		// Drops a pending debounced lookup so it does not fire after the screen stops.
		searchHandler.removeCallbacks(runSearch);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate, so the listener stops touching mMenuProgress
		// once the activity is gone.
		Tasker.unregisterListener(progressListener);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.support_search_menu, menu);
		// The progress item carries an indeterminate spinner as its action view and starts hidden;
		// progressListener toggles its visibility.
		mMenuProgress = menu.findItem(R.id.menu_load_status);
        mMenuProgress.setActionView(R.layout.actionbar_indeterminate_progress);
        mMenuProgress.setVisible(false);
		
		searchItem = menu.findItem(R.id.menu_support_search);
		mSearch = (SearchView) searchItem.getActionView();
		mSearch.setOnQueryTextListener(this);
		// The search view is expanded at once so typing can start immediately. Collapsing it
		// finishes the activity, so leaving search mode closes the screen.
		searchItem.expandActionView();
		searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				return true;
			}

			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				finish();
				return false;
			}
		});

		return true;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Empty or one-character queries only show a toast. For example, "a" is rejected, while
		// "ab" opens SearchResultActivity with the URI-encoded term. Both paths return true, so
		// SearchView treats the submit as handled.
		if (query.length() > 1) {
			Intent intent = new Intent(this, SearchResultActivity.class);
			String queryTerm = Uri.encode(query);
			intent.putExtra("searchterm", queryTerm);
			startActivity(intent);
			// The metric records the encoded term, which is the same value placed in the
			// "searchterm" extra.
			SupportMetrics.trackSearchEvent("SERVER_SEARCH_QUERY", queryTerm, "");
		} else
			Toast.makeText(this, "Please enter atleast 2 characters",
					Toast.LENGTH_SHORT).show();
		return true;
	}

	/**
	 * The Handler is created with the activity on the main thread, so runSearch runs on the UI
	 * thread.
	 */
	Handler searchHandler = new Handler();

	final Runnable runSearch = new Runnable() {

		@Override
		public void run() {
			// Reads the view's current query instead of the text passed to onQueryTextChange, so
			// it sees what is shown when the delay ends.
			String query = mSearch.getQuery().toString().trim();
			query = Uri.encode(query);
			mSuggestionsFrag.onQueryChange(query);
		}
	};

	@Override
	public boolean onQueryTextChange(String newText) {
		Log.d("SUPPORT", "on query change: " + newText);
		// App suggestions get the raw, unencoded text on every keystroke, with no delay.
		mAppSuggestionsFrag.onQueryChange(newText);

		// ask for server suggestions only once typing pauses
		searchHandler.removeCallbacks(runSearch);
		// Removing before posting keeps at most one run pending. If three characters are typed
		// quickly, only the post from the last one survives and fires once.
		searchHandler.postDelayed(runSearch,
				SearchConfig.SUGGEST_WAIT_AFTER_TYPE);
		return true;
	}

	protected TaskStatusListener progressListener = new TaskStatusListener() {

		@Override
		public void onStarted(Bundle data) {
			// Started and finished events of any SearchSuggestionsUnit run show and hide the
			// spinner.
			mMenuProgress.setVisible(true);
		}

		@Override
		public void onFinished(Bundle data) {
			mMenuProgress.setVisible(false);
		}
	};
}
