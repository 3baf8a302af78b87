/*
 * Hosts MessageFragement and requests a voicemail sync task for Constants.selectedTN each time the
 * activity resumes. syncStatus is registered in onCreate and unregistered in onDestroy. It clears
 * mSyncInProgress when the task succeeds or fails, and finishes the activity if the task is
 * canceled. isSyncInProgress exposes the flag to callers.
 */
package com.pelvatix.fios.voice.ui;

import android.net.Uri;
import android.os.Bundle;

import com.pelvatix.fios.voice.Constants;
import com.pelvatix.fios.voice.FDVService;
import com.pelvatix.jibe.TaskManager;
import com.pelvatix.jibe.TaskStatusListener;
import com.pelvatix.oxygen.R;
import com.pelvatix.thebe.activity.AppBaseActivity;

public class VoiceMailActivity extends AppBaseActivity {

	private boolean mSyncInProgress = false;

	TaskStatusListener syncStatus = new TaskStatusListener() {
		@Override
		public void onSuccess(Bundle data) {
			mSyncInProgress = false;
		}

		@Override
		public void onError(Bundle data, Exception ex) {
			mSyncInProgress = false;
		}

		@Override
		public void onCanceled(Bundle data) {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fdv_vm_activity);

		// The fragment goes into the fragholder container defined by the fdv_vm_activity layout.
		MessageFragement fragment = new MessageFragement();
		getSupportFragmentManager().beginTransaction()
				.replace(com.pelvatix.sso.R.id.fragholder, fragment).commit();
		TaskManager.registerListener(FDVService.TASK_SYNC_VOICEMAIL,
				syncStatus);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, including each return from another screen, so a new sync is
		// requested each time.
		startSync();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		TaskManager.unregisterListener(syncStatus);
	}

	protected void startSync() {
		// The selected number travels to the task as the FDV_SELECTED_TN query parameter on the
		// task URI.
		Uri voicemailUri = FDVService.TASK_SYNC_VOICEMAIL.buildUpon()
				.appendQueryParameter("FDV_SELECTED_TN", Constants.selectedTN)
				.build();
		TaskManager.requestTaskExecution(VoiceMailActivity.this, voicemailUri);
		// Set after the request is made; only syncStatus's success or error callbacks clear it.
		mSyncInProgress = true;
	}

	public boolean isSyncInProgress() {
		return mSyncInProgress;
	}

}
