/*
 * The voicemail player bar at the bottom of the voicemail list (id player_toolbar in
 * fdv_messages_fragment). It plays the WAV file of a downloaded voicemail through MultiPlayer and
 * shows, from left to right, a play/pause button (or a spinner while the voicemail downloads), the
 * playback position, the remaining time and the speaker button the layout puts inside it.
 * MessageFragement drives it and is told when playback reaches a given percent and when the
 * track ends.
 */
package com.pelvatix.fios.voice.ui.voicemailplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelvatix.oxygen.R;

public class VoiceMailPlayer extends LinearLayout {

	/**
	 * Called when the voicemail has played to its end
	 */
	public interface onFinishedPlayback {
		void onTrackFinished();
	}

	/**
	 * Called while playing with the part played so far, in percent
	 */
	public interface onProgressListener {
		void onProgress(int percent);
	}

	/**
	 * Interval between two updates of position, remaining time and progress listener
	 */
	private static final int UPDATE_INTERVAL_MS = 250;

	/**
	 * Play/pause button; its click listener is set by the host
	 */
	public ImageView mPlayPauseButton;

	private ProgressBar mDownloadProgress;
	private ProgressBar mPosition;
	private TextView mRemainingTime;

	private MultiPlayer mPlayer;
	private String mPath;

	/**
	 * Length of the track in seconds as the host last gave it, used when the player cannot tell
	 */
	private long mTrackSeconds = 0;

	private onFinishedPlayback mOnFinishedPlayback;
	private onProgressListener mOnProgressListener;

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MultiPlayer.TRACK_ENDED:
				stopUpdates();
				updatePosition();
				showPlayButton();
				if (mOnFinishedPlayback != null) {
					mOnFinishedPlayback.onTrackFinished();
				}
				break;
			case MultiPlayer.SERVER_DIED:
				// The media player was rebuilt without a source: load the file again
				stopUpdates();
				showPlayButton();
				if (mPath != null) {
					prepare(mPath);
				}
				break;
			default:
				break;
			}
		}
	};

	private Runnable mUpdater = new Runnable() {
		@Override
		public void run() {
			updatePosition();
			if (isPlaying()) {
				mHandler.postDelayed(this, UPDATE_INTERVAL_MS);
			}
		}
	};

	public VoiceMailPlayer(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/**
	 * Builds the player's own views; children from the layout (the speaker button) are added
	 * after them.
	 */
	private void init(Context context) {
		setOrientation(LinearLayout.HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		float density = getResources().getDisplayMetrics().density;
		int buttonSize = (int) (40 * density);

		mPlayPauseButton = new ImageView(context);
		mPlayPauseButton.setImageResource(R.drawable.icon_play);
		mPlayPauseButton.setContentDescription("Play");
		mPlayPauseButton.setPadding((int) (4 * density), (int) (4 * density), (int) (4 * density),
				(int) (4 * density));
		addView(mPlayPauseButton, new LinearLayout.LayoutParams(buttonSize, buttonSize));

		mDownloadProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		mDownloadProgress.setIndeterminate(true);
		mDownloadProgress.setVisibility(View.GONE);
		addView(mDownloadProgress, new LinearLayout.LayoutParams(buttonSize, buttonSize));

		mPosition = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		mPosition.setMax(100);
		mPosition.setProgress(0);
		LinearLayout.LayoutParams positionParams = new LinearLayout.LayoutParams(0,
				LayoutParams.WRAP_CONTENT, 1);
		positionParams.setMargins((int) (8 * density), 0, (int) (8 * density), 0);
		addView(mPosition, positionParams);

		mRemainingTime = new TextView(context);
		mRemainingTime.setText("");
		LinearLayout.LayoutParams timeParams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		timeParams.setMargins(0, 0, (int) (8 * density), 0);
		addView(mRemainingTime, timeParams);

		mPlayer = new MultiPlayer(context);
		mPlayer.setHandler(mHandler);
	}

	public void setOnFinishedPlayback(onFinishedPlayback listener) {
		mOnFinishedPlayback = listener;
	}

	public void setOnProgressListener(onProgressListener listener) {
		mOnProgressListener = listener;
	}

	/**
	 * Loads the WAV file at path and sets the position back to the start; play() then starts it.
	 */
	public void prepare(String path) {
		stopUpdates();
		mPath = path;
		mPlayer.setDataSource(path);
		mPosition.setProgress(0);
		if (mPlayer.isInitialized()) {
			setTimeText(getDurationMs() / 1000);
		}
	}

	/**
	 * Starts the prepared track from the beginning
	 */
	public void play() {
		if (mPlayer.isInitialized()) {
			mPlayer.seek(0);
			start();
		}
	}

	public void pause() {
		stopUpdates();
		if (isPlaying()) {
			mPlayer.pause();
		}
	}

	/**
	 * Goes on from where playback was paused, or from the beginning once the track has ended
	 */
	public void resume() {
		if (mPlayer.isInitialized()) {
			start();
		}
	}

	private void start() {
		try {
			mPlayer.start();
		} catch (IllegalStateException e) {
			e.printStackTrace();
			return;
		}
		stopUpdates();
		mHandler.post(mUpdater);
	}

	public boolean isPlaying() {
		try {
			return mPlayer.isInitialized() && mPlayer.isPlaying();
		} catch (IllegalStateException e) {
			return false;
		}
	}

	public boolean isInitialized() {
		return mPlayer.isInitialized();
	}

	/**
	 * Stops playback and unloads the track
	 */
	public void resetPlayer() {
		stopUpdates();
		if (mPlayer.isInitialized()) {
			try {
				mPlayer.stop();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
		mPath = null;
		mPosition.setProgress(0);
		showPlayButton();
	}

	/**
	 * Shows the spinner in place of the play/pause button while the voicemail downloads
	 */
	public void showProgress() {
		mPlayPauseButton.setVisibility(View.GONE);
		mDownloadProgress.setVisibility(View.VISIBLE);
	}

	public void hideProgress() {
		mDownloadProgress.setVisibility(View.GONE);
		mPlayPauseButton.setVisibility(View.VISIBLE);
	}

	public void showPlayButton() {
		mPlayPauseButton.setImageResource(R.drawable.icon_play);
		mPlayPauseButton.setContentDescription("Play");
	}

	public void showPauseButton() {
		mPlayPauseButton.setImageResource(R.drawable.icon_pause);
		mPlayPauseButton.setContentDescription("Pause");
	}

	/**
	 * Shows the time left to play, given as the length of the selected voicemail in seconds
	 */
	public void updateRemainingTime(long seconds) {
		mTrackSeconds = seconds;
		setTimeText(seconds);
	}

	private void setTimeText(long seconds) {
		if (seconds < 0) {
			seconds = 0;
		}
		mRemainingTime.setText(String.format("%d:%02d", seconds / 60, seconds % 60));
	}

	/**
	 * Length of the loaded track; the host's value when the media player does not know it
	 */
	private long getDurationMs() {
		long duration = 0;
		try {
			duration = mPlayer.getDuration();
		} catch (IllegalStateException e) {
		}
		if (duration <= 0) {
			duration = mTrackSeconds * 1000;
		}
		return duration;
	}

	private void updatePosition() {
		long duration = getDurationMs();
		long position = 0;
		try {
			position = mPlayer.position();
		} catch (IllegalStateException e) {
		}
		if (duration <= 0) {
			return;
		}
		if (position > duration) {
			position = duration;
		}
		int percent = (int) (position * 100 / duration);
		mPosition.setProgress(percent);
		// Rounded up, so the last part of a second still shows as 0:01
		setTimeText((duration - position + 999) / 1000);
		notifyProgress(percent);
	}

	private void notifyProgress(int percent) {
		// Read each time: the listener may remove itself while being called
		onProgressListener listener = mOnProgressListener;
		if (listener != null) {
			listener.onProgress(percent);
		}
	}

	private void stopUpdates() {
		mHandler.removeCallbacks(mUpdater);
	}

	@Override
	protected void onDetachedFromWindow() {
		stopUpdates();
		super.onDetachedFromWindow();
	}
}
