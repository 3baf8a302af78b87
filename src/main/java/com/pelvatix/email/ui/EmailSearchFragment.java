/*
 * Runs an email search screen: a collapsible search field in the action bar, three filter tabs,
 * and a list filled by a cursor loader over stored search result rows. Submitting a query shows a
 * progress dialog and sends a search task tagged with a fresh request id. When a success with a
 * matching id arrives, the task listener shows the list and restarts the loader with the shared
 * search bundle, which holds the query and the chosen filter code. Tapping a filter tab changes
 * only that code and reloads, without sending a new task. Leaving or collapsing the search field
 * before a search is submitted closes the activity, and destroying the fragment deletes all stored
 * search rows.
 */
package com.pelvatix.email.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.pelvatix.activeandroid.content.ContentProvider;
import com.pelvatix.android.analytics.Track;
import com.pelvatix.email.EmailConstants;
import com.pelvatix.email.exception.EmailException;
import com.pelvatix.email.jibe.EmailTaskContract;
import com.pelvatix.email.model.EmailSearch;
import com.pelvatix.email.ui.adapter.SearchEmailAdapter;
import com.pelvatix.email.ui.loader.SearchCursorLoader;
import com.pelvatix.email.util.Util;
import com.pelvatix.jibe.TaskManager;
import com.pelvatix.jibe.TaskStatusListener;
import com.pelvatix.oxygen.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.UUID;

public class EmailSearchFragment extends EmailListFragment implements
		SearchView.OnQueryTextListener, View.OnFocusChangeListener, View.OnClickListener {

	/** LOGGER TAG */
	private static final String TAG = EmailSearchFragment.class.getSimpleName();

	/**
	 * Used for both initLoader and restartLoader, and checked in onLoadFinished so that cursors
	 * from other loaders are ignored.
	 */
	private static final int LOADER_ID_EMAILSEARCH = 1350;

	private SearchView searchView;
	private SearchCursorLoader searchCursorLoader;
	private MenuItem searchMenuItem;
	/**
	 * One bundle is reused as the loader arguments for the fragment's whole life, so a filter
	 * change keeps the last submitted query and a new query keeps the current filter.
	 */
	private Bundle searchBundle;
	private LinearLayout from, subject, all;

	/**
	 * Holds the id of the tab that is currently highlighted, so toggleFilter can deselect it when
	 * another tab is tapped.
	 */
	private int previously_selected_layout;

	private String fid;
	private View view;
	/**
	 * Set only after a valid submit and cleared by any text change. It stops the collapse and
	 * focus-loss handlers from closing the activity.
	 */
	private boolean isSearchSubmitted = false;
	private ProgressDialog dialog;
	private String searchString = "";
	/**
	 * Set by the task callbacks. Cancelling the progress dialog closes the activity only once this
	 * flag is set.
	 */
	private boolean inProgress = false;
	/**
	 * Regenerated for every search. The task listener drops any callback whose requestId differs
	 * from this value.
	 */
	private String requestId;

	@Override
	protected void initMsgs() {
		super.empty_folder_msg = getActivity().getResources().getString(
				R.string.no_data);
		// Stays false until a matching success arrives, so an empty cursor before then does not
		// show the no-data text.
		super.isTaskCompleted = false;

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (container == null)
			return null;
		fid = this.getArguments().getString("FOLDER_ID");
		view = inflater.inflate(R.layout.email_search, null);
		getSherlockActivity().invalidateOptionsMenu();
		listView = (ListView) view.findViewById(R.id.listView);
		listView.setSmoothScrollbarEnabled(true);
		// Kept hidden until the first successful search reveals it.
		listView.setVisibility(View.INVISIBLE);
		emailListAdapter = new SearchEmailAdapter(getActivity(),
				new EmailListFragment.SelectionListener());
		listView.setAdapter(emailListAdapter);

		emptyFolder = (TextView) view.findViewById(R.id.emptySearchList);
		eventSource = "SEARCH";

		setPageTitle(folderName + " - Search Results");

		searchBundle = new Bundle();
		// Starts the loader with null arguments. The search bundle reaches the loader only through
		// restartLoader.
		getLoaderManager().initLoader(LOADER_ID_EMAILSEARCH, null, EmailSearchFragment.this);

		Track.event("EMAIL", "Email_Search_View", "Native_Email_Search_View",
				null);
		from = (LinearLayout) view.findViewById(R.id._from);
		from.setOnClickListener(this);
		subject = (LinearLayout) view.findViewById(R.id._subject);
		subject.setOnClickListener(this);
		all = (LinearLayout) view.findViewById(R.id._all);
		all.setOnClickListener(this);
		
		// The From tab starts selected, and its filter code matches the one onClick stores for
		// that tab.
		from.setSelected(true);
		previously_selected_layout = from.getId();
		searchBundle.putInt("SEARCH_FILTER", EmailConstants.SEARCH_FILTER_FROM);
		
		return view;
	}

	@Override
	protected void handleResume() {
		// Nothing to do
	}

	@Override
	protected void hideSearchIcon(Menu menu) {
		// This screen do not need any handling...
	}

	/**
	 * Shows a progress dialog that stays open on outside touches, then requests the search task
	 * with the folder id, the encoded search key and a new request id. Only the matching success or
	 * error callback dismisses the dialog.
	 */
	private void loadEmailDataBasedOnSearchKey(String fid, String sk) {
		dialog = new ProgressDialog(getActivity());
		dialog.setTitle(null);
		dialog.setMessage("Searching...");
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (inProgress)
					finish();
			}
		});
		dialog.show();
		try {
			// If encoding throws, the exception is printed and the unencoded key is sent.
			sk = URLEncoder.encode(sk, "UTF-8");

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		Uri.Builder reqBuilder = EmailTaskContract.TASK_SEARCH_EMAIL
				.buildUpon();
		reqBuilder.appendQueryParameter("FolderId", fid);
		reqBuilder.appendQueryParameter("searchEmail",
				sk);
		requestId = UUID.randomUUID().toString();
		reqBuilder.appendQueryParameter("requestId",
				requestId);
		TaskManager.requestTaskExecution(getActivity(), reqBuilder.build());
		// The title uses the raw query text, not the encoded JSON key.
		setPageTitle(folderName + " - \"" + searchString + "\"");
	}

	@Override
	protected void registerListeners() {
		TaskManager.registerListener(EmailTaskContract.TASK_SEARCH_EMAIL,
				emailSearchTaskListener);
		TaskManager.registerListener(
				EmailTaskContract.TASK_MOVE_EMAIL_TO_FOLDER,
				emailMoveToTaskListener);
		TaskManager.registerListener(EmailTaskContract.TASK_DELETE_EMAIL,
				deleteSelectedEmailTaskListener);
		TaskManager.registerListener(
				EmailTaskContract.TASK_UPDATE_EMAIL_STATUS,
				markReadEmailTaskListener);
	}

	@Override
	protected void unregisterListeners() {
		TaskManager.unregisterListener(emailSearchTaskListener);
		TaskManager.unregisterListener(emailMoveToTaskListener);
		TaskManager.unregisterListener(deleteSelectedEmailTaskListener);
		TaskManager.unregisterListener(markReadEmailTaskListener);
	}

	private TaskStatusListener emailSearchTaskListener = new TaskStatusListener() {

		@Override
		public void onSuccess(Bundle data) {
			// Acts only for the current request and only while the activity is alive. A late reply
			// from an earlier search is ignored.
			if (requestId != null && requestId.equals(data.getString("requestId")) && isFragmentAvailable()) {
				dialog.dismiss();
				listView.setVisibility(View.VISIBLE);
				emptyFolder.setVisibility(View.INVISIBLE);
				searchMenuItem.collapseActionView();
				// The task has stored its results by this point, so the reload reads them using
				// the query and filter held in the bundle.
				restartLoader(searchBundle);
				isTaskCompleted = true;
			}
		}

		@Override
		public void onError(Bundle data, Exception ex) {
			if (requestId == null || !requestId.equals(data.getString("requestId")) || !isFragmentAvailable())
				return;
			// the search is over: the waiting dialog goes, as on success
			dialog.dismiss();
			// Any other exception type is printed and replaced by a default EmailException, so the
			// toast always carries that class's message.
			String errorMessage = null;
			if (ex instanceof EmailException) {
				EmailException emailException = (EmailException) ex;
				errorMessage = emailException.getErrorMsg(getActivity());
			} else {
				ex.printStackTrace();
				EmailException emailException = new EmailException();
				errorMessage = emailException.getErrorMsg(getActivity());

			}
			Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG)
					.show();

		}

		@Override
		public void onStarted(Bundle data) {
			inProgress = true;
		}

		@Override
		public void onFinished(Bundle data) {
			inProgress = false;
		}

	};

	/** {@inheritDoc} */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		if (!isFragmentAvailable() || !isAdded())
			return;
		
		// Drops the items the superclass inflated and shows only the search menu.
		menu.clear();
		inflater.inflate(R.menu.email_menu_search, menu);

		searchMenuItem = menu.findItem(R.id.menu_email_search);

		// Expanding at once opens the field as soon as the screen appears. The expand listener
		// then focuses it and forces the soft keyboard up.
		searchMenuItem.expandActionView();

		searchMenuItem
				.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
					/** {@inheritDoc} */
					@Override
					public boolean onMenuItemActionCollapse(MenuItem item) {
						// A collapse after a submitted search keeps the screen open
						if (!isSearchSubmitted)
							finish();
						return true;
					}

					/** {@inheritDoc} */
					@Override
					public boolean onMenuItemActionExpand(MenuItem item) {
						item.getActionView().requestFocus();
						InputMethodManager imm = (InputMethodManager) getActivity()
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
						AutoCompleteTextView searchText = (AutoCompleteTextView) searchView
								.findViewById(R.id.abs__search_src_text);
						// Losing focus while no search is submitted closes the activity through
						// onFocusChange.
						searchText.setOnFocusChangeListener(EmailSearchFragment.this);
						return true;
					}
				});

		searchView = (SearchView) searchMenuItem.getActionView();

		ImageView img = (ImageView) searchView
				.findViewById(R.id.abs__search_button);
		img.setImageResource(android.R.color.transparent);
		img = (ImageView) searchView.findViewById(R.id.abs__search_go_btn);
		img.setImageResource(com.pelvatix.sso.R.drawable.ic_menu_search);

		AutoCompleteTextView searchText = (AutoCompleteTextView) searchView
				.findViewById(R.id.abs__search_src_text);

		searchText.setHintTextColor(getResources().getColor(
				R.color.query_hint_text_color));
		searchText.setTextColor(getResources().getColor(com.pelvatix.sso.R.color.white));
		searchView.setOnQueryTextListener(this);

	}

	/** {@inheritDoc} */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	/** {@inheritDoc} */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
	}

	/** {@inheritDoc} */
	@Override
	public boolean onQueryTextSubmit(String query) {
		// An empty query or one rejected by Util.searchStringValid only shows a toast and returns
		// true. No task is sent and the field stays open.
		if (query.equalsIgnoreCase("") || !Util.searchStringValid(query)) {
			Toast.makeText(getActivity(),
					"Please enter valid text to search email",
					Toast.LENGTH_LONG).show();
			return true;
		}
		Track.event("EMAIL", "Email_Search_View", "Native_Email_Search",
				"Search email list using filter options");

		searchString = query;
		searchBundle.putString("SEARCH_STRING", searchString);
		StringBuilder sbSearchParam = new StringBuilder();
		// Places the same query in seven fields. For example, the query bob yields
		// {"subject":"bob","to":"bob",…,"body":"bob"}, which is then URL-encoded before it is
		// sent.
		sbSearchParam.append("{\"subject\":\"" + query + "\",");
		sbSearchParam.append("\"to\":\"" + query + "\",");
		sbSearchParam.append("\"message\":\"" + query + "\",");
		sbSearchParam.append("\"cc\":\"" + query + "\",");
		sbSearchParam.append("\"rcpt\":\"" + query + "\",");
		sbSearchParam.append("\"from\":\"" + query + "\",");
		sbSearchParam.append("\"body\":\"" + query + "\"}");
		loadEmailDataBasedOnSearchKey(fid, sbSearchParam.toString());
		// The flag must be set before collapsing, otherwise the collapse listener would close the
		// activity.
		isSearchSubmitted = true;
		searchMenuItem.collapseActionView();
		return true;
	}

	/** {@inheritDoc} */
	@Override
	public boolean onQueryTextChange(String newText) {
		// Returning false leaves the text change to the SearchView's default handling.
		isSearchSubmitted = false;
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		searchCursorLoader = new SearchCursorLoader(getActivity(),
				ContentProvider.createUri(EmailSearch.class, null), args);
		return searchCursorLoader;
	}

	/** {@inheritDoc} */
	@Override
	public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor _cursor) {
		// On an empty result, the no-data text is set only after a task has completed. Before
		// that, the empty view is shown with the text it already has.
		if (cursorLoader.getId() == LOADER_ID_EMAILSEARCH && _cursor.getCount() == 0) {
			if(isTaskCompleted)
				emptyFolder.setText(empty_folder_msg);
			emptyFolder.setVisibility(View.VISIBLE);
		} else {
			emptyFolder.setVisibility(View.GONE);
		}
		if (cursorLoader.getId() == LOADER_ID_EMAILSEARCH) {

			// Runs for empty cursors too, so the adapter clears its previous rows.
			emailListAdapter.swapCursor(_cursor);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void onLoaderReset(Loader<Cursor> cursor) {
		// Releases the adapter's cursor when the loader is reset.
		emailListAdapter.swapCursor(null);
	}

	@Override
	public void onFocusChange(View v, boolean flag) {
		// Gaining focus, or losing it after a submitted search, is ignored.
		if (flag || isSearchSubmitted)
			return;
		finish();
	}

	private void finish() {
		if (isFragmentAvailable())
			getActivity().finish();
	}

	/**
	 * Guards every UI update that comes from asynchronous callbacks, so a finishing or detached
	 * fragment does no work.
	 */
	private boolean isFragmentAvailable() {
		return getActivity() != null && !getActivity().isFinishing()
				&& !isDetached();
	}

	@Override
	public void onClick(View v) {
		// Each tab stores its own filter code in the shared bundle. The All tab records no
		// tracking event.
		switch (v.getId()) {
		case R.id._from:
			Track.event("EMAIL", "Native_Email_Search_View",
					"Native_Email_Search_From", null);
			searchBundle
					.putInt("SEARCH_FILTER", EmailConstants.SEARCH_FILTER_FROM);
			break;
		case R.id._subject:
			Track.event("EMAIL", "Native_Email_Search_View",
					"Native_Email_Search_Subject", null);
			searchBundle
					.putInt("SEARCH_FILTER", EmailConstants.SEARCH_FILTER_SUBJECT);
			break;
		case R.id._all:
			searchBundle.putInt("SEARCH_FILTER", EmailConstants.SEARCH_FILTER_ALL);
			break;

		}

		toggleFilter(v.getId());
		
		// Reloads stored results under the new filter code without sending a new search task.
		restartLoader(searchBundle);

	}

	@Override
	public void onDestroy() {
		// Deletes every stored search row, so the next search screen starts from an empty table.
		new EmailSearch().deleteAll();
		super.onDestroy();
	}

	@Override
	public void restartLoader(Bundle bundle) {
		getLoaderManager().restartLoader(LOADER_ID_EMAILSEARCH, bundle,this);
	}
	
	private void toggleFilter(int selected_layout_id) {
		// Tapping the tab that is already selected keeps it selected. Otherwise the previously
		// selected tab is found by id and cleared if it exists.
		view.findViewById(selected_layout_id).setSelected(true);
		if (previously_selected_layout != selected_layout_id) {
			View v = view.findViewById(previously_selected_layout);
			if (v != null) v.setSelected(false);
		}
		previously_selected_layout = selected_layout_id;
	}

}
