/*
 * Lists contact options read from the local content provider and runs the chosen option's
 * PendingIntent on tap. onCreate starts a ContactUsUnit through Tasker and a CursorLoader over
 * ContactUsResponse.Item rows ordered by orderIndex. The adapter shows whatever cursor the loader
 * delivers, so the list is driven by stored rows and not by the unit's callbacks. Each row's
 * ViewHolder keeps the item built from its cursor row, and the click handler uses that item for
 * the intent and the metric.
 */
package com.pelvatix.support.ui;

import android.app.PendingIntent;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvatix.activeandroid.content.ContentProvider;
import com.pelvatix.incubate.jibe.Tasker;
import com.pelvatix.jibe.TaskStatusListener;
import com.pelvatix.oxygen.R;
import com.pelvatix.support.SupportMetrics;
import com.pelvatix.support.jibe.ContactUsUnit;
import com.pelvatix.support.model.ContactUsResponse;
import com.pelvatix.support.model.SupportItem;
import com.pelvatix.thebe.activity.AppBaseActivity;
import com.pelvatix.thebe.util.AppUtil;

public class ContactUsActivity extends AppBaseActivity implements LoaderManager.LoaderCallbacks<Cursor>{

	
	private ListView mvItemList;
	private ContactUsItemAdapter mAdapter;
	private Context mContext;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.support_contactus);
		mvItemList = (ListView) findViewById(R.id.support_contactus_listview);
		mContext = this;
		mAdapter = new ContactUsItemAdapter(this);
		
		mvItemList.setAdapter(mAdapter);
		
		mvItemList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// The tag is the ViewHolder from newView, and bindView has put the row's current
				// item into it.
				ContactUsItemAdapter.ViewHolder vh = (ContactUsItemAdapter.ViewHolder) view.getTag();				
				PendingIntent pi = vh.item.getPendingIntent(mContext);
				// A cancelled PendingIntent is only logged; the metric below is still recorded.
				try {
					pi.send();
				} catch (PendingIntent.CanceledException e) {
					e.printStackTrace();
				}
				
				SupportMetrics.trackEvent("SUPPORT_OPTION", vh.item.clickStream, vh.item.name);
			}
		});
		// All callbacks of this listener are empty, so the unit's status has no effect on the
		// screen.
		Tasker.registerListener(ContactUsUnit.class, taskStatusListener );
		Tasker.execute2(this, ContactUsUnit.class);
		// Loader id 1 with no arguments; onCreateLoader below builds the query.
		this.getSupportLoaderManager().initLoader(1, null, this);
	}
	
	@Override
	public void onDestroy() {		
		Tasker.unregisterListener(taskStatusListener);		
		super.onDestroy();
	}

	
	protected TaskStatusListener taskStatusListener = new TaskStatusListener(){

		@Override
		public void onStarted(Bundle data) {
		}

		@Override
		public void onFinished(Bundle data) {
		}

		@Override
		public void onSuccess(Bundle data) {
		}

		@Override
		public void onError(Bundle data, Exception ex) {
		}
		
	};

	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Null projection, selection and arguments return every column of every item row, sorted
		// by orderIndex ascending.
		return new CursorLoader(this,
				ContentProvider.createUri(ContactUsResponse.Item.class), null, null, null, "orderIndex asc");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// swapCursor leaves the old cursor open, because the loader owns its cursors and closes
		// them itself.
		mAdapter.swapCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {
		// Drops the reference when the loader resets, which empties the list.
		mAdapter.swapCursor(null);
	}

	
	private class ContactUsItemAdapter extends CursorAdapter {

		LayoutInflater mInflater = getLayoutInflater();
		
		public ContactUsItemAdapter(Context context) {
			// No cursor at first; the loader supplies one through swapCursor.
			super(context, null, 0);
			
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// A new Item is built on each bind and filled from the cursor's current row.
			final ContactUsResponse.Item item = new ContactUsResponse.Item();
			item.loadFromCursor(cursor, false);
			
			ViewHolder vh = (ViewHolder) view.getTag();			
			vh.item = item;
			vh.itemText.setText(item.name);
			// The icon file name, with ".png" removed, is looked up as a resource name;
			// "phone.png" becomes "phone".
			vh.icon.setImageResource(AppUtil.getImageResourceId(mContext, item.icon.replace(".png", "")));
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {			
			View view = mInflater.inflate(R.layout.support_contactus_list_item, viewGroup, false);
			ViewHolder vh = new ViewHolder();
			vh.itemText = (TextView) view.findViewById(R.id.support_item_text);
			vh.icon = (ImageView) view.findViewById(R.id.contact_us_list_icon);
			view.setTag(vh);
			return view;
			
		}
		
		/**
		 * item holds the bound row's item so the click handler can reach it through the view's
		 * tag.
		 */
		class ViewHolder {
			TextView itemText;
			ImageView icon;
			SupportItem item;
		}
	}
}
