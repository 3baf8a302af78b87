/*
 * Wraps one MediaPlayer and reports its events to a Handler as the TRACK_ENDED, RELEASE_WAKELOCK,
 * SERVER_DIED and PLAYER_PREPARED codes. setHandler must be called before playback, because the
 * listeners send to mHandler without checking it. setDataSourceAsync prepares in the background
 * and signals PLAYER_PREPARED, while the other two loaders prepare before returning.
 * mIsInitialized records whether the last load succeeded; stop clears it, and so does a media
 * server death, which also rebuilds the player and posts SERVER_DIED two seconds later.
 */
package com.pelvatix.fios.voice.ui.voicemailplayer;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Wraps a {@link MediaPlayer} for audio playback
 */
public class MultiPlayer {
	/**
	 * Sent when the current track has finished playing
	 */
	public static final int TRACK_ENDED = 1;
	/**
	 * Used to release the wake lock
	 */
	public static final int RELEASE_WAKELOCK = 2;
	/**
	 * Used to handle and recover from server errors during playback
	 */
	public static final int SERVER_DIED = 3;
	/**
	 * Used to notify when the player has been prepared and ready to play
	 */
	public static final int PLAYER_PREPARED = 4;

	/**
	 * The error listener replaces this instance after a server death, so callers must not hold on
	 * to it.
	 */
	private MediaPlayer mMediaPlayer = new MediaPlayer();
	private Handler mHandler;
	private String mFileToPlay;
	private Context mContext;

	/**
	 * Boolean to indicate if a data source has been set up successfully
	 */
	private boolean mIsInitialized = false;

	/**
	 * @param context
	 *            The {@link Context} to use
	 */
	public MultiPlayer(Context context) {
		mContext = context;
	}

	/**
	 * @param path
	 *            The path of the file to be used for playback
	 */
	public void setDataSourceAsync(String path) {
		try {

			mFileToPlay = path;
			// reset returns the player to the idle state, so a new source can be set after earlier
			// playback.
			mMediaPlayer.reset();
			mMediaPlayer.setDataSource(mFileToPlay);
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

			mMediaPlayer.setOnPreparedListener(preparedlistener);
			// prepareAsync returns at once; playback should wait for the PLAYER_PREPARED message.
			mMediaPlayer.prepareAsync();
		} catch (IOException ex) {
			// On failure the flag stays false and no completion, error or seek listeners are
			// attached.
			mIsInitialized = false;
			return;
		} catch (IllegalArgumentException ex) {
			mIsInitialized = false;
			return;
		}

		mMediaPlayer.setOnCompletionListener(listener);
		mMediaPlayer.setOnErrorListener(errorListener);
		mMediaPlayer.setOnSeekCompleteListener(seekListener);
		// Set before preparation finishes, so here it means the source was accepted, not that
		// playback is ready.
		mIsInitialized = true;
	}

	/**
	 * @param path
	 *            The path of the file, or a content:// URI, to play
	 */
	public void setDataSource(String path) {
		try {
			mFileToPlay = path;
			mMediaPlayer.reset();
			if (mFileToPlay.startsWith("content://")) {
				mMediaPlayer.setDataSource(mContext, Uri.parse(mFileToPlay));
			} else {
				FileInputStream inputStream = new FileInputStream(new File(mFileToPlay));
				try {
					mMediaPlayer.setDataSource(inputStream.getFD());
				} finally {
					inputStream.close();
				}
			}
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			// prepare blocks until the player is ready, so the flag set below means playable.
			mMediaPlayer.prepare();

		} catch (IOException ex) {
			mIsInitialized = false;
			return;
		} catch (IllegalArgumentException ex) {
			mIsInitialized = false;
			return;
		}

		mMediaPlayer.setOnPreparedListener(null);
		mMediaPlayer.setOnCompletionListener(listener);
		mMediaPlayer.setOnErrorListener(errorListener);
		mMediaPlayer.setOnSeekCompleteListener(seekListener);
		mIsInitialized = true;

	}
	
	/**
	 * Plays the byte range that the asset descriptor gives by offset and length; path is only
	 * recorded for getPath.
	 */
	public void setDataSource(AssetFileDescriptor fileDescriptor,String path) {
		try {

			mFileToPlay = path;
			mMediaPlayer.reset();
			mMediaPlayer.setOnPreparedListener(null);

			mMediaPlayer.setDataSource(fileDescriptor.getFileDescriptor(),
					fileDescriptor.getStartOffset(),
					fileDescriptor.getLength());
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mMediaPlayer.prepare();

		} catch (IOException ex) {
			mIsInitialized = false;
			return;
		} catch (IllegalArgumentException ex) {
			mIsInitialized = false;
			return;
		}

		mMediaPlayer.setOnCompletionListener(listener);
		mMediaPlayer.setOnErrorListener(errorListener);
		mIsInitialized = true;
	}
	
	public String getPath() {
		return mFileToPlay;
	}

	public boolean isInitialized() {
		return mIsInitialized;
	}

	public void start() throws IllegalStateException {
		// Calls start only when the player is not already playing.
		if (!mMediaPlayer.isPlaying()) {
			mMediaPlayer.start();
		}
	}

	public void stop() throws IllegalStateException {
		mMediaPlayer.stop();
		// stop followed by reset returns the player to idle; clearing the path and flag means
		// another setDataSource call is required before start.
		mMediaPlayer.reset();
		mFileToPlay = null;
		mIsInitialized = false;
	}

	public void pause() throws IllegalStateException {
		mMediaPlayer.pause();
	}

	public boolean isPlaying() {

		return mMediaPlayer.isPlaying();

	}

	public void setHandler(Handler handler) {
		mHandler = handler;
	}

	MediaPlayer.OnCompletionListener listener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {

			// The end of a track produces two messages in order: track ended, then wake lock
			// release.
			mHandler.sendEmptyMessage(TRACK_ENDED);
			mHandler.sendEmptyMessage(RELEASE_WAKELOCK);

		}
	};

	MediaPlayer.OnPreparedListener preparedlistener = new MediaPlayer.OnPreparedListener() {

		@Override
		public void onPrepared(MediaPlayer mp) {
			mHandler.sendEmptyMessage(PLAYER_PREPARED);

		}
	};

	MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {

			boolean mResult = true;
			switch (what) {

			// Only server death is handled here. Returning true tells MediaPlayer the error was
			// consumed, so completion is not reported. For any other code the method returns
			// false, and MediaPlayer then calls the completion listener.
			case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
				mIsInitialized = false;
				mMediaPlayer.release();
				mMediaPlayer = new MediaPlayer();
				// The new player has none of this class's listeners until the next setDataSource
				// call attaches them.
				mMediaPlayer.setWakeMode(mContext, PowerManager.PARTIAL_WAKE_LOCK);

				// SERVER_DIED reaches the handler 2000 ms later, after the replacement player
				// exists.
				mHandler.sendMessageDelayed(mHandler.obtainMessage(SERVER_DIED), 2000);
				break;

			default:
				mResult = false;
				break;
			}

			return mResult;
		}
	};

	MediaPlayer.OnSeekCompleteListener seekListener = new MediaPlayer.OnSeekCompleteListener() {

		@Override
		public void onSeekComplete(MediaPlayer mp) {
		}
	};

	public long getDuration() {

		// MediaPlayer reports the duration in milliseconds; the value is widened to long.
		return mMediaPlayer.getDuration();

	}

	public long position() {

		return mMediaPlayer.getCurrentPosition();

	}

	public long seek(long whereto) {
		try {

			// The position in milliseconds is narrowed to int. A failure is only logged, and
			// whereto is returned whether or not the seek happened.
			mMediaPlayer.seekTo((int) whereto);
		} catch (Exception ex) {
			Log.d("MultiPlayer", String.valueOf(ex.getMessage()));
		}
		return whereto;
	}

}
