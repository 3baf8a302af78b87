/*
 * Base fragment for a dashboard tile. Subclasses supply the layout, and this class finds the
 * shared child views, tracks whether data, progress, error or the CPNI error is showing, and
 * refreshes tile data. The host must call setTileInfo and setContainers before the view is
 * created, because onCreateView and onActivityCreated dereference both. loadTileData takes one of
 * three paths: it shows the CPNI error, starts a TaskManager refresh plus a cursor loader when the
 * data has expired, or hands the cached JSON straight to onDataLoadFinished. Task callbacks drive
 * visibility through taskTileListener, and a click on the tile logs an event and then fires its
 * pending intent.
 */
package com.pelvatix.persona.ui.tiles;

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
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pelvatix.activeandroid.content.ContentProvider;
import com.pelvatix.android.analytics.Track;
import com.pelvatix.jibe.TaskManager;
import com.pelvatix.jibe.TaskStatusListener;
import com.pelvatix.persona.jibe.TileUnit;
import com.pelvatix.persona.model.DashBoard;
import com.pelvatix.sso.R;
import com.pelvatix.sso.SsoClient;
import com.pelvatix.thebe.activity.AppBaseFragment;
import com.pelvatix.thebe.util.AppUtil;

import java.util.Hashtable;

public abstract class BaseTile extends AppBaseFragment
{
	private TextView mTitle;
	private ProgressBar mProgressBar;
	private TextView mStatusText;
	private TextView mTileDataCount;
	private TextView mTileDataSubtext;
	private RelativeLayout mTileData;
	private ListView mTileList;
	TileDataLoader mDataLoader;
	private DashBoard.TileInfo mTileInfo;
	protected boolean isTaskCompleted = false;
	private ViewGroup mRowContainer;
	private ViewGroup mColContainer;
    private TileDefaultClickListener tileDefaultClickListener;
	
	/**
	 * Visibility states. mVisibilityState starts at SHOW_DATA and is applied again in
	 * onCreateView, so a state set before the views existed still shows once they do.
	 */
	protected static final int VISIBILITY_SHOW_DATA = 102;
	protected static final int VISIBILITY_SHOW_PROGRESS = 103;
	protected static final int VISIBILITY_SHOW_ERROR = 104;
	private int mVisibilityState = VISIBILITY_SHOW_DATA;
	/**
	 * The CPNI state is entered only through setVisibilityStatus while isBlockedByCPNI holds,
	 * whatever status was requested.
	 */
	protected static final int VISIBILITY_SHOW_CPNI_ERROR = 105;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
	    tileDefaultClickListener = new TileDefaultClickListener();
	}
    protected View.OnClickListener getDefaultTileListener()
    {
        return tileDefaultClickListener;
    }

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		// The subclass layout may leave out any of these views; findViewById then returns null and
		// most show steps skip that view.
		View rootView = onCreateTile(inflater, container, savedInstanceState);
		mTitle = (TextView) rootView.findViewById(R.id.title);
		mProgressBar = (ProgressBar) rootView.findViewById(com.pelvatix.oxygen.R.id.tile_progress);
		mStatusText = (TextView) rootView.findViewById(com.pelvatix.oxygen.R.id.status_text);
		mTileDataCount = (TextView) rootView.findViewById(com.pelvatix.oxygen.R.id.tile_data_count);
		mTileDataSubtext = (TextView) rootView.findViewById(com.pelvatix.oxygen.R.id.tile_data_subtext);
		mTileData = (RelativeLayout) rootView.findViewById(com.pelvatix.oxygen.R.id.tile_data);
		mTileList = (ListView) rootView.findViewById(com.pelvatix.oxygen.R.id.tile_list);
		// mColContainer must already have been set through setContainers, or this throws a
		// NullPointerException.
		mColContainer.setVisibility(View.VISIBLE);
		// Applies the state that was chosen before the views existed.
		setVisibilityStatus(mVisibilityState);
		return rootView;
	}
	
	protected abstract View onCreateTile(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
		
		// The listener is attached here rather than earlier because getView returns null until
		// onCreateView has run.
		attachClickListener();

		onTileCreated();
			
		// setTileInfo must have been called by now, since mTileInfo is dereferenced without a
		// check.
		setTileTitle(mTileInfo.title);
	}
	
	protected void attachClickListener()
	{
	    if (getView() != null)
	        getView().setOnClickListener(getDefaultTileListener());    
	}
	
	protected void onTileCreated()
	{}
	
	protected boolean isCpniTile()
	{
		return false;
	}
	
	protected final boolean isBlockedByCPNI()
	{
		// Only tiles that override isCpniTile to return true can be blocked, and only while
		// SsoClient reports no CPNI login for the activity.
		return isCpniTile() && !SsoClient.isLoggedInForCPNI(getActivity());
	}
	
	/**
	 * These default hooks return false or null, so the show methods leave the status text
	 * unchanged unless a subclass supplies text.
	 */
	protected boolean isDataAvailable()
	{
		return false;
	}
	
	protected String getEmptyMsg()
	{
		return null;
	}
	protected String getProgressMsg()
	{
		return null;
	}
	
	protected String getErrorMsg(Exception e)
	{
		return null;
	}
	
	public final void setTileInfo(DashBoard.TileInfo info)
	{
		mTileInfo = info;
	}
	
	protected String getTileTitle()
    {
    	return mTileInfo.title;
    }
	
	protected String getTileType()
	{
		return mTileInfo.type;
	}
	
	public String getWidgetId()
	{
	    return mTileInfo.widgetId;
	}
	
	protected DashBoard.TileInfo getTileInfo()
	{
	    return mTileInfo;
	}
	
	protected void setTileTitle(String title)
	{
		// A null title sets empty text; any other title is upper-cased using the device's default
		// locale.
		if (mTitle != null)
			mTitle.setText(title != null ? title.toUpperCase() : "");
	}

	protected void adjustTileVisibility()
	{
		// Does nothing while detached, so a late call cannot touch the views of a removed
		// fragment.
		if (isAttached())
		{
			if (isTaskCompleted) 
				setVisibilityStatus(VISIBILITY_SHOW_DATA);
			else
				setVisibilityStatus(VISIBILITY_SHOW_PROGRESS);
		}
	}
	
	protected void setVisibilityStatus(int status)
	{
		setVisibilityStatus(status, null);
	}
	
	protected void setVisibilityStatus(int status, Exception e)
	{
		// A blocked CPNI tile always shows the CPNI message, overriding both the requested status
		// and the exception.
		if (isBlockedByCPNI())
		{
			mVisibilityState = VISIBILITY_SHOW_CPNI_ERROR;	

			String cpniErrorMsg = getActivity().getString(com.pelvatix.oxygen.R.string.cpni_tile_message);
			showError(new Exception(cpniErrorMsg), true);
		}
		else
		{
			// On leaving the CPNI state, the status text is reset to the progress message or to
			// empty text, so the CPNI message does not linger under the new state.
			if (mVisibilityState == VISIBILITY_SHOW_CPNI_ERROR && !isBlockedByCPNI() && mStatusText != null)
			{
				if (!TextUtils.isEmpty(getProgressMsg()))
					mStatusText.setText(getProgressMsg());
				else
					mStatusText.setText("");
			}

			// A status that matches none of the three branches below, such as
			// VISIBILITY_SHOW_CPNI_ERROR on a tile that is not blocked, is stored but changes no
			// view.
			mVisibilityState = status;

			if (status == VISIBILITY_SHOW_DATA)
				showData();
			else if (status == VISIBILITY_SHOW_PROGRESS)
				showProgress();
			else if (status == VISIBILITY_SHOW_ERROR)
				showError(e, false);
		}
	}
	
	private void showData()
	{
		if (mProgressBar != null)
			mProgressBar.setVisibility(View.GONE);
		
		if (mTileDataCount != null)
			mTileDataCount.setVisibility(View.VISIBLE);
		
		if (mTileDataSubtext != null)
			mTileDataSubtext.setVisibility(View.VISIBLE);

		if (mTileList != null)
		{
			// A list tile shows the list only when it has rows; an empty list shows the status
			// text instead, with the subclass's empty message if it has one.
			if(mTileList.getCount() > 0)
			{
				mTileList.setVisibility(View.VISIBLE);
				mStatusText.setVisibility(View.GONE);
			}
			else
			{
				mTileList.setVisibility(View.GONE);
				mStatusText.setVisibility(View.VISIBLE);
				
				if (!TextUtils.isEmpty(getEmptyMsg()))
					mStatusText.setText(getEmptyMsg());
			}
		}
		
		// A summary tile with a tile_data block always shows that block once data is ready.
		if (mTileData != null)
		{
			mTileData.setVisibility(View.VISIBLE);
			mStatusText.setVisibility(View.GONE);
		}
	}
	
	private void showProgress()
	{
		if (mProgressBar != null)
			mProgressBar.setVisibility(View.VISIBLE);
		
		if (mTileDataCount != null)
			mTileDataCount.setVisibility(View.GONE);
		
		// Only the count is hidden while loading; the subtext stays visible.
		if (mTileDataSubtext != null)
			mTileDataSubtext.setVisibility(View.VISIBLE);

		if (mTileList != null)
		{
			// Rows already in the list stay visible during a refresh, so the progress message
			// appears only when the list is empty.
			if(mTileList.getCount() > 0)
			{
				mTileList.setVisibility(View.VISIBLE);
				mStatusText.setVisibility(View.GONE);
			}
			else
			{
				mTileList.setVisibility(View.GONE);
				mStatusText.setVisibility(View.VISIBLE);
				
				if (!TextUtils.isEmpty(getProgressMsg()))
					mStatusText.setText(getProgressMsg());
			}
		}
		else if (mTileData != null)
		{
			// For a tile without a list, existing data stays on screen during a refresh whenever
			// isDataAvailable reports it.
			if(isDataAvailable())
			{
				mTileData.setVisibility(View.VISIBLE);
				mStatusText.setVisibility(View.GONE);
			}
			else
			{
				mTileData.setVisibility(View.GONE);
				mStatusText.setVisibility(View.VISIBLE);
				
				if (!TextUtils.isEmpty(getProgressMsg()))
					mStatusText.setText(getProgressMsg());
			}
		}
	}
	
	private void showError(Exception e, boolean isCPNI)
	{
		// Every data view is hidden first; afterwards either the status text or the list is shown
		// again.
		if (mProgressBar != null)
			mProgressBar.setVisibility(View.GONE);
		
		if (mTileDataCount != null)
			mTileDataCount.setVisibility(View.GONE);
		
		if (mTileDataSubtext != null)
			mTileDataSubtext.setVisibility(View.GONE);
		
		if (mTileData != null)
			mTileData.setVisibility(View.GONE);
		
		if (mTileList != null)
			mTileList.setVisibility(View.GONE);

		if (mStatusText != null)
			mStatusText.setVisibility(View.GONE);

		boolean showError = true;

		// A list that already has rows keeps them on screen instead of the error, unless the error
		// is CPNI. For example, a refresh that fails while three rows are cached leaves those
		// three rows visible.
		if (mTileList != null)
		{
			if (mTileList.getCount() > 0 && !isCPNI)
				showError = false;
		}

		if (showError)
		{
			String msg;
			mStatusText.setVisibility(View.VISIBLE);
			// The CPNI message travels inside the exception itself; other errors get their text
			// from the subclass through getErrorMsg.
			if (isCPNI)
				msg = e.getMessage();
			else
				msg = getErrorMsg(e);
			if (!TextUtils.isEmpty(msg))
				mStatusText.setText(msg);
		}
		else if (mTileList != null)
		{
			if (mTileList.getCount() > 0)
				mTileList.setVisibility(View.VISIBLE);
			else
			{
				mStatusText.setVisibility(View.VISIBLE);
				mStatusText.setText(getErrorMsg(e));
			}
		}
	}
	
	/**
	 * Stores the row and column containers that hold this tile; onCreateView, showTile, hideTile
	 * and isTileVisible all depend on them.
	 */
	public final void setContainers(ViewGroup parent, ViewGroup child)
	{
		mRowContainer = parent;
		mColContainer = child;
	}
	
	protected void showTile()
	{
		mColContainer.setVisibility(View.VISIBLE);
		mRowContainer.setVisibility(View.VISIBLE);
	}
	
	protected void hideTile()
	{
		mColContainer.setVisibility(View.GONE);
		// The row is hidden only when this tile's column is its only child, so in a row of two
		// tiles, hiding one leaves the row showing the other.
		if (mRowContainer.getChildCount() == 1)
			mRowContainer.setVisibility(View.GONE);
	}
	
	protected boolean isTileVisible()
	{
		// Reports the row's visibility, so this returns true whenever the row is visible, even if
		// this tile's own column is hidden.
		return mRowContainer.getVisibility() == View.VISIBLE;
	}
	
	protected boolean isAttached()
	{
		// All three conditions are checked because task callbacks can arrive after the fragment
		// has been removed or detached.
		return getActivity() != null && isAdded() && !isDetached();
	}
	
	/**
	 * Registered for the tile's task URI in loadTileData. Apart from error tracking, each callback
	 * does nothing once the fragment is detached.
	 */
	protected TaskStatusListener taskTileListener = new TaskStatusListener(){

		@Override
		public void onStarted(Bundle bundle) {
			if (isAttached())
			{
				notifyDataFetchStart();
				
				setVisibilityStatus(VISIBILITY_SHOW_PROGRESS);
			}
		}

		@Override
		public void onSuccess(Bundle bundle) {
			if (isAttached())
				setVisibilityStatus(VISIBILITY_SHOW_DATA);
		}

		@Override
		public void onError(Bundle bundle, Exception e) {
			
			// Errors are tracked even when the fragment is no longer attached.
			Track.error("Error refreshing tile " + mTileInfo.widgetType, e);
			
			if (isAttached())
				setVisibilityStatus(VISIBILITY_SHOW_ERROR, e);
		}

		@Override
		public void onCanceled(Bundle bundle) {
			// A cancelled refresh falls back to the data view instead of leaving the progress
			// indicator showing.
			if (isAttached())
				setVisibilityStatus(VISIBILITY_SHOW_DATA);
		}

		@Override
		public void onFinished(Bundle bundle) {
			if (isAttached())
				notifyDataFetchComplete();
		}
    };
	
	@Override
	public void onDetach() 
	{
		super.onDetach();
		// Undoes the registration made in loadTileData.
		TaskManager.unregisterListener(taskTileListener);
	}
	
	protected void notifyDataFetchStart()
	{}
	
	protected void notifyDataFetchComplete()
	{}
	
	protected boolean hasTileDataExpired()
	{
		// retrieval time and refresh interval are both in minutes
		return (mTileInfo.minRetrievedOn + (AppUtil.tryParse(mTileInfo.refreshInterval, 0)) 
				< (System.currentTimeMillis() / (1000 * 60)));
	}
	
	/**
	 * Subclasses may override this to refresh through a different task; the default builds the URI
	 * from widgetId.
	 */
	protected Uri getTileTaskUri()
	{
		return TileUnit.getTileTaskUri(mTileInfo.widgetId, true, false);
	}
	
    protected void loadTileData()
	{	
		if (isBlockedByCPNI())
		{
			// Setting the CPNI state here makes setVisibilityStatus take its blocked branch.
			setVisibilityStatus(VISIBILITY_SHOW_CPNI_ERROR);
		}
		else if (hasTileDataExpired())
		{
			Uri taskUri = getTileTaskUri();
			// Registering before requesting execution lets this tile receive the task's callbacks
			// from the start.
			TaskManager.registerListener(taskUri, taskTileListener);
			setVisibilityStatus(VISIBILITY_SHOW_PROGRESS);
			TaskManager.requestTaskExecution2(getActivity(), taskUri);

			if (mDataLoader == null)
				mDataLoader = new TileDataLoader();
			// The loader id is the hash of widgetId, which gives each tile its own loader in the
			// activity's LoaderManager; initLoader reuses an existing loader with that id rather
			// than creating a new one.
			getActivity().getSupportLoaderManager().initLoader(mTileInfo.widgetId.hashCode(), null, mDataLoader);
		}
		else
		{
			// Unexpired data is used straight from the cached tile info without involving the task
			// manager.
			onDataLoadFinished(mTileInfo.data);
		}
	}
	
	/**
	 * Subclass hook. It receives null when no stored row exists or when the loader is reset.
	 */
	protected void onDataLoadFinished(JsonObject data)
	{
	    
	}
	
	protected class TileDataLoader implements LoaderManager.LoaderCallbacks<Cursor>
	{
		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) 
		{
			// Queries the stored TileInfo row for this tile by widgetId.
			Uri uri = ContentProvider.createUri(DashBoard.TileInfo.class,mTileInfo.widgetId);
			return new CursorLoader(getActivity(), uri, null, "widgetId=?", new String[]{mTileInfo.widgetId}, null);
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) 
		{
			JsonObject data = null;
			// Only the first row is read; an empty cursor passes null data on to the subclass.
			if (cursor.moveToNext())
			{
				DashBoard.TileInfo tile = new DashBoard.TileInfo();
				tile.loadFromCursor(cursor, false);
				data = tile.data;
			}
			onDataLoadFinished(data);
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) 
		{
			// A reset passes null data to the subclass.
			onDataLoadFinished(null);
		}
	}

	/**
	 * Flattens the widget.item[].dataCol[] entries into a key-to-value table with lower-cased
	 * keys, where a later duplicate key overwrites an earlier one. For example, one item whose
	 * dataCol holds key "Due" and value "42" yields {due=42}. Without a widget object or item
	 * array the table is empty; data itself must be non-null.
	 */
	public static Hashtable<String, String> getWidgetData(JsonObject data)
	{
		Hashtable<String, String> kv = new Hashtable<String, String>(10);
		JsonObject widget = data.getAsJsonObject("widget");
		JsonArray items = null;
		
		if (widget != null)
			items = widget.getAsJsonArray("item");
			
		if (items != null)
		{
			for (JsonElement ie : items)
			{
				JsonArray cols = ie.getAsJsonObject().getAsJsonArray("dataCol");
				
				if (cols != null)
				{
					for (JsonElement ce : cols)
					{
						// Every dataCol entry must carry primitive key and value fields, or this
						// line throws.
						String key = ce.getAsJsonObject().getAsJsonPrimitive("key").getAsString().toLowerCase();
						String value = ce.getAsJsonObject().getAsJsonPrimitive("value").getAsString();
						kv.put(key, value);
					}	
				}
			}
		}
		
		return kv;
	}
	
	protected void launchWidget()
	{
		if (mTileInfo != null)
		{
			try{
				// Any failure to build or send the intent is logged and swallowed, so it is not
				// thrown to the caller.
				mTileInfo.getPendingIntent(getActivity()).send();
			}catch (Exception e) {
				e.printStackTrace();
				Track.error("Error launching widget from dashboard :"+ mTileInfo.widgetType + ", action:" + mTileInfo.action, e); 
			}
			
		}

	}
	
	private void logEvent()
	{
		if (mTileInfo != null)
		{
			// A non-empty clickStream is used as the event tag; otherwise widgetType is used.
			String tag = (mTileInfo.clickStream != null && mTileInfo.clickStream.length() > 0) 
							? mTileInfo.clickStream : mTileInfo.widgetType;
	
			Track.event("Widget", "HomeClick",  tag);
		}
	}
	
	private class TileDefaultClickListener implements View.OnClickListener
	{

		@Override
		public void onClick(View v)
		{
			v.getId();
			// The click is logged before the launch, so it is recorded even if the launch fails.
			logEvent();
			launchWidget();
		}
		
	}
}
