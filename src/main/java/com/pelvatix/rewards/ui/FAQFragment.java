/*
 * Shows FAQ entries as an expandable list in which each question is a group whose single child is
 * its answer. Creation starts a loader on the activity's loader manager and runs the FAQ task.
 * When the task succeeds, the listener registered on attach restarts loader 0 on the fragment's
 * own loader manager. Every finished cursor is swapped into the adapter. Expanding a group
 * collapses the one expanded before it, which is tracked in a static field.
 */
package com.pelvatix.rewards.ui;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.pelvatix.activeandroid.content.ContentProvider;
import com.pelvatix.incubate.jibe.Tasker;
import com.pelvatix.jibe.TaskStatusListener;
import com.pelvatix.oxygen.R;
import com.pelvatix.rewards.service.jibe.FAQUnit;
import com.pelvatix.rewards.service.model.FAQResponse;

public class FAQFragment extends SherlockFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private FAQAdapter faqAdapter;

    private ExpandableListView faqListView;

    /**
     * Order matters: the adapter reads index 0 as the row id, 1 as the question and 2 as the
     * answer.
     */
    private static final String[] fProjection = new String[] {
            "_id", "q", "a" };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Registering here comes before onCreate starts the task, so the success callback reaches
        // this fragment.
        Tasker.registerListener(FAQUnit.class, faqStatusListener);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Tasker.unregisterListener(faqStatusListener);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    private TaskStatusListener faqStatusListener = new TaskStatusListener() {
        @Override
        public void onStarted(Bundle data) {
            super.onStarted(data);
        }

        @Override
        public void onSuccess(android.os.Bundle data) {
            // restartLoader drops any existing loader 0 in this fragment's manager and builds a
            // new one, so each success runs a fresh query.
            getLoaderManager().restartLoader(0, null, FAQFragment.this);
        };

        @Override
        public void onError(Bundle data, Exception ex) {
            super.onError(data, ex);
        }

        @Override
        public void onFinished(Bundle data) {
            super.onFinished(data);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This loader lives in the activity's manager, separate from the one restarted on task
        // success. Both use id 0 and this fragment as callbacks, and this one is not tied to the
        // task's result.
        getActivity().getSupportLoaderManager().initLoader(0, null, this);
        loadData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.myrewards_faq_layout, null);
        faqListView = (ExpandableListView) mView.findViewById(R.id.faq_list);
        setupListView();

        faqAdapter = new FAQAdapter(getActivity(), null);
        faqListView.setAdapter(faqAdapter);
        return mView;
    }

    private void loadData() {
        Tasker.execute(getActivity(), FAQUnit.class);

    }

    /**
     * -1 means no group has been expanded yet. Being static, the value is shared by all instances
     * and outlives this fragment.
     */
    private static int prevPos = -1;

    private void setupListView() {
        faqListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                // For example, with group 2 open, expanding group 5 collapses 2 and records 5;
                // expanding the recorded group again collapses nothing. Collapsing a group by hand
                // does not reset the value.
                if (prevPos != -1 && prevPos != groupPosition) {
                    faqListView.collapseGroup(prevPos);
                }
                prevPos = groupPosition;
            }
        });
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        // The id is not checked, so any id gets the same loader over all FAQ rows with no
        // selection or sort order.
        CursorLoader cursorLoader = new CursorLoader(getActivity(),
                ContentProvider.createUri(FAQResponse.FAQ.class, null),
                fProjection, null, null, null);

        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        faqAdapter.swapCursor(cursor);

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        faqAdapter.swapCursor(null);
    }

    /**
     * Maps each cursor row to one group with exactly one child, moving the shared cursor to the
     * group position before every read. getChild and getGroup return null, so the views take their
     * text straight from the cursor.
     */
    public static class FAQAdapter extends BaseExpandableListAdapter {
        private Cursor cursor;
        private Context mContext;

        /**
         * The context must be an Activity, since both view methods cast it to obtain a layout
         * inflater.
         */
        public FAQAdapter(Context context, Cursor cursor) {
            mContext = context;
            this.cursor = cursor;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return null;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return 1L;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition,
                boolean isLastChild, View convertView, ViewGroup parent) {
            cursor.moveToPosition(groupPosition);
            if (convertView == null) {
                convertView = ((Activity) mContext).getLayoutInflater().inflate(
                        R.layout.myrewards_faq_list_item_layout, parent, false);
            }
            TextView headerTextView = (TextView) convertView
                    .findViewById(R.id.faq_answer);
            headerTextView.setText(cursor.getString(cursor
                    .getColumnIndex(fProjection[2])));
            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return 1;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return null;
        }

        @Override
        public int getGroupCount() {
            // A null cursor reports zero groups; the methods that read the cursor dereference it
            // without a null check.
            return cursor == null ? 0 : cursor.getCount();
        }

        @Override
        public long getGroupId(int groupPosition) {
            cursor.moveToPosition(groupPosition);
            return cursor.getLong(cursor.getColumnIndex(fProjection[0]));
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded,
                View convertView, ViewGroup parent) {
            cursor.moveToPosition(groupPosition);
            if (convertView == null) {
                convertView = ((Activity) mContext).getLayoutInflater().inflate(
                        R.layout.myrewards_faq_list_header_layout, parent, false);
            }
            TextView headerTextView = (TextView) convertView
                    .findViewById(R.id.faq_question);

            headerTextView.setText(cursor.getString(cursor
                    .getColumnIndex(fProjection[1])));
            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return false;
        }

        public void swapCursor(Cursor c) {
            // Passing the same cursor again does nothing. A different one, including null,
            // replaces it and refreshes the list. The old cursor is not closed here.
            if (cursor != c) {
                cursor = c;
                notifyDataSetChanged();
            }
        }

        public Cursor getCursor() {
            return cursor;
        }
    }

}
