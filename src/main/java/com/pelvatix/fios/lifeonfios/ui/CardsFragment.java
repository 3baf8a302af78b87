/*
 * Shows the stored cards in a vertical list and keeps that list in step with a background cards
 * task. Loading has two stages: loadData asks TaskManager to run the task, and the task's success
 * callback restarts a loader. That loader reads CardData and Card rows off the main thread, then
 * onLoadFinished installs a fresh adapter or shows the status message. Content notifications,
 * pull-to-refresh and the reset item all go back through this path. The task listener and content
 * observer are registered in onAttach and removed in onDetach.
 */
package com.pelvatix.fios.lifeonfios.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.pelvatix.activeandroid.ActiveAndroid;
import com.pelvatix.activeandroid.query.Select;
import com.pelvatix.fios.lifeonfios.CardsConstants;
import com.pelvatix.fios.lifeonfios.model.Card;
import com.pelvatix.fios.lifeonfios.model.CardData;
import com.pelvatix.jibe.TaskManager;
import com.pelvatix.jibe.TaskStatusListener;
import com.pelvatix.oxygen.R;
import com.pelvatix.thebe.activity.AppBaseFragment;
import com.pelvatix.thebe.util.AppTaskContract;
import com.pelvatix.thebe.util.AppUtil;

import java.util.Date;
import java.util.List;

public class CardsFragment extends AppBaseFragment implements LoaderManager.LoaderCallbacks<List<Card>> {

    boolean firstRun = true;
    LinearLayoutManager layoutManager;
    RecyclerView myFiosRecyclerView;
    private CardsAdapter myCardsAdapter;
    private TextView statusView ;
    private String cardType;
    /**
     * -1 means no position has been given yet. onCreateView then resolves it, and onLoadFinished
     * scrolls the list to it.
     */
    private int initPosition = -1;
    private  SwipeRefreshLayout swipeLayout;
    /**
     * Read from the "RefreshCards" argument and used up by the first loadData, so only that first
     * task request carries reload=true.
     */
    private boolean refreshCards = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(false);

    }


    @Override
    public @Nullable
    View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View mView = inflater.inflate(R.layout.cards_container, container, false);
        myFiosRecyclerView = (RecyclerView) mView.findViewById(R.id.card_list_view);
        statusView =  (TextView) mView.findViewById(R.id.statusMsg);
        layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        myFiosRecyclerView.setLayoutManager(layoutManager);
        myFiosRecyclerView.addItemDecoration(
                new SpacesItemDecoration((int) AppUtil.pxFromDp(4.0F),
                        (int) AppUtil.pxFromDp(12.0F)));

        if(getArguments() != null) {
            // When "position" is absent, initPosition stays -1 and the fallback below resolves it
            // from the intent.
            initPosition = getArguments().getInt("position", -1);
            refreshCards = getArguments().getBoolean("RefreshCards");
        }
            if(initPosition == -1) {
                if (getActivity().getIntent().getData() != null) {
                    // A data URI ending in a decimal integer, such as ".../7", starts the list at
                    // card 7; the plain lifeonfios link starts it at 0.
                    initPosition = AppUtil.tryParse(getActivity().getIntent().getData().getLastPathSegment(), 0);
                } else {
                    initPosition = 0;
                }
            }
        setupRefresh(mView);
        return mView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The first task request goes out here, after the views exist, because its success ends in
        // onLoadFinished, which touches them.
        loadData();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Success reports for the cards task URI are what restart the loader. Without this
        // registration the list is never filled.
        TaskManager.registerListener(AppTaskContract.TASK_LIFEONFIOS_CARDS_URI, taskMyCardsListener);
        // true lets changes to URIs below CONTENT_LOF_NOTIFY reach the observer, which reads their
        // last path segment.
        getActivity().getContentResolver().registerContentObserver(CardsConstants.CONTENT_LOF_NOTIFY, true, myCardObserver);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        TaskManager.unregisterListener(taskMyCardsListener);
        getActivity().getContentResolver().unregisterContentObserver(myCardObserver);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Restarting discards the old loader and reloads from the database. Every call uses the
        // same ID, the class hash, so at most one cards loader exists.
        getLoaderManager().restartLoader(CardsFragment.class.hashCode(), new Bundle(), this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.cards_menu_list, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.cardReset:
                // With CardData emptied, the next load finds no CardData row and shows the status
                // message unless the task stores one again.
                ActiveAndroid.deepTruncate(CardData.class);
                loadData();
                break;
            default:
                // Returning false leaves items this fragment does not own to other handlers.
                result = false;

        }
        return result;

    }

    private void loadData() {
        Uri.Builder reqBuilder = AppTaskContract.TASK_LIFEONFIOS_CARDS_URI.buildUpon();
        if(refreshCards) {
            reqBuilder.appendQueryParameter("reload", "true");
            // Clearing the flag after one use means later notifications request the task without
            // reload.
            refreshCards = false;
        }
        // The request's result does not come back here; it arrives through
        // taskMyCardsListener.onSuccess.
        TaskManager.requestTaskExecution(getActivity(), reqBuilder.build());
    }

    private void setupRefresh(View layout)
    {
        swipeLayout = (SwipeRefreshLayout) layout.findViewById(R.id.layout);
        if(swipeLayout != null) {
            swipeLayout.setOnRefreshListener(refreshListener);
            swipeLayout.setColorSchemeResources(android.R.color.holo_blue_dark, android.R.color.holo_blue_light,
                    android.R.color.holo_orange_dark, android.R.color.holo_green_light);
        }
    }

    /**
     * Gives each item hSpace on both sides and vSpace below it. Only position 0 also gets vSpace
     * above, so with 4dp and 12dp every gap between cards is 12dp and the list also starts with a
     * 12dp margin.
     */
    public class SpacesItemDecoration extends RecyclerView.ItemDecoration {

        private int hSpace;
        private int vSpace;


        public SpacesItemDecoration(int horizontalSpace, int verticalSpace) {
            hSpace = horizontalSpace;
            vSpace = verticalSpace;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                                   RecyclerView.State state) {
            outRect.left = hSpace;
            outRect.right = hSpace;
            outRect.bottom = vSpace;

            // Add top margin only for the first item to avoid double space between items
            if(parent.getChildPosition(view) == 0)
                outRect.top = vSpace;
        }
    }
    /**
     * Handler() binds onChange to the looper of the thread that builds the fragment. Every card
     * type, including the catch-all 4, triggers the same loadData call.
     */
    private  CardsContentObserver myCardObserver = new CardsContentObserver(new Handler(), new CardsContentObserver.MyCardNotificationCallback() {
        @Override
        public void onNotify(int cardType) {
            loadData();
        }
    });

    SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        // Unlike loadData, this always adds reload=true and leaves refreshCards alone. The spinner
        // started here is stopped in onLoadFinished.
        public void onRefresh() {
            if(swipeLayout!=null)
            {
                swipeLayout.setRefreshing(true);
            }
            Uri.Builder reqBuilder = AppTaskContract.TASK_LIFEONFIOS_CARDS_URI.buildUpon();
            reqBuilder.appendQueryParameter("reload", "true");
            TaskManager.requestTaskExecution(getActivity(), reqBuilder.build());
        }
    };

    /**
     * Checks if fragment is attached to activity. If not, no call using the old context from other threads
     * is allowed.
     * @return true when the fragment is attached
     */
    private boolean isAttached() {
        return getActivity() != null && isAdded() && !isDetached();
    }
    /**
     * onSuccess and onError act: both reload the stored cards, which stops the pull spinner and
     * shows the cards kept from the last good fetch or the status message. Each callback checks
     * attachment first, so a report arriving after onDetach never reaches getLoaderManager or the
     * views.
     */
    protected TaskStatusListener taskMyCardsListener = new TaskStatusListener() {

        @Override
        public void onStarted(Bundle data) {
            if(!isAttached()) return;

        }

        @Override
        public void onError(Bundle data, Exception ex) {
            if(!isAttached()) return;
            getLoaderManager().restartLoader(CardsFragment.class.hashCode(), new Bundle(), CardsFragment.this);
        }

        @Override
        public void onSuccess(Bundle data) {
            if(!isAttached()) return;
            getLoaderManager().restartLoader(CardsFragment.class.hashCode(), new Bundle(), CardsFragment.this);
        }

        @Override
        public void onFinished(Bundle data) {
            if(!isAttached()) return;
        }
    };

    /**
     * Instantiate and return a new Loader for the given ID.
     *
     * @param id   The ID whose loader is to be created.
     * @param args Any arguments supplied by the caller.
     * @return Return a new Loader instance that is ready to start loading.
     */
    @Override
    public Loader<List<Card>> onCreateLoader(int id, Bundle args) {
        // The one-argument constructor leaves unexpiredFilter false, so this fragment always lists
        // every stored Card, expired or not.
        return new CardsAsyncLoader(getActivity());
    }

    /**
     * Called when a previously created loader has finished its load.
     * Shows the cards list, or the status message when there are no cards.
     *
     * @param loader The Loader that has finished.
     * @param data   The data generated by the Loader.
     */
    @Override
    public void onLoadFinished(Loader<List<Card>> loader, List<Card> data) {

        if(swipeLayout!=null)
        {
            swipeLayout.setRefreshing(false);
        }

        // CardData is read again here, on the calling thread, to get imageBaseUri. Cards are shown
        // only when that row exists and the loader returned at least one card; a null list means
        // there was no CardData at load time.
        CardData cData = new Select().from(CardData.class).executeSingle();
        if(cData !=null && data!=null && data.size()>0) {
            statusView.setVisibility(View.GONE);
            myFiosRecyclerView.setVisibility(View.VISIBLE);
            // A new adapter is built on every load rather than updating the previous one.
            myCardsAdapter = new CardsAdapter(getActivity(), CardsFragment.this, cData.imageBaseUri, data);
            myFiosRecyclerView.setAdapter(myCardsAdapter);

            // Scrolling waits for the next layout pass after the adapter is set, when the
            // RecyclerView has laid out its children. The listener removes itself, so it fires
            // once per load.
            myFiosRecyclerView.getViewTreeObserver().
                    addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                        @Override
                        public void onGlobalLayout() {
                            // Below API 16 only the older removal method name exists, so the
                            // branch picks whichever the device has.
                            if (Build.VERSION.SDK_INT < 16) {
                                myFiosRecyclerView
                                        .getViewTreeObserver()
                                        .removeGlobalOnLayoutListener(this);
                            } else {
                                myFiosRecyclerView
                                        .getViewTreeObserver()
                                        .removeOnGlobalLayoutListener(this);
                            }

                            // Puts the card at initPosition 12 pixels below the top edge of the
                            // list.
                            layoutManager.scrollToPositionWithOffset(initPosition, 12);
                        }
                    });

        } else {
            statusView.setVisibility(View.VISIBLE);
            myFiosRecyclerView.setVisibility(View.GONE);
        }

    }

    /**
     * A task that performs the asynchronous load data.
     */
    public static class CardsAsyncLoader extends AsyncTaskLoader<List<Card>> {

        /**
         * When true, only cards whose expiry is later than the current time in milliseconds are
         * returned.
         */
        boolean unexpiredFilter = false;
        public CardsAsyncLoader(Context context) {
            super(context);
            // Marks content as changed so that the first onStartLoading finds takeContentChanged()
            // true and forces a load. Without it, a newly created loader would deliver nothing.
            onContentChanged();
        }

        public CardsAsyncLoader(Context context, boolean unexpiredFilter) {
            super(context);
            this.unexpiredFilter = unexpiredFilter;
            onContentChanged();
        }

        /**
         * This is where the bulk of our work is done.  This function is
         * called in a background thread and should generate a new set of
         * data to be published by the loader.
         */
        @Override
        public List<Card> loadInBackground() {
            CardData cData = new Select().from(CardData.class).executeSingle();
            if(cData == null) {
                // Returning null rather than an empty list signals that no CardData exists.
                // onLoadFinished treats both cases alike.
                return null;
            } else {
                // Both branches sort by cardIndex ascending, so the displayed order is the stored
                // index order.
                return unexpiredFilter ? (new Select()).from(Card.class).where("expiry>?", new Date().getTime()).orderBy("cardIndex asc").execute(true)
                : (new Select()).from(Card.class).orderBy("cardIndex asc").execute(true);
            }

        }

        /**
         * Handles a request to start the Loader.
         */
        @Override
        protected void onStartLoading() {
            if (takeContentChanged()) {
                // If the data has changed since the last time it was loaded
                // or is not currently available, start a load.
                forceLoad();
            }
        }
    }

    /**
     * Called when a previously created loader is being reset, thus making its
     * data unavailable.  The application should at this point remove any references
     * it has to the Loader's data.
     *
     * @param loader The Loader that is being reset.
     */
    @Override
    public void onLoaderReset(Loader<List<Card>> loader) {

    }


}
