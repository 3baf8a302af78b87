package com.pelvatix.fios.voice.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.pelvatix.activeandroid.content.ContentProvider;
import com.pelvatix.android.analytics.Track;
import com.pelvatix.fios.voice.Constants;
import com.pelvatix.fios.voice.FDVService;
import com.pelvatix.fios.voice.FDVUtils;
import com.pelvatix.fios.voice.exceptions.FDVBlockedCallerListException;
import com.pelvatix.fios.voice.exceptions.FDVException;
import com.pelvatix.fios.voice.exceptions.FDVMessageDownloadException;
import com.pelvatix.fios.voice.exceptions.FDVMessageSyncException;
import com.pelvatix.fios.voice.exceptions.FDVProfileException;
import com.pelvatix.fios.voice.exceptions.VoiceMailNotInitializedException;
import com.pelvatix.fios.voice.models.Message;
import com.pelvatix.fios.voice.models.SyncAction;
import com.pelvatix.fios.voice.models.Telephone;
import com.pelvatix.fios.voice.models.User;
import com.pelvatix.fios.voice.tasks.IncomingCallBlockUnit;
import com.pelvatix.fios.voice.tasks.MessageSyncUnit;
import com.pelvatix.fios.voice.ui.voicemailplayer.VoiceMailPlayer;
import com.pelvatix.jibe.TaskManager;
import com.pelvatix.jibe.TaskStatusListener;
import com.pelvatix.oxygen.R;
import com.pelvatix.util.AsyncWorker;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

/**
 * The Class MessageFragement. Provides a central usage point for user to view
 * and access their Voicemails, both played and unplayed. The data comes from
 * the sqlite database
 */
public class MessageFragement extends FDVListFragment {

	/**
	 * Error code for a voicemail box that is in use
	 */
	private static final long ERR_VOICEMAIL_BOX_IN_USE = 1147L;

	/**
	 * Logging tag
	 */
	private static final String TAG = "MessageFragement";

	/**
	 * Unique ID assigned to voicemail loader
	 */
	private static final int VOICEMAIL_LOADER_ID = 1605;

	/**
	 * Drawable for play/pause button in the list view item
	 */
	private Drawable listPlayDrawable, listPauseDrawable;

	/**
	 * Unique message ID of the message currently selected from the list view
	 */
	private String selectedMsgId = "";

	/**
	 * AudioManager instance to play/pause in device audio of build-in speaker
	 * or phone speaker
	 */
	private AudioManager mAudioManager = null;

	/**
	 * Original Audio state of speaker
	 */
	private boolean originalSpeakerState = false;

	/**
	 * Original audio mode of the device
	 */
	private int originalAudioMode = AudioManager.MODE_NORMAL;

	/**
	 * Speaker state of the device before the start of voicemail playback
	 */
	private boolean deviceSpeakerState = false;

	/**
	 * Audio mode of speaker before the start of voicemail playback
	 */
	private int deviceAudioMode = AudioManager.MODE_NORMAL;

	/**
	 * Sensor manager to receive proximity sensor events
	 */
	private SensorManager mSensorManager = null;

	/**
	 * Power manager used to create the wake lock
	 */
	private PowerManager mPowerManager = null;

	/**
	 * Proximity wake lock
	 */
	private static PowerManager.WakeLock mDimlock = null;

	/**
	 * Indicates whether wakelock is active or not
	 */
	private boolean isWakeLockActive = false;

	/**
	 * Wake lock mode (proximity screen off)
	 */
	private final int PROXIMITY_LOCK = 32;

	/**
	 * Adapter to add content to list view from cursor
	 */
	private VoiceMailAdapter voicemailAdapter;

	/**
	 * Voicemail player displayed at the bottom
	 */
	private VoiceMailPlayer voicemailPlayer = null;

	/**
	 * Downloading message ID to keep track of message getting downloaded from
	 * the server
	 */
	private String downloadingMessageId = "";

	/**
	 * Checked items from listview to keep track of message selected for
	 * deletion
	 */
	private ArrayList<String> checkedMessages = new ArrayList<String>();

	/**
	 * Downloading messages to keep track of messages to be displayed for
	 * progress update
	 */
	private ArrayList<String> downloadingMessages = new ArrayList<String>();

	/**
	 * Flag to keep track of voicemail playback status
	 */
	private boolean isFinishedPlayback = false;

	/**
	 * Telephony manager to get the status of telecome services and phone state
	 * listener
	 */
	private TelephonyManager telephonyMgr = null;

	/**
	 * Failed synch status flag to process the failed synch response
	 */
	private boolean errorOnSync = false;

	/**
	 * Failed synch status message to show in empty list view
	 */
	private String sycnDisplayError = "";

	/**
	 * Flag to keep track of syncing with device audio
	 */
	private boolean isDeviceAudioPaused = false;

	/**
	 * Alert box for confirmation dialog for voicemail deletion
	 */
	private AlertDialog confirmDialog;

	/**
	 * Text view shown when the list is empty
	 */
	TextView emptyView;

	/**
	 * Sync task listener to update UI for the voicemail sync task
	 */
	TaskStatusListener syncStatus = new TaskStatusListener() {
		@Override
		public void onStarted(Bundle bundle) {
			// Reset error status
			errorOnSync = false;
			sycnDisplayError = "";
			showProcessing();
			super.onStarted(bundle);
		}

		/**
		 * Task finished successfully listener to update UI during task success
		 */
		@Override
		public void onSuccess(Bundle bundle) {
			errorOnSync = false;
			sycnDisplayError = "";
			Track.event("FDV", "FDV_ActionBar", "FDV_Voicemail_List", "");
		}

		/**
		 * Task finished with error listener to update UI during task error or
		 * failure
		 */
		@Override
		public void onError(Bundle bundle, Exception error) {
			if (error instanceof FDVProfileException
					|| error instanceof FDVMessageSyncException
					|| error instanceof VoiceMailNotInitializedException) {
				sycnDisplayError = ((FDVException) error).displayError;
				errorOnSync = true;
				showError(sycnDisplayError);
			} else if (error instanceof FDVBlockedCallerListException) {
			}
			restartLoader();
		}

		/**
		 * Task finished listener to update UI during task error, failure or
		 * success
		 */
		@Override
		public void onFinished(Bundle bundle) {
			String taskUri = bundle
					.getString("com.pelvatix.jibe.EXTRA_TASK_URI");
			String fdvSelectedTn = Uri.parse(taskUri).getQueryParameter(
					"FDV_SELECTED_TN");
			if (Constants.selectedTN != null
					&& (null == fdvSelectedTn
							|| fdvSelectedTn.equalsIgnoreCase("null") || Constants.selectedTN
								.equalsIgnoreCase(fdvSelectedTn))) {
				hideProgress();
				// refresh TN list
				loadUserTNs();
				// restart loader
				restartLoader();
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		title = "Voicemail";
		return inflater.inflate(R.layout.fdv_messages_fragment, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		list = (ListView) view.findViewById(android.R.id.list);
		list.setEmptyView(emptyView);
		list.setItemsCanFocus(true);

		voicemailAdapter = new VoiceMailAdapter();
		list.setAdapter(voicemailAdapter);
		emptyView = (TextView) view.findViewById(R.id.emptyview);
		emptyView.setText(R.string.processing_voicemail);
		list.setEmptyView(emptyView);

		voicemailPlayer = (VoiceMailPlayer) view
				.findViewById(R.id.player_toolbar);
		voicemailPlayer.setOnFinishedPlayback(mOnFinishedPlayback);
		voicemailPlayer.mPlayPauseButton.setOnClickListener(mOnPlay);
		btnSpeaker = (ImageView) voicemailPlayer.findViewById(R.id.speaker);
		btnSpeaker.setOnClickListener(speakerListener);

		initVMAccessories();

		getDrawables();

		if (isSyncInProgress()) {
			showProgress();
		}

		getActivity().getSupportLoaderManager().initLoader(
				VOICEMAIL_LOADER_ID, null, this);
	}

	private void initVMAccessories() {
		mSensorManager = (SensorManager) getActivity().getSystemService(
				Context.SENSOR_SERVICE);
		mPowerManager = (PowerManager) getActivity().getSystemService(
				Context.POWER_SERVICE);
		mDimlock = mPowerManager.newWakeLock(PROXIMITY_LOCK, TAG);
		telephonyMgr = (TelephonyManager) getActivity().getSystemService(
				Context.TELEPHONY_SERVICE);

		getSpeakerState();
		attachProximityListener();
		registerPhoneStateListener();
	}

	private void getDrawables() {
		listPlayDrawable = getActivity().getResources().getDrawable(
				R.drawable.icon_play_list);
		listPauseDrawable = getActivity().getResources().getDrawable(
				R.drawable.icon_pause_list);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// load cursor data
		user = User.getUser();
		telephones = Telephone.getTelephoneList();

		if (Constants.selectedTN == null && telephones.size() > 0) {
			// if no tn is selected, choose first tn as a fallback
			Constants.selectedTN = telephones.get(0).BillingNumber;
		}
		String selection = "calledTN=?";
		String[] selectionArgs = {Constants.selectedTN};
		if (null == Constants.selectedTN) {
			selectionArgs[0] = "";
		}
		String sortOrder = "timestamp desc";
		Uri uri = ContentProvider.createUri(Message.class, null);
		return new CursorLoader(getActivity(), uri, null, selection,
				selectionArgs, sortOrder);
	}

	/**
	 * Runnable to show the empty list message
	 */
	Runnable showEmptyText = new Runnable() {
		/**
		 * Shows the empty list message depending on whether the TN has a
		 * voicemail box
		 */
		@Override
		public void run() {

			if (!isSyncInProgress()) {
				if (hasVoicemail(Constants.selectedTN)) {
					emptyView.setText(R.string.vm_log_empty);
					list.setEmptyView(emptyView);
					showVMPlayer(false);
				} else {
					emptyView.setText(R.string.no_voicemail_box);
					list.setEmptyView(emptyView);
					showVMPlayer(false);
				}
			}
		}
	};

	/**
	 * Runnable to show error message for problems in voicemail synchronization
	 */
	Runnable showErrorText = new Runnable() {
		/*
		 * (non-Javadoc)
		 * @see java.lang.Runnable#run()
		 */
		@Override
		public void run() {
			if (!isSyncInProgress()) {
				emptyView.setText(sycnDisplayError);
				list.setEmptyView(emptyView);
				showVMPlayer(false);
			}
		}
	};

	@Override
	public void onLoadFinished(Loader<Cursor> loder, Cursor cursor) {
		super.onLoadFinished(loder, cursor);
		if (isAttached()) {
			if (errorOnSync) {
				getActivity().runOnUiThread(showErrorText);
			} else if (cursor.getCount() == 0) {
				getActivity().runOnUiThread(showEmptyText);
			} else {
				getActivity().runOnUiThread(showVMPlayer);
			}

			voicemailAdapter.swapCursor(cursor);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		if (isAttached())
			voicemailAdapter.swapCursor(null);
	}

	@Override
	public void restartLoader() {
		super.restartLoader();
		if (isAttached()) {
			getLoaderManager().restartLoader(VOICEMAIL_LOADER_ID, null, this);
		}
	}

	@Override
	public void resetLoader() {
		super.resetLoader();
		if (isAttached()) {
			voicemailAdapter.swapCursor(null);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stop playback when screen turns off or when Activity is not visible
		// while the proximity is off
		if (!isWakeLockActive) {
			resetSpeaker();
			pauseVoiceMail();
			releaseWakeLock();
			releaseProximityListener();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		resetPlayer();
		releaseProximityListener();
		unRegisterPhoneStateListener();
	}

	@Override
	public void onResume() {
		super.onResume();
		turnOffDeviceSpeaker();
		attachProximityListener();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// refresh the list when returning from the detail screen
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == Constants.FDV_REQUEST_CODE_LAUNCH_DETAIL_FRAGMENT
				&& resultCode == Constants.FDV_RESULT_CODE_REFRESH_SCREEN) {
			restartLoader();
		}
	}

	@Override
	protected void startSync() {
		if (isAttached()) {
			showProgress();
			((VoiceMailActivity) getActivity()).startSync();
		}
	}

	private boolean isSyncInProgress() {
		return isAttached() ? ((VoiceMailActivity) getActivity())
				.isSyncInProgress() : false;
	}

	/**
	 * Showing processing message with progress bar
	 */
	private void showProcessing() {
		showProgress();
		emptyView.setText(R.string.processing_voicemail);
		list.setEmptyView(emptyView);
	}

	/* AUDIO ROUTER CODE */

	/**
	 * Speaker image button to change the voicemail playback speaker mode like
	 * turn ON/OFF the speaker during voicemail playback
	 */
	private ImageView btnSpeaker;

	/**
	 * Speaker mode listener to to change the voicemail playback speaker mode
	 * like turn ON/OFF the speaker during voicemail playback
	 */
	private android.view.View.OnClickListener speakerListener = new android.view.View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (isAttached()) {
				if (mAudioManager == null) {
					mAudioManager = (AudioManager) getActivity()
							.getSystemService(Context.AUDIO_SERVICE);
				}
				if (mAudioManager.isSpeakerphoneOn()) {
					turnOffDeviceSpeaker();
				} else {
					turnONDeviceSpeaker();
				}
			}
		}
	};

	/**
	 * Reads the audio state of the phone and updates the speaker button
	 */
	private void getSpeakerState() {
		if (isAttached()) {
			if (mAudioManager == null) {
				mAudioManager = (AudioManager) getActivity().getSystemService(
						Context.AUDIO_SERVICE);
			}
			if (mAudioManager.isSpeakerphoneOn()) {
				originalSpeakerState = true;
				deviceSpeakerState = true;
				originalAudioMode = mAudioManager.getMode();
				deviceAudioMode = originalAudioMode;
				btnSpeaker.setImageResource(R.drawable.icon_speaker_on);
			} else {
				originalSpeakerState = false;
				deviceSpeakerState = false;
				originalAudioMode = mAudioManager.getMode();
				deviceAudioMode = originalAudioMode;
				btnSpeaker.setImageResource(R.drawable.icon_speaker_off);
			}
		}
	}

	/**
	 * Turns on the speaker
	 */
	private void turnONDeviceSpeaker() {
		enableInCallMode(false);
	}

	/**
	 * Turns off the speaker
	 */
	private void turnOffDeviceSpeaker() {
		enableInCallMode(true);
	}

	/**
	 * Resets speaker settings and audio mode to their original state
	 */
	private void resetSpeaker() {
		if (isAttached()) {
			if (mAudioManager == null) {
				mAudioManager = (AudioManager) getActivity().getSystemService(
						Context.AUDIO_SERVICE);
			}
			mAudioManager.setSpeakerphoneOn(originalSpeakerState);
			mAudioManager.setMode(originalAudioMode);
		}
	}

	/**
	 * Resets speaker settings and audio mode to the device state
	 */
	private void resetDeviceState() {
		if (isAttached()) {
			if (mAudioManager == null) {
				mAudioManager = (AudioManager) getActivity().getSystemService(
						Context.AUDIO_SERVICE);
			}
			mAudioManager.setSpeakerphoneOn(deviceSpeakerState);
			mAudioManager.setMode(deviceAudioMode);
		}
	}

	/**
	 * Switches AudioManager between ear piece (in communication mode) and
	 * speaker phone (normal mode)
	 * 
	 * @param incall
	 *            the incall flag
	 */
	private void enableInCallMode(boolean incall) {
		if (isAttached()) {
			if (mAudioManager == null) {
				mAudioManager = (AudioManager) getActivity().getSystemService(
						Context.AUDIO_SERVICE);
			}

			if (incall) {
				// if incall set audio manager to ear piece
				mAudioManager.setSpeakerphoneOn(false);
				mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
				btnSpeaker.setImageResource(R.drawable.icon_speaker_off);
				Track.event("FDV", "VoiceMails",
						"FDV_Voicemail_SpeakerToggle", "Speaker Off");
			} else {
				// if not incall set audio manager to speaker phone
				mAudioManager.setSpeakerphoneOn(true);
				mAudioManager.setMode(AudioManager.MODE_NORMAL);
				btnSpeaker.setImageResource(R.drawable.icon_speaker_on);
				Track.event("FDV", "VoiceMails",
						"FDV_Voicemail_SpeakerToggle", "Speaker On");
			}
		}
	}

	/**
	 * Requests the download of a message from the server
	 * 
	 * @param messageId
	 *            the MesssageId
	 * @param tn
	 *            the Telephone number
	 */
	private void downloadVoiceMail(String messageId, String tn) {
		if (isAttached()) {
			Uri voicemailDownloadUri = FDVService.TASK_DOWNLOAD_VOICEMAIL
					.buildUpon()
					.appendQueryParameter("VM_DOWNLOAD_URI_DATA_MESSAGE_ID",
							messageId)
					.appendQueryParameter("VM_DOWNLOAD_URI_DATA_TN", tn)
					.build();
			TaskManager.requestTaskExecution(getActivity(),
					voicemailDownloadUri);
			downloadingMessageId = messageId;
		}
	}

	/**
	 * Implementation of download status listener using task
	 * 
	 * @see TaskStatusListener to update the status of task
	 */
	TaskStatusListener downloadstatus = new TaskStatusListener() {

		@Override
		public void onStarted(Bundle bundle) {
		}

		@Override
		public void onSuccess(Bundle bundle) {
			String taskUri = bundle
					.getString("com.pelvatix.jibe.EXTRA_TASK_URI");
			if (null != taskUri) {
				String downloadingMsgId = Uri.parse(taskUri).getQueryParameter(
						"VM_DOWNLOAD_URI_DATA_MESSAGE_ID");
				if (downloadingMessages.contains(downloadingMsgId)) {
					downloadingMessages.remove(downloadingMsgId);
				}
			}
			new PlaybackTask().execute();
		}

		@Override
		public void onError(Bundle bundle, Exception error) {
			String taskUri = bundle
					.getString("com.pelvatix.jibe.EXTRA_TASK_URI");
			if (null != taskUri) {
				String downloadingMsgId = Uri.parse(taskUri).getQueryParameter(
						"VM_DOWNLOAD_URI_DATA_MESSAGE_ID");
				if (downloadingMessages.contains(downloadingMsgId)) {
					downloadingMessages.remove(downloadingMsgId);
				}
			}
			if (error instanceof FDVMessageDownloadException) {
				showError(((FDVMessageDownloadException) error).displayError);
			}
			voicemailPlayer.hideProgress();
			restartLoader();
		}
	};

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		TaskManager.registerListener(FDVService.TASK_SYNC_VOICEMAIL,
				syncStatus);
		TaskManager.registerListener(FDVService.TASK_DOWNLOAD_VOICEMAIL,
				downloadstatus);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		TaskManager.unregisterListener(syncStatus);
		TaskManager.unregisterListener(downloadstatus);
	}

	@Override
	protected void deleteSelectedItems() {
		deleteItems();
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelvatix.fios.voice.ui.FDVListFragment#refreshItems()
	 * @see TaskManager
	 */
	@Override
	protected void refreshItems() {
		TaskManager.resetLastRunTime((VoiceMailActivity) getActivity(),
				MessageSyncUnit.class, Constants.selectedTN);
		TaskManager.resetLastRunTime((VoiceMailActivity) getActivity(),
				IncomingCallBlockUnit.class, Constants.selectedTN);
		Track.event("FDV", "FDV_ActionBar", "FDV_Voicemail_List_Refresh", "");
		startSync();
	}

	@Override
	protected boolean isFragmentVisible() {
		return true;
	}

	@Override
	protected void clearSelection() {
		checkedMessages.clear();
		restartLoader();
	}

	@Override
	protected boolean areItemsSelected() {
		return checkedMessages.size() > 0;
	}

	@Override
	protected int getSelectedItemCount() {
		return checkedMessages.size();
	}

	/**
	 * Resets the playback and hides the player's progress
	 */
	private void resetPlayer() {
		if (voicemailPlayer != null) {
			voicemailPlayer.hideProgress();
			voicemailPlayer.resetPlayer();
		}
	}

	/**
	 * Pauses the audio playback of voicemail
	 */
	private void pauseVoiceMail() {
		if (voicemailPlayer.isPlaying()) {
			voicemailPlayer.pause();
			voicemailPlayer.showPlayButton();
			releaseWakeLock();
			if (isDeviceAudioPaused) {
				resumeDeviceAudio();
			}
		}
	}

	/**
	 * Plays the audio playback of voicemail
	 */
	private void playVoiceMail() {
		if (!voicemailPlayer.isPlaying()) {
			pauseDeviceAudio();
			voicemailPlayer.resume();
			voicemailPlayer.showPauseButton();
			acquireWakeLock();
		}
	}

	/**
	 * Pauses music playing on the device
	 */
	private void pauseDeviceAudio() {
		String MUSIC_SERVICE_COMMAND = "com.android.music.musicservicecommand";
		AudioManager mAudioManager = (AudioManager) getActivity()
				.getSystemService(Context.AUDIO_SERVICE);
		if (mAudioManager.isMusicActive()) {
			Intent i = new Intent(MUSIC_SERVICE_COMMAND);
			i.putExtra("command", "pause");
			getActivity().sendBroadcast(i);
			isDeviceAudioPaused = true;
		}
	}

	/**
	 * Resumes music playing on the device
	 */
	private void resumeDeviceAudio() {
		String MUSIC_SERVICE_COMMAND = "com.android.music.musicservicecommand";
		AudioManager audioManager = (AudioManager) getActivity()
				.getSystemService(Context.AUDIO_SERVICE);
		Intent i = new Intent(MUSIC_SERVICE_COMMAND);
		i.putExtra("command", "play");
		getActivity().sendBroadcast(i);
		isDeviceAudioPaused = false;
	}

	/**
	 * Delete the selected messages from the list
	 */
	public void deleteItems() {
		showConfirmationDialog();
	}

	/**
	 * Class to delete multiple messages selected by the user from list Items
	 * 
	 * @see AsyncWorker to delete items in background
	 */
	private class DeleteMessagessTask extends AsyncWorker {
		ArrayList<String> itemSelected = new ArrayList<String>();
		ArrayList<String> messagesToDelete = new ArrayList<String>(checkedMessages);

		@Override
		protected void doInBackground() throws Exception {
			for (String messageId : messagesToDelete) {
				itemSelected.add(messageId);
				Message item = Message.getSingleMessage(
						"messageID=?", messageId);
				SyncAction
						.createAndAdd(
								item,
								SyncAction.Operation.DELETE,
								"Deleting VoiceMail record from "
										+ item.callerName,
								Constants.selectedTN + "|" + item.messageID
										+ "|" + String.valueOf(item.isHeard));
				item.delete();
				Track.event("FDV", "VoiceMails", "FDV_Voicemail_Delete", ""
						+ item.messageID);
			}
		}

		@Override
		protected void onPostExecute() {
			for (String messageId : itemSelected) {
				try {
					deleteLocalFile(messageId);
				} catch (IOException iex) {
					iex.printStackTrace();
				}
			}
			startSync();

			if (itemSelected.contains(selectedMsgId)) {
				resetPlayer();
			}
			if (checkedMessages.size() == itemSelected.size()) {
				clearSelection();
			} else {
				checkedMessages.removeAll(itemSelected);
			}
		}
	}

	/**
	 * Deletes the voicemail from local storage
	 * 
	 * @param messageId
	 *            the MessageId
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 * @see {@link IOException}
	 */
	private void deleteLocalFile(String messageId) throws IOException {
		if (isAttached()) {
			String waveFilePath = getActivity().getFilesDir().getPath()
					+ "/VM_" + messageId + ".wav";
			File voicemailFile = new File(waveFilePath);
			if (voicemailFile.exists()) {
				voicemailFile.delete();
			}
		}
	}

	/**
	 * Shows the dialog box with confirmation message asking confirmation from
	 * user to delete the voicemails
	 */
	private void showConfirmationDialog() {
		if (isAttached()) {

			confirmDialog = new AlertDialog.Builder(getActivity())
					.setTitle(R.string.title_confirmation)
					.setIcon(android.R.drawable.ic_menu_help)
					.setMessage(
							getString(R.string.voicemail_del_Confirm_msg))
					.setPositiveButton("Yes",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									TaskManager.resetLastRunTime(
											(VoiceMailActivity) getActivity(),
											MessageSyncUnit.class,
											Constants.selectedTN);
									new DeleteMessagessTask().execute();
								}
							})
					.setNegativeButton("No",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									clearSelection();
									dialog.dismiss();
								}

							}).setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							clearSelection();
							dialog.dismiss();
						}
					}).create();
			confirmDialog.show();
		}
	}

	/**
	 * Class responsible to invoke to show the detail view of the message
	 * 
	 * @see AsyncWorker in background which gets the data eventually fired from
	 *      listener when user selects the message for details
	 */
	public class InvokeChevronTask extends AsyncWorker {
		Message item = null;

		@Override
		protected void doInBackground() throws Exception {
			item = Message.getSingleMessage("messageID=?",
					selectedMsgIdForDetails);

		}

		/**
		 * Parse and start return intent with calculated extra data
		 */
		@Override
		protected void onPostExecute() {
			if (isAttached() && null != item) {
				selectedMsgIdForDetails = "";
				Intent detailIntnet = new Intent();
				detailIntnet.putExtra(
						"com.pelvatix.fios.voice.ui.KEY_VOICEMAIL_MESSAGE_ID",
						item.messageID);
				detailIntnet.putExtra("com.pelvatix.fios.voice.ui.KEY_TN", item.callerTN);
				detailIntnet.putExtra("com.pelvatix.fios.voice.ui.KEY_CALLER_NAME",
						getCallerName(item));
				detailIntnet.putExtra("com.pelvatix.fios.voice.ui.KEY_CALL_DATE",
						item.timeStamp);
				detailIntnet.putExtra("com.pelvatix.fios.voice.ui.KEY_PHONE_TYPE",
						item.getPhoneTypeLabel());
				detailIntnet.putExtra("com.pelvatix.fios.voice.ui.KEY_DETAIL_TYPE",
						"Voicemail");
				detailIntnet.putExtra("com.pelvatix.fios.voice.ui.KEY_INDICATOR_PRIVATE",
						item.isVMPrivate);
				detailIntnet.putExtra("com.pelvatix.fios.voice.ui.KEY_INDICATOR_URGENT",
						item.isVMUrgent);
				detailIntnet.putExtra("com.pelvatix.fios.voice.ui.KEY_DELETION_DATE",
						item.deletionDate);
				detailIntnet.putExtra("com.pelvatix.fios.voice.ui.KEY_VOICEMAIL_DURATION",
						FDVUtils.getDisplayDuration(item.duration));
				detailIntnet.setClass(getActivity(), DetailActivity.class);
				startActivityForResult(detailIntnet, Constants.FDV_REQUEST_CODE_LAUNCH_DETAIL_FRAGMENT);
			}
		}
	}

	/**
	 * Invokes chevron() task when user clicks on chevron icon
	 * 
	 * @param v
	 *            the View
	 */
	private void invokeChevronTask(View v) {
		if (checkedMessages.isEmpty()) {
			selectedMsgIdForDetails = (String) v.getTag();
			new InvokeChevronTask().execute();

		} else {
			CheckBox checkBox = (CheckBox) ((View) v.getParent())
					.findViewById(com.pelvatix.sso.R.id.checkBox);
			if (checkBox != null) {
				checkBox.setChecked(!checkBox.isChecked());
			}
		}
	}

	/**
	 * Invokes detailing action on selecting any item
	 * 
	 * @param messageID
	 *            ID of the message
	 * @param v
	 *            the View
	 */
	private void invokeDetailAction(String messageID, View v) {
		if (checkedMessages.size() == 0) {
			if (selectedMsgId.equalsIgnoreCase(messageID)) {
				if (voicemailPlayer.isPlaying()) {
					pauseVoiceMail();
					Track.event("FDV", "VoiceMails", "FDV_Voicemail_Pause", ""
							+ messageID);
				} else {
					playVoiceMail();
					Track.event("FDV", "VoiceMails", "FDV_Voicemail_Play", ""
							+ messageID);
				}
				restartLoader();
			} else {
				voicemailPlayer.resetPlayer();
				selectedMsgId = messageID;
				restartLoader();
				new PlaybackTask().execute();
			}
		} else {
			CheckBox checkBox = null;
			if (v instanceof RelativeLayout) {
				checkBox = (CheckBox) v.findViewById(com.pelvatix.sso.R.id.checkBox);
			} else {
				View parent = (View) v.getParent();
				checkBox = (CheckBox) parent.findViewById(com.pelvatix.sso.R.id.checkBox);
			}
			if (checkBox != null) {
				checkBox.setChecked(!checkBox.isChecked());
			}
		}
	}

	/**
	 * Selects the list item view corresponding to selection of any item from
	 * list
	 * 
	 * @param view
	 *            the view of list item
	 * @param iconView
	 *            Play/Pause icon view
	 * @param textView1
	 *            Caller name of list item
	 * @param textView2
	 *            Timestamp of list item
	 * @param textView3
	 *            Phone type of list item
	 * @param progressBar
	 *            Progress bar for list item view during voicemail downloading
	 * @param message
	 *            Message object
	 */
	public void selectView(View view, TextView textView1, TextView textView2,
			TextView textView3, ImageView iconView, ProgressBar progressBar,
			Message message) {
		if (view != null) {
			view.setBackgroundResource(R.drawable.bg_mag_o);
			textView1.setTextColor(Color.WHITE);
			textView2.setTextColor(Color.WHITE);
			textView3.setTextColor(Color.WHITE);
			if (voicemailPlayer.isPlaying()) {
				iconView.setImageResource(R.drawable.icon_pause);
				iconView.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
			} else if (downloadingMessageId.equalsIgnoreCase(message.messageID)) {
				iconView.setVisibility(View.GONE);
				progressBar.setVisibility(View.VISIBLE);
			} else {
				iconView.setImageResource(R.drawable.icon_play);
			}

			if (voicemailPlayer.getVisibility() != View.VISIBLE) {
				voicemailPlayer.setVisibility(View.VISIBLE);
				iconView.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
			}

			if (!message.isHeard) {
				voicemailPlayer.setOnProgressListener(playbackListener);
			} else {
				voicemailPlayer.setOnProgressListener(null);
			}

			voicemailPlayer.updateRemainingTime(message.duration);
		}
	}

	/**
	 * Resets view corresponding to selection of any item from list
	 * 
	 * @param view
	 *            the view of list item
	 * @param iconView
	 *            Play/Pause icon view
	 * @param textView1
	 *            Caller name of list item
	 * @param textView2
	 *            Timestamp of list item
	 * @param textView3
	 *            Phone type of list item
	 * @param progressBar
	 *            Progress bar for list item view during voicemail downloading
	 */

	public void resetView(View view, TextView textView1, TextView textView2,
			TextView textView3, ImageView iconView, ProgressBar progressBar) {
		if (view != null) {
			view.setBackgroundColor(Color.TRANSPARENT);
			textView1.setTextColor(Color.BLACK);
			textView2.setTextColor(Color.BLACK);
			textView3.setTextColor(Color.BLACK);
			iconView.setImageResource(R.drawable.icon_play);
			iconView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Marks the selected voicemail as read once playback reaches 40 percent
	 * 
	 * @see OnProgressListener
	 */
	private VoiceMailPlayer.onProgressListener playbackListener = new VoiceMailPlayer.onProgressListener() {

		@Override
		public void onProgress(int progessPercent) {
			if (progessPercent >= 40
					&& !selectedMsgId.equalsIgnoreCase("")) {
				voicemailPlayer.setOnProgressListener(null);
				new MarkVMAsReadTask().execute();
			}
		}
	};

	/**
	 * Attach a new proximity event listener
	 * 
	 * @see SensorManager
	 * @see SensorEventListener
	 */
	private void attachProximityListener() {
		try {
			mSensorManager.registerListener(mProxmityListener, mSensorManager
					.getDefaultSensor(Sensor.TYPE_PROXIMITY),
					SensorManager.SENSOR_DELAY_UI);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Release a proximity event handler and release the wake lock
	 */
	private void releaseProximityListener() {
		try {
			mSensorManager.unregisterListener(mProxmityListener);
			releaseWakeLock();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Responds to proximity sensor event and takes action accordingly
	 * 
	 * @see SensorEventListener
	 */
	public SensorEventListener mProxmityListener = new SensorEventListener() {
		@Override
		public void onSensorChanged(SensorEvent event) {
			try {
				if (!mAudioManager.isSpeakerphoneOn()) {
					float distance = event.values[0];
					float near = 3.1F;
					if (Float.compare(distance, near) < 0) {
						// device is held close while playing: keep the
						// proximity wake lock
						if (voicemailPlayer.isPlaying()) {
							acquireWakeLock();
							isWakeLockActive = true;
						} else
							isWakeLockActive = false;
					} else {
						isWakeLockActive = false;
					}
				} else {
					isWakeLockActive = false;
					releaseWakeLock();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	/**
	 * Acquire the wake lock for proximity listener
	 */
	private void acquireWakeLock() {
		if (!mAudioManager.isSpeakerphoneOn()) {
			if (!mDimlock.isHeld())
				mDimlock.acquire();
		}
	}

	/**
	 * Responsible for releasing the wake lock
	 */
	private void releaseWakeLock() {
		if (mDimlock.isHeld())
			mDimlock.release();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		if (isAttached()) {
			inflater.inflate(R.menu.fdv_menu_voicemail, menu);
			setRefreshItem(menu.findItem(R.id.menuFDVRefresh));
			
			MenuItem vmSettings = menu.findItem(R.id.menuFDVVMSettings);
			
			if (!hasVoicemail(Constants.selectedTN)) {
				vmSettings.setVisible(false);
			} else {
				vmSettings.setVisible(true);
			}
			
			
			
			if (((VoiceMailActivity) getActivity()).isSyncInProgress()) {
				showProgress();
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Shows voicemail player if requested and no message is checked, hides it
	 * otherwise
	 * 
	 * @param checked
	 *            whether the player should be shown
	 */
	private void showVMPlayer(boolean checked) {
		if (checked && checkedMessages.isEmpty()) {
			voicemailPlayer.setVisibility(View.VISIBLE);
		} else {
			voicemailPlayer.setVisibility(View.GONE);
		}
	}

	/**
	 * Class responsible to customize message type view or type list item for
	 * known,unread, private and urgent message
	 * 
	 * @see CursorAdapter Customize types
	 */
	class VoiceMailAdapter extends CursorAdapter {

		private static final String Column_MessageId = "messageID";
		private static final String Column_Timestamp = "timeStamp";
		private static final String Column_ExpDate = "expirationDate";
		private static final String Column_Duration = "duration";
		private static final String Column_CallerName = "callerName";
		private static final String Column_CallerTN = "callerTN";
		private static final String Column_DeviceContactName = "deviceContactName";
		private static final String Column_DeviceTNType = "deviceTNType";
		private static final String Coloumn_IsVMPrivate = "isVMPrivate";
		private static final String Coloumn_IsVMUrgent = "isVMUrgent";
		private static final String Coloumn_IsVMHeard = "isHeard";

		private LayoutInflater mInflater;

		private int IDX_CallerName;
		private int IDX_CallerTN;
		private int IDX_DeviceTNType;
		private int IDX_DeviceContactName;
		private int IDX_Duration;
		private int IDX_Timestamp;
		private int IDX_ExpirationDate;
		private int IDX_IsVMUrgent;
		private int IDX_IsVMPrivate;
		private int IDX_IsHeard;
		private int IDX_MessageID;

		public VoiceMailAdapter() {
			super(getActivity(), null, 0);
		}

		public class ViewHolder {

			public CheckBox checkBox;
			public ImageView image1;
			public ImageView image2;
			/**
			 * Urgent voice mail
			 */
			public ImageView image3;
			/**
			 * Private voice mail
			 */
			public ImageView image4;

			public RelativeLayout layout0;
			public LinearLayout layout1;
			public LinearLayout layout2;
			public LinearLayout layout3;
			public ProgressBar progressBar;
			/**
			 * Caller Name
			 */
			public TextView text1;
			/**
			 * Caller TN
			 */
			public TextView text2;
			/**
			 * Received Date
			 */
			public TextView text3;
			/**
			 * Duration of Voicemail recording
			 */
			public TextView text4;
		}

		/**
		 * Binds data to view ie initialization of view
		 */
		@Override
		public void bindView(View rootView, Context context, Cursor cursor) {
			ViewHolder viewHolder = (ViewHolder) rootView.getTag();
			String messageID = cursor.getString(IDX_MessageID);
			String callerName = cursor.getString(IDX_CallerName);
			String deviceContactName = cursor
					.getString(IDX_DeviceContactName);
			String callerTN = cursor.getString(IDX_CallerTN);
			long timeStamp = cursor.getLong(IDX_Timestamp);
			long duration = cursor.getLong(IDX_Duration);
			long expirationDate = cursor.getLong(IDX_ExpirationDate);
			int deviceTNType = cursor.getInt(IDX_DeviceTNType);
			String phoneType = getPhoneTypeLabel(deviceTNType);

			boolean isHeard = (cursor.getInt(IDX_IsHeard) == 1) ? true : false;
			boolean isVMUrgent = (cursor.getInt(IDX_IsVMUrgent) == 1) ? true
					: false;
			boolean isVMPrivate = (cursor.getInt(IDX_IsVMPrivate) == 1) ? true
					: false;

			viewHolder.checkBox.setTag(messageID);
			viewHolder.image1.setTag(messageID);
			viewHolder.layout3.setTag(messageID);

			boolean isEditModeEnabled = (checkedMessages.size() > 0);

			if (deviceContactName != null && !deviceContactName.isEmpty()) {
				callerName = deviceContactName;
			}

			viewHolder.layout1.setTag(messageID);
			String timeStampValue = FDVUtils.getDate(timeStamp);
			String duaration = FDVUtils.getDisplayDuration(duration);
			if (new Date(expirationDate).before(new Date())) {
				viewHolder.text4.setTextColor(Color.RED);
				viewHolder.text4.setText(R.string.message_expired);
			} else {
				viewHolder.text4.setTextColor(Color.BLACK);
				viewHolder.text4.setText(duaration);
			}
			// Text3 field displays the received date
			viewHolder.text3.setText(timeStampValue);

			if (callerTN.equalsIgnoreCase(getString(R.string.tn_private))) {
				viewHolder.text1.setText(R.string.private_caller);
				viewHolder.text2.setText(R.string.private_caller);

			} else if (callerTN.length() == 4 || FDVUtils.hasAlphabets(callerTN)) {
				if (!getString(R.string.caller_unknown).equalsIgnoreCase(callerName)) {
					if (!TextUtils.isEmpty(callerName)
							&& !callerName.equalsIgnoreCase(getString(R.string.tn_unknown))
							&& !callerName.equalsIgnoreCase(getString(R.string.tn_unavailable))) {
						viewHolder.text1.setText(callerName);
						viewHolder.text2.setText(callerTN+ " " + phoneType);
					} else {
						viewHolder.text1.setText(callerTN);
						viewHolder.text2.setText(R.string.unknown_caller);
					}
				} else {
					viewHolder.text1.setText(callerTN);
					viewHolder.text2.setText(R.string.unknown_caller);
				}
			} else {
				if (!TextUtils.isEmpty(callerName)
						&& !callerName.equalsIgnoreCase(getString(R.string.tn_unknown))
						&& !callerName.equalsIgnoreCase(getString(R.string.tn_unavailable))) {
					viewHolder.text1.setText(callerName);
					viewHolder.text2.setText(FDVUtils
							.FormatDisplayTN(callerTN) + " " + phoneType);
				} else {
					viewHolder.text1.setText(FDVUtils.FormatDisplayTN(callerTN));
					viewHolder.text2.setText(R.string.unknown_caller);
				}
			}

			if (isVMUrgent) {
				viewHolder.image3.setVisibility(View.VISIBLE);
			} else {
				viewHolder.image3.setVisibility(View.GONE);
			}

			if (isVMPrivate) {
				viewHolder.image4.setVisibility(View.VISIBLE);
			} else {
				viewHolder.image4.setVisibility(View.GONE);
			}

			if (!isHeard) {
				rootView.setBackgroundResource(com.pelvatix.sso.R.drawable.common_listitem_background);
				viewHolder.text1.setTypeface(Typeface.DEFAULT_BOLD);
			} else {
				viewHolder.text1.setTypeface(Typeface.DEFAULT);
				viewHolder.text1.setTextColor(Color.BLACK);
				rootView.setBackgroundColor(getResources().getColor(com.pelvatix.sso.R.color.lightback));
			}

			viewHolder.image2.setImageResource(R.drawable.icon_info);
			viewHolder.image2.setTag(messageID);

			if (checkedMessages.contains(messageID)) {
				viewHolder.checkBox.setChecked(true);
				rootView.setBackgroundColor(Color.parseColor("#cfe9f3"));
			} else {
				viewHolder.checkBox.setChecked(false);
				if (isHeard) {
					rootView.setBackgroundResource(R.drawable.listitem_background_consumed);
				} else {
					rootView.setBackgroundResource(R.drawable.listitem_background);
				}
			}

			// adjust selected item looks
			if (selectedMsgId.equalsIgnoreCase(messageID)
					&& !isEditModeEnabled) {
				viewHolder.image1.setVisibility(View.VISIBLE);
				if (voicemailPlayer.isPlaying()) {
					isFinishedPlayback = false;
					viewHolder.image1.setImageDrawable(listPauseDrawable);
					viewHolder.checkBox.setVisibility(View.GONE);
				} else {
					if (isFinishedPlayback) {
						viewHolder.checkBox.setVisibility(View.VISIBLE);
						viewHolder.image1.setVisibility(View.GONE);
					} else {
						viewHolder.image1.setImageDrawable(listPlayDrawable);
						viewHolder.checkBox.setVisibility(View.GONE);
					}
				}
				rootView.setBackgroundColor(getResources().getColor(
						com.pelvatix.sso.R.color.mediumback));
			} else {
				viewHolder.checkBox.setVisibility(View.VISIBLE);
				viewHolder.image1.setVisibility(View.GONE);
			}

			ProgressBar progressbar = viewHolder.progressBar;
			if (downloadingMessages.contains(messageID) && !isEditModeEnabled) {
				viewHolder.checkBox.setVisibility(View.GONE);
				progressbar.setVisibility(View.VISIBLE);
				viewHolder.image1.setVisibility(View.GONE);
			} else {
				progressbar.setVisibility(View.GONE);
			}
		}

		@Override
		public View newView(Context ctx, Cursor cursor, ViewGroup parent) {

			mInflater = LayoutInflater.from(getActivity());
			View newView = mInflater.inflate(R.layout.fdv_voicemail_listitem,
					null);

			ViewHolder viewHolder = new ViewHolder();

			viewHolder = new ViewHolder();
			viewHolder.checkBox = (CheckBox) newView
					.findViewById(com.pelvatix.sso.R.id.checkBox);
			viewHolder.text1 = (TextView) newView.findViewById(com.pelvatix.sso.R.id.text1);
			viewHolder.text2 = (TextView) newView.findViewById(com.pelvatix.sso.R.id.text2);
			viewHolder.text3 = (TextView) newView.findViewById(com.pelvatix.sso.R.id.text3);
			viewHolder.text4 = (TextView) newView.findViewById(R.id.text4);
			viewHolder.image1 = (ImageView) newView.findViewById(com.pelvatix.sso.R.id.image1);
			viewHolder.image2 = (ImageView) newView.findViewById(R.id.image2);
			viewHolder.image3 = (ImageView) newView.findViewById(R.id.image3);
			viewHolder.image4 = (ImageView) newView.findViewById(R.id.image4);
			viewHolder.layout0 = (RelativeLayout) newView
					.findViewById(com.pelvatix.sso.R.id.layout0);
			viewHolder.layout1 = (LinearLayout) newView
					.findViewById(com.pelvatix.sso.R.id.layout1);
			viewHolder.layout2 = (LinearLayout) newView
					.findViewById(com.pelvatix.sso.R.id.layout2);
			viewHolder.layout3 = (LinearLayout) newView
					.findViewById(R.id.layout3);
			viewHolder.progressBar = (ProgressBar) newView
					.findViewById(R.id.progressbar);
			newView.setTag(viewHolder);

			// listeners for the row views
			viewHolder.checkBox
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						/**
						 * OnCheckedChangeListener to check changes made
						 */
						@Override
						public void onCheckedChanged(
								CompoundButton buttonView, boolean isChecked) {
							boolean restartLoader = false;
							if (isChecked
									&& !checkedMessages.contains((String) buttonView
											.getTag())) {
								checkedMessages.add((String) buttonView
										.getTag());
								restartLoader = true;
							} else if (!isChecked
									&& checkedMessages.contains((String) buttonView
											.getTag())) {
								checkedMessages.remove((String) buttonView
										.getTag());
								restartLoader = true;
							}
							if (checkedMessages.size() > 0) {
								pauseVoiceMail();
								releaseWakeLock();
								voicemailPlayer.setVisibility(View.GONE);
							} else {
								voicemailPlayer.setVisibility(View.VISIBLE);
							}

							setActionMode();
							if (restartLoader)
								restartLoader();
						}
					});

			viewHolder.image2.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					invokeChevronTask(v);
				}

			});

			viewHolder.layout3.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					invokeChevronTask(v);
				}

			});

			viewHolder.layout0.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ViewHolder viewHolder = (ViewHolder) v.getTag();
					CheckBox checkBox = viewHolder.checkBox;
					invokeDetailAction((String) checkBox.getTag(), v);
				}

			});

			viewHolder.image1
					.setOnClickListener(new android.view.View.OnClickListener() {

						/**
						 * OnClickListener to perform deatils action on click
						 */
						@Override
						public void onClick(View v) {
							invokeDetailAction((String) v.getTag(), v);
						}
					});

			IDX_MessageID = cursor.getColumnIndex(Column_MessageId);
			IDX_CallerName = cursor.getColumnIndex(Column_CallerName);
			IDX_CallerTN = cursor.getColumnIndex(Column_CallerTN);
			IDX_DeviceTNType = cursor.getColumnIndex(Column_DeviceTNType);
			IDX_DeviceContactName = cursor
					.getColumnIndex(Column_DeviceContactName);
			IDX_Duration = cursor.getColumnIndex(Column_Duration);
			IDX_Timestamp = cursor.getColumnIndex(Column_Timestamp);
			IDX_ExpirationDate = cursor.getColumnIndex(Column_ExpDate);
			IDX_IsHeard = cursor.getColumnIndex(Coloumn_IsVMHeard);
			IDX_IsVMUrgent = cursor.getColumnIndex(Coloumn_IsVMUrgent);
			IDX_IsVMPrivate = cursor.getColumnIndex(Coloumn_IsVMPrivate);
			return newView;
		}

		/**
		 * @param deviceTNType
		 *            the device TN Type (1 home, 2 mobile, 3 work)
		 * @return Phone Type Label
		 */
		private String getPhoneTypeLabel(int deviceTNType) {
			String phoneTypeLabel = "";
			switch (deviceTNType) {
			case Phone.TYPE_HOME:
				phoneTypeLabel = "(H)";
				break;
			case Phone.TYPE_MOBILE:
				phoneTypeLabel = "(M)";
				break;
			case Phone.TYPE_WORK:
				phoneTypeLabel = "(W)";
				break;
			default:
				phoneTypeLabel = "";
			}
			return phoneTypeLabel;
		}
	}

	private String selectedMsgIdForDetails = "";

	/**
	 * Marks the voicemail as Read in background
	 * 
	 * @see AsyncWorker
	 */
	private class MarkVMAsReadTask extends AsyncWorker {

		@Override
		protected void doInBackground() throws Exception {
			Message selectedMsg = Message.getSingleMessage(
					"messageID=?", selectedMsgId);
			selectedMsg.isHeard = true;
			SyncAction.createAndAdd(selectedMsg, MessageSyncUnit.SYNC_OPERATION_MARK_VM_AS_READ, "Marking VoiceMail as read "
					+ selectedMsg.callerName, "");
			selectedMsg.save();
		}

		@Override
		protected void onPostExecute() {
			startSync();
			restartLoader();
		}
	}

	/**
	 * Playback task
	 * 
	 * @see AsyncWorker Responsible for playing back the message selected from
	 *      the list
	 */
	public class PlaybackTask extends AsyncWorker {
		Message item = null;

		@Override
		protected void doInBackground() throws Exception {
			item = Message.getSingleMessage("messageID=?",
					selectedMsgId);
		}

		@Override
		protected void onPostExecute() {
			if (isAttached() && null != item && getActivity() != null) {
				voicemailPlayer.updateRemainingTime(item.duration);
				File file = new File(getActivity().getFilesDir().getPath()
						+ "/VM_" + item.messageID + ".wav");
				// checking if file have been downloaded at all
				if (file.exists()) {
					if (downloadingMessages.contains(item.messageID)) {
						downloadingMessages.remove(item.messageID);
					}
					voicemailPlayer.hideProgress();
					voicemailPlayer.prepare(file.getPath());
					if (getActivity().hasWindowFocus()) {
						pauseDeviceAudio();
						voicemailPlayer.play();
						voicemailPlayer.showPauseButton();
					}
					restartLoader();
					Track.event("FDV", "VoiceMails", "FDV_Voicemail_Play", ""
							+ item.messageID);
				} else {
					downloadingMessages.add(item.messageID);
					downloadVoiceMail(item.messageID, Constants.selectedTN);
					voicemailPlayer.showProgress();
				}
				if (!item.isHeard) {
					voicemailPlayer.setOnProgressListener(playbackListener);
				} else {
					voicemailPlayer.setOnProgressListener(null);
				}
			}
		}
	}

	/**
	 * Finish Voicemail playback handler: releases the wake lock, refreshes the
	 * list and resumes device audio
	 */
	public VoiceMailPlayer.onFinishedPlayback mOnFinishedPlayback = new VoiceMailPlayer.onFinishedPlayback() {
		@Override
		public void onTrackFinished() {
			try {
				releaseWakeLock();
				restartLoader();
				isFinishedPlayback = true;
				if (isDeviceAudioPaused) {
					resumeDeviceAudio();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};

	/**
	 * Toggles playback/pause from the player's play/pause button
	 */
	public android.view.View.OnClickListener mOnPlay = new android.view.View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (voicemailPlayer.isInitialized()) {
				if (voicemailPlayer.isPlaying()) {
					pauseVoiceMail();
				} else {
					playVoiceMail();
				}
				restartLoader();
			}
		}
	};

	/**
	 * Shows the voicemail player at the bottom of the screen
	 */
	private Runnable showVMPlayer = new Runnable() {

		@Override
		public void run() {
			showVMPlayer(true);
		}

	};

	/**
	 * Registers the phone state listener so playback pauses on an incoming
	 * call
	 */
	private void registerPhoneStateListener() {
		if (null != telephonyMgr) {
			telephonyMgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		}
	}

	/**
	 * Releasing phone state listener
	 */
	private void unRegisterPhoneStateListener() {
		if (null != telephonyMgr) {
			telephonyMgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		}
	}

	/**
	 * @see PhoneStateListener Pauses the voicemail playback when the phone
	 *      rings
	 */
	PhoneStateListener phoneStateListener = new PhoneStateListener() {
		public void onCallStateChanged(int state, String incomingNumber) {
			switch (state) {
			case TelephonyManager.CALL_STATE_IDLE:
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				break;
			case TelephonyManager.CALL_STATE_RINGING:
				pauseVoiceMail();
				break;
			default:
				break;
			}
			super.onCallStateChanged(state, incomingNumber);
		}
	};
}
