/*
 * Runs the session check and connection step of live support. init runs on every onStart: it stops
 * if the device has no camera; if the arguments have no socket URL it asks TaskManager to sync the
 * notification inbox and waits for taskListener. Otherwise, or once that sync succeeds,
 * continueToSmartCam reads the session values from the arguments or the stored inbox record. It
 * rejects sessions older than VALID_SESSION_DURATION minutes, then connects through the shared
 * ConnectionManager. onConnected asks the host LiveSupportMainActivity to swap in the main
 * fragment.
 */
package com.pelvatix.livesupport.ui;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvatix.activeandroid.query.Select;
import com.pelvatix.android.analytics.Track;
import com.pelvatix.jibe.TaskManager;
import com.pelvatix.jibe.TaskStatusListener;
import com.pelvatix.notifications.model.NotificationInbox;
import com.pelvatix.oxygen.R;
import com.pelvatix.thebe.util.AppTaskContract;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * This class is responsible for establishing communication between server and
 * android device.
 * 
 */
public class LiveSupportLoadingFragment extends LiveSupportBaseFragment {

	private static final String CLASSTAG = LiveSupportLoadingFragment.class
			.getSimpleName();
	private TextView statusTextview;
	private ProgressBar progressBar;
	/**
	 * Age limit in minutes, compared against the whole minutes between now and the session start
	 * time.
	 */
	private static final long VALID_SESSION_DURATION = 20;

	/**
	 * Gets the result of the inbox sync requested in init: cancel or error closes the host
	 * activity, and success goes on to the connection step. On success it unregisters itself so
	 * that a later sync does not start a second connection.
	 */
	TaskStatusListener taskListener = new TaskStatusListener() {

		@Override
		public void onCanceled(Bundle bundle) {
			if (isFragmentAvailable()) {
				getActivity().finish();
			}
		}

		@Override
		public void onSuccess(Bundle bundle) {
			continueToSmartCam();
			TaskManager.unregisterListener(LiveSupportLoadingFragment.this.taskListener);
		}

		@Override
		public void onError(Bundle bundle, Exception e) {
			if (isFragmentAvailable()) {
				getActivity().finish();
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.smart_cam_loading, null);
		statusTextview = (TextView) v.findViewById(R.id.connectiontxt);
		progressBar = (ProgressBar) v.findViewById(R.id.progress);
		return v;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Runs on every start, so coming back to this fragment repeats the feature check and may
		// request another sync or connection.
		init();
	}

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		// Registered on attach so the sync result requested later in init reaches this fragment;
		// onDetach removes it again.
		TaskManager.registerListener(AppTaskContract.TASK_SYNC_NOTIFICATION_INBOX, taskListener);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		TaskManager.unregisterListener(taskListener);
	}

	public void init() {

		if (!isFeatureSupported()) {
			statusTextview
					.setText("Sorry, this feature is not supported on your device.");
			progressBar.setVisibility(View.GONE);
		} else {
			statusTextview.setText("Connecting to Smartcam Server...");

			final String socketUrl = getArguments().getString(
					"SMART_CAM_SOCKET_URL");
			// With no URL in the arguments, connection waits for the inbox sync;
			// taskListener.onSuccess then calls continueToSmartCam, which reads the synced record.
			if (TextUtils.isEmpty(socketUrl)) {
				TaskManager.requestTaskExecution(getActivity(),
						AppTaskContract.TASK_SYNC_NOTIFICATION_INBOX);
			} else {
				continueToSmartCam();
			}
		}
	}

	private void continueToSmartCam() {
		final String notificationId = getArguments().getString(
				"SMART_CAM_NOTIFICATION_ID");
		String socketUrl = getArguments().getString(
				"SMART_CAM_SOCKET_URL");
		long sessionInitDate = getArguments().getLong(
				"SMART_CAM_SESSION_START_TIME");
		String secPhrase = getArguments().getString(
				"SMART_CAM_SEC_PHRASE");

		// The inbox is read only when the URL is missing but a notification id exists. The
		// record's data, date and httpurl fields supply the socket URL, start time and security
		// phrase.
		if (TextUtils.isEmpty(socketUrl) && !TextUtils.isEmpty(notificationId)) {

			// Quotes are doubled so the id stays inside the SQL string literal
			final NotificationInbox notificationItem = new Select()
					.from(NotificationInbox.class)
					.where("notificationID = '"
							+ notificationId.replace("'", "''") + "'").executeSingle();

			if (notificationItem != null) {
				socketUrl = notificationItem.data;
				sessionInitDate = notificationItem.date;
				secPhrase = notificationItem.httpurl;
			} else if (isFragmentAvailable()) {
				Toast.makeText(getActivity(),
						R.string.smartcam_invalid_notification,
						Toast.LENGTH_LONG).show();
			}
		}

		if (socketUrl != null) {
			if (!isSessionExpired(sessionInitDate)) {

				// The token is joined with "&", so the URL must already carry a query string;
				// "?id=1" with phrase "abc" becomes "?id=1&token=abc".
				socketUrl = socketUrl + "&token=" + secPhrase;

				connectToServer(socketUrl);
			} else if (isFragmentAvailable()) {
				Toast.makeText(getActivity(), R.string.smartcam_session_expired,
						Toast.LENGTH_SHORT).show();
				getActivity().finish();
			}

		} else if (isFragmentAvailable()) {
			Toast.makeText(getActivity(), R.string.smartcam_unable_to_connect,
					Toast.LENGTH_SHORT).show();
			getActivity().finish();
		}
	}

	/**
	 * calculates time difference between current and livesupport request time.
	 * 
	 * @return true if live support request was made more than 20 minutes ago
	 *         or has no start time, else returns false
	 */
	private boolean isSessionExpired(long sessionInitDate) {
		// Starts as expired, so a start time of 0 (no value given) is always treated as expired.
		boolean isSessionExpired = true;

		if (sessionInitDate != 0) {
			Calendar calendar = Calendar.getInstance(TimeZone
					.getTimeZone("UTC"));
			// getTimeInMillis is epoch milliseconds whatever the zone. toMinutes truncates, so 20
			// min 59 s gives 20 and is still valid, while 21 min is expired. A start time of -1
			// gives a huge difference and counts as expired, and a future start time gives a
			// negative difference and counts as valid.
			long diff = calendar.getTimeInMillis() - sessionInitDate;
			if (TimeUnit.MILLISECONDS.toMinutes(diff) <= VALID_SESSION_DURATION) {
				isSessionExpired = false;
			}
		}
		return isSessionExpired;
	}

	/**
	 * connects to server using web socket.
	 * 
	 * @param socketUrl
	 *            server url
	 */
	private void connectToServer(final String socketUrl) {

		if (!TextUtils.isEmpty(socketUrl)) {
			connectionManager.setSocketUrl(socketUrl);
			// Points the shared manager's callback back at this fragment just before connecting.
			// Each base fragment registers itself in onCreate, so another one may have replaced
			// it.
			connectionManager.setStatusCallback(this);
			connectionManager.connectToSocket();
		}
	}

	/**
	 * Callback sent when android device is successfully connected to server
	 * using web socket.
	 */
	@Override
	public void onConnected() {
		// Assumes the host is LiveSupportMainActivity; replaceFragment swaps in
		// LiveSupportMainFragment.
		if (isFragmentAvailable()) {
			((LiveSupportMainActivity) getActivity()).replaceFragment();
		}
		Track.event("LIVESUPPORT",
				"Livesupport_Main_screen",
				"Livesupport_Session_Start",
				"Connection_success");
	}

	private boolean isFeatureSupported() {
		// FEATURE_CAMERA is the back-facing camera feature, so a device with only a front camera
		// is reported as unsupported.
		return getActivity().getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_CAMERA);
	}

}
