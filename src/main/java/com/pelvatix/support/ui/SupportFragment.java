/*
 * Shows the support items of one group as a tappable list, read from the app's content provider by
 * a CursorLoader. The group name travels in the arguments bundle, which the one-argument
 * constructor fills and onActivityCreated reads back. onActivityCreated then builds the adapter,
 * wires the click handler and starts the loader. The loader filters on groupName and sorts by
 * orderIndex, and its callbacks swap cursors into the adapter. newView builds each row with a
 * ViewHolder tag, and bindView puts a SupportItem read from the current cursor row into that
 * holder. A tap sends the item's PendingIntent and records a metrics event.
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

import com.actionbarsherlock.app.SherlockFragment;
import com.pelvatix.activeandroid.content.ContentProvider;
import com.pelvatix.oxygen.R;
import com.pelvatix.support.SupportMetrics;
import com.pelvatix.support.model.SupportItem;

public class SupportFragment extends SherlockFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private String   mGroupName; 
    private ListView mvItemList;
    private SupportItemAdapter mAdapter;

    /**
     * Android re-creates fragments through the no-argument constructor and restores their
     * arguments, so this constructor is kept alongside the one below.
     */
    public SupportFragment() {
    }

    /**
     * The group name goes into the arguments rather than a field so it survives the fragment being
     * re-created by the framework.
     */
    public SupportFragment(String groupName) {
        Bundle extras = new Bundle();
        extras.putString("group_name", groupName);
        setArguments(extras);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.support_fragment, container, false);
        mvItemList = (ListView) v.findViewById(R.id.support_listview);
        return v;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        mGroupName = getArguments().getString("group_name");
        // A missing name becomes the empty string, so the query argument and hashCode never see
        // null; an empty name queries rows whose groupName is empty.
        mGroupName = mGroupName != null ? mGroupName : "" ;
        mAdapter = new SupportItemAdapter(getActivity());
        mvItemList.setAdapter(mAdapter);
        mvItemList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tag is the ViewHolder set in newView, and its supportItem is the one
                // bindView stored for this row.
                SupportItemAdapter.ViewHolder supportItemSender = (SupportItemAdapter.ViewHolder) view.getTag();
                PendingIntent intent = supportItemSender.supportItem.getPendingIntent(getActivity());
                try {
                    // A cancelled intent is only printed, and the metrics event below is still
                    // tracked.
                    intent.send();
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                }
                
                SupportMetrics.trackEvent(supportItemSender.supportItem.groupName, 
                        supportItemSender.supportItem.clickStream, supportItemSender.supportItem.name);
            }});
        // The loader id is derived from the group name, so fragments for different groups get
        // separate loaders in the activity's shared loader manager. initLoader reuses a loader
        // that already has this id.
        getActivity().getSupportLoaderManager().initLoader(mGroupName.hashCode(), null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // A null projection returns every column for loadFromCursor. For example, group "Billing"
        // gives the selection groupName='Billing' ordered by orderIndex ascending.
        return new CursorLoader(getActivity(),
                                        ContentProvider.createUri(SupportItem.class), 
                                        null,
                                        "groupName=?", new String[] { mGroupName }, "orderIndex asc");        
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // The loader owns the cursors, so swapping in the new one without closing the old one
        // leaves cleanup to the loader.
        mAdapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Passing null drops the adapter's reference before the loader closes its cursor.
        mAdapter.swapCursor(null);
    }

    private class SupportItemAdapter extends CursorAdapter {
        /**
         * This initializer calls getActivity when the adapter is built, so the adapter must be
         * created while the fragment is attached, as it is in onActivityCreated.
         */
        LayoutInflater mInflater = getActivity().getLayoutInflater();

        class ViewHolder {
            TextView itemText;
            SupportItem supportItem;
            ImageView rewardsIcon;
        }
        
        public SupportItemAdapter(Context context) {
            // The adapter starts with no cursor and flags 0, so it registers no auto-requery;
            // fresh data arrives only through swapCursor.
            super(context, null, 0);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Each bind builds a new SupportItem for the row, so a recycled view never keeps the
            // previous row's item.
            SupportItem item = new SupportItem();
            item.loadFromCursor(cursor, false);
            
            ViewHolder holder = (ViewHolder)view.getTag();
            holder.supportItem = item;
            holder.itemText.setText(item.name);
			// Every bound row hides the rewards icon.
			holder.rewardsIcon.setVisibility(View.GONE);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view = mInflater.inflate(R.layout.support_list_item, parent, false);
            ViewHolder holder = new ViewHolder();
            holder.itemText = (TextView) view.findViewById(R.id.support_item_text);
            holder.rewardsIcon = (ImageView) view.findViewById(R.id.support_rewards_icon);
            // The holder is stored as the tag so bindView and the click handler can reach the
            // row's views and item without further lookups.
            view.setTag(holder);
            return view;
        }
    }
}
