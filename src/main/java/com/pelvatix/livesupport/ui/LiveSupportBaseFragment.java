package com.pelvatix.livesupport.ui;

import android.os.Bundle;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.pelvatix.android.analytics.Track;
import com.pelvatix.livesupport.exception.LiveSupportException;
import com.pelvatix.livesupport.io.ConnectionManager;
import com.pelvatix.livesupport.io.ConnectionStatusCallback;
import com.pelvatix.oxygen.R;

/**
 * Base class for all Livesupport feature fragments.
 * 
 * @see {@link LiveSupportMainFragment}
 * @see {@link LiveSupportLoadingFragment}
 * @see {@link LiveVideoWarningFragment}
 */
public abstract class LiveSupportBaseFragment extends SherlockFragment
		implements ConnectionStatusCallback {

	ConnectionManager connectionManager = null;

	private String eventName;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		connectionManager = ConnectionManager.getInstance();
		connectionManager.setStatusCallback(this);
	}

	/**
	 * Callback issued when any {@link LiveSupportException} exception occurs
	 * during the livesupport session.
	 * 
	 * @param exception
	 *            An instance of {@link LiveSupportException} exception
	 */
	@Override
	public void onError(LiveSupportException exception) {
		Track.error("LIVESUPPORT", exception);

		if (isFragmentAvailable()) {
			Toast.makeText(getActivity(),
					R.string.smartcam_connection_unavailable, Toast.LENGTH_SHORT)
					.show();
			getActivity().finish();
		}
	}

	/**
	 * Callback issued when server disconnects from android device.
	 */
	@Override
	public void onDisconnect() {

		Track.event("LIVESUPPORT",
				"Livesupport_Main_screen",
				"Livesupport_On_Disconnect",
				"Recieved Disconnect Event.");

		if (isFragmentAvailable()) {
			Toast.makeText(getActivity(), getErrorMsg(), Toast.LENGTH_SHORT)
					.show();
			getActivity().finish();
		}
	}

	protected boolean isFragmentAvailable() {
		return getActivity() != null && !getActivity().isFinishing()
				&& !isDetached() && isAdded();
	}

	/**
	 * Called whenever a call back is received from server device
	 * 
	 * @param event
	 *            A message describing an event
	 */
	@Override
	public void setErrorMsg(String event) {
		this.eventName = event;
	}

	private String getErrorMsg() {
		String errorMessage = null;
		if (eventName != null && eventName.equals("108")) {
			errorMessage = getActivity().getString(
					R.string.smartcam_already_exist);

		} else {
			errorMessage = getActivity().getString(
					R.string.smartcam_disconnected);
		}
		return errorMessage;
	}
}
