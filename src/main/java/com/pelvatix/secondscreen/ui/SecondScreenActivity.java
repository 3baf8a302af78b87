/*
 * Pages through one event's display items, with the event, history and item ids taken from path
 * segments 1 to 3 of the launching URI. For a live event a listener is registered and EventManager
 * connects, and the cursor loader starts only from onConnected. A past event loads its history and
 * starts the loader at once. Each load swaps the cursor into the inner adapter, which builds one
 * fragment per row from its type, and then moves the pager to the row matching atId or historyId,
 * or else to the end. Notification clicks and activity results restart the loader to reposition.
 */
package com.pelvatix.secondscreen.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.koushikdutta.async.http.socketio.Acknowledge;
import com.pelvatix.activeandroid.query.Select;
import com.pelvatix.app.tutorial.TutorialManager;
import com.pelvatix.oxygen.R;
import com.pelvatix.secondscreen.AtEventTypes;
import com.pelvatix.secondscreen.LoaderIds;
import com.pelvatix.secondscreen.SecondScreenMetrics;
import com.pelvatix.secondscreen.service.model.AtEvent;
import com.pelvatix.secondscreen.service.model.EventManager;
import com.pelvatix.secondscreen.service.model.SocialEvent;
import com.pelvatix.thebe.activity.AppBaseActivity;
import com.pelvatix.twitter.TwitterConstants;

import java.util.List;

public class SecondScreenActivity extends AppBaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    
    private static final int MAX_OFF_SCREEN_PAGE_LIMIT = 1;
    
    /**
     * Holds the loader's cursor; its row order defines page positions.
     */
    SecondScreenPagerAdapter mAdapter;
    ViewPager mPager;
    SSEventListener eventListener;
    
    private SocialEvent event = null;    
    private LinearLayout progressView;
    private String eventId = null;
    private String atId = null;
    private String historyId = null;

    private EventNotificationView enView;
    private TwitterHandleView thView;
    
    private String twitterHash;
    private String fiosChannelId;
    private String fiosHDChannelId;

    // AtEvent columns passed to the page fragments as arguments
    private String[] atEventProjection = {
    	    "eventId", 
    	    "type",
    	    "atId",
    	    "historyId",
    	    "subType"
    	   };

    public static final String POLL_TYPE_STANDARD = "standard";
    public static final String POLL_TYPE_TRIVIA1 = "trivia1";
    public static final String POLL_TYPE_TRIVIA2 = "trivia2";
    
    /**
     * Page index the pager was last sent to; -1 means no match was found.
     */
    private int currentPosition = -1;
    /**
     * Cleared by onActivityResult for one load so the jump is not animated, then set back to true
     * in onLoadFinished.
     */
    private boolean smoothScroll = true;

    ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int state) { }
        
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
        
        @Override
        public void onPageSelected(int position) {
            // Gives the notification view a chance to show or hide on every page change.
            enView.checkAndShow();
        }
    }; 
    
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.second_screen_activity);
        
        mPager = (ViewPager)findViewById(R.id.ss_viewpager);
        progressView = (LinearLayout)findViewById(R.id.view_loading_events);
        // Segment 0 is skipped; missing segments leave these null, and a null eventId ends the
        // activity below.
        eventId = getParamValue(1);
        historyId = getParamValue(2);
        atId = getParamValue(3);
        
        if (eventId != null) {
            event = EventManager.getEvent(eventId);
        }
        // Finishing here skips the rest of setup, so enView, the adapter and the listener stay
        // unset.
        if (event == null) {
            Toast.makeText(SecondScreenActivity.this, "Sorry the event ended.", Toast.LENGTH_SHORT).show();
            finish();
        } else {
            setTitle(event.name);
            // Set offscreen page limits so we don't load more Fragments than necessary
            mPager.setOffscreenPageLimit(MAX_OFF_SCREEN_PAGE_LIMIT);
            mPager.setOnPageChangeListener(onPageChangeListener);
            mAdapter = new SecondScreenPagerAdapter(getSupportFragmentManager(), 
                                                    atEventProjection, 
                                                    null);
            mPager.setAdapter(mAdapter);
            
            enView = (EventNotificationView)findViewById(R.id.event_notification_container);
            enView.init(eventId, new EventNotificationView.NotificationInterface() {
                @Override
                public void onClick(String eventType,
                                    String atId, 
                                    String historyId) {
                    // Restarting rather than re-initialising the loader forces a fresh query and
                    // another pass through onLoadFinished.
                    currentPosition = getPosition(atId, historyId);
                    SecondScreenActivity.this.atId = atId;
                    SecondScreenActivity.this.historyId = historyId;
                    getSupportLoaderManager().restartLoader(LoaderIds.SS_LOADER_ID, null, SecondScreenActivity.this);
                }

                @Override
                public String[] getCurrentViewData() {
                    // Lets the notification view compare against the row shown on the current
                    // page.
                    return mAdapter.getItemData(mPager.getCurrentItem());
                }
            });
            
            // Empty-string fallbacks keep these fragment arguments non-null.
            twitterHash = !TextUtils.isEmpty(event.twitterHash) ? event.twitterHash : "";
            fiosChannelId = !TextUtils.isEmpty(event.fiosChannelId) ? event.fiosChannelId : "";
            fiosHDChannelId = !TextUtils.isEmpty(event.fiosHDChannelId) ? event.fiosHDChannelId : "";

            thView = (TwitterHandleView)findViewById(R.id.twitter_handle_container);
            thView.init(event.name, twitterHash, eventId);
            
            eventListener = new SSEventListener();
            // Only live events register the listener; for past events it is created but stays
            // unregistered.
            if (event.isLive()) {
                EventManager.registerListener(eventId, eventListener);
                EventManager.connect(eventId);
                // Keep the screen on while connected to a live event
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                // Load historical events
                EventManager.loadHistory(eventId);
                EventManager.refreshEventPoints(eventId);
                getSupportLoaderManager().initLoader(LoaderIds.SS_LOADER_ID, null, this);
            }
            
            TutorialManager.displayTutorial(this, "myfios_tutorial_socialtv_home");
        }
    }

    @Override
    protected void onResume() {
        // Paired with deactivate in onPause.
        enView.activate();
        if (isLiveEvent()) {
            // Keeps the event session alive on return: connect cancels a pending delayed
            // disconnect and, when the socket has dropped, runs the connect task again (SSO,
            // join, history, time sync); a live connection only has its status re-broadcast.
            EventManager.connect(eventId);
        } 
        super.onResume();
    }
    
    @Override
    protected void onPause() {
        enView.deactivate();
        super.onPause();
    }
    
    @Override
    public void onDestroy() {
        // eventListener is set only when onCreate found the event, so a finished-early activity
        // skips disconnecting.
        if (eventListener != null) {
            EventManager.unRegisterListener(eventListener);
            EventManager.disconnect(eventId);
        }
        super.onDestroy();
    }
    
    @Override
    public void onBackPressed(){
        // Leaving a live event asks for confirmation first; past events close normally.
        if(isLiveEvent()) {
            showExitDialog(); 
        } else {
            super.onBackPressed();
        } 
    }
    
    private boolean isLiveEvent() {
        return event != null ? event.isLive() : false;
    }
    
    @Override   
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Result code 2 carries atId and historyId extras for the item to show; the next load
    	// jumps there without animation.
    	if(resultCode==TwitterConstants.TWITTER_EXIT_RESULT_CODE){
    		String atId = data.getStringExtra("atId");
    		String historyId = data.getStringExtra("historyId");
    		currentPosition = getPosition(atId, historyId);
    		this.atId = atId;
    		this.historyId = historyId;
            smoothScroll = false;
            getSupportLoaderManager().restartLoader(LoaderIds.SS_LOADER_ID, null, this);
    	}
    	
    }
    
    private void showExitDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Confirmation")
        .setMessage("Are you sure you want to leave?")
        .setCancelable(true)
        .setPositiveButton("Leave", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                SecondScreenMetrics.trackEvent("SocialTV_Exit_Confirmation_Leave", "");
                finish();
            }
        })
        .setNegativeButton("Stay", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SecondScreenMetrics.trackEvent("SocialTV_Exit_Confirmation_Stay", "");
                dialog.cancel();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        
    }

    /**
     * Not cancelable, so the user must either reconnect or leave.
     */
    private void showReconnectDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Disconnected")
        .setMessage("Sorry, you have been disconnected. Would you like to reconnect?")
        .setCancelable(false)
        .setPositiveButton("Connect", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                SecondScreenMetrics.trackEvent("SocialTV_Disconnect_Alert_Reconnect", "");
                EventManager.connect(eventId);
            }
        })
        .setNegativeButton("Leave", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SecondScreenMetrics.trackEvent("SocialTV_Disconnect_Alert_Leave", "");
                finish();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        
    }
    
	/**
	 * Returns the path segment at index, or null when there is no data URI or too few segments;
	 * for a path of segments [x, e1, h1, a1], index 1 gives "e1".
	 */
	private String getParamValue(int index) {
		String value = null;
		Uri uri = getIntent().getData();
		
		if (uri != null) {
			List<String> params = uri.getPathSegments();
			
			if (params.size() > index) {
				value = params.get(index);
			}
		}
		
		return value;
	}

    /**
     * -1 means no target, so the pager is left where it is.
     */
    public void gotoScreen(int position, boolean smoothTransition) {
      if(position != -1){
          mPager.setCurrentItem(position, smoothTransition);
      }
    }
    
    /**
     * Same eventId and display-type filter as the position lookups, ordered by time ascending.
     */
    @Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		String selection = "eventId=? and " + AtEventTypes.DISPLAY_EVENTS_QUERY;
		String[] selectionArgs = new String[]{eventId};
		Uri uri = AtEvent.getTypeObserverUri("uionly", AtEventTypes.DISPLAY_EVENTS);
		return new CursorLoader(this, uri, null, selection, selectionArgs, "time asc");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		mAdapter.swapCursor(cursor);

		// The loading view stays visible until at least one displayable item arrives.
		if (cursor.getCount() > 0) {
			progressView.setVisibility(View.GONE);
		} else {
			progressView.setVisibility(View.VISIBLE);
		}        
		
		currentPosition = getPosition(atId, historyId);
		
		// With no matching item, the position is the row count, one past the last page; ViewPager
		// clamps it to the last page.
		if (currentPosition <= -1) {
            gotoScreen(cursor.getCount(), smoothScroll);
            currentPosition = cursor.getCount();
        } else {
            gotoScreen(currentPosition, smoothScroll);
        }
		smoothScroll = true;
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
        mAdapter.swapCursor(null);
	}
	
    /**
     * A non-empty atId takes precedence; historyId is used only when atId is null or empty.
     */
    private int getPosition(String atId, String historyId) {
        int position = -1;

        if (atId != null && !atId.isEmpty()) {
            position = getPositionByAtId(atId);
        } else if (historyId != null && !historyId.isEmpty()) {
            position = getPositionByHistoryId(historyId);
        }

        return position;
    }
    
	/**
	 * Returns the index of the first matching row in the query result, or -1 if none matches; e.g.
	 * a match on the third row gives 2.
	 */
	private int getPositionByHistoryId(String historyId) {
	    int position = 0;
	    String selection = "eventId=? and " + AtEventTypes.DISPLAY_EVENTS_QUERY;
	    List<AtEvent> atEventList = new Select().from(AtEvent.class)
	            .where(selection, eventId)
	            .execute(false);

        for (AtEvent evt : atEventList) {
            if (evt.historyId.equals(historyId)) {
                return position;
            }
            position++;
        }
        return -1;
	}

    /**
     * Rows with a null atId are skipped, never matched.
     */
    private int getPositionByAtId(String atId) {
        int position = 0;        
        String selection = "eventId=? and " + AtEventTypes.DISPLAY_EVENTS_QUERY;
        List<AtEvent> atEventList = new Select().from(AtEvent.class)
                .where(selection, eventId)
                .execute(false);

        for (AtEvent evt : atEventList) {
            if (evt.atId != null && evt.atId.equals(atId)) {
                return position;
            }
            position++;
        }
        return -1;

    }
	
    /**
     * sh_poll rows pick a fragment by subType: trivia1 gives a yes/no poll, trivia2 an image-list
     * poll, and anything else a standard poll. Image, media and text-command rows get
     * GreenRoomFragment, and every other type gets LoadingFragment.
     */
    private Fragment getFragment(int position, Cursor cursor) {
        Fragment frag;
        String type = cursor.getString(cursor.getColumnIndex("type"));
        if ("sh_poll".equalsIgnoreCase(type)){
            String subType = cursor.getString(cursor.getColumnIndex("subType"));
            if(subType.equalsIgnoreCase(POLL_TYPE_TRIVIA1)) {
                frag = new PollYesNoFragment();
            } else if(subType.equalsIgnoreCase(POLL_TYPE_TRIVIA2)) {
                frag = new PollListImageFragment();
            } else {
                frag = new PollFragment();
            }
        } else if("sh_img".equalsIgnoreCase(type) 
                  || "sh_media".equalsIgnoreCase(type)
                  || "sh_text_command".equalsIgnoreCase(type)) {
            frag = new GreenRoomFragment();
        } else {
            frag = new LoadingFragment();
        }
        return frag;
    }
	
	/**
	 * Builds page fragments from the shared activity cursor; with no cursor it reports zero pages.
	 */
	public class SecondScreenPagerAdapter extends FragmentStatePagerAdapter {
		private Cursor cursor;
		private final String[] projection;

		public SecondScreenPagerAdapter(FragmentManager fm, String[] projection, Cursor cursor) {
			super(fm);
			this.projection = projection;
			this.cursor = cursor;
		}

		@Override
		public Fragment getItem(int position) {
			// Returning null here is reached only when the pager asks for items despite getCount
			// being 0.
			if (cursor == null) {
				return null;
			}
			// Moves the shared cursor, so the reads below must follow this call before anything
			// else moves it.
			cursor.moveToPosition(position);
			Fragment frag = null;
            try {
                frag = getFragment(position, cursor);
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
			
			// Each fragment gets every projection column by name, plus its position and the
			// event's hashtag and channel strings.
			Bundle args = new Bundle();
			for (int i = 0; i < projection.length; i++) {
				String value = cursor.getString(cursor.getColumnIndex(projection[i]));
				args.putString(projection[i], value);
			}	
			
			args.putInt("position", position);
			args.putString("twitterHash", twitterHash);
			args.putString("fiosChannelId", fiosChannelId);
			args.putString("fiosHDChannelId", fiosHDChannelId);
			frag.setArguments(args);
			return frag;
		}
		
		@Override
		public int getCount() {
			return cursor == null ? 0 : cursor.getCount();
		}

		/**
		 * Returns the projection values for the row at position in projection order, or null when
		 * the cursor is missing or empty. A failed column read is logged and leaves later entries
		 * null.
		 */
		public String[] getItemData(int position) {
		    String[] vals = null;
		    
	        if (cursor != null && cursor.getCount() > 0) {
    			cursor.moveToPosition(position);
    
    			vals = new String[projection.length];
    			
    			try {
                    for (int i = 0; i < projection.length; i++) {
                        vals[i] = cursor.getString(cursor.getColumnIndex(projection[i]));
                    }
    			} catch (Exception e) {
                    Log.e("SecondScreen", "SecondScreenActivity Error occured in getItemData");
                }
	        }

			return vals;
		}
		
		/**
		 * Only a different cursor triggers notifyDataSetChanged, so passing the same cursor again
		 * does not rebuild pages.
		 */
		public void swapCursor(Cursor c) {
			if (cursor != c) {
				cursor = c;
				notifyDataSetChanged();
			}
		}
		
		public Cursor getCursor() {
			return cursor;
		}
	}

    /**
     * Connection callbacks from EventManager drive the pager: a connect starts loading, and a
     * connect error or disconnect offers reconnection.
     */
    public class SSEventListener implements EventManager.EventListener {


        @Override
        public void onConnectError(Exception ex) {
            Toast.makeText(SecondScreenActivity.this, "Connection Error ", Toast.LENGTH_LONG).show();
            showReconnectDialog();
        }

        @Override
        public void onConnected() {
            // initLoader keeps an existing loader with this id, so reconnecting does not reset the
            // current data.
            getSupportLoaderManager().initLoader(LoaderIds.SS_LOADER_ID, null, SecondScreenActivity.this);

            SecondScreenMetrics.trackEvent("SocialTV_Event_Connected", eventId);
            
            Toast.makeText(SecondScreenActivity.this, "Connection Success ", Toast.LENGTH_LONG).show();
        }
        
        @Override
        public void onDisconnect() {
            SecondScreenMetrics.trackEvent("SocialTV_Event_Disconnected", eventId);
            showReconnectDialog();
        }

        /**
         * Only shows a toast for new poll or media items; poll_final_response and other names do
         * nothing.
         */
        @Override
        public void onEvent(String atEventName, JsonObject jsonObject, Acknowledge acknowledge) {
            String eventName = atEventName;
            // Post the notification if the actual event data is received i.e poll, img or text_command
            if(eventName.equalsIgnoreCase("sh_poll")){
                Toast.makeText(SecondScreenActivity.this, "New Poll received", Toast.LENGTH_LONG).show();
                
            } else if(eventName.equalsIgnoreCase("poll_final_response")) {
                
            } else if((eventName.equalsIgnoreCase("sh_img") 
                        || eventName.equalsIgnoreCase("sh_media") 
                        || eventName.equalsIgnoreCase("sh_text_command"))) {
                Toast.makeText(SecondScreenActivity.this, "New Media received", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onSocketError(Exception ex) { }

        @Override
        public void onConnecting() { }

        @Override
        public void onPointsUpdated() { }
    }
}
