/*
 * Holds the fixed strings for the voice module's analytics events: one category, labels naming the
 * screen or area an event comes from, and action names for user actions, list refreshes, voicemail
 * playback and errors. These are compile-time constants, so code that uses them inlines the values
 * and must be rebuilt when one changes.
 */
package com.pelvatix.fios.voice;

public class FDVMetrics {

	// Category.
	public static final String ANALYTICS_CATEGORY = "FDV";

	// Labels.
	public static final String LABEL_CALL_LOGS = "CallLogs";
	public static final String LABEL_VOICE_MAILS = "VoiceMails";
	public static final String LABEL_FDV_DETAILS_PAGE = "FDV_DetailsPage";
	public static final String LABEL_ACTION_BAR = "FDV_ActionBar";
	public static final String LABEL_ERROR = "ERROR";
	public static final String LABEL_TRANSACTIONS = "FDV_Transactions";

	// Actions.
	public static final String FDV_GENERAL_VOICEMAIL_DOWNLOAD_ERROR = "Voicemail Download Error";
	public static final String FDV_CALL_LOG_DETAIL = "FDV_CallLog_Detail";
	public static final String FDV_CALL_LOG_LIST = "FDV_CallLog_List";
	public static final String FDV_VOICEMAIL_LIST = "FDV_Voicemail_List";
	public static final String FDV_SAVE_TO_CONTACT = "FDV_Save_to_Contact";
	public static final String FDV_BLOCK_NUMBER = "FDV_Block_Number";
	public static final String FDV_UNBLOCK_NUMBER = "FDV_Unblock_Number";
	public static final String FDV_SEND_SMS = "FDV_Send_SMS";
	public static final String FDV_CALL_BACK = "FDV_Call_Back";
	public static final String FDV_CALL_LOG_LIST_DELETE_CALLS = "FDV_CallLog_List_DeleteCalls";
	public static final String FDV_CALL_LOG_LIST_REFRESH = "FDV_CallLog_List_Refresh";
	public static final String FDV_VOICEMAIL_SPEAKER_TOGGLE = "FDV_Voicemail_SpeakerToggle";
	public static final String FDV_VOICEMAIL_LIST_REFRESH = "FDV_Voicemail_List_Refresh";
	public static final String FDV_VOICEMAIL_DELETE = "FDV_Voicemail_Delete";
	public static final String FDV_SETTINGS_CALLING_FEATURES = "FDV_Settings_CallingFeatures";
	public static final String FDV_SETTINGS_VOICEMAILS = "FDV_Settings_Voicemail";

	/**
	 * Actions for the profile number and for switching between numbers.
	 */
	public static final String FDV_PROFILE_TN = "FDV_ProfileTN";
	public static final String FDV_SWITCH_TN = "FDV_SwitchTN";

	public static final String FDV_VOICEMAIL_PLAY = "FDV_Voicemail_Play";
	public static final String FDV_VOICEMAIL_PAUSE = "FDV_Voicemail_Pause";
	public static final String FDV_VOICEMAIL_RENEW = "FDV_Voicemail_Renew";

	/**
	 * Paired by name with LABEL_TRANSACTIONS; unlike the other actions it has no FDV_ prefix.
	 */
	public static final String TRANSACTION_SUCCESSFULL = "Transaction_successful";

}
