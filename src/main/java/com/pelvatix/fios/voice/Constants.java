/*
 * Collects the voice module's shared keys, codes and flags: preference and bundle key strings,
 * service error codes, activity request and result codes, the cleanup broadcast action, call
 * direction markers and access-level values. Two fields are mutable statics rather than constants.
 * One is selectedTN, which ContactSync uses to filter stored calls and messages and FDVCleanup
 * resets to null. The other is HAD_SD_CARD.
 */
package com.pelvatix.fios.voice;

public class Constants {

	public static final String FDV_LOGGEDIN_USER = "FDV_LOGGEDIN_USER";
	public static final String FV_USER_SETTINGS = "FDV_SETTINGS";
	public static final String SETTINGS_PROFILE_RETREIVAL_TIME = "SETTINGS_PROFILE_RETREIVAL_TIME";
	public static final String SETTINGS_ADD_CONTACT_TO_DEVICE_PHONEBOOK = "SETTINGS_ADD_CONTACT_TO_DEVICE_PHONEBOOK";
	public static final String SETTINGS_CALLS_USAGE_ALERT = "SETTINGS_CALLS_USAGE_ALERT";
	public static final String SETTINGS_SMS_USAGE_ALERT = "SETTINGS_SMS_USAGE_ALERT";

	public static final String CONTACTS_REFRESH_URI_DATA_TN = "CONTACTS_REFRESH_URI_DATA_TN";
	public static final String VM_DOWNLOAD_URI_DATA_TN = "VM_DOWNLOAD_URI_DATA_TN";
	public static final String VM_DOWNLOAD_URI_DATA_MESSAGE_ID = "VM_DOWNLOAD_URI_DATA_MESSAGE_ID";
	/**
	 * Holds the same string as VM_DOWNLOAD_URI_DATA_MESSAGE_ID, and VM_RENEW_URI_DATA_TN matches
	 * VM_DOWNLOAD_URI_DATA_TN, so renew and download data each use a single bundle key.
	 */
	public static final String VM_RENEW_URI_DATA_MESSAGE_ID = "VM_DOWNLOAD_URI_DATA_MESSAGE_ID";
	public static final String VM_RENEW_URI_DATA_TN = "VM_DOWNLOAD_URI_DATA_TN";

	// State after last visit.

	public static final String LAST_VISIT_PREF_KEY = "calllogs_last_visit_time_";

	// Some general constants.
	public static final int CACHE_PROFILE_HOURS = 24;

	/**
	 * Process-wide and unsynchronized; it is null until assigned and again after
	 * FDVCleanup.cleanUp runs.
	 */
	public static String selectedTN;

	// Error codes from the service.
	public static final int FDV_CUSTOMER_ACC_NUM_DOESNOT_EXIST = 13003;
	public static final int FDV_CUSTOMER_NUMBER_NOT_RETURNED = 13002;
	public static final int FDV_PROFILE_DOES_NOT_EXIST = 13001;
	public static final int FDV_PROFILE_ERROR = 1;
	public static final int FDV_PROFILE_NO_TN_EXIST = 10001;

	// account requests.
	public static final int FDV_REQUEST_CODE_LAUNCH_VIEW_CONTACT = 102;
	public static final int FDV_REQUEST_CODE_LAUNCH_ADD_TO_CONTACT = 101;
	public static final int FDV_REQUEST_CODE_LAUNCH_DETAIL_FRAGMENT = 100;
	public static final int FDV_REQUEST_CODE_CALLING_FEATURES = 103;

	// account results.
	public static final int FDV_RESULT_CODE_REFRESH_SCREEN = 200;

	// FDV cleanup.
	public static final int FDV_CLEANUP = 20000;
	public static final String FDV_CLEANUP_ACTION = "com.pelvatix.fios.voice.FDV_CLEANUP_ACTION";
	public static final String FDV_CLEAN_UP_STATUS = "com.pelvatix.fios.voice.FDV_CLEAN_UP_STATUS";
	public static final String FDV_SELECTED_TN = "FDV_SELECTED_TN";

	// Internal data sync interval.
	public static final int DATA_SYNC_INTERVAL = 15 * 60 * 1000;

	/**
	 * Single-letter markers for missed, incoming and outgoing calls.
	 */
	public static final String MISSED = "M";
	public final static String INCOMING = "I";
	public final static String OUTGOING = "O";
	public static final long VM_NOT_INITIALIZED = 1149;
	public static boolean HAD_SD_CARD = false;
	// Account Access Level
	public static final int FDV_LIMITED_ACCESS_LEVEL = 15;
	public static final int FDV_NET_ONLY_USER = 16;

}
