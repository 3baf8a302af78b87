/*
 * Shown after a streaming session times out, this dialog lets the user resume the camera preview
 * or stop. Cancel dismisses the dialog and finishes the target fragment's activity. Resume calls
 * resumePreview on the streamer passed to the constructor, reports RESULT_OK to the target
 * fragment and dismisses. With the no-argument constructor the streamer is null, and the resume
 * button does nothing.
 */
package com.pelvatix.livesupport.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.pelvatix.android.analytics.Track;
import com.pelvatix.livesupport.camera.CameraStreamer;
import com.pelvatix.oxygen.R;

/**
 * Lint is silenced for the constructor that takes a CameraStreamer.
 */
@SuppressLint("ValidFragment")
public class SessionTimeOutDialog extends SherlockDialogFragment implements OnClickListener {

	private Button resumeBtn, cancelBtn;
	private CameraStreamer streamer;
	
	public SessionTimeOutDialog() {
	}
	
	public SessionTimeOutDialog(CameraStreamer mCameraStreamer) {
		streamer = mCameraStreamer; 
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return super.onCreateDialog(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.session_timeout, null);
		resumeBtn = (Button)view.findViewById(R.id.resume_video);
		cancelBtn = (Button)view.findViewById(R.id.btnCancel);
		resumeBtn.setOnClickListener(this);
		cancelBtn.setOnClickListener(this);
		return  view;
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		// The dialog is dismissed before the activity is finished; the event is tracked whether or
		// not the target was usable.
		case R.id.btnCancel:
			dismiss();
			if (isFragmentAvailable()){
				getTargetFragment().getActivity().finish();
			}
			Track.event("LIVESUPPORT",  "Livesupport_LiveStreaming_screen", "Livesupport_stop_after_timeout_click", null);
			break;
		case R.id.resume_video:
			// With no streamer, the click is ignored and the dialog stays open.
			if(streamer != null) {
				streamer.resumePreview();
				if (isFragmentAvailable()){
					getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
				}
				Track.event("LIVESUPPORT",  "Livesupport_LiveStreaming_screen", "Livesupport_Resume_after_timeout_click", null);
				dismiss();
			}
			break;
		
		}
	}
	
	/**
	 * True only when the target's activity exists and is not finishing, and the target is added
	 * and not detached.
	 */
	private boolean isFragmentAvailable() {
		return  getTargetFragment().getActivity() != null && !getTargetFragment().getActivity().isFinishing() 
				&& !getTargetFragment().isDetached() && getTargetFragment().isAdded();
	}

}
