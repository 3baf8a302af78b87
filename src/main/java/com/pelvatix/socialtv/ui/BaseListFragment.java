/*
 * Abstract list screen that fills itself by requesting a background task and then showing the
 * stored rows through a cursor loader. At attach it listens for the subclass's task URI.
 * onActivityCreated starts the loader and sends the first request. loadMoreData encodes page size,
 * start index and nextCursor into the request URI and turns on the progress state. When the task
 * finishes, the loader restarts and nextCursor is taken from the result. onLoadFinished swaps in
 * the new cursor and clears the progress state. Subclasses supply the URIs, loader, adapter,
 * header and messages. refreshStatus, refreshItem and nextCursor are shared across these steps.
 */
package com.pelvatix.socialtv.ui;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.pelvatix.jibe.TaskManager;
import com.pelvatix.jibe.TaskStatusListener;
import com.pelvatix.jibe.TaskUnit;
import com.pelvatix.oxygen.R;

public abstract class BaseListFragment extends SherlockFragment implements LoaderManager.LoaderCallbacks<Cursor>{
	
	protected ListView tListView;
	protected TextView emptyMsg;
	protected MenuItem refreshItem;
	private CursorAdapter itemAdapter;
	private boolean refreshStatus = false;
	
    /**
     * Upper bound on list length; the scroll listener stops asking for pages once the list reaches
     * 500 items.
     */
    int maxItemCount = 500;
	
    /**
     * Paging token sent with each request. "-1" marks the first page and is restored on a forced
     * reload; later values come from the finished task's result bundle.
     */
    String nextCursor = "-1";
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		init();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		
		 View view = inflater.inflate(R.layout.common_listview_layout,null);
		
		 tListView = (ListView) view.findViewById(R.id.listView);
		 emptyMsg = (TextView) view.findViewById(R.id.emptyMsg);
		 
		// The adapter comes from the subclass. Headers are added before setAdapter, which older
		// ListView versions require.
		itemAdapter = getListAdapter();
		
		View headerView = getHeaderView();
		
		if(headerView!=null){
		tListView.addHeaderView(getHeaderView());
		}
		tListView.setAdapter(itemAdapter);
		
		// Asks for the next page once the last row is within three rows of coming into view.
		tListView.setOnScrollListener(new ListScrollListener(3));
		
		tListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				onListItemClick();
			}
		});
		
		getActivity().setTitle(getTitle());
		
		return view;
		
		
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Listening runs from attach to detach, so task callbacks can arrive while the view is
		// gone; each callback checks isAttached before touching the activity.
		registerListeners();
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		unregisterListeners();
	}
	
	protected void registerListeners(){
		TaskManager.registerListener(getTaskUri(), taskListListener);
	}
	
	protected void unregisterListeners() {
		TaskManager.unregisterListener(taskListListener);
	}
	
	protected TaskStatusListener taskListListener = new TaskStatusListener() {
		
		@Override
		public void onStarted(Bundle data) {
			if(!isAttached()){
				return;
			}
		}
		
		@Override
		public void onSuccess(Bundle data) {
			if(!isAttached()){
				return;
			}
		}
		
		@Override
		public void onError(Bundle data, Exception ex) {
			if(isAttached()){
				Toast.makeText(getActivity(), "Unable process your request, Please try again later", Toast.LENGTH_SHORT).show();
			}
		}
		
		@Override
		public void onCanceled(Bundle data) {
			if(isAttached()){
				getActivity().finish();
			}
		}
		
		@Override
		public void onFinished(Bundle data) {
			if(isAttached()){
				// Restarting the loader re-queries the rows the task just wrote, and the bundle's
				// nextCursor becomes the token for the next page request.
				getActivity().getSupportLoaderManager().restartLoader(getLoaderId(), null, BaseListFragment.this);
				getPageInfo(data);
			}
		}
	};
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The loader is set up before the first request. loadData(false) keeps the task's last-run
		// time, so the task's own interval check decides whether it fetches again.
		getActivity().getSupportLoaderManager().initLoader(getLoaderId(), null, this);
		loadData(false);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.refresh_menu, menu);

		setRefreshItem(menu.findItem(R.id.menuRefresh));

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);

		if (item.getItemId() == R.id.menuRefresh) {
			loadData(true);
		}

		return true;
	}
	
	/**
	 * A forced reload restarts paging: the token goes back to "-1" and the start index is 0.
	 */
	protected void loadData(boolean forceLoad) {
		
		if(forceLoad){
			nextCursor = "-1";
		}
		
		loadMoreData(0, forceLoad);
	}
	
	protected void loadMoreData(int nextstartIndex, boolean forceRefresh) {
		
		Uri.Builder reqBuilder = getRequestTaskUri().buildUpon();
		// Each request carries a fixed page size of 25, the start index and the current token as
		// query parameters of the task URI.
		reqBuilder.appendQueryParameter("pageSize", String.valueOf(25));
		reqBuilder.appendQueryParameter("startIndex", String.valueOf(nextstartIndex));
		reqBuilder.appendQueryParameter("nextCursor", nextCursor);
		
		if(forceRefresh){
			// Clearing the last run time lets a time-gated task unit run again before its interval
			// has passed.
			TaskManager.resetLastRunTime(getActivity(), getCacheUnitClass(), getCachKey());
		}
		
		TaskManager.requestTaskExecution(getActivity(), reqBuilder.build());
		onRefresh();
	}
	
	protected boolean isAttached(){
		return getActivity() != null && isAdded() && !isDetached();
	}
	
	protected boolean isFragmentAvailable(){
		return getActivity() != null && !getActivity().isFinishing() &&  !isDetached();
	}
	
	
	protected abstract void onListItemClick(String... extras);
	protected abstract Uri getRequestTaskUri();
	protected abstract String getCachKey();
	protected abstract Class<? extends TaskUnit> getCacheUnitClass();
	protected abstract Loader<Cursor> getListLoader();
	protected abstract CursorAdapter getListAdapter();
	protected abstract int getLoaderId();
	protected abstract View getHeaderView();
	protected abstract Uri getTaskUri();
	protected abstract String getEmptyMsg();
	protected abstract String getLoadingMsg();
	protected abstract void init();
	protected abstract String getTitle();

	/**
	 * The menu can be created after a refresh has started, so refreshStatus is replayed onto the
	 * new item.
	 */
	public void setRefreshItem(MenuItem item) {
		this.refreshItem = item;
		if (this.refreshStatus) {
			this.refreshItem
					.setActionView(R.layout.actionbar_indeterminate_progress);
		} else {
			this.refreshItem.setActionView(null);
		}
	}
	
	/**
	 * Marks a refresh as running. The loading message shows only while the list is empty, and the
	 * refresh item becomes a progress spinner.
	 */
	private void onRefresh(){

		this.refreshStatus = true;
		
		if (tListView.getAdapter().isEmpty()) {
			emptyMsg.setVisibility(View.VISIBLE);
			emptyMsg.setText(getLoadingMsg());

		} else {
			emptyMsg.setVisibility(View.GONE);

		}

		if (refreshItem != null) {
			refreshItem
					.setActionView(R.layout.actionbar_indeterminate_progress);
		}

	}
	
	/**
	 * Ends the progress state once a cursor arrives; if the result is empty, the empty message
	 * replaces the loading message.
	 */
	private void completeRefresh() {
		this.refreshStatus = false;
		if (refreshItem != null && refreshItem.getActionView() != null) {
			refreshItem.setActionView(null);
		}
		
		if (tListView.getAdapter().isEmpty()) {
			emptyMsg.setVisibility(View.VISIBLE);
			emptyMsg.setText(getEmptyMsg());
		} else {
			emptyMsg.setVisibility(View.GONE);
		}
	}

	private void getPageInfo(Bundle data) {
		this.nextCursor = data.getString("nextCursor");
	}
	
	/**
	 * Endless-scroll trigger. Example with threshold 3: 25 items, 10 visible and the first visible
	 * at position 12 gives 25-10=15 <= 12+3=15, and 500>25, so it requests startIndex 25.
	 */
	private class ListScrollListener implements AbsListView.OnScrollListener{

        private int visibleThreshold = 0; 
        private int previousTotal = 0;
        private boolean loading = true;
        
		public ListScrollListener(int visibleThreshold){
			this.visibleThreshold = visibleThreshold;
		}
		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {

		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			  // loading stays set until the item count grows past the count recorded at the last
			  // request, so only one page request is outstanding at a time.
			  if (loading) {
		            if (totalItemCount > previousTotal) {
		                loading = false;
		                previousTotal = totalItemCount;

		            }
		        }
		        if (!loading && (visibleItemCount != 0) && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold) && (maxItemCount > totalItemCount)) {
		            // Paging requests are forced, so the task's interval check never blocks the
		            // next page.
		            loadMoreData(totalItemCount - tListView.getHeaderViewsCount(),true); 
		            loading = true;
		        }
		}
		
	}
	
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		itemAdapter.swapCursor(data);
		completeRefresh();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Dropping the cursor keeps the adapter from reading one that the loader is about to
		// close.
		itemAdapter.swapCursor(null);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return getListLoader();
	}

}
