/*
 * Custom FrameLayout that shows the latest tweet matching a search query and opens a full search
 * list when tapped. While its window has focus, a handler refreshes every 15 seconds. If a
 * UserProfile row exists, it requests a one-result search task; on success it restarts a loader
 * that reads stored search statuses and writes the first row into a two-page ViewFlipper before
 * flipping it. Losing focus unregisters the task listener and stops the refreshes. The hosting
 * context must be a FragmentActivity, and init must be called after inflation to supply the title,
 * query and event id.
 */
package com.pelvatix.secondscreen.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.pelvatix.activeandroid.content.ContentProvider;
import com.pelvatix.activeandroid.query.Select;
import com.pelvatix.jibe.TaskManager;
import com.pelvatix.jibe.TaskStatusListener;
import com.pelvatix.oxygen.R;
import com.pelvatix.secondscreen.SecondScreenMetrics;
import com.pelvatix.thebe.util.AppUtil;
import com.pelvatix.twitter.TwitterConstants;
import com.pelvatix.twitter.jibe.GetTwitterSearchUnit;
import com.pelvatix.twitter.jibe.TwitterTaskContract;
import com.pelvatix.twitter.loader.StatusListLoader;
import com.pelvatix.twitter.model.SearchTwitterStatus;
import com.pelvatix.twitter.model.UserProfile;
import com.pelvatix.twitter.ui.StatusListActivity;
import com.pelvatix.twitter.util.AppUtils;
import com.pelvatix.util.BitmapManager;

public class TwitterHandleView extends FrameLayout implements View.OnClickListener  {

	/**
	 * Refresh period, in milliseconds, between search requests.
	 */
	private static final int TWITTER_REFRESH_INTERVAL = 15000;
	
    private LinearLayout tHandleNoAuth;
    /**
     * Two pages alternate so each new tweet slides in with the flipper animation; the no-auth
     * layout is hidden once a tweet is shown.
     */
    private ViewFlipper tHandleAuth;
    
    private ImageView iView, iView1, iView2;
    
    private TextView tViewTitle, tViewSubTitle, tViewCount;
    
    private TextView iViewTitle1, iViewTitle11, iViewSubtitle1;
    private TextView iViewTitle2, iViewTitle22, iViewSubtitle2;
    
    private String searchQuery;
    
    private String title;
    
    private String eventId;
	
	//FOR DOWNLOADING THE IMAGES
	private BitmapManager bitmapManager;

	//HANDLER TO REFRESH TWITTER UI
	private Handler refreshHandler = new Handler() 
	{
		@Override
		public void handleMessage(Message msg) 
		{
			// Clearing pending messages first keeps a single refresh cycle, even when an immediate
			// message arrives while a delayed one is queued, so focus changes do not stack timers.
			removeCallbacksAndMessages(null);
			updateUI();
			sendEmptyMessageDelayed(0, TWITTER_REFRESH_INTERVAL);
		}
	};
    
    
    public TwitterHandleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        bitmapManager = BitmapManager.getInstance(context, 1);
    }
    
    
    @Override
    protected void onFinishInflate() 
    {
    	// Children exist only once inflation finishes, so they are looked up here and not in the
    	// constructor.
    	super.onFinishInflate();
    	tHandleNoAuth 	= (LinearLayout)  findViewById(R.id.twitter_handle_noauth);
        tHandleAuth 	= (ViewFlipper)   findViewById(R.id.twitter_handle_auth);
        iView 			= (ImageView) 	findViewById(R.id.twitter_icon);
        tViewTitle 		= (TextView) 	findViewById(R.id.twitter_event_title);
        tViewSubTitle 	= (TextView)	findViewById(R.id.twitter_event_subtitle);
        tViewCount		= (TextView)	findViewById(R.id.twitter_count);
        
        iView1			= (ImageView)	findViewById(R.id.twitter_icon_1);
        iViewTitle1 	= (TextView)	findViewById(R.id.twitter_title_1);
        iViewTitle11 	= (TextView)	findViewById(R.id.twitter_title_11);
        iViewSubtitle1 	= (TextView)	findViewById(R.id.twitter_subtitle_1);
        
        iView2			= (ImageView)	findViewById(R.id.twitter_icon_2);
        iViewTitle2 	= (TextView)	findViewById(R.id.twitter_title_2);
        iViewTitle22 	= (TextView)	findViewById(R.id.twitter_title_22);
        iViewSubtitle2 	= (TextView)	findViewById(R.id.twitter_subtitle_2);
        
        
        
      tHandleAuth.setInAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.slide_in_left));
      tHandleAuth.setOutAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.slide_out_right));
      // The whole view is the tap target.
      setOnClickListener(this);
    }

	@Override
	public void onClick(View v) 
	{
		launchTwitterSearch();
	}
	
	
	
	/**
	 * Must run after onFinishInflate, since it writes into the title views. The query is shown as
	 * the subtitle and reused for refreshes and for the search screen.
	 */
	public void init(String title, String query, String eventId) 
	{
		this.title = title;
		searchQuery = query;
		this.eventId = eventId;
		
		tViewTitle.setText(title);
		tViewSubTitle.setText(query);
	}
	
	
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) 
	{
		super.onWindowFocusChanged(hasWindowFocus);
		if(hasWindowFocus)
		{
			// Registration and the immediate refresh follow window focus, so the refreshes run
			// only while this window has focus.
			TaskManager.registerListener(TwitterTaskContract.TASK_SEARCH_TWEETS, taskTwitterSearchListener);
			refreshHandler.sendEmptyMessage(0);
		}
		else
		{
			TaskManager.unregisterListener(taskTwitterSearchListener);
			refreshHandler.removeCallbacksAndMessages(null);
		}
	}

    
	private void updateUI() 
	{
		//CHECK FOR USER LOGIN FIRST TO DECIDE 
		//WHETHER TO MAKE THE REQUEST TO FETCH THE TWITTER SEARCH RESULTS OR NOT
		UserProfile uProfile = new Select().from(UserProfile.class).executeSingle();
		// With no stored profile, nothing is requested and the view keeps its current layout.
		if(uProfile!=null)
		{
			loadTwitterSearch();
		}
	}

	
	private void loadTwitterSearch() 
	{
		// The last run time of the search unit for this query is reset before every request, and
		// also before opening the full list.
		TaskManager.resetLastRunTime(getContext(), GetTwitterSearchUnit.class, searchQuery);
		
		Uri.Builder reqBuilder = TwitterTaskContract.TASK_SEARCH_TWEETS.buildUpon();
		reqBuilder.appendQueryParameter("searchKey", searchQuery);
		// Only one result is requested, matching the single tweet shown.
		reqBuilder.appendQueryParameter("searchResultCount", String.valueOf(1));
		TaskManager.requestTaskExecution(getContext(), reqBuilder.build());
		
	}
	
	
	
	/**
	 * LAUNCHES THE TWITTER SEARCH ACTIVITY
	 */
	private void launchTwitterSearch()
	{
		TaskManager.resetLastRunTime(getContext(), GetTwitterSearchUnit.class, searchQuery);
		
		//CREATE AND SET THE EXTRAS
		Intent intent = new Intent(getContext(), StatusListActivity.class);
		intent.putExtra("LAUNCH_MODE_KEY", 
				"twittersearch"); 
			  
		// The query is URL-encoded for the list screen. The refresh request passes it raw to
		// Uri.Builder, which encodes query parameters itself.
		intent.putExtra("SEARCH_QUERY", AppUtils.UrlEncode(searchQuery)); 	
		intent.putExtra("SEARCH_RESULT_COUNT_KEY", "100");
		intent.putExtra("eventId", eventId);
		
		((Activity) getContext()).startActivityForResult(intent,
				Activity.RESULT_FIRST_USER);
		
		//TRACKING
		SecondScreenMetrics.trackEvent("SocialTV_Twitter_Search", searchQuery);
	}
	
	
	
	protected TaskStatusListener taskTwitterSearchListener = new TaskStatusListener() 
	{
		// A fixed loader id derived from the class hash makes each success replace the previous
		// load rather than add another. The cast requires a FragmentActivity host.
		public void onSuccess(android.os.Bundle data) 
		{
			((FragmentActivity)getContext()).
			getSupportLoaderManager().restartLoader(TwitterHandleView.class.hashCode(), null, 
					new TwitterLoader());
		};
		
		public void onError(android.os.Bundle data, java.lang.Exception ex) 
		{
			// This listener is registered only while the window has focus, so errors are shown
			// only then.
			Toast.makeText(getContext(), ex.getMessage(), Toast.LENGTH_SHORT).show();
		};
	};
	
	
	class TwitterLoader implements LoaderManager.LoaderCallbacks<Cursor> {

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			// The loader reads stored search statuses for the current searchQuery.
			return new StatusListLoader(getContext(),
					ContentProvider.createUri(SearchTwitterStatus.class),
					searchQuery, TwitterConstants.SEARACH_MODE);
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
			// A null or empty result leaves the current display untouched.
			if (cursor != null && cursor.getCount() != 0) {
				populateData(cursor);
			}

		}

		@Override
		public void onLoaderReset(Loader<Cursor> arg0) {
			
		}
	}
	
	
	private void populateData(Cursor cursor)
	{
		 cursor.moveToFirst();
		 // For a retweet, the oText column is shown instead of text.
		 boolean isRetweet =  1 == cursor.getInt(cursor.getColumnIndex("retweet")) ? true : false; 
		 String text;
		 if(isRetweet) 
		 {
			text = cursor.getString(cursor.getColumnIndex("oText"));
		 }
		 else 
		 {
			 text = cursor.getString(cursor.getColumnIndex("text"));
		 }
		 
		 String name = cursor.getString(cursor.getColumnIndex("name"));
		 String sName = "@" + cursor.getString(cursor.getColumnIndex("screenName"));
		 String mUrl = cursor.getString(cursor.getColumnIndex("profileImageUrl"));
		 
		 tHandleNoAuth.setVisibility(View.GONE);
		 tHandleAuth.setVisibility(View.VISIBLE);
		 
		 // When child 0 is displayed, the second set of views is filled; otherwise the first set
		 // is. showNext then flips the child, so the two sets alternate with each result.
		 if (tHandleAuth.getDisplayedChild() == 0) 
		 {
				// A missing profile image url leaves that slot's previous bitmap in place.
				if (!TextUtils.isEmpty(mUrl))
					bitmapManager.setBitmap(iView2, AppUtil.BITMAP_LOADER, mUrl);
				iViewTitle2.setText(name);
				iViewTitle22.setText(sName);
				iViewSubtitle2.setText(text);
				tHandleAuth.showNext();
			} 
			else 
			{
				if (!TextUtils.isEmpty(mUrl))
					bitmapManager.setBitmap(iView1, AppUtil.BITMAP_LOADER, mUrl);
				iViewTitle1.setText(name);
				iViewTitle11.setText(sName);
				iViewSubtitle1.setText(text);
				tHandleAuth.showNext();
			}
	}
}
