/*
 * Shows one status, read from the local TwitterStatus table by the STATUS_ID argument, and drives
 * the reply, retweet, favorite and follow actions. Once the activity exists, it draws whatever is
 * stored and requests a detail-fetch task. Each action flips its icon at once and requests a
 * TaskManager task keyed by status id or user id. Listeners are registered in onAttach and removed
 * in onDetach. When any of those tasks succeeds, fails or is canceled, they re-read the row and
 * redraw, but only while the fragment is attached.
 */
package com.pelvatix.twitter.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvatix.activeandroid.query.Select;
import com.pelvatix.jibe.TaskManager;
import com.pelvatix.jibe.TaskStatusListener;
import com.pelvatix.oxygen.R;
import com.pelvatix.twitter.TwitterConstants;
import com.pelvatix.twitter.jibe.TwitterTaskContract;
import com.pelvatix.twitter.model.TwitterStatus;
import com.pelvatix.twitter.util.AppUtils;
import com.pelvatix.util.BitmapLoader;
import com.pelvatix.util.HttpBitmapLoader;
import com.pelvatix.util.BitmapManager;

public class StatusDetailFragment extends TwitterBaseFragment implements View.OnClickListener {
	private ImageView replyView, favoriteView, retweetView, moreView;
	private ImageView avatarView, mediaView, actionFollow, handleImageView;
	private TextView nameView, screenNameView, textView;
	private TextView timeView, retweetCountView, favoriteCountView, retweetTextView;
	/**
	 * statusId comes from the arguments in onCreate. userId is copied from the status author on
	 * every updateUI, so follow and profile actions depend on updateUI having run.
	 */
	private String statusId, userId;
	private Drawable verifiedDrawable, retweetDrawable;
	private TwitterStatus status;

	/**
	 * Each task listener repeats BaseTaskListener's redraw on success. The attachment check keeps
	 * a late callback from touching views or getActivity() after the fragment has left its
	 * activity.
	 */
	protected TaskStatusListener taskTwitterDetailListener = new BaseTaskListener() {
		@Override
		public void onSuccess(Bundle data) {
			if (isAttached())
				updateUI();
		}
	};

	protected TaskStatusListener taskRetweetListener = new BaseTaskListener() {
		@Override
		public void onSuccess(Bundle data) {
			if (isAttached())
				updateUI();
		}
	};

	protected TaskStatusListener taskFavoriteListener = new BaseTaskListener() {
		@Override
		public void onSuccess(Bundle data) {
			if (isAttached())
				updateUI();
		}
	};

	protected TaskStatusListener taskFollowListener = new BaseTaskListener() {
		@Override
		public void onSuccess(Bundle data) {
			if (isAttached())
				updateUI();
		}
	};

	/**
	 * Loader given to BitmapManager: opens a new HTTP GET for each URL and returns the response
	 * body stream.
	 */
	public final BitmapLoader BITMAP_LOADER = new HttpBitmapLoader();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// This id keys every database lookup and task request that follows in this fragment.
		statusId = this.getArguments().getString("STATUS_ID");

		verifiedDrawable = getActivity().getResources().getDrawable(R.drawable.twitter_verified);
		// setCompoundDrawables draws a drawable at its own bounds, so both icons get fixed 40 by
		// 40 bounds here.
		verifiedDrawable.setBounds(0, 0, 40, 40);
		retweetDrawable = getActivity().getResources().getDrawable(R.drawable.ic_retweet);
		retweetDrawable.setBounds(0, 0, 40, 40);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Views are looked up once and kept in fields for updateUI. Some ids come from the sso R
		// class and the rest from this app's R.
		View view = inflater.inflate(R.layout.twitter_detail, null);
		avatarView = (ImageView) view.findViewById(com.pelvatix.sso.R.id.image1);
		handleImageView = (ImageView) view.findViewById(R.id.image_handle);
		mediaView = (ImageView) view.findViewById(R.id.image2);
		actionFollow = (ImageView) view.findViewById(R.id.action_follow);
		actionFollow.setOnClickListener(this);
		retweetTextView = (TextView) view.findViewById(R.id.retweet_text);
		nameView = (TextView) view.findViewById(com.pelvatix.sso.R.id.text1);
		screenNameView = (TextView) view.findViewById(com.pelvatix.sso.R.id.text2);
		textView = (TextView) view.findViewById(com.pelvatix.sso.R.id.text3);
		timeView = (TextView) view.findViewById(R.id.text4);
		retweetCountView = (TextView) view.findViewById(R.id.retweet_count);
		favoriteCountView = (TextView) view.findViewById(R.id.favorite_count);
		replyView = (ImageView) view.findViewById(R.id.action_reply);
		retweetView = (ImageView) view.findViewById(R.id.action_retweet);
		favoriteView = (ImageView) view.findViewById(R.id.action_favorite);
		moreView = (ImageView) view.findViewById(R.id.action_more);
		// Every clickable view shares this fragment's onClick, which dispatches on view id.
		handleImageView.setOnClickListener(this);
		replyView.setOnClickListener(this);
		retweetView.setOnClickListener(this);
		favoriteView.setOnClickListener(this);
		moreView.setOnClickListener(this);
		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Listeners are registered per task URI, so the results of tasks requested earlier still
		// arrive while the fragment stays attached.
		TaskManager.registerListener(TwitterTaskContract.TASK_GET_TWITTER_DETAIL,
				taskTwitterDetailListener);
		TaskManager.registerListener(TwitterTaskContract.TASK_RETWEET, taskRetweetListener);
		TaskManager.registerListener(TwitterTaskContract.TASK_UPDATE_FAVORITE, taskFavoriteListener);
		TaskManager.registerListener(TwitterTaskContract.TASK_UPDATE_FOLLOW, taskFollowListener);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		TaskManager.unregisterListener(taskTwitterDetailListener);
		TaskManager.unregisterListener(taskRetweetListener);
		TaskManager.unregisterListener(taskFavoriteListener);
		TaskManager.unregisterListener(taskFollowListener);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The stored copy is drawn before the fetch is requested. The fetch's listener then
		// redraws once the task ends.
		updateUI();
		loadData(false);
	}

	private void loadData(boolean forceLoad) {
		Uri.Builder reqBuilder = TwitterTaskContract.TASK_GET_TWITTER_DETAIL.buildUpon();
		// The request is the task URI plus a statusId query parameter, built the same way as the
		// action requests below.
		reqBuilder.appendQueryParameter("statusId", statusId);
		TaskManager.requestTaskExecution(getActivity(), reqBuilder.build());
	}

	private void updateUI() {
		// executeSingle returns the row whose sId equals statusId. The code below dereferences it
		// and its tUser directly, so the row must already exist when this runs.
		status = new Select().from(TwitterStatus.class).where("sId=?",
				statusId).executeSingle(true);
		userId = status.tUser.uId;
		BitmapManager bitmapManager = BitmapManager.getInstance(getActivity(), 1);
		bitmapManager.setBitmap(avatarView, BITMAP_LOADER, status.tUser.profileImageUrl);
		nameView.setText(status.tUser.name);

		// The media view shows only when the status has a media URL. Otherwise it is GONE and
		// takes no space.
		if (!TextUtils.isEmpty(status.mediaUrl)) {
			mediaView.setVisibility(View.VISIBLE);
			BitmapManager bitmapManager2 = BitmapManager.getInstance(getActivity(), 1);
			bitmapManager2.setBitmap(mediaView, BITMAP_LOADER, status.mediaUrl);
		} else {
			mediaView.setVisibility(View.GONE);
		}

		// The follow icon's activated state mirrors the stored following flag. This also
		// overwrites the instant toggle from updateFollow once its task reports back.
		if (status.tUser.following)
			actionFollow.setActivated(true);
		else
			actionFollow.setActivated(false);

		if (status.tUser.verified)
			nameView.setCompoundDrawables(null, null, verifiedDrawable, null);
		else
			nameView.setCompoundDrawables(null, null, null, null);

		screenNameView.setText("@" + status.tUser.screenName);
		textView.setText(status.text);
		AppUtils.createLinks(textView);
		// For a retweet, the time and counts come from the o-prefixed fields, and a banner reading
		// "<retweetUserName> retweeted" shows with the retweet icon. For an ordinary status, its
		// own fields are used and the banner is hidden.
		if (status.retweet) {
			retweetTextView.setVisibility(View.VISIBLE);
			retweetTextView.setText(status.retweetUserName + " retweeted");
			retweetTextView.setCompoundDrawables(retweetDrawable, null, null, null);
			timeView.setText(AppUtils.getDetailTimeString(getActivity(), status.oCreateDate));
			retweetCountView.setText("" + status.oRetweetCount);
			// Concatenating with "" turns an int count into decimal text, so 12 becomes "12".
			favoriteCountView.setText("" + status.oFavoriteCount);
		} else {
			retweetTextView.setVisibility(View.GONE);
			retweetTextView.setCompoundDrawables(null, null, null, null);
			timeView.setText(AppUtils.getDetailTimeString(getActivity(), status.createDate));
			retweetCountView.setText("" + status.retweetCount);
			favoriteCountView.setText("" + status.favoriteCount);
		}

		if (status.retweeted)
			retweetView.setActivated(true);
		else
			retweetView.setActivated(false);

		if (status.favorited)
			favoriteView.setActivated(true);
		else
			favoriteView.setActivated(false);
	}

	protected boolean isAttached() {
		// True only with an activity present, the fragment added, and the fragment not detached.
		// Every listener callback gates its redraw on this.
		return (getActivity() != null && isAdded() && !isDetached());
	}

	@Override
	public void onClick(View v) {
		// The more button is registered for clicks but reaches the default case and does nothing.
		switch (v.getId()) {
		case R.id.image_handle:
			launchUserDetail();
			break;
		case R.id.action_follow:
			updateFollow();
			break;
		case R.id.action_reply:
			doReply();
			break;
		case R.id.action_retweet:
			doRetweet();
			break;
		case R.id.action_favorite:
			updateFavorite();
			break;
		default:
			break;
		}
	}

	private void doReply() {
		// The reply icon is toggled here, but updateUI never resets it.
		replyView.setActivated(!replyView.isActivated());

		Intent i = new Intent(getActivity(), StatusComposeActivity.class);
		// COMPOSE_NEW_KEY false, together with the status id and the author's screen name, opens
		// the compose screen as a reply.
		i.putExtra("COMPOSE_NEW_KEY", false);
		i.putExtra("STATUS_ID", status.sId);
		i.putExtra("TWITTER_RECIPIENT_NAME", status.tUser.screenName);
		getActivity().startActivity(i);
	}

	private void doRetweet() {
		// The icon flips before the task runs. When the task succeeds, fails or is canceled,
		// updateUI resets it from the stored retweeted flag.
		retweetView.setActivated(!retweetView.isActivated());
		Uri.Builder reqBuilder = TwitterTaskContract.TASK_RETWEET.buildUpon();
		reqBuilder.appendQueryParameter("statusId", statusId);
		TaskManager.requestTaskExecution(getActivity(), reqBuilder.build());
	}

	private void updateFavorite() {
		favoriteView.setActivated(!favoriteView.isActivated());
		Uri.Builder reqBuilder = TwitterTaskContract.TASK_UPDATE_FAVORITE.buildUpon();
		reqBuilder.appendQueryParameter("statusId", statusId);
		TaskManager.requestTaskExecution(getActivity(), reqBuilder.build());
	}

	private void updateFollow() {
		actionFollow.setActivated(!actionFollow.isActivated());
		Uri.Builder reqBuilder = TwitterTaskContract.TASK_UPDATE_FOLLOW.buildUpon();
		// Follow is keyed by the author's userId, not statusId, so updateUI must have set userId
		// first.
		reqBuilder.appendQueryParameter("userId", userId);
		TaskManager.requestTaskExecution(getActivity(), reqBuilder.build());
	}

	private void launchUserDetail() {
		final Intent intent = new Intent(getActivity(), UserDetailActivity.class);
		intent.putExtra("eventId", eventId);
		// Here the user is passed as USER_ID, while the link handling in StatusDetailActivity
		// passes USER_SCREEN_NAME.
		intent.putExtra("USER_ID", userId);
		startActivityForResult(intent, TwitterConstants.TWITTER_REQUEST_CODE);

	}

	/**
	 * Shared listener base: success, error and cancel all redraw from the database while attached,
	 * and onStarted does nothing in either branch.
	 */
	class BaseTaskListener extends TaskStatusListener {
		@Override
		public void onStarted(Bundle data) {
			if (isAttached()) {
			} else {
			}
		}

		@Override
		public void onSuccess(Bundle data) {
			if (isAttached())
				updateUI();
		}

		@Override
		public void onError(Bundle data, Exception ex) {
			if (isAttached())
				updateUI();
		}

		@Override
		public void onCanceled(Bundle data) {
			if (isAttached())
				updateUI();
		}
	}
}
