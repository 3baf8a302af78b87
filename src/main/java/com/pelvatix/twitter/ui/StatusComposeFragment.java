/*
 * Lets the signed-in user write a new tweet or a reply, with at most one picked file or passed-in
 * media link, and hands the text to the send task. onAttach registers listeners for the sign-in,
 * short-URL and send tasks, and onDetach removes them; each callback checks isAttached before
 * touching views. Once the activity exists, validateUserAccount either requests sign-in or goes to
 * processData. processData first fetches a short URL when a media link was passed, and only then
 * does postCredentialsUI reveal and prefill the compose form. The send button builds the send-task
 * URI from the message and the newTweet, hasAttachment and hasMedia flags.
 */
package com.pelvatix.twitter.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvatix.activeandroid.query.Select;
import com.pelvatix.email.util.Util;
import com.pelvatix.jibe.TaskManager;
import com.pelvatix.jibe.TaskStatusListener;
import com.pelvatix.oxygen.R;
import com.pelvatix.thebe.util.AppUtil;
import com.pelvatix.twitter.TwitterConstants;
import com.pelvatix.twitter.jibe.TwitterTaskContract;
import com.pelvatix.twitter.model.TwitterStatus;
import com.pelvatix.twitter.model.UserProfile;
import com.pelvatix.util.BitmapLoader;
import com.pelvatix.util.HttpBitmapLoader;
import com.pelvatix.util.BitmapManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLEncoder;


public class StatusComposeFragment extends TwitterBaseFragment implements OnClickListener {
	/** The CLASSTAG to log debug messages */
	private static final String CLASSTAG = StatusComposeFragment.class.getSimpleName();
	
	/** File attachment result request code */
	private static final int FILE_PICKER_RESULT = 3001;
	
	private ImageView avatarView;
	private TextView nameView;
	private TextView handleView;
	private EditText messageView;
	private Button sendView;
	private RelativeLayout attachContainer;
	private LinearLayout composeLayout;
	private ImageView twitterIcon;

	/**
	 * The status being replied to; postCredentialsUI loads it only in reply mode.
	 */
	private TwitterStatus twitterStatus;
	private String twitterId;
	private String recipientName;
	private Drawable verifiedDrawable;
	/**
	 * False switches both the screen and the send request to reply mode, which also uses twitterId
	 * and recipientName.
	 */
	private boolean newTweet = true;
	/**
	 * At most one of these flags is true at a time: launchFilePicker refuses a second pick while
	 * either is set, and each delete button clears its own flag.
	 */
	private boolean hasAttachment = false;
	private boolean hasMedia = false;
	
	/**
	 * Local path of the picked file, sent as the attachment when hasAttachment is set.
	 */
	private String attachFile = "";
	private String tweetText = "";
	/**
	 * Media link passed in by the caller. When non-empty it triggers the short-URL request and may
	 * become the attachment.
	 */
	private String tweetMediaUrl = "";
	private ImageView tweetAttach;
	/**
	 * Created when the send task starts and dismissed when it finishes.
	 */
	private ProgressDialog progressDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		
		if (getArguments() != null) {
			twitterId = getArguments().getString("STATUS_ID");
			recipientName = getArguments().getString("TWITTER_RECIPIENT_NAME");
			// Defaults to true, so missing arguments open a new tweet.
			newTweet = getArguments().getBoolean("COMPOSE_NEW_KEY", true);
			tweetText = getArguments().getString("COMPOSE_TEXT_KEY");
			if (tweetText == null) {
				tweetText = "";
			}
			tweetMediaUrl = getArguments().getString("COMPOSE_MEDIA_URL_KEY");
		}
		
		verifiedDrawable = getActivity().getResources().getDrawable(R.drawable.twitter_verified);
		// Bounds are set by hand because setCompoundDrawables draws with the drawable's own
		// bounds; without them the verified badge would have no size.
		verifiedDrawable.setBounds(0, 0, 40, 40);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.twitter_compose, null);
		avatarView = (ImageView) view.findViewById(com.pelvatix.sso.R.id.image1);
		nameView = (TextView) view.findViewById(com.pelvatix.sso.R.id.text1);
		handleView = (TextView) view.findViewById(com.pelvatix.sso.R.id.text2);
		messageView = (EditText) view.findViewById(com.pelvatix.sso.R.id.text3);
		composeLayout = (LinearLayout) view.findViewById(R.id.compose_layout);
		twitterIcon = (ImageView) view.findViewById(R.id.twitter_icon);
		attachContainer = (RelativeLayout) view.findViewById(R.id.attachContainer);
		
		sendView = (Button) view.findViewById(R.id.action_send);
		sendView.setOnClickListener(this);
		tweetAttach = (ImageView)view.findViewById(R.id.tweet_attach);
		tweetAttach.setOnClickListener(this);		
		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Listeners live exactly as long as the attachment to an activity; onDetach removes all
		// three.
		TaskManager.registerListener(TwitterTaskContract.TASK_SEND_TWEET, taskTwitterStatusListener);
		TaskManager.registerListener(TwitterTaskContract.TASK_TWITTER_SIGNIN, taskTwitterSignInListener);
		TaskManager.registerListener(TwitterTaskContract.TASK_GET_BITLY_URL, taskBitlyStatusListener);
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		TaskManager.unregisterListener(taskTwitterStatusListener);
		TaskManager.unregisterListener(taskTwitterSignInListener);
		TaskManager.unregisterListener(taskBitlyStatusListener);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Runs once the activity exists, because the sign-in request and the avatar loading need
		// getActivity().
		validateUserAccount();
	}
	
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Only a successful result under FILE_PICKER_RESULT is handled; other request codes are
		// ignored.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				case FILE_PICKER_RESULT:
					final String file = getFileData(data);
					if (file != null) {
						populateAttachment(file);
					} else {
						Toast.makeText(getActivity(), "File could not be attached.", Toast.LENGTH_SHORT).show();
					}
					break;
			}
		} else {
			Log.d(CLASSTAG, "Warning: activity result not ok");
		}
	}
	
	/**
	 * Records the picked file, then adds a preview row with its thumbnail and name to
	 * attachContainer. The row's delete button holds the row in its tag so it removes exactly that
	 * view and frees the single attachment slot.
	 */
	private void populateAttachment(final String file) {
		hasAttachment = true;
		attachFile = file;
		attachContainer.setVisibility(View.VISIBLE);
		final View view = LayoutInflater.from(getActivity()).inflate(R.layout.twitter_attachment_item, null);
		final ImageView thumbnail = (ImageView) view.findViewById(R.id.attachment_thumbnail);
		final TextView thumbnailText = (TextView) view.findViewById(R.id.attachment_thumbnail_text);
		final ImageView deleteAttachment = (ImageView) view.findViewById(R.id.attachment_delete);
		deleteAttachment.setTag(view);
		deleteAttachment.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(final View v) {
				attachContainer.removeView((View) v.getTag());
				attachContainer.setVisibility(View.GONE);
				hasAttachment = false;
			}
		});
		
		BitmapManager bitmapManager = BitmapManager.getInstance(getActivity(), 1);
        // The thumbnail size is the screen width passed through AppUtil.dpFromPx, used for both
        // width and height.
        int dim = (int) AppUtil.dpFromPx(AppUtil.getDisplayMetrics().widthPixels);
        bitmapManager.setBitmap(thumbnail, EXTERNAL_STORAGE_BITMAP_LOADER, file, null, dim, dim);
		// Labels the preview with the last path segment, so "/sdcard/DCIM/a.jpg" shows as "a.jpg".
		thumbnailText.setText(Uri.parse(file).getLastPathSegment());
		attachContainer.addView(view);
	}
	
	/**
	 * Anything not ending in "mp4" counts as a photo, so "x.jpg" and "x.png" are photos and
	 * "clip.mp4" is not.
	 */
	private boolean isPhoto(final String url) {
		return !url.endsWith("mp4");
	}
	
	/**
	 * Only photo links get a preview and set hasMedia. An mp4 link leaves the container and the
	 * flag untouched, so it travels only as text in the message.
	 */
	private void populateMedia(final String url) {
		if (!url.endsWith("mp4")) {
			hasMedia = true;
			attachContainer.setVisibility(View.VISIBLE);
			final View view = LayoutInflater.from(getActivity()).inflate(R.layout.twitter_media_item, null);
			final ImageView thumbnail = (ImageView) view.findViewById(R.id.media_thumbnail);
			final ImageView deleteAttachment = (ImageView) view.findViewById(R.id.attachment_delete);
			deleteAttachment.setTag(view);
			deleteAttachment.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(final View v) {
					attachContainer.removeView((View) v.getTag());
					attachContainer.setVisibility(View.GONE);
					hasMedia = false;
				}
			});
			
			BitmapManager bitmapManager = BitmapManager.getInstance(getActivity(), 1);
	        int dim = (int) AppUtil.dpFromPx(AppUtil.getDisplayMetrics().widthPixels);
	        bitmapManager.setBitmap(thumbnail, AppUtil.BITMAP_LOADER, url, null, dim, dim);

			attachContainer.addView(view);
		}
	}
	
	/**
	 * Check for current account and initiate login if necessary.
	 */
	private void validateUserAccount() {
		// Reads the single stored profile row. With no row or no access token, the sign-in task is
		// requested, and its listener resumes at processData on success.
		UserProfile uProfile = new Select().from(UserProfile.class).executeSingle();
		if (uProfile != null && UserProfile.hasAccessToken(uProfile)) {
			processData();
		} else {
			TaskManager.requestTaskExecution(getActivity(), TwitterTaskContract.TASK_TWITTER_SIGNIN);
		}
	}
	
	private void processData() {
		// With a media link, the compose form waits for the short-URL task;
		// taskBitlyStatusListener calls postCredentialsUI when that task finishes.
		if (!TextUtils.isEmpty(tweetMediaUrl)) {
			Uri.Builder reqBuilder = TwitterTaskContract.TASK_GET_BITLY_URL.buildUpon();
			reqBuilder.appendQueryParameter("longUrl", encodeUrl(tweetMediaUrl));
			TaskManager.requestTaskExecution(getActivity(), reqBuilder.build());
		} else {
			postCredentialsUI();
		}
	}
	
	// need to encode the tweet media url
	private String encodeUrl(final String url) {
		String valueStr = "";
		try {
			valueStr = URLEncoder.encode(url, "UTF-8");

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return valueStr;
	}
	
	/**
	 * Hides the compose form and shows the Twitter icon while sign-in runs.
	 */
	private void preCredentialsUI() {
		composeLayout.setVisibility(View.GONE);
		twitterIcon.setVisibility(View.VISIBLE);
	}
	
	private void postCredentialsUI() {
		composeLayout.setVisibility(View.VISIBLE);
		twitterIcon.setVisibility(View.GONE);
		
		// Reply mode shows the author of the status being answered and seeds the message with
		// @recipientName and a space.
		if (!newTweet) {
			// Looks up the stored status whose sId equals the STATUS_ID argument.
			twitterStatus = new Select().from(TwitterStatus.class).where("sId=?", twitterId).executeSingle(true);
			BitmapManager bitmapManager = BitmapManager.getInstance(getActivity(), 1);
			bitmapManager.setBitmap(avatarView, BITMAP_LOADER, twitterStatus.tUser.profileImageUrl);
			nameView.setText(twitterStatus.tUser.name);
			if (twitterStatus.tUser.verified) {
				nameView.setCompoundDrawables(null, null, verifiedDrawable, null);
			} else {
				nameView.setCompoundDrawables(null, null, null, null);
			}
			
			handleView.setText("@" + twitterStatus.tUser.screenName);
			messageView.append("@" + recipientName + " ");
		} else {
			// New-tweet mode shows the signed-in user's own profile instead.
			UserProfile uProfile = new Select().from(UserProfile.class).executeSingle();
			BitmapManager bitmapManager = BitmapManager.getInstance(getActivity(), 1);
			bitmapManager.setBitmap(avatarView, BITMAP_LOADER, uProfile.profileImageUrl);
			nameView.setText(uProfile.name);
			
			handleView.setText("@" + uProfile.screenName);
			// A short URL, when one came back, takes the place of the long link in the text. Photo
			// links are never written into the text, because they are previewed and sent as the
			// attachment. For example, text "hi" with short URL "s" for "v.mp4" gives "hi\n s ".
			if (!TextUtils.isEmpty(shortUrl)) {
				if (!isPhoto(tweetMediaUrl)) {
					messageView.append(tweetText + "\n " + shortUrl + " ");
				} else {
					messageView.append(tweetText + "\n ");
				}
				populateMedia(tweetMediaUrl);
			} else if (!TextUtils.isEmpty(tweetMediaUrl)) {
				if (!isPhoto(tweetMediaUrl)) {
					messageView.append(tweetText + "\n " + tweetMediaUrl + " ");
				} else {
					messageView.append(tweetText + "\n ");
				}
				populateMedia(tweetMediaUrl);
			} else {
				// Without any link, only the passed-in text and a line break are added, or nothing
				// when there is no text.
				messageView.append(!TextUtils.isEmpty(tweetText) ? tweetText + "\n " : "");
			}
			
			// Makes URLs, email addresses, phone numbers and map addresses in the prefilled text
			// clickable.
			Linkify.addLinks(messageView, Linkify.ALL);
		}
	}
	
	/**
	 * Empty until the short-URL task finishes, and set from its result bundle before
	 * postCredentialsUI is called.
	 */
	private String shortUrl = "";
	/**
	 * Sign in task listener.
	 */
	protected TaskStatusListener taskTwitterSignInListener = new TaskStatusListener() {
		
		@Override
		public void onStarted(final Bundle data) {
			// Every callback checks isAttached, because task results can arrive after the fragment
			// has left its activity.
			if (isAttached()) {
				preCredentialsUI();
			}
		}
		
		@Override
		public void onSuccess(final Bundle data) {
			if (isAttached()) {
				processData();
			}
		}
		
		// Sign-in failure or cancel closes the whole screen, since no tweet can be sent without an
		// account.
		@Override
		public void onError(final Bundle data, final Exception ex) {
			if (isAttached()) {
				getActivity().finish();
			}
		}
		
		@Override
		public void onCanceled(final Bundle data) {
			if (isAttached()) {
				getActivity().finish();
			}
		}
	};
	
	/**
	 * Update status task listener.
	 */
	protected TaskStatusListener taskTwitterStatusListener = new TaskStatusListener() {

		@Override
		public void onStarted(final Bundle data) {
			if (isAttached()) {
				// The dialog is indeterminate and not cancelable, so it blocks input until
				// onFinished dismisses it.
				progressDialog = ProgressDialog.show(getActivity(), "", "Sending Tweet...", true, false);
			}
		}
		
		@Override
		public void onFinished(Bundle data) {
			if (isAttached()) {
				progressDialog.dismiss();
			}
		}
		
		@Override
		public void onSuccess(final Bundle data) {
			if (isAttached()) {
				// On success the screen closes; the toast text tells a new tweet apart from a
				// reply.
				Toast.makeText(getActivity(), newTweet ? "Tweet Sent" : "Tweet Reply Sent", Toast.LENGTH_SHORT).show();
				getActivity().finish();
			}
		}
		
		@Override
		public void onError(final Bundle data, final Exception ex) {
			if (isAttached()) {
				// On error the screen stays open with the text intact, so the user can press send
				// again.
				Toast.makeText(getActivity(), "Tweet could not be sent " + ex.getMessage(), Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	/**
	 * Short url task listener.
	 */
	protected TaskStatusListener taskBitlyStatusListener = new TaskStatusListener() {
		@Override
		public void onFinished(final Bundle data) {
			if (isAttached()) {
				// Stores the short URL from the result and only then builds the compose form, so
				// postCredentialsUI can use it.
				shortUrl = data.getString("shortUrl");
				postCredentialsUI();
			}
		}
	};
	
	protected boolean isAttached() {
		// True only while the fragment is added to a live activity and not detached; every task
		// callback uses it as a guard.
		return getActivity() != null && isAdded() && !isDetached();
	}
	
	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
			case R.id.tweet_attach:
				launchFilePicker();
				break;
			case R.id.action_send:
				doSend();
				break;
		}
	}
	
	private void doSend() {
		if (validateMessage(messageView.getText().toString())) {
			Uri.Builder reqBuilder = TwitterTaskContract.TASK_SEND_TWEET.buildUpon();
			// Replies send the original status id and never an attachment. New tweets add the
			// picked file path first, or otherwise the photo link, when either is present.
			if (!newTweet) {
				reqBuilder.appendQueryParameter("statusId", twitterId);
				reqBuilder.appendQueryParameter("twitterNewMsg", String.valueOf(false));
			} else {
				reqBuilder.appendQueryParameter("twitterNewMsg", String.valueOf(true));
				if (hasAttachment) {
					reqBuilder.appendQueryParameter("twitterHasAttachment", String.valueOf(true)); 
					reqBuilder.appendQueryParameter("twitterAttachment", String.valueOf(attachFile)); 	
				} else if (hasMedia) {
					reqBuilder.appendQueryParameter("twitterHasAttachment", String.valueOf(true));
					reqBuilder.appendQueryParameter("twitterAttachment", String.valueOf(tweetMediaUrl));
				}
			}
			// The whole message travels as twitterMsg; the send task reports back through
			// taskTwitterStatusListener.
			reqBuilder.appendQueryParameter("twitterMsg", messageView.getText().toString());
			TaskManager.requestTaskExecution(getActivity(), reqBuilder.build());
		}
	}
	
	private boolean validateMessage(final String msg) {
		boolean valid = false;
		if (TextUtils.isEmpty(msg)) {
			Toast.makeText(getActivity(), "Tweet text is empty ", Toast.LENGTH_SHORT).show();
		} else if (msg.length() > TwitterConstants.MAX_TWEET_CHARS) {
			Toast.makeText(getActivity(), "Tweet text has exceeded the 140 character limit. Please reduce the number of characters.", Toast.LENGTH_SHORT).show();
		} else {
			valid = true;
		}
		
		return valid;
	}
	
	/**
	 * Launches a file picker to choose a file for attachment.
	 */
	private void launchFilePicker() {
		// Only one attachment is allowed, so picking is refused while a file or photo link is
		// already attached.
		if (!(hasMedia || hasAttachment)) {
			final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("*/*");
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			if (Util.hasHoneycomb()) {
				// When Util.hasHoneycomb() is true, the picker is asked to offer only content
				// stored on the device.
				intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
			}
			
			try {
				// The chosen file comes back through onActivityResult under FILE_PICKER_RESULT.
				startActivityForResult(Intent.createChooser(intent, "Select a File to Upload"), FILE_PICKER_RESULT);
			} catch (final ActivityNotFoundException ex) {
				Toast.makeText(getActivity(), "Please install a File Manager.", Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(getActivity(), "Image already attached.", Toast.LENGTH_SHORT).show();
		}
    }

	/**
	 * Turns the picker's result URI into a local path; a URI that cannot be resolved gives null.
	 */
	private String getFileData (final Intent data) {
		final Uri uri = data.getData();
		Log.d(CLASSTAG, "File Uri: " + uri.toString());
		// Get the path
		String path = null;
		try {
			path = getPath(getActivity(), uri);
		} catch (final URISyntaxException e) {
			e.printStackTrace();
		}
		return path;
	}
	
	/**
	 * Get a file path from a Uri.
	 * 
	 * @param context The context
	 * @param uri The Uri to query.
	 */
	private static String getPath(final Context context, final Uri uri) throws URISyntaxException {
		if ("content".equalsIgnoreCase(uri.getScheme())) {
			String[] projection = {
				"_data"
			};
			Cursor cursor = null;

			try {
				cursor = context.getContentResolver().query(uri, projection, null, null, null);
				// Any exception here, including a null cursor, returns null. An empty cursor falls
				// through to the final null, and the finally block closes the cursor in every
				// case.
				int column_index = cursor.getColumnIndexOrThrow("_data");
				if (cursor.moveToFirst()) {
					return cursor.getString(column_index);
				}
			} catch (Exception e) {
				// the path could not be resolved; null is returned
				return null;
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		} else if ("file".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}
		return null;
	}
	
	/**
	 * This loads bitmaps from an http url.
	 */
	public final BitmapLoader BITMAP_LOADER = new HttpBitmapLoader();
	
	/**
	 * This loads bitmaps from local files.
	 */
	public final BitmapLoader EXTERNAL_STORAGE_BITMAP_LOADER = new BitmapLoader() {
		@Override
		public InputStream load(final String key) throws Exception {
			// Treats the key as a local file path; used for the picked attachment's thumbnail.
			return new FileInputStream(new File(key)); 
		}
	};
}
