/*
 * Shared base for the status-list screens. It reads the user id and event id from the arguments,
 * supplies a StatusListCursorAdapter tagged with the event id, and adds refresh and compose menu
 * items. Subclasses provide the loader callbacks and data loading, and item clicks do nothing.
 */
package com.pelvatix.twitter.ui;

import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.LoaderManager;
import android.support.v4.widget.CursorAdapter;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.pelvatix.oxygen.R;
import com.pelvatix.twitter.TwitterConstants;
import com.pelvatix.twitter.adapter.StatusListCursorAdapter;

public abstract class StatusListFragment extends BaseListFragment implements
		LoaderManager.LoaderCallbacks<Cursor> {

	protected String eventId;
	protected String twitterUserId;

	@Override
	protected void init() {
		// Without arguments both fields stay null, and the adapter and the compose screen then
		// receive a null event id.
		if (getArguments() != null) {
			twitterUserId = getArguments().getString(
					"USER_ID");
			eventId = getArguments().getString(
					"eventId");
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.twitter_status_list_menu, menu);
		setRefreshItem(menu.findItem(R.id.menuRefresh));
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		super.onOptionsItemSelected(item);
		if (item.getItemId() == R.id.menuRefresh) {
			// Moves the selection to the first row after the header before forcing a reload, so
			// the list shows its start.
			tListView.setSelectionAfterHeaderView();
			loadData(true);

		} else if (item.getItemId() == R.id.menuCompose) {
			launchCompose();
		}
		// Returns true for every item, including items neither branch handles.
		return true;
	}

	private void launchCompose() {
		Intent intent = new Intent(getActivity(), StatusComposeActivity.class);
		intent.putExtra("eventId", eventId);
		// Started from the hosting activity, so the result goes to that activity's
		// onActivityResult rather than to this fragment.
		getActivity().startActivityForResult(intent,
				TwitterConstants.TWITTER_REQUEST_CODE);
	}

	@Override
	protected CursorAdapter getListAdapter() {
		// The adapter starts without a cursor, so no rows appear until one is supplied.
		return new StatusListCursorAdapter(getActivity(), null, null, true,
				eventId);
	}

	@Override
	protected String getEmptyMsg() {
		return "No Tweets";
	}

	@Override
	protected void onListItemClick(String... itemId) {
		// no-op
	}
}
