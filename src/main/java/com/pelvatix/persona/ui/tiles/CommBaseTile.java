package com.pelvatix.persona.ui.tiles;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvatix.jibe.TaskManager;
import com.pelvatix.jibe.TaskStatusListener;
import com.pelvatix.oxygen.R;

public abstract class CommBaseTile extends BaseTile implements
		LoaderManager.LoaderCallbacks<Cursor> {

	protected int LOADER_ID_ITEM_COUNT = 1, LOADER_ID_ITEM_LIST = 2;
	protected int MAX_LIST_ITEM_COUNT = 3;
	
	private ListView itemListView;
	private TextView newCountView;
	private CursorAdapter itemAdapter;
	private LayoutInflater layoutInflater;
	private TextView tileNameView;
	
	/**
	 * Responsible to create an internal view hierarchy
	 */
	@Override
	protected View onCreateTile(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		layoutInflater = inflater;
		View rootView = layoutInflater.inflate(
				R.layout.persona_tile_generic, container, false);
		itemListView = (ListView) rootView.findViewById(R.id.tile_list);
		newCountView = (TextView) rootView.findViewById(R.id.tile_data_count);
		TextView t1View = (TextView) rootView.findViewById(R.id.tile_data_subtext);
		tileNameView = (TextView) rootView.findViewById(com.pelvatix.sso.R.id.title);
		ImageView imgView =  (ImageView) rootView.findViewById(R.id.tile_icon);
		t1View.setText(getCountText());
		tileNameView.setText(getTileName(false));
		imgView.setImageResource(getTileIcon());
		init();
		itemListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		itemListView.setScrollContainer(false);
		itemAdapter = getListAdapter();
		itemListView.setAdapter(itemAdapter);
		itemListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				CommListCursorAdapter.ViewHolder holder = (CommListCursorAdapter.ViewHolder) view.getTag();
				onListItemClick(holder.ids);
			}
		});
		newCountView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onViewClick();
			}
		});
		return rootView;
	}
	
	@Override
	protected void onTileCreated() {
		// Start content loader
		getActivity().getSupportLoaderManager().initLoader(LOADER_ID_ITEM_COUNT, null, this);
		getActivity().getSupportLoaderManager().initLoader(LOADER_ID_ITEM_LIST, null, this);
	}	

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		return (id == LOADER_ID_ITEM_COUNT) ? getCountLoader() : ((id == LOADER_ID_ITEM_LIST) ? getListLoader() : null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
		if (cursorLoader.getId() == LOADER_ID_ITEM_COUNT) {
			int count = getCount(cursor);
			newCountView.setText("" + count);
			tileNameView.setText(getTileName(count == 1 ? true : false));
		} else if (cursorLoader.getId() == LOADER_ID_ITEM_LIST) {
			itemAdapter.swapCursor(cursor);
		}
		adjustTileVisibility();
	}
	
	protected TaskStatusListener taskCountListener  = new TaskStatusListener() {
		@Override
		public void onSuccess(Bundle result) {
			if (isAttached()) {
				getLoaderManager().restartLoader(LOADER_ID_ITEM_COUNT, null, CommBaseTile.this);
			}
		}

		@Override
		public void onError(Bundle result, Exception ex) {
		}
	};
	
	protected TaskStatusListener taskListListener  = new TaskStatusListener() {
		@Override
		public void onSuccess(Bundle result) {
			if (isAttached()) {
				getLoaderManager().restartLoader(LOADER_ID_ITEM_LIST, null, CommBaseTile.this);
			}
		}

		@Override
		public void onError(Bundle result, Exception ex) {
			if (isAttached()) {
			    setVisibilityStatus(104, ex);
			}
		}

		@Override
		public void onCanceled(Bundle result) {
			if (isAttached()) {
				getLoaderManager().restartLoader(LOADER_ID_ITEM_LIST, null, CommBaseTile.this);
			}
		}
		
		@Override
		public void onFinished(Bundle result) {
			isTaskCompleted = true;
		}
	};
	
	@Override
	public void onLoaderReset(Loader<Cursor> cursorLoader) {
		if (cursorLoader.getId() == LOADER_ID_ITEM_LIST) {
			itemAdapter.swapCursor(null);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		loadTileData();
	}

	@Override
	protected void loadTileData() {
		isTaskCompleted = false;
		if (isBlockedByCPNI()) {
			setVisibilityStatus(105);
		}
		else {
			adjustTileVisibility();
			// request to execute task
			if(getListTaskUri() != null) {
				TaskManager.requestTaskExecution2(getActivity(), getListTaskUri());
			}
			if(getCountTaskUri() != null) {
				TaskManager.requestTaskExecution2(getActivity(), getCountTaskUri());
			}
		}
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		registerListeners();
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		unregisterListeners();
	}
	
	private void registerListeners() {
		// Register the listeners when this tile is attached to the activity
		if(getListTaskUri() != null) {
			TaskManager.registerListener(getListTaskUri(), taskListListener);
		}
		if(getCountTaskUri() != null) {
			TaskManager.registerListener(getCountTaskUri(), taskCountListener);
		} else {
			TaskManager.registerListener(getListTaskUri(), taskCountListener);
		}
	}
	
	private void unregisterListeners() {
		// Unregister the listeners when this tile is detached from the activity
		if(getListTaskUri() != null) {
			TaskManager.unregisterListener(taskListListener);
		}
		if(getCountTaskUri() != null) {
			TaskManager.unregisterListener(taskCountListener);
		} else {
			TaskManager.unregisterListener(taskCountListener);
		}
	}
	
	protected String getTileName(boolean isSingle) {
		String name = isSingle? getTileTitle() : getTileTitle()+"s";
		return name.toUpperCase();
	}
	
	protected void onViewClick() {
		getView().performClick();
	}
	
	protected void onListItemClick(String... itemIds) {
		getView().performClick();
	}
	
	protected abstract void init();
	protected abstract String getCountText();
	protected abstract int getTileIcon();
	protected abstract Loader<Cursor> getCountLoader();
	protected abstract Loader<Cursor> getListLoader();
	protected abstract int getCount(Cursor cursor);
	protected abstract CursorAdapter getListAdapter();
	protected abstract Uri getListTaskUri();
	protected abstract Uri getCountTaskUri();
	
	protected abstract class CommListCursorAdapter extends CursorAdapter {

		public CommListCursorAdapter(Context context, Cursor c,
				boolean autoRequery) {
			super(context, c, autoRequery);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			ViewHolder holder = (ViewHolder) view.getTag();
			holder.titleView.setText(getTitle(cursor));
			holder.subTitleView.setText(getSubTitle(cursor));
			holder.dateView.setText(getDate(cursor));
			holder.ids = getIds(cursor);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
			View view = layoutInflater.inflate(
					R.layout.persona_tile_generic_list_item, null);
			ViewHolder vh = new ViewHolder();
			vh.titleView = (TextView) view.findViewById(R.id.list_item_title);
			vh.subTitleView = (TextView) view.findViewById(R.id.list_item_sub_title);
			vh.dateView = (TextView) view.findViewById(R.id.list_item_date);
			view.setTag(vh);
			setupViewData(cursor, vh.titleView, vh.subTitleView, vh.dateView);
			view.setClickable(false);
			return view;
		}
		
		@Override
		public int getCount() {
			return (super.getCount() < MAX_LIST_ITEM_COUNT) ? super.getCount() : MAX_LIST_ITEM_COUNT;
		}
		
		protected abstract void setupViewData(Cursor cursor, View... views);
		protected abstract String getTitle(Cursor cursor);
		protected abstract String getSubTitle(Cursor cursor);
		protected abstract String getDate(Cursor cursor);
		protected abstract String[] getIds(Cursor cursor);
		
		
		class ViewHolder {
		    TextView titleView;
		    TextView subTitleView;
		    TextView dateView;
		    String[] ids;
		}
	}
}
