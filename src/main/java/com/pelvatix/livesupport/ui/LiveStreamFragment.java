/*
 * Streams the camera preview over the shared socket and counts down a session timer in the action
 * bar. Streaming needs both a preview surface and a live connection. onActivityCreated registers
 * this fragment as the status callback and connects, and whichever of surfaceCreated or
 * onConnected comes second starts the stream. startServices builds the CameraStreamer inside an
 * AsyncWorker, then hands it the socket client and starts the timer if it is still starting and
 * connected. mStreamingStatus goes from stopped to starting to running, to paused when the timer
 * ends, and back to running after the timeout dialog. Pause, surface loss or the stop button set
 * it back to stopped, and a disconnect or error closes the activity.
 */
package com.pelvatix.livesupport.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.pelvatix.android.analytics.Track;
import com.pelvatix.livesupport.LiveSupportConstants;
import com.pelvatix.livesupport.camera.CameraPreviewCallback;
import com.pelvatix.livesupport.camera.CameraStreamer;
import com.pelvatix.livesupport.camera.CameraUtil;
import com.pelvatix.livesupport.camera.PhotoUploadManager;
import com.pelvatix.livesupport.exception.LiveSupportException;
import com.pelvatix.livesupport.io.ConnectionManager;
import com.pelvatix.livesupport.io.ControlMessages;
import com.pelvatix.livesupport.model.StreamPref;
import com.pelvatix.oxygen.R;
import com.pelvatix.unity.TextView;
import com.pelvatix.util.AsyncWorker;

import java.util.concurrent.TimeUnit;

public class LiveStreamFragment extends LiveSupportBaseFragment implements
		SurfaceHolder.Callback, View.OnClickListener,
		CameraPreviewCallback {

	/**
	 * Angles in degrees that getRotationAngle maps between.
	 */
	private static final int ROTATION_90 = 90;
	private static final int ROTATION_270 = 270;
	private static final int ROTATION_180 = 180;
	private static final int ROTATION_0 = 0;

	
	/**
	 * Values taken by mStreamingStatus.
	 */
	private static int STREAM_STATUS_STOPPED = 0;
	private static int STREAM_STATUS_STARTING = 1;
	private static int STREAM_STATUS_RUNNING = 2;
	private static int STREAM_STATUS_PAUSED = 3;

	private SurfaceHolder mPreviewDisplay = null;
	private ImageView mBtnStop, mBtnPicture;
	private ImageView flashLight;
	private boolean isFlashOn = false;
	private CameraStreamer mCameraStreamer = null;
	private StreamPref streamPreferences = null;
	private boolean mPreviewDisplayCreated = false;
	ConnectionManager connectionManager = null;

	/**
	 * Read and written both by UI callbacks and by tryStartCameraStreamer inside the AsyncWorker's
	 * doInBackground.
	 */
	private volatile int mStreamingStatus = STREAM_STATUS_STOPPED;

	private TextView sessionTime;
	private CountDownTimer sessionTimer;
	private ImageView videoIcon;
	/**
	 * The last rounded orientation, fed back into roundOrientation on each change.
	 */
	private int mOrientation = OrientationEventListener.ORIENTATION_UNKNOWN;
	private ScreenOrientationListener orientationEventListener;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setActionBar must run first because the timer ticks and resetTimer use the sessionTime
		// and videoIcon views it finds.
		setActionBar();
		initTimer();
	}

	private void initTimer() {
		// Ticks once a second over SESSION_EXPIRATION_TIME.
		sessionTimer = new CountDownTimer(LiveSupportConstants.SESSION_EXPIRATION_TIME, 1000) {

			@Override
			public void onTick(long millisUntilFinished) {
				// Shows the remaining time as mm:ss, e.g. 125000 ms gives 2 minutes and 125 - 120
				// = 5 seconds, so "02:05".
				sessionTime.setText(String.format("%02d",getSessionInMin(millisUntilFinished)) + ":"
						+ String.format("%02d",getSessionInSecs(millisUntilFinished)));
			}

			@Override
			public void onFinish() {
				// At expiry the preview pauses, the status becomes paused and a non-cancelable
				// dialog opens. An OK result from that dialog resumes the session in
				// onActivityResult.
				if (mCameraStreamer != null) {
					mCameraStreamer.pausePreView();
					resetTimer();
					mStreamingStatus = STREAM_STATUS_PAUSED;
					SessionTimeOutDialog frag = new SessionTimeOutDialog(
							mCameraStreamer);
					frag.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
					frag.setCancelable(false);
					// request code for continuing the streaming session
					frag.setTargetFragment(LiveStreamFragment.this,
							LiveSupportConstants.SESSION_TIMEOUT_REQUEST);
					frag.show(getActivity().getSupportFragmentManager(),
							"TIMEOUT_DIALOG");
				}

			}
		};
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Track.event("LIVESUPPORT", "Livesupport_LiveStreaming_screen", "Livesupport_LiveStream_Screen_Launch", null);
		View mainView = inflater.inflate(R.layout.smart_cam_stream, null);
		mPreviewDisplay = ((SurfaceView) mainView.findViewById(R.id.camera))
				.getHolder();
		mPreviewDisplay.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		// The surface callbacks start and stop streaming as the preview surface appears and goes
		// away.
		mPreviewDisplay.addCallback(this);

		mBtnPicture = (ImageView) mainView.findViewById(R.id.cameraBtn);
		mBtnStop = (ImageView) mainView.findViewById(R.id.stopBtn);
		flashLight = (ImageView) mainView.findViewById(R.id.cameraFlashLight);

		mBtnStop.setOnClickListener(this);
		mBtnPicture.setOnClickListener(this);
		flashLight.setOnClickListener(this);

		// Enabled in onResume and disabled in onPause.
		orientationEventListener = new ScreenOrientationListener(getActivity());

		getActivity().getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		return mainView;
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.cameraBtn:
			// The code is sent before the state check, so the server is told of a capture attempt
			// even when it is refused here.
			connectionManager.sendControlMessage(ControlMessages.PHOTO_UPLOAD_DURING_LIVESTREAM);
			Track.event("LIVESUPPORT", "Livesupport_LiveStreaming_screen", "Livesupport_Capture_While_Streaming_Click", null);
			if (!connectionManager.isConnected()
					|| mStreamingStatus != STREAM_STATUS_RUNNING
					|| mCameraStreamer == null) {
				showErrorMsg();
				break;
			}
			// This fragment receives the captured frame through sendPhotoFrame.
			mCameraStreamer.setCameraPreviewCallBack(this);
			mCameraStreamer.getCameraPreviewFrame();
			break;
		case R.id.cameraFlashLight:
			if (!connectionManager.isConnected()
					|| mStreamingStatus != STREAM_STATUS_RUNNING
					|| mCameraStreamer == null) {
				showErrorMsg();
				break;
			}
			// isFlashOn, the icon and the camera light are switched together so they stay in step.
			if (isFlashOn) {
				isFlashOn = false;
				flashLight.setImageResource(R.drawable.icon_flashlight_offx);
				mCameraStreamer.setCameraFlashLight(isFlashOn);
			} else {
				isFlashOn = true;
				flashLight.setImageResource(R.drawable.icon_flashlight_onx);
				mCameraStreamer.setCameraFlashLight(isFlashOn);
			}
			break;
		case R.id.stopBtn:
			// The stop code is sent before stopServices tears the streamer down.
			connectionManager.sendControlMessage(ControlMessages.STOPED_LIVESTREAMING);
			Track.event("LIVESUPPORT", "Livesupport_LiveStreaming_screen", "Livesupport_Stop_Streaming_Btn_Click", null);
			stopServices();
			if(isFragmentAvailable()){
				getActivity().finish();
			}
			break;
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		orientationEventListener.enable();
		Log.d("LiveSupport", "onResume");
	}

	@Override
	public void onPause() {
		super.onPause();
		// Streaming stops whenever the fragment pauses; onResume does not restart it, only
		// surfaceCreated or onConnected can.
		stopServices();
		orientationEventListener.disable();
		Log.d("LiveSupport", "onPause");
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

		Log.d("LiveSupport", "surfaceChanged");
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mPreviewDisplayCreated = true;
		Log.d("LiveSupport", "surfaceCreated");
		// Starts only from stopped and with a live connection; otherwise onConnected starts it
		// once the socket connects.
		if (mStreamingStatus == STREAM_STATUS_STOPPED
				&& connectionManager.isConnected()) {
			startServices();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mPreviewDisplayCreated = false;
		Log.d("LiveSupport", "surfaceDestroyed");
		stopServices();
	}

	/**
	 * Cancels the timer, stops the streamer and marks the status stopped. The streamer reference
	 * is kept. If stop throws, the status is left as it was.
	 */
	private void stopServices() {
		resetTimer();
		Log.d("LiveSupport", "stopServices");
		try {
			if (mCameraStreamer != null) {
				mCameraStreamer.stop();
			}
			mStreamingStatus = STREAM_STATUS_STOPPED;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void startServices() {
		// Blocks a second start, e.g. when surfaceCreated and onConnected both fire.
		if (mStreamingStatus == STREAM_STATUS_RUNNING
				|| mStreamingStatus == STREAM_STATUS_STARTING) {
			return;
		}
		if (!mPreviewDisplayCreated) {
			Log.d("LiveSupport", "Surface not created");
			return;
		}
		// Set before the async work so a call made during setup returns at the guard above.
		mStreamingStatus = STREAM_STATUS_STARTING;
		Log.d("LiveSupport", "startServices");
		this.streamPreferences = StreamPref.getPref();
		new AsyncWorker() {

			@Override
			protected void doInBackground() throws Exception {

				tryStartCameraStreamer();

			}

			@Override
			protected void onPostExecute() {
				// Checked again because a stop, pause or disconnect may happen while the streamer
				// is built. If the status has left starting, the streamer gets no socket and the
				// timer does not start.
				if (mStreamingStatus == STREAM_STATUS_STARTING
						&& mCameraStreamer != null
						&& connectionManager.isConnected()) {
					mStreamingStatus = STREAM_STATUS_RUNNING;
					mCameraStreamer.setSocketClient(ConnectionManager.getInstance().getSocketClient());
					startTimer();
					if(isFragmentAvailable()){
						Toast.makeText(getActivity(),
								R.string.smartcam_start_live_stream,
								Toast.LENGTH_SHORT).show();
					}
				}
			}

		}.execute();
	}

	protected void startTimer() {
		sessionTimer.start();
		videoIcon.setVisibility(View.VISIBLE);

	}

	/**
	 * Builds and starts a new CameraStreamer on the preview surface, using the stored camera id,
	 * size and quality; it does nothing if the surface is gone.
	 */
	private void tryStartCameraStreamer() {
		if (mPreviewDisplayCreated) {
			mStreamingStatus = STREAM_STATUS_STARTING;
			Log.d("LiveSupport",
					"Starting Camera Stream. Size:"
							+ streamPreferences.imageSize + ", Resolution:"
							+ CameraUtil.getDefaultSizeForDisplay(streamPreferences.imageSize)
							+ ", Quality:" + streamPreferences.imageQuality);
			mCameraStreamer = new CameraStreamer(streamPreferences,streamPreferences.cameraId,
					streamPreferences.imageSize,
					streamPreferences.imageQuality, mPreviewDisplay,getActivity());
			mCameraStreamer.start();
		} else {
			Log.d("LiveSupport", "Surface not created");
		}

	}

	@Override
	public void onConnected() {
		startServices();
	}

	@Override
	public void onError(LiveSupportException lse) {
		// Any connection error stops the timer and closes the screen.
		resetTimer();
		if(isFragmentAvailable()){
			showErrorMsg();
			getActivity().finish();
		}
		
	}

	private void showErrorMsg() {
		if(isFragmentAvailable()){
			Toast.makeText(getActivity(),R.string.smartcam_connection_unavailable,Toast.LENGTH_SHORT).show();
		}		
	}

	@Override
	public void onDisconnect() {
		resetTimer();
		if(isFragmentAvailable()){
			Toast.makeText(getActivity(),R.string.smartcam_disconnected,Toast.LENGTH_SHORT).show();
			getActivity().finish();
		}
		
	}

	/**
	 * Stops the countdown, shows 00:00 and hides the recording icon.
	 */
	private void resetTimer() {
		sessionTimer.cancel();
		sessionTime.setText("00:00");
		videoIcon.setVisibility(View.INVISIBLE);
	}

	private long getSessionInMin(long millisUntilFinished) {
		return TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished);
	}

	/**
	 * Seconds left after the whole minutes, e.g. 125 s minus 2 × 60 gives 5.
	 */
	private long getSessionInSecs(long millisUntilFinished) {
		return TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished)
				- TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS
						.toMinutes(millisUntilFinished));

	}

	private void setActionBar() {
		ViewGroup actionBarLayout = (ViewGroup) getSherlockActivity()
				.getLayoutInflater().inflate(R.layout.smart_cam_actionbar, null);
		videoIcon = (ImageView) actionBarLayout.findViewById(R.id.video_icon);
		sessionTime = (TextView) actionBarLayout.findViewById(R.id.sessionTime);

		getSherlockActivity().getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSherlockActivity().getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSherlockActivity().getSupportActionBar().setCustomView(actionBarLayout);

	}

	@Override
	public void sendPhotoFrame(Bitmap bmp) {
		PhotoUploadDialog frag = PhotoUploadDialog
				.dialogInstance(PhotoUploadManager.saveByteDataAsFile(bmp));
		frag.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
		frag.setCancelable(true);
		// request code for a photo upload during live streaming
		frag.setTargetFragment(LiveStreamFragment.this,
				LiveSupportConstants.PHOTO_UPLOAD_RESQUEST);
		frag.show(getActivity().getSupportFragmentManager(),
				"PHOTOUPLOAD_DIALOG");

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only OK results are handled; other results leave the stream as it is.
		if (resultCode == Activity.RESULT_OK) {

			// After a photo upload the stream resumes only if it is still running and connected.
			if (requestCode == LiveSupportConstants.PHOTO_UPLOAD_RESQUEST) {
				if (connectionManager.isConnected()
						&& mStreamingStatus == STREAM_STATUS_RUNNING
						&& mCameraStreamer != null) {
					mCameraStreamer.resumeLiveStreaming();
				}
			} else if (requestCode == LiveSupportConstants.SESSION_TIMEOUT_REQUEST) {
				if (mStreamingStatus == STREAM_STATUS_PAUSED
						&& mCameraStreamer != null) {
					if (connectionManager.isConnected()) {
						mStreamingStatus = STREAM_STATUS_RUNNING;
						startTimer();
					} else {
						showErrorMsg();
						if (isFragmentAvailable()) {
							getActivity().finish();
						}
					}

				}
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// This fragment replaces any earlier status callback before connecting, so the connect
		// result reaches it.
		connectionManager = ConnectionManager.getInstance();
        connectionManager.setStatusCallback(this);
        connectionManager.connectToSocket();
	}
	
	private class ScreenOrientationListener extends OrientationEventListener {

		public ScreenOrientationListener(Context context) {
			super(context);
		}

		@Override
		public void onOrientationChanged(int orientation) {
			// Unknown readings, e.g. a device lying flat, are skipped.
			if (orientation == ORIENTATION_UNKNOWN)
				return;
			mOrientation = PhotoUploadManager.roundOrientation(orientation,
					mOrientation);
			int degree = PhotoUploadManager.getDisplayOrientation(mOrientation);
			// The streamer gets the display angle after the per-device mapping in
			// getRotationAngle.
			if(mCameraStreamer!=null){
				mCameraStreamer.onOrientationChanged(getRotationAngle(degree, isTablet(getActivity())));
			}
		}
	}
	
	private boolean isTablet(Context context) {
	    // Large and extra-large screen layouts count as tablets.
	    return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
	
	/**
	 * Maps the display angle for the streamer. Tablets swap 90 and 270 and keep 0 and 180. Phones
	 * swap 0 and 180 and keep 90 and 270, e.g. 0 on a phone gives 180. Any other value gives 0.
	 */
	private int getRotationAngle(int degrees,boolean isTablet) {
		int ret=0;
		if(isTablet)
		{
			switch (degrees) {
			case ROTATION_0:
				ret=ROTATION_0;
				break;
			case ROTATION_90:
				ret=ROTATION_270;
				break;
			case ROTATION_180:
				ret=ROTATION_180;
				break;
			case ROTATION_270:
				ret=ROTATION_90;
				break;
			}
		}
		else
		{
			switch (degrees) {
			case ROTATION_0:
				ret=ROTATION_180;
				break;
			case ROTATION_90:
				ret=ROTATION_90;
				break;
			case ROTATION_180:
				ret=ROTATION_0;
				break;
			case ROTATION_270:
				ret=ROTATION_270;
			break;
			}
		}
		return ret;
	}

}
