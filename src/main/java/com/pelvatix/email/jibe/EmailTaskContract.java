/*
 * Constants shared between callers and task units: task URIs under the task scheme and the
 * com.pelvatix.email authority, passed to TaskManager.requestTaskExecution, and argument keys.
 * Units read the argument keys as query parameters of the task URI, and DeleteEmailUnit also uses
 * ARG_EVENT_SOURCE as a key in the parameters bundle. Keys and paths are matched as exact strings,
 * so changing a value splits callers from units.
 */
package com.pelvatix.email.jibe;

import android.net.Uri;

public final class EmailTaskContract {

	public static final Uri TASK_GET_EMAIL_FOLDERS = Uri
			.parse("task://com.pelvatix.email/getEmailFolders");
	public static final Uri TASK_GET_EMAIL_DETAILS = Uri
			.parse("task://com.pelvatix.email/getEmailDetails");
	public static final Uri TASK_GET_EMAIL_ID = Uri
			.parse("task://com.pelvatix.email/getEmailId");
	public static final Uri TASK_GET_EMAILS_IN_FOLDER = Uri
			.parse("task://com.pelvatix.email/getEmailsInFolders");
	public static final Uri TASK_SEND_EMAIL = Uri
			.parse("task://com.pelvatix.email/sendEmail");
	/**
	 * This URI is requested both by EmailActionObserver on every change and by EmailWifiReceiver
	 * once a network connects.
	 */
	public static final Uri TASK_SYNC_EMAILS = Uri
			.parse("task://com.pelvatix.email/syncEmails");
	public static final Uri TASK_SYNC_FOLDERS = Uri
			.parse("task://com.pelvatix.email/syncFolders");
	public static final Uri TASK_SAVE_EMAIL_DRAFT = Uri
			.parse("task://com.pelvatix.email/saveEmailDraft");
	/**
	 * The path segment is getDeleteEmail, and the outbox variant below is getDeleteEmailOutbox;
	 * renaming the constant must leave these strings unchanged.
	 */
	public static final Uri TASK_DELETE_EMAIL = Uri
			.parse("task://com.pelvatix.email/getDeleteEmail");
	public static final Uri TASK_ADD_EMAIL_FOLDER = Uri
			.parse("task://com.pelvatix.email/addEmailFolder");
	public static final Uri TASK_UPDATE_EMAIL_STATUS = Uri
			.parse("task://com.pelvatix.email/updateEmailStatus");
	public static final Uri TASK_MOVE_EMAIL_TO_FOLDER = Uri
			.parse("task://com.pelvatix.email/moveEmailToFolder");
	public static final Uri TASK_GET_EMAIL_CONTACTS = Uri
			.parse("task://com.pelvatix.email/getEmailContacts");
	public static final Uri TASK_GET_EMAIL_ATTACHMENT = Uri
			.parse("task://com.pelvatix.email/getEmailAttachment");
	public static final Uri TASK_DELETE_EMAIL_FOLDER = Uri
			.parse("task://com.pelvatix.email/deleteEmailFolder");
	public static final Uri TASK_SEARCH_EMAIL = Uri
			.parse("task://com.pelvatix.email/searchEmail");
	public static final Uri TASK_DELETE_EMAIL_OUTBOX = Uri
			.parse("task://com.pelvatix.email/getDeleteEmailOutbox");
	
	// tile task contract
	public static final Uri TASK_TILE_GET_EMAIL_FOLDERS = Uri
			.parse("task://com.pelvatix.email/tile/getEmailFolders");
	/**
	 * Tile tasks use a separate /tile/ path, so they are distinct tasks from the plain folder and
	 * list URIs.
	 */
	public static final Uri TASK_TILE_GET_EMAILS_IN_FOLDER = Uri
			.parse("task://com.pelvatix.email/tile/getEmailsInFolders");

	/**
	 * DeleteEmailUnit treats the value "Outbox" here as the local outbox and also removes the
	 * stored copies.
	 */
	public static final String ARG_FOLDER_ID = "FolderId";
	public static final String ARG_MESSAGE_ID = "MessageId";
	/**
	 * Read by DeleteEmailUnit as a single string and handed unchanged to EmailAction, EmailOutbox
	 * and EmailSearch.
	 */
	public static final String ARG_MESSAGE_IDS = "MessageIds";
	public static final String ARG_FOLDER_IDS = "FolderIds";
	/**
	 * The folder add and delete units read this key and pass its value on as the folder id.
	 */
	public static final String ARG_FOLDER_NAME = "FolderName";

	public static final String ARG_BODY = "body";
	public static final String ARG_DATE = "date";
	public static final String ARG_MIME_TYPE = "mimeType";
	public static final String ARG_FILE_NAME = "FileName";
	public static final String ARG_FILE_SIZE = "FileSize";
	public static final String ARG_FILE_PATH = "FilePath";
	public static final String ARG_PART_INDEX = "PartIndex";
	public static final String ARG_DOWNLOAD_PROGRESS = "downloadProgress";

	/**
	 * Query parameter lookup is case-sensitive, so mixed spellings such as "UpdateFlag" and
	 * "Modifyflag" must be sent exactly as written.
	 */
	public static final String ARG_UPDATE_FLAG = "UpdateFlag";
	public static final String ARG_MODIFY_FLAG = "Modifyflag";
	public static final String ARG_TARGET_FOLDER_ID = "Targetfolderid";
	public static final String ARG_PAGE_START_INDEX = "StartIndex";
	public static final String ARG_PAGE_SIZE = "PageSize";

	public static final String ARG_PASS_THROUGH = "passThrough";

	public static final String ARG_REQUEST_ID = "requestId";

	public static final String ARG_NAV_MODE = "navigation_direction";
	
	public static final String ARG_SEARCH_KEY = "searchEmail";

	public static final String ARG_TARGETC_FOLDER_NAME = "TargetFolderName";
	public static final String ARG_SOURCE_FOLDER_NAME = "SourceFolderName";
	/**
	 * DeleteEmailUnit reads this from the URI, compares it with "SEARCH" ignoring case, and copies
	 * it into the parameters bundle.
	 */
	public static final String ARG_EVENT_SOURCE = "event_source";
	public static final String ARG_OTHER_PARAMS = "Otherparams";


}
