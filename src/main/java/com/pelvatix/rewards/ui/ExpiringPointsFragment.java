/*
 * Lists reward points with their expiry dates. Attaching starts the account-activity task and
 * registers a listener. When the task succeeds while the fragment is still attached, the listener
 * starts a cursor loader over the expiry rows. Each finished cursor is swapped into an inner
 * CursorAdapter that binds every row's date and point count into a list item. Until the adapter
 * has rows the list shows the empty view with a processing message, which stays if the task fails.
 */
package com.pelvatix.rewards.ui;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvatix.activeandroid.content.ContentProvider;
import com.pelvatix.android.analytics.Track;
import com.pelvatix.incubate.jibe.Tasker;
import com.pelvatix.jibe.TaskStatusListener;
import com.pelvatix.oxygen.R;
import com.pelvatix.rewards.service.jibe.AccountActivityUnit;
import com.pelvatix.rewards.service.model.AccountActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ExpiringPointsFragment extends MyRewardsBaseFragment implements
LoaderManager.LoaderCallbacks<Cursor> {
    TextView emptyView;
    ListView list;
    ExpiringPointsAdapter expiringPointsAdapter;

    private static final int expiringPointsLoaderId = 4000;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.myrewards_expiring_points_fragment,
                null);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        emptyView = (TextView) view.findViewById(R.id.emptyview);
        // The list shows this view while the adapter has no cursor or an empty one, so the
        // processing text is what appears before the first load.
        emptyView.setText(R.string.processing_request);

        list = (ListView) view.findViewById(android.R.id.list);
        list.setEmptyView(emptyView);
        list.setItemsCanFocus(true);

        expiringPointsAdapter = new ExpiringPointsAdapter();
        list.setAdapter(expiringPointsAdapter);
    }

    @Override
    public void onAttach(Activity activity) {
        Tasker.execute(getActivity(), AccountActivityUnit.class);
        Tasker.registerListener(AccountActivityUnit.class, accActivityTaskListener);
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        Tasker.unregisterListener(accActivityTaskListener);
        super.onDetach();
    }

    TaskStatusListener accActivityTaskListener = new TaskStatusListener() {
        public void onSuccess(android.os.Bundle data) {
            // The task completes asynchronously, so the fragment may already be detached; in that
            // case no loader is started.
            if (isAttached()) {
                // initLoader reuses a loader that already exists with this id, so a second success
                // does not start another query.
                getLoaderManager().initLoader(expiringPointsLoaderId, null,
                        ExpiringPointsFragment.this);
            }
        };

        // Failures are only reported to analytics; the empty view keeps its processing text.
        public void onError(android.os.Bundle data, Exception ex) {
            Track.error("Error refreshing myrewards expiring points fragment", ex);
            if (!isAttached()) {
            }
        };

    };

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        Loader<Cursor> loader = null;
        if (id == expiringPointsLoaderId) {
            Uri uri = ContentProvider.createUri(AccountActivity.Expiry.class);
            loader = new CursorLoader(getActivity().getApplicationContext(),
                    uri, null, null, null, null);
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        if (isAttached()) {
            // swapCursor hands back the previous cursor without closing it; the loader that
            // produced it is responsible for that.
            expiringPointsAdapter.swapCursor(cursor);
        }

    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        // Drops the adapter's reference before the loader releases the cursor, so no row is bound
        // from a released cursor.
        expiringPointsAdapter.swapCursor(null);
    }

    private class ExpiringPointsAdapter extends CursorAdapter {

        /**
         * These names must match columns returned by the expiry query; getColumnIndex yields -1
         * for a missing one.
         */
        private static final String Column_Points = "points";
        private static final String Column_ExpiryDate = "expiryDate";

        /**
         * Column positions are cached in newView and read in bindView, which relies on newView
         * having run against a cursor with the same columns.
         */
        private int IDX_ExpiryDate;
        private int IDX_Points;
        LayoutInflater mInflater;

        public ExpiringPointsAdapter() {
            // Starts with no cursor. No flags are set, so content changes reach the list through
            // the loader rather than an adapter requery.
            super(getActivity(), null, 0);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {

            ViewHolder holder = (ViewHolder) view.getTag();

            String expiryDate = cursor.getString(IDX_ExpiryDate);
            String points = cursor.getString(IDX_Points);

            holder.month.setText(formatDate(expiryDate));
            // The raw points string goes through the base class formatter before the suffix is
            // added.
            holder.points.setText(formatPointsString(points) + " pts.");
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {

            mInflater = LayoutInflater.from(getActivity());

            View view = mInflater.inflate(
                    R.layout.myrewards_expiring_points_listitem, null);

            // Creates a ViewHolder.
            ViewHolder holder = new ViewHolder();

            holder = new ViewHolder();
            holder.month = (TextView) view.findViewById(R.id.expiring_point_month);
            holder.points = (TextView) view.findViewById(R.id.expiring_point_points);

            view.setTag(holder);

            IDX_ExpiryDate = cursor.getColumnIndex(Column_ExpiryDate);
            IDX_Points = cursor.getColumnIndex(Column_Points);

            return view;
        }

        /**
         * Parses a month/day/year time string with an AM/PM marker in US locale and re-renders it
         * as full month name, two-digit day and four-digit year. Null or empty input returns an
         * empty string. Input that fails to parse also returns an empty string, after the stack
         * trace is printed.
         */
        public String formatDate(String inDateString) {
            String outDateString = "";
            if (!TextUtils.isEmpty(inDateString)) {
                SimpleDateFormat inFormater = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss a", Locale.US);

                SimpleDateFormat outFormater = new SimpleDateFormat("MMMM dd, yyyy", Locale.US);
                Date date;
                try {
                    date = inFormater.parse(inDateString);
                    outDateString = outFormater.format(date);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            return outDateString;
        }

        /**
         * Kept as each row view's tag so bindView can reach the two text views without searching
         * the layout again.
         */
        public class ViewHolder {
            public TextView month;
            public TextView points;
        }
    }

}
