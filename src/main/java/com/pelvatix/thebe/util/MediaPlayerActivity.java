/*
 * Plays one video full screen from the "url" intent extra, showing a loading bar and message until
 * the player is prepared. The activity finishes when playback completes or when the error dialog
 * is dismissed. onStart acquires a screen-bright wake lock that onStop releases. onPause records
 * whether playback was paused mid-video, and onResume uses that record to decide whether to call
 * start(). A receiver registered in onCreate tracks the screen state, which onResume reads.
 */
package com.pelvatix.thebe.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.pelvatix.android.analytics.Event;
import com.pelvatix.android.analytics.Track;

/**
 * Media player activity
 * 
 */
public class MediaPlayerActivity extends Activity {
  private static final String TAG_WAKELOCK = "com.pelvatix.ads.mediaplayeractivity";
  protected PowerManager.WakeLock mWakeLock;
  private VideoView mVideoView;
  protected ProgressBar mProgressBar;
  protected TextView mProgressMessage;
  protected String mMsgLoading = "Loading Video...";
  protected String mMsgErrorTitle = "Communications Error";
  protected String mMsgError = "An error occurred during the retrieval of the video.";
  private String mVideoUrl;
  /**
   * True only when onPause found the video stopped at a position past zero, not when it was still
   * loading at position 0.
   */
  private boolean paused = false;
  private boolean screenOff = false;
  private final ScreenReceiver mReceiver = new ScreenReceiver();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN);
    // The layout is found by name at runtime, so a layout named ads_media_player must exist in the
    // app's package. Its views are looked up by tag.
    View root = getLayoutInflater().inflate(getResources().getIdentifier(
        "ads_media_player", "layout", getPackageName()), null);
    setContentView(root);
    IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
    intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
    // Screen on/off broadcasts are only delivered to context-registered receivers.
    registerReceiver(mReceiver, intentFilter);
    {
      mVideoView = (VideoView) root.findViewWithTag("videosurface");
      mProgressBar = (ProgressBar) root.findViewWithTag("videoprogressbar");
      mProgressMessage = (TextView) root.findViewWithTag("videoprogressmsg");
      // The tagged views videosurface, videoprogressbar and videoprogressmsg must exist in that
      // layout; a missing one causes a NullPointerException once it is used.
      mProgressMessage.setText(mMsgLoading);
      mVideoUrl = getIntent().getStringExtra("url");
      final MediaController mc = new MediaController(this);
      mVideoView.setMediaController(mc);
      mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer pMp) {
          finish();
        }
      });

      mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer pMp) {
          mc.show();
          mProgressBar.setVisibility(View.GONE);
          mProgressMessage.setVisibility(View.GONE);
        }
      });
    }
    // Try to play the video
    try {
      {
        // A missing url extra passes null to Uri.parse, which throws; the catch then logs the
        // error and shows the dialog instead of playing.
        mVideoView.setVideoURI(Uri.parse(mVideoUrl));
        mVideoView.start();
      }
    } catch (Exception e) {
      Log.e("MediaPlayerActivity", e.toString());
      showErrorAlert();
    }
  }

  private void showErrorAlert() {
    AlertDialog.Builder lBuilder = new AlertDialog.Builder(this);
    lBuilder.setTitle(mMsgErrorTitle);
    // Not cancelable, so OK, which finishes the activity, is the only way out.
    lBuilder.setCancelable(false);
    lBuilder.setMessage(mMsgError);
    lBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface pDialog, int pWhich) {
        finish();
      }
    });
    final AlertDialog lDialog = lBuilder.create();
    lDialog.show();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Loading views are shown again on every resume, then hidden if the last screen broadcast was
    // screen-off.
    mProgressBar.setVisibility(View.VISIBLE);
    mProgressMessage.setVisibility(View.VISIBLE);
    if (screenOff) {
      mProgressBar.setVisibility(View.GONE);
      mProgressMessage.setVisibility(View.GONE);
    }
    // paused is set in onPause when the user had paused playback, so start() is skipped then; a
    // video still loading starts again.
    if (paused) {
      paused = false; // Don't restart video if screen
      // was locked and unlocked again
    } else { // i.e. the activity was started from an opened state, not from
      // paused state, therefore media player should start
      mVideoView.start();
    }
  }

  @Override
  protected void onDestroy() {
    mVideoUrl = null;
    mVideoView = null;
    // Pairs with registerReceiver in onCreate.
    unregisterReceiver(mReceiver);
    super.onDestroy();
  }

  @Override
  protected void onPause() {
    super.onPause();
    if (mVideoView != null) {
      // Stopped at 12000 ms gives true, so the next onResume skips start(). A video still at
      // position 0 gives false, so start() is called again.
      paused = !mVideoView.isPlaying() && mVideoView.getCurrentPosition() > 0;
      mVideoView.pause();
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
    // A new wake lock is created and acquired on each start, and onStop releases it if held. The
    // screen is therefore kept bright only between onStart and onStop.
    mWakeLock = pm
        .newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, TAG_WAKELOCK);
    mWakeLock.acquire();
    Track.view(this, Event.ACTION_START);
  }

  @Override
  protected void onStop() {
    super.onStop();
    if (mWakeLock != null && mWakeLock.isHeld()) {
      mWakeLock.release();
    }
    Track.view(this, Event.ACTION_STOP);
  }

  public class ScreenReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Any other action leaves screenOff unchanged.
      if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
        screenOff = true;
      } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
        screenOff = false;
      }
    }
  }

}
