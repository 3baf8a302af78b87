/*
 * Base fragment that wires optional tweet and tune-to-TV buttons for second-screen pages and
 * offers helpers that load images and video thumbnails. onViewCreated reads the hashtag and two
 * channel ids from the fragment arguments, finds the buttons, and hooks their clicks to
 * launchTwitter and launchTuneToTV. Those methods ask subclasses for the tweet text, media and
 * channel through the abstract getters. The tune-to-TV task listener is registered in onAttach and
 * removed in onDetach, so task errors reach this fragment only between those calls. Subclasses
 * call loadImage and loadVideo to fill ImageViews through the shared BitmapManager created in
 * onViewCreated, so those helpers must not run before it.
 */
package com.pelvatix.secondscreen.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.pelvatix.jibe.TaskManager;
import com.pelvatix.jibe.TaskStatusListener;
import com.pelvatix.oxygen.R;
import com.pelvatix.secondscreen.SecondScreenMetrics;
import com.pelvatix.thebe.util.AppTaskContract;
import com.pelvatix.thebe.util.AppUtil;
import com.pelvatix.thebe.util.MediaPlayerActivity;
import com.pelvatix.twitter.util.TwitterUtils;
import com.pelvatix.util.BitmapManager;

/**
 * A base fragment for the second screen
 * apps that handles Tuning to TV, Tweet 
 */
public abstract class SecondScreenBaseFragment extends SherlockFragment 
{
	
	
	/**
	 * Child classes need to implement this if they have specific twitter content
	 */
	protected abstract String getTwitterText();
	
	/**
	 * Child classes need to implement this to override any custom twitter media
	 */
	protected abstract String getTwitterMedia();
	
	/**
	 * Child classes need to implement this to override any custom channel number
	 * to tune the secondary screen app to the appropriate channel
	 */
	protected abstract String getChannelNumber();
	
	
	//FOR DOWNLOADING THE IMAGES
	private BitmapManager bitmapManager;
	/**
	 * These sizes are taken once, when the fragment object is built, so a later rotation does not
	 * change them. On a 1080 by 1920 display, dim and iWidth are 1080 and iHeight is (int)(1920 *
	 * 0.6) = 1152. dim is the square size passed to the bitmap loader.
	 */
	private int dim = (int)(AppUtil.getDisplayMetrics().widthPixels * 1.0f);
	private int iHeight = (int)(AppUtil.getDisplayMetrics().heightPixels * 0.6f);
	private int iWidth  = (int)(AppUtil.getDisplayMetrics().widthPixels * 1.0f);
	
	/**
	 * This default is replaced in onViewCreated by the string resource with a leading at-sign, and
	 * it prefixes every tweet sent from here.
	 */
	private String myFiosScreenName = "@ExampleTvChannel";
	private String twitterHash;
	private String fiosChannelId, fiosHDChannelId;
	/**
	 * Either button may be missing from a subclass layout; it then stays null and gets no
	 * listener.
	 */
	protected Button tweetButton, tuneToTVButton;
	
	

	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) 
	{
		super.onViewCreated(view, savedInstanceState);
		
		// The application context keeps the shared bitmap manager from holding the activity.
		// loadImage and loadVideo use this field, so they must be called after this point.
		bitmapManager = BitmapManager.getInstance(getActivity().getApplicationContext(), 
				1);
		
		myFiosScreenName = "@"+getString(R.string.myfios_twitter_screen_name);
		//GET HASHTAG AND CHANNEL IDS FROM THE FRAGMENT ARGUMENTS
		twitterHash 	= getArguments().getString("twitterHash");
		// getArguments() must return a bundle, so the fragment has to be created with arguments; a
		// missing key just leaves its field null.
		fiosChannelId 	= getArguments().getString("fiosChannelId");
		fiosHDChannelId = getArguments().getString("fiosHDChannelId");
		
		
		
		tweetButton 	= (Button) view.findViewById(R.id.tweet);
		tuneToTVButton 	= (Button) view.findViewById(R.id.tune_to_tv);
		
		if (tweetButton != null) 
		{
			tweetButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) 
				{
					// Text and media are requested from the subclass at click time, not at setup,
					// so they may change while the view lives.
					launchTwitter(getTwitterText(), getTwitterMedia());
				}
			});
		}
		
		if(tuneToTVButton != null)
		{
			tuneToTVButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) 
				{
					launchTuneToTV(getChannelNumber());
				}
			});
		}
	}

	
	@Override
	public void onAttach(Activity activity) 
	{
		super.onAttach(activity);
		// Registering for the tune-to-TV task routes its errors to taskTuneToTVListener. It is
		// paired with the unregister in onDetach so no callback reaches a detached fragment.
		TaskManager.registerListener(AppTaskContract.TASK_SOCIALTV_TUNE_TV_CHANNEL, 
				taskTuneToTVListener);
	}

	@Override
	public void onDetach() 
	{
		super.onDetach();
		TaskManager.unregisterListener(taskTuneToTVListener);
	}

	
	protected boolean isAttached() {
		// Guards callbacks that may arrive late: a toast needs a live activity and a fragment that
		// is still added.
		return getActivity() != null && (isAdded() && !isDetached());
	}

	/**
	 * Respond to a tweet request from the user
	 */
	private void launchTwitter(String text, String url) 
	{
		//TRACKING
		SecondScreenMetrics.trackEvent("SocialTV_Tweet_Content", "");
		
		if(!TextUtils.isEmpty(text))
		{
			//CHECK TWEET LENGTH
			int sLength = 0, hLength = 0, imageLength = 0;
			sLength  = (!TextUtils.isEmpty(myFiosScreenName)) ? myFiosScreenName.length() : 0;
			hLength  = !TextUtils.isEmpty(twitterHash) ? twitterHash.length() : 0;
			imageLength = !TextUtils.isEmpty(url) ? url.length() : 0;
			int twitterSplChars = 2;
			int tweetLength = sLength + hLength + imageLength + twitterSplChars;
		}
		
		// The tweet body is wrapped in double quotes (char 34). With screen name @abc, text Hi and
		// hash #tag, it becomes "@abc: Hi #tag", sent together with the media url.
		TwitterUtils.sendTweet(getActivity(), (char) 34 + myFiosScreenName + ": " + (text == null ? "" : text) + 
				" " + (twitterHash == null ? "" : twitterHash) + (char) 34, url);
	}
	
	
	/**
	 * REQUESTS THE TUNE-TO-TV TASK FOR THE CURRENT CHANNELS
	 */
	private void launchTuneToTV(String channelNumber) 
	{
		//TRACKING
		SecondScreenMetrics.trackEvent("SocialTV_TuneToTV", (channelNumber == null) ? "" : channelNumber);
		
		// The task URI carries the two channel ids read from the fragment arguments as query
		// parameters.
		Uri tUri = AppTaskContract.TASK_SOCIALTV_TUNE_TV_CHANNEL
							.buildUpon()
								.appendQueryParameter("fiostvChannelNumber", fiosChannelId)
								.appendQueryParameter("fiostvHDChannelNumber", fiosHDChannelId)
									.build();
		
		
		// The task runs through the task manager, and failures come back through
		// taskTuneToTVListener.onError.
		TaskManager.requestTaskExecution(getActivity(), tUri);
	}
	
	
	
	/**
	 * Opens a photo viewer with the image as the source
	 */
	private void launchImageViewer(String url) 
	{
		Intent intent = new Intent(
				android.content.Intent.ACTION_VIEW);
		Uri uri = Uri.parse(url);
		intent.setDataAndType(uri, "image/*");
		getActivity().startActivity(intent);
		return;
	}
	
	
	/**
	 * Launches a videoviewer
	 */
	private void launchVideoViewer(String url) 
	{
		//TRACKING
		SecondScreenMetrics.trackEvent("SocialTV_Play_Video", "");
				
		// The video url is handed to MediaPlayerActivity under the extra key url.
		Intent intent = new Intent(getActivity(), MediaPlayerActivity.class);
		intent.putExtra("url", url);
		getActivity().startActivity(intent); 
		return;
	}
	
	
	
	/**
	 * Loads a image onto the imageview
	 */
	protected void loadImage(final ImageView iView, final String url, boolean withViewer, boolean resize) 
	{
		// A null view is ignored, so subclasses may pass views that are absent from their layout.
		if(iView!=null)
		{
			if(resize)
			{
				//SET THE HEIGHT AND WIDTH OF THE IMAGEVIEW
				ViewGroup.LayoutParams lParams = iView.getLayoutParams();
				// Resizing changes the view's existing layout params, so the view must already
				// have params, from a parent or set earlier.
				lParams.height = iHeight;
				lParams.width  = iWidth;
				iView.setLayoutParams(lParams);
			}
			
			
			//DOWNLOAD IMAGE INTO THE IMAGEVIEW
			bitmapManager.setBitmap(iView, AppUtil.BITMAP_LOADER, url, null, dim, dim);
			
			// Without the viewer flag, any existing click listener on the view is left as it is.
			if(withViewer)
			{
				//HOOK UP THE TAP LISTENER
				iView.setOnClickListener(new View.OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						launchImageViewer(url);
					}
				});
			}
		}
	}
	
	
	
	
	/**
	 * Loads a image onto the imageview that represents a video
	 * When the user clicks on the imageview, the videoview opens up 
	 * to play this video
	 */
	protected void loadVideo(ImageView iView, final String iurl, final String vurl, boolean resize) 
	{
		// This works like loadImage, but the thumbnail comes from iurl and a tap always opens the
		// video player with vurl.
		if(iView!=null)
		{
			if(resize)
			{
				//SET THE HEIGHT AND WIDTH OF THE IMAGEVIEW
				ViewGroup.LayoutParams lParams = iView.getLayoutParams();
				lParams.height = iHeight;
				lParams.width  = iWidth;
				iView.setLayoutParams(lParams);
			}
			
			//DOWNLOAD IMAGE INTO THE IMAGEVIEW
			bitmapManager.setBitmap(iView, AppUtil.BITMAP_LOADER, iurl, null, dim, dim);
			
			//HOOK UP THE TAP LISTENER
			iView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					launchVideoViewer(vurl);
				}
			});
		}
	}

	
	
	protected TaskStatusListener taskTuneToTVListener = new TaskStatusListener() 
	{
		@Override
		public void onError(android.os.Bundle data, java.lang.Exception ex) 
		{
			// The task may fail after the user has left the page, so the toast is shown only while
			// attached.
			if(isAttached())
				Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_SHORT).show();
		};
	};
}
