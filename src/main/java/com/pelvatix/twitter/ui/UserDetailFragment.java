/*
 * Shows one Twitter user's profile: a two-page swipeable header (avatar, name, handle and verified
 * badge, then bio and link), a banner image, counts for tweets, following and followers, a follow
 * toggle and a short list of recent tweets. The user is chosen by the USER_ID argument or, if that
 * is empty, by USER_SCREEN_NAME. onActivityCreated first draws whatever TwitterUser row is already
 * stored, then requests a fresh detail task through TaskManager. Task listeners registered in
 * onAttach call updateUI or updateListUI as tasks report. Once the user row exists, updateUI
 * starts the tweet loader and a timeline request.
 */
package com.pelvatix.twitter.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelvatix.activeandroid.content.ContentProvider;
import com.pelvatix.activeandroid.query.Select;
import com.pelvatix.jibe.TaskManager;
import com.pelvatix.jibe.TaskStatusListener;
import com.pelvatix.oxygen.R;
import com.pelvatix.twitter.TwitterConstants;
import com.pelvatix.twitter.adapter.SummaryStatusListCursorAdapter;
import com.pelvatix.twitter.jibe.TwitterTaskContract;
import com.pelvatix.twitter.loader.StatusListLoader;
import com.pelvatix.twitter.model.TwitterUser;
import com.pelvatix.twitter.model.UserTwitterStatus;
import com.pelvatix.twitter.util.AppUtils;
import com.pelvatix.util.BitmapLoader;
import com.pelvatix.util.HttpBitmapLoader;
import com.pelvatix.util.BitmapManager;

public class UserDetailFragment extends TwitterBaseFragment implements View.OnClickListener,
        LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Stored user row last read by updateUI; it is null until the local store holds a match, and
     * the launch and follow methods read tUser.uId, so they depend on it having been loaded.
     */
    private TwitterUser tUser;
    /**
     * Number of gallery pages; UserGalleryAdapter.getView builds position 0 as the profile card
     * and every other position as the bio page.
     */
    private int uGalleryCount = 2;
    /**
     * Both come from the fragment arguments; eventId is handed to the status adapter and to every
     * activity this screen launches.
     */
    private String twitterUserId, eventId;
    private String twitterUserScreenName;
    private LayoutInflater mInflater;
    /**
     * Tappable areas whose ids onClick routes; the paired layouts give two tap targets for each of
     * tweets, following and followers.
     */
    private LinearLayout tLayout1, tLayout2, tLayout3, tLayout4, tLayout5, tLayout6;
    private TextView tView1, tView2, tView3;
    /**
     * iView1 is the follow toggle whose activated state mirrors tUser.following; gSelectionView is
     * activated while the second gallery page is selected.
     */
    private ImageView iView1, iView2, gSelectionView;
    private ImageView gImageView;
    private Gallery uGallery;
    private UserGalleryAdapter uAdapter;
    /**
     * A plain LinearLayout that updateListUI fills row by row from itemAdapter, so rows are
     * rebuilt on each refresh.
     */
    private LinearLayout uTweetListView;
    /**
     * Starts with no cursor; onLoadFinished swaps in the loader's cursor of stored statuses.
     */
    private CursorAdapter itemAdapter;
    private ProgressBar uTweetListProgress;
    private Drawable verifiedDrawable;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        // getArguments() must be non-null; USER_ID takes precedence over USER_SCREEN_NAME wherever
        // the user is looked up or requested.
        twitterUserId = getArguments().getString("USER_ID");
        eventId = getArguments().getString("eventId");
        twitterUserScreenName = getArguments().getString("USER_SCREEN_NAME");
        mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        verifiedDrawable = getActivity().getResources().getDrawable(R.drawable.twitter_verified);
        // setCompoundDrawables draws a drawable at its own bounds, so the badge needs explicit
        // bounds, here 40 by 40 pixels, before getView attaches it.
        verifiedDrawable.setBounds(0, 0, 40,40);
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.twitter_user_detail, null);
        tLayout1 = (LinearLayout) view.findViewById(R.id.tw_handle_tweets_1);
        tLayout2 = (LinearLayout) view.findViewById(R.id.tw_handle_following_1);
        tLayout3 = (LinearLayout) view.findViewById(R.id.tw_handle_followers_1);
        tView1 = (TextView) view.findViewById(R.id.tw_handle_tweets_count);
        tView2 = (TextView) view.findViewById(R.id.tw_handle_following_count);
        tView3 = (TextView) view.findViewById(R.id.tw_handle_followers_count);
        iView1 = (ImageView) view.findViewById(R.id.tw_handle_follow);
        iView2 = (ImageView) view.findViewById(R.id.tw_handle_favorite);
        tLayout4 = (LinearLayout) view.findViewById(R.id.tw_handle_tweets_more);
        tLayout5 = (LinearLayout) view.findViewById(R.id.tw_handle_followers_2);
        tLayout6 = (LinearLayout) view.findViewById(R.id.tw_handle_following_2);
        
        gSelectionView = (ImageView) view.findViewById(R.id.gallery_selection);
        gImageView = (ImageView) view.findViewById(R.id.gImage);
        
        uGallery = (Gallery) view.findViewById(R.id.user_gallery);
        uAdapter = new UserGalleryAdapter();
        uGallery.setAdapter(uAdapter);
        // With only two pages, a position above zero means the bio page is showing and the
        // indicator is activated; page 0 turns it off.
        uGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View view,
                    int position, long id) {
                if(position > 0) {
                gSelectionView.setActivated(true);
                }
                else {
                    gSelectionView.setActivated(false);
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        
        });
        uTweetListView = (LinearLayout) view.findViewById(R.id.user_tweet_list);
        uTweetListProgress = (ProgressBar) view.findViewById(R.id.user_tweet_list_progress);
        // Created without a cursor, so the tweet list stays empty until the loader started in
        // updateUI delivers one.
        itemAdapter = new SummaryStatusListCursorAdapter(getActivity(), 3, null, null, false, eventId);
        tLayout1.setOnClickListener(this);
        tLayout2.setOnClickListener(this);
        tLayout3.setOnClickListener(this);
        tLayout4.setOnClickListener(this);
        tLayout5.setOnClickListener(this);
        tLayout6.setOnClickListener(this);
        iView1.setOnClickListener(this);
        iView2.setOnClickListener(this);
        return view;
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Listeners live from attach to detach; each callback still checks isAttached because a
        // task may report while the fragment has no activity.
        TaskManager.registerListener(TwitterTaskContract.TASK_GET_TWITTER_USER_DETAIL,
                taskTwitterUserDetailListener);
        TaskManager.registerListener(TwitterTaskContract.TASK_GET_USER_TIMELINE,
                taskTwitterUserTimelineListener);
        TaskManager.registerListener(TwitterTaskContract.TASK_UPDATE_FOLLOW,
                taskFollowListener);
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onDetach()
     */
    @Override
    public void onDetach() {
        super.onDetach();
        TaskManager.unregisterListener(taskTwitterUserDetailListener);
        TaskManager.unregisterListener(taskTwitterUserTimelineListener);
        TaskManager.unregisterListener(taskFollowListener);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Draws any user already stored before the network request; loadData then asks for fresh
        // details, and their success runs updateUI again.
        updateUI();
        loadData(false);
    }

    /**
     * Only onSuccess is overridden; errors and cancels use BaseTaskListener, which also redraws
     * from whatever is stored.
     */
    protected TaskStatusListener taskTwitterUserDetailListener = new BaseTaskListener() {
        @Override
        public void onSuccess(Bundle data) {
            if(isAttached()) {
                updateUI();
            }
        }
    };

    /**
     * Shows the spinner around the timeline task; onError and onCanceled only redraw the list
     * from what is stored.
     */
    protected TaskStatusListener taskTwitterUserTimelineListener = new BaseTaskListener() {
        @Override
        public void onStarted(Bundle data) {
            if(isAttached()) {
                displayProgress(true);
            }
        }

        @Override
        public void onSuccess(Bundle data) {
            if(isAttached()) {
                updateListUI();
            }
        }

        @Override
        public void onError(Bundle data, Exception ex) {
            if(isAttached()) {
                updateListUI();
            }
        }

        @Override
        public void onCanceled(Bundle data) {
            if(isAttached()) {
                updateListUI();
            }
        }
        
        @Override
        public void onFinished(Bundle data) {
            if(isAttached()) {
                displayProgress(false);
            }
        }
    };
    
    /**
     * After a follow update, updateUI rereads the row so iView1 shows the stored following flag
     * rather than the toggle set in updateFollow.
     */
    protected TaskStatusListener taskFollowListener = new BaseTaskListener() {
        @Override
        public void onSuccess(Bundle data) {
            if(isAttached()) {
                updateUI();
            }
        }
    };

    /**
     * Truncates px to a whole number before dividing and again after; 91.7 px at density 2.0 gives
     * 91 / 2.0 = 45.5, returned as 45.
     */
    public static int dpFromPx(final Context context, final float px) {
        return (int) ((int)px / context.getResources().getDisplayMetrics().density);
    }

    /**
     * Also truncates the input first: 10.5 dp at density 1.5 becomes 10 * 1.5 = 15 px.
     */
    public static int pxFromDp(final Context context, final float dp) {
        return (int) ((int)dp * context.getResources().getDisplayMetrics().density);
    }

    private void loadData(boolean forceLoad) {
        Uri.Builder reqBuilder = TwitterTaskContract.TASK_GET_TWITTER_USER_DETAIL.buildUpon();
        // Sends userId when an id was given, otherwise userScreenName, matching the lookup order
        // in updateUI.
        if(!TextUtils.isEmpty(twitterUserId)) {
            reqBuilder.appendQueryParameter("userId", twitterUserId);
        }
        else {
            reqBuilder.appendQueryParameter("userScreenName", twitterUserScreenName);
        }
        
        TaskManager.requestTaskExecution(getActivity(), reqBuilder.build());
    }
    
    private void updateUI() {
        if(!TextUtils.isEmpty(twitterUserId)) {
            // Reads one matching row from the local store using the same id-then-screen-name rule
            // as loadData.
            tUser = new Select().from(TwitterUser.class).where("uId=?", twitterUserId).executeSingle(true);
        }
        else {
            tUser = new Select().from(TwitterUser.class).where("screenName=?", twitterUserScreenName).executeSingle(true);
        }
        // If nothing is stored yet, the screen is left unchanged until a later task callback calls
        // updateUI again.
        if(tUser != null) {
            // initLoader with a fixed id reuses an existing loader on later calls, so repeated
            // updateUI runs create no new loaders; tUser is non-null here, which onCreateLoader
            // relies on.
            getActivity().getSupportLoaderManager().initLoader(UserDetailFragment.class.hashCode(),
                    null, this);
            // Every updateUI run also requests a fresh timeline task for this user.
            loadUserTimeline();
            BitmapManager bitmapManager = BitmapManager.getInstance(getActivity(), 1);
            bitmapManager.setBitmap(gImageView, BITMAP_LOADER, tUser.profileBannerUrl);
            // Makes the Gallery rebuild both pages so they pick up the newly read tUser.
            uAdapter.notifyDataSetChanged();
            if(tUser.following) {
                iView1.setActivated(true);
            }
            else {
                iView1.setActivated(false);
            }
            tView1.setText(AppUtils.getAbbrevCount(tUser.tweetsCount));
            tView2.setText(AppUtils.getAbbrevCount(tUser.friendsCount));
            tView3.setText(AppUtils.getAbbrevCount(tUser.followersCount));
        }
    }

    private void updateListUI() {
        // Clears and rebuilds every row; a divider goes between rows but not after the last, so
        // three statuses produce five children.
        uTweetListView.removeAllViews();
        for(int i=0; i<itemAdapter.getCount(); i++) {
            // Passing no convertView makes the cursor adapter create a new view for each row.
            View v = itemAdapter.getView(i, null, null);
            uTweetListView.addView(v, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            if((i+1) < itemAdapter.getCount()) {
                addDividerView();
            }
        }
    }
    
    protected boolean isAttached() {
        // Every task callback checks this before touching views or getActivity(); all three
        // conditions must hold.
        return getActivity() != null && isAdded() && !isDetached();
    }
    
    /**
     * Inflates a new page on every call without reusing convertView; both pages read tUser, which
     * may still be null on the first draw.
     */
    private class UserGalleryAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return uGalleryCount;
        }

        @Override
        public Object getItem(int position) {
            // Items carry no data; the position itself serves as both item and id.
            return position;
        }

        @Override
        public long getItemId(int id) {
            return id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            if (position == 0) {
                view = mInflater.inflate(R.layout.twitter_user_gallery_view1, null, false);
                ImageView g1ImageView1 = (ImageView) view.findViewById(com.pelvatix.sso.R.id.image1);
                TextView g1TextView1 = (TextView) view.findViewById(com.pelvatix.sso.R.id.text1);
                TextView g1TextView2 = (TextView) view.findViewById(com.pelvatix.sso.R.id.text2);
            
                BitmapManager bitmapManager = BitmapManager.getInstance(getActivity(), 1);
                if(tUser != null) {
                    bitmapManager.setBitmap(g1ImageView1, BITMAP_LOADER, tUser.profileImageUrl);
                    g1TextView1.setText(tUser.name);
                    g1TextView2.setText("@" + tUser.screenName);
                    if(tUser.verified) {
                        g1TextView1.setCompoundDrawables(null, null, verifiedDrawable, null);
                    }
                    else {
                        g1TextView1.setCompoundDrawables(null, null, null, null);
                    }
                }
                else {
                    // Before the user row exists, only the handle from the arguments is shown.
                    g1TextView2.setText("@" + twitterUserScreenName);
                }
            }
            else {
                view = mInflater.inflate(R.layout.twitter_user_gallery_view2, null, false);
                TextView g2TextView1 = (TextView) view.findViewById(com.pelvatix.sso.R.id.text1);
                TextView g2TextView2 = (TextView) view.findViewById(com.pelvatix.sso.R.id.text2);
                if(tUser != null) {
                    g2TextView1.setText(tUser.desc);
                    g2TextView2.setText(tUser.displayUrl);
                    // The listener reads tUser.url at click time, so it opens the link of
                    // whichever user row is current then.
                    g2TextView2.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(tUser.url)));
                        }
                    });
                }
            }
            // Each gallery page spans the full screen width
            int width = getActivity().getResources().getDisplayMetrics().widthPixels;
            // Page height is a fixed 360 pixels whatever the screen density.
            view.setLayoutParams(new Gallery.LayoutParams(width, 360));
            return view;
        }
    }
    
    private void addDividerView() {
        // attachToRoot true appends the divider directly to uTweetListView after the row just
        // added.
        mInflater.inflate(R.layout.common_divider_view, uTweetListView, true);
    }
    
    private void displayProgress(boolean value) {
        // The spinner only appears while the list is empty; once rows exist it stays hidden even
        // while the timeline reloads.
        if(itemAdapter.getCount() == 0) {
            uTweetListProgress.setVisibility(value ? View.VISIBLE : View.GONE);
        }
        else {
            uTweetListProgress.setVisibility(View.GONE);
        }
    }
    
    /**
     * Default callbacks for this screen: success, error and cancel all redraw from the stored user
     * row while attached.
     */
    class BaseTaskListener extends TaskStatusListener {
        public void onStarted(Bundle data) {
            if(!isAttached()) {
            }
        }

        public void onSuccess(Bundle data) {
            if(isAttached()) {
                updateUI();
            }
        }

        public void onError(Bundle data, Exception ex) {
            if(isAttached()) {
                updateUI();
            }
        }

        public void onCanceled(Bundle data) {
            if(isAttached()) {
                updateUI();
            }
        }
    }
    
    /**
     * Handed to BitmapManager for the banner and profile images: it issues a plain HTTP GET on the
     * URL and returns the buffered response body, letting any failure propagate as an exception to
     * the caller.
     */
    public final BitmapLoader BITMAP_LOADER = new HttpBitmapLoader();

    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    public void onClick(View v) {
        // The launch methods and updateFollow all read tUser.uId, so these taps need the user row
        // to have been loaded.
        if(tUser == null) {
            return;
        }
        switch(v.getId()) {
        case R.id.tw_handle_tweets_1:
        case R.id.tw_handle_tweets_more:
            launchUserTimeline();
            break;
        case R.id.tw_handle_following_1:
        case R.id.tw_handle_following_2:
            launchFollowing();
            break;
        case R.id.tw_handle_followers_1:
        case R.id.tw_handle_followers_2:
            launchFollowers();
            break;
        case R.id.tw_handle_favorite:
            launchFavorites();
            break;
        case R.id.tw_handle_follow:
            updateFollow();
            break;
        default:
            break;
        }
    }

    private void launchFollowers() {
        Intent intent = new Intent(getActivity(), UserListActivity.class);
        // Mode 1 makes UserListActivity show FollowerListFragment; USER_ID and eventId become that
        // fragment's arguments.
        intent.putExtra("RELATIONSHIP_MODE_KEY", TwitterConstants.RELATIONSHIP_MODE_FOLLOWERS);
        intent.putExtra("USER_ID", tUser.uId);
        intent.putExtra("eventId", eventId);
        getActivity().startActivityForResult(intent,TwitterConstants.TWITTER_REQUEST_CODE);
    }
    
    private void launchFollowing() {
        Intent intent = new Intent(getActivity(), UserListActivity.class);
        // Mode 2, like any value other than 1, makes UserListActivity show FollowingListFragment.
        intent.putExtra("RELATIONSHIP_MODE_KEY", TwitterConstants.RELATIONSHIP_MODE_FOLLOWING);
        intent.putExtra("USER_ID", tUser.uId);
        intent.putExtra("eventId", eventId);
        getActivity().startActivityForResult(intent,TwitterConstants.TWITTER_REQUEST_CODE);
    }

    private void launchUserTimeline() {
        Intent intent = new Intent(getActivity(), StatusListActivity.class);
        // Picks the list by a string mode, unlike the integer mode used for the user-list screens;
        // favorites uses the same activity with another mode.
        intent.putExtra("LAUNCH_MODE_KEY", "twitterusertimeline");
        intent.putExtra("USER_ID", tUser.uId);
        intent.putExtra("eventId", eventId);
        getActivity().startActivityForResult(intent,TwitterConstants.TWITTER_REQUEST_CODE);

    }

    private void launchFavorites() {
        Intent intent = new Intent(getActivity(), StatusListActivity.class);
        intent.putExtra("LAUNCH_MODE_KEY", "twitterfavorites");
        intent.putExtra("USER_ID", tUser.uId);
        intent.putExtra("eventId", eventId);
        getActivity().startActivityForResult(intent,TwitterConstants.TWITTER_REQUEST_CODE);
    }

    private void updateFollow() {
        // Flips the button at once, before the task runs; updateUI later sets it from the stored
        // row on success, error or cancel, so a failed request shows the stored following flag
        // again.
        iView1.setActivated(iView1.isActivated() ? false : true);
        Uri.Builder reqBuilder = TwitterTaskContract.TASK_UPDATE_FOLLOW.buildUpon();
        reqBuilder.appendQueryParameter("userId", tUser.uId);
        TaskManager.requestTaskExecution(getActivity(), reqBuilder.build());
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Runs only after updateUI found tUser; it reads stored UserTwitterStatus rows for this
        // user, the same loader UserTimelineListFragment builds.
        return new StatusListLoader(getActivity(), ContentProvider.createUri(UserTwitterStatus.class), tUser.uId, TwitterConstants.TIMELINE_MODE_USER);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // swapCursor hands back the old cursor without closing it, leaving that to the loader.
        itemAdapter.swapCursor(cursor);
        // the rows stored by a timeline task can arrive after its success redrew the list
        updateListUI();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the reference to the cursor the loader is about to close.
        itemAdapter.swapCursor(null);
    }

    private void loadUserTimeline() {
        // Same task URI and userId parameter as UserTimelineListFragment.getRequestTaskUri; its
        // progress and result come back through taskTwitterUserTimelineListener.
        Uri.Builder reqBuilder = TwitterTaskContract.TASK_GET_USER_TIMELINE.buildUpon();
        reqBuilder.appendQueryParameter("userId", tUser.uId);
        TaskManager.requestTaskExecution(getActivity(), reqBuilder.build());
    }
}
