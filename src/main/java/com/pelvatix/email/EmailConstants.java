/*
 * Shared constants for the email feature: search filter keys and codes, address types, compose
 * modes, send-action tags, preference storage, paging directions, error and failure codes, cache
 * lifetimes, page size, and the kinds and states of actions. The class holds no logic; other code
 * reads these fields by name and compares the int codes by value.
 */
package com.pelvatix.email;

public class EmailConstants {
	/**
	 * Key under which a search filter choice is stored; its value is meant to be one of the
	 * SEARCH_FILTER_* ints below, which all differ from each other.
	 */
	public static final String SEARCH_FILTER = "SEARCH_FILTER";
	public static final int SEARCH_FILTER_ALL = 6;
	public static final int SEARCH_FILTER_SUBJECT = 3;
	public static final int SEARCH_FILTER_FROM = 7;
	public static final int SEARCH_FILTER_TO = 9;
	public static final String SEARCH_STRING = "SEARCH_STRING";
	public static final String DUMMY_MAIL_ID = "DummyMailId";
	// Email address Type
	public static final int ADDR_TYPE_TO = 2;
	public static final int ADDR_TYPE_CC = 4;
	public static final int ADDR_TYPE_BCC = 8;
	// Email Modes
	public static int NEW_MODE = 0;
	public static int REPLY_MODE = 1;
	public static int REPLY_TO_ALL_MODE = 2;
	public static int FORWARD_MODE = 3;
	public static int DELETE_MODE = 4;
	public static int DRAFT_MODE = 5;
	public static int OUTBOX_MODE = 6;

	public static final String SEND_ACTION_TYPE_NEW = "";
	/**
	 * Short tags that tell a send request whether the message is a reply, a reply-all or a
	 * forward.
	 */
	public static final String SEND_ACTION_TYPE_REPLY = "r";
	public static final String SEND_ACTION_TYPE_REPLY_ALL = "ra";
	public static final String SEND_ACTION_TYPE_FORWARD = "f";

	/**
	 * Name of the preference file and the keys stored in it, one for the web-mail auth value and
	 * one for the last user name.
	 */
	public static final String EMAIL_PREF_FILE = "com.pelvatix.email.prefs";
	public static final String EMAIL_PREFKEY_WEBMAILAUTH = "webmailauthpreferencekey";
	public static final String EMAIL_PREFKEY_PREVIOUS_USER_NAME = "prevUsername";

	// Paging modes
	public static final int PREVIOUS_MODE = 0x0101;
	public static final int NEXT_MODE = 0x0102;

	public static final int ERROR_UNKNOWN_ERROR = 4369;

	public static final String EVENT_SOURCE_LIST = "LIST";
	public static final String EVENT_SOURCE_SEARCH = "SEARCH";
	public static final String OUTBOX_FOLDER_ID = "Outbox";

	/**
	 * Both limits are 6 * 1024 * 1024 = 6,291,456 bytes, so a single attachment may use up the
	 * whole total allowance.
	 */
	public static final int MAX_ATTACHMENT_FILE_SIZE = 6291456;// 6 MB
	public static final int MAX_TOTAL_ATTACHMENTS_SIZE = 6291456;//6 MB

	public static final int ERROR_INVALID_REQ_PARAMS = 1002;
	public static final int ERROR_IO_EXCP = 1281;
	public static final int ERROR_GENERAL_EXCP = 1282;
	public static final int ERROR_JSON_EXCP = 1283;
	public static final int ERROR_SQLITE_EXCP = 1284;
	public static final int ERROR_TIMEOUT = 1025;
	public static final int ERROR_UNKNOWN_HOST = 1285;

	public static final int USERID_NOT_FOUND_IN_HEADER = 1003;
	public static final int USER_NOT_FOUND_IN_LDAP = 1004;
	public static final int USER_ACCOUNT_UNDER_MAINTENANCE = 1005;
	public static final int USER_ACCOUNT_LOCKED = 1006;
	public static final int USER_ACCOUNT_SUSPENDED = 1007;
	public static final int UNKNOWN_AUTH_ERROR = 1010;
	public static final int USER_ACCOUNT_NOT_EXIST = 9100;
	public static final int AKAMAI_VALIDATION_FAILED = 1001;
	public static final int CLIENT_IP_MARKED_AS_SPAM = 1002;

	public static final int ERROR_INVALID_SESSION = 1003;
	public static final int ERROR_FOLDER_DOES_NOT_EXIST = 1101;
	public static final int ERROR_EMAIL_DOES_NOT_EXIST = 1102;

	public static final int ERROR_IMAP_UNAVAILABLE = 3001;
	public static final int ERROR_IMAP_FAILURE = 3002;
	public static final int ERROR_LDAP_UNAVAILABLE = 2001;
	public static final int ERROR_LDAP_FAILURE = 2002;

	public static final int UNKNOWN_EXCEPTION = 1900;

	public static final int FAILURE_CREATE_FOLDER = 1538;
	public static final int FAILURE_DELETE_FOLDER = 1537;
	public static final int FAILURE_MOVE_FOLDER = 1539;
	public static final int FAILURE_RENAME_FOLDER = 1540;

	public static final int FAILURE_DELETE_EMAIL = 1793;
	public static final int FAILURE_MARK_AS_READ = 1794;
	public static final int FAILURE_MARK_AS_UNREAD = 1795;

	public static final int FAILURE_MAILID_UNAVAILABLE = 1797;
	public static final int FAILURE_MOVE_TO_FOLDER = 1796;
	public static final int FAILURE_RETREIVE_EMAILLIST = 2049;
	public static final int FAILURE_RETREIVE_EMAIL = 2050;
	public static final int FAILURE_RETREIVE_FOLDERS = 2051;
	public static final int FAILURE_RETREIVE_SEARCHLIST = 2052;
	public static final int FAILURE_SEND_EMAIL = 2305;
	public static final int FAILURE_UPLOAD_ATTACHMENTz = 2306;

	/**
	 * Cache lifetimes in milliseconds, e.g. 1000 * 60 * 15 = 900,000 ms for 15 minutes. Each
	 * product is computed in int before it widens to long; the largest, 1000 * 60 * 60 * 24 * 7 =
	 * 604,800,000, still fits below the int maximum of 2,147,483,647.
	 */
	public static long CACHE_EMAIL_LIST_INTERVAL = (1000 * 60 * 15); //15 min
	public static long CACHE_FOLDER_LIST_INTERVAL = (1000 * 60 * 15); //15 min
	public static long CACHE_EMAIL_PROFILE_INTERVAL = (1000 * 60 * 60 * 24 * 7); // 1 Week
	public static long CACHE_EMAIL_WEBAUTH_INTERVAL = (1000 * 60 * 60  * 12); // 12 hrs

	/**
	 * Number of emails per page when lists are paged.
	 */
	public static final int PAGE_SIZE = 25;

	public static final int ACTION_TYPE_DELETE = 1;
	public static final int ACTION_TYPE_UPDATE = 2;
	public static final int ACTION_TYPE_MOVE = 3;
	public static final int ACTION_TYPE_SEND = 4;
	public static final int ACTION_TYPE_SAVE = 5;
	public static final int ACTION_TYPE_FOLDER_ADD = 6;
	public static final int ACTION_TYPE_FOLDER_DELETE = 7;

	// Status Codes for Actions
	public static final int ACTION_STATUS_INIT = 1;
	public static final int ACTION_STATUS_INPROCESS = 2;
	public static final int ACTION_STATUS_COMPLETE = 3;
	public static final int ACTION_STATUS_ERROR = 4;
	public static final int ACTION_STATUS_ONHOLD = 5;
}
