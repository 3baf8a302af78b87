package com.pelvatix.email.data;

/**
 * The Class EmailEvents enumerating the analytics event names and labels
 * used in the Email module.
 */
public class EmailEvents {

	/** Event for Signin of user. */
	public final static String LABEL_EMAIL_AUTHENTICATION = "Email_Authentication";
	/** Event for User authentication. */
	public final static String EVENT_NATIVE_EMAIL_AUTHENTICATION = "Native_Email_Authentication";
	/** Event for Signout of User. */
	public final static String LABEL_EMAIL_SIGNOUT = "Email_Signout";
	/** Event for Authentication/Signin of User Success Response. */
	public final static String EVENT_NATIVE_EMAIL_SERVER_SUCCESS_RESPONSE = "Native_Email_Server_Success_Response";
	/** Event for Invalid User authentication/Signin. */
	public final static String EVENT_NATIVE_EMAIL_APP_INVALID_SSO_RESPONSE = "Native_App_Invalid SSO_Response";
	/** Event for Session Timeout. */
	public final static String LABEL_EMAIL_SESSION_TIMEDOUT = "Email_Session_Timedout";
	/** Event for Email Profile. */
	public final static String EVENT_NATIVE_EMAIL_PROFILE = "Native_Email_Profile";
	/** Event Label for Email Profile. */
	public final static String LABEL_EMAIL_GET_EMAIL_PROFILE = "Email_Get_EmailProfile";
	/** Event for Send Email API servicecall. */
	public final static String LABEL_EMAIL_EXECUTE_SEND_EMAIL = "Email_Execite_Send_Email";
	/** Event for Delete Email List. */
	public final static String LABEL_EMAIL_EXECUTE_DELETE_EMAIL = "Email_Execute_Delete_Email";
	/** Event for Email Folder List. */
	public final static String LABEL_EMAIL_GET_EMAIL_FOLDERS = "Email_Get_EmailFolders";
	/** Event for Folder List View. */
	public final static String LABEL_EMAIL_FOLDERLIST_VIEW = "Email_FolderList_View";
	/** Event for Email list View. */
	public final static String LABEL_EMAIL_EMAILLIST_VIEW = "Email_EmailList_View";
	/** Event for Move Email API servicecall. */
	public final static String LABEL_EMAIL_MOVE_EMAIL = "Email_Move_Email";
	/** Event for Save Email API servicecall. */
	public final static String LABEL_EMAIL_SAVE_EMAIL = "Email_Save_Email";
	/** Event for Move Email API servicecall. */
	public final static String LABEL_EMAIL_EXECUTE_MOVE_EMAIL = "Email_Execite_Move_Email";
	/** Event for Save Email API servicecall. */
	public final static String LABEL_EMAIL_EXECUTE_SAVE_EMAIL = "Email_Execite_Save_Email";
	/** Event for Compose View. */
	public final static String LABEL_EMAIL_COMPOSE_VIEW = "Email_Compose_View";
	/** Event for New Email Read operation. */
	public final static String EVENT_NATIVE_EMAIL_READ = "Native_Email_Read";
	/** Event Label for Email function call. */
	public final static String LABEL_EMAIL_FUNC = "Email_Func";
	/** Event for Email Reply operation. */
	public final static String EVENT_NATIVE_EMAIL_REPLY = "Native_Email_Reply";
	/** Event for Email ReplyAll operation. */
	public final static String EVENT_NATIVE_EMAIL_REPLYALL = "Native_Email_ReplyAll";
	/** Event for Email Forward operation. */
	public final static String EVENT_NATIVE_EMAIL_FORWARD = "Native_Email_Forward";
	/** Event Label for getting the Email Id. */
	public final static String LABEL_EMAIL_GET_EMAIL_ID = "Email_Get_EmailId";
	/** Event for Email Delete Operation. */
	public final static String EVENT_NATIVE_EMAIL_DELETE = "Native_Email_Delete";
	/** Event Label for getting an Email Attachment. */
	public final static String LABEL_EMAIL_GET_EMAIL_ATTACHMENT = "Email_Get_EmailAttachment";
	/** Event for Email Find operation. */
	public final static String EVENT_NATIVE_EMAIL_SEARCH = "Native_Email_Search";
	/** Event for Email Search View Operation. */
	public final static String LABEL_EMAIL_SEARCH_VIEW = "Email_Search_View";
	/** Event for Email Search View Message. */
	public final static String EVENT_NATIVE_EMAIL_SEARCH_MESSAGE = "Native_Email_Search_MESSAGE";
	/** Event for Email Search Subject. */
	public final static String EVENT_NATIVE_EMAIL_SEARCH_VIEW_SUBJECT = "Native_Email_Search_Subject";
	/** Event for Email Search CC. */
	public final static String EVENT_NATIVE_EMAIL_SEARCH_CC = "Native_Email_Search_CC";
	/** Event for Email Search From. */
	public final static String EVENT_NATIVE_EMAIL_SEARCH_VIEW_FROM = "Native_Email_Search_From";
	/** Event for Email Search From. */
	public final static String EVENT_NATIVE_EMAIL_SEARCH_FROM = "Native_Email_Search_FROM";
	/** Event for Email Search TO. */
	public final static String EVENT_NATIVE_EMAIL_SEARCH_TO = "Native_Email_Search_TO";
	/** Event for Email Search View. */
	public final static String EVENT_NATIVE_EMAIL_SEARCH_VIEW = "Native_Email_Search_View";
	/** Event Label for Send Email. */
	public final static String LABEL_EMAIL_SEND_EMAIL = "Email_Send_Email";
	/** Event for Email Save operation. */
	public final static String EVENT_NATIVE_EMAIL_SAVEDRAFT = "Native_Email_SaveDraft";
	/** Event for Email Send operation. */
	public final static String EVENT_NATIVE_EMAIL_SEND = "Native_Email_Send";
	/** Event for load contact. */
	public final static String EVENT_NATIVE_EMAIL_LOAD_CONTACT = "Native_Email_Load_Contact";

	/**
	 * Event name for searching the address book while entering recipients.
	 */
	public final static String EVENT_NATIVE_EMAIL_SEARCH_ADDRESSBOOK = "Native_Email_Search_AddressBook";

	/** Event for refresh list. */
	public final static String EVENT_NATIVE_EMAIL_REFRESH_LIST = "Native_Email_Refresh_List";
	/** Event for create folder. */
	public final static String EVENT_NATIVE_EMAIL_CREATE_FOLDER = "Native_Email_Create_Folder";
	/** Event for create folder duplication. */
	public final static String EVENT_NATIVE_EMAIL_CREATE_FOLDER_ERROR_DUPLICATION = "Native_Email_Create_Folder_Error_Duplication";
	/** Event for delete folder. */
	public final static String EVENT_NATIVE_EMAIL_DELETE_FOLDER = "Native_Email_Delete_Folder";

	/**
	 * Event name for opening a folder's contents.
	 */
	public final static String EVENT_NATIVE_EMAIL_VIEW_FOLDER = "Native_Email_View_Folder";

	/**
	 * Event label for the add-folder service call.
	 */
	public final static String LABEL_EMAIL_EXECUTE_ADD_EMAIL_FOLDER = "Email_Execute_Add_Email_Folder";

	/**
	 * Event label for the service call that changes an email's status.
	 */
	public final static String LABEL_EMAIL_EXECUTE_UPDATE_EMAILSTATUS = "Email_Execite_Update_EmailStatus";

	/**
	 * Event value for a failed result. It is a shared value rather than an event name, so it can
	 * pair with any event or label here.
	 */
	public final static String EMAIL_VALUE_FAILURE = "Failure";

	/**
	 * Event value for a successful result, the counterpart of the failure value.
	 */
	public final static String EMAIL_VALUE_SUCCESS = "Success";

	/**
	 * Event label for fetching an email's full details.
	 */
	public final static String LABEL_EMAIL_GET_EMAIL_DETAILS = "Email_Get_EmailDetails";
	/**
	 * *****************************************************************
	 * EMAIL_CATEGORY
	 * **********************************************************************
	 * **
	 */
	public final static String CATEGORY_EMAIL = "EMAIL";
	/**
	 ********************************************************************
	 * VZERROR_CATEGORY
	 * **********************************************************************
	 * **
	 */
	public final static String CATEGORY_VZERROR = "VZError";

	/*
	 * Event Labels
	 */
	/** Event Label for add email folder. */
	public final static String LABEL_EMAIL_ADD_EMAIL_FOLDER = "Email_Add_Email_Folder";
	/** Event Label for delete email. */
	public final static String LABEL_EMAIL_DELETE_EMAIL = "Email_Delete_Email";
	/** Event Label for delete email folder. */
	public final static String LABEL_EMAIL_DELETE_EMAIL_FOLDER = "Email_Delete_Email_Folder";
	/** Event Label for update email. */
	public final static String LABEL_EMAIL_UPDATE_EMAIL = "Email_Updated_Email";
	/** Event Label for delete email folder. */
	public final static String LABEL_EMAIL_EXECUTE_DELETE_EMAIL_FOLDER = "Email_Execute_Delete_Email_Folder";
	/** Event Label for Detail View. */
	public final static String LABEL_EMAIL_DETAIL_VIEW = "Email_Detail_View";
	/** Event Label for Search Email. */
	public final static String LABEL_EMAIL_SEARCH_EMAIL = "Email_Search_Email";
	/** Event for Email Detail operation. */
	public final static String EVENT_NATIVE_EMAIL_DETAIL_VIEW = "Native_Email_Detail_View";

	/** Event for Email Exception. */
	public final static String EVENT_NATIVE_EMAIL_EXCEPTION = "Native_Email_Exception";

	/** Event for Email Request Time Elapsed. */
	public final static String EVENT_NATIVE_EMAIL_REQUEST_TIMEELAPSED = "Native_Email_Request_TimeElapsed";

	/** Event for Email Mark Read. */
	public final static String EVENT_NATIVE_EMAIL_MARK_READ = "Native_Email_Mark_Read";

	/** Event for Email Mark Unread. */
	public final static String EVENT_NATIVE_EMAIL_MARK_UNREAD = "Native_Email_Mark_Unread";

	/**
	 * Event name for adding a file to the upload list of a message being composed.
	 */
	public final static String EVENT_NATIVE_EMAIL_ADD_FILE_TO_UPLOAD = "Native_Email_Add_File_To_Upload";

	/**
	 * Event name for uploading an attachment.
	 */
	public final static String EVENT_NATIVE_EMAIL_UPLOAD_ATTACHMENT = "Native_Email_Upload_Attachment";

	/**
	 * Event name for removing an attachment that was uploaded during compose.
	 */
	public final static String EVENT_NATIVE_EMAIL_DELETE_UPLOADATTACHMENT = "Native_Email_Delete_UploadAttachment";

	/**
	 * Event name for removing an attachment carried over from the original message, such as on
	 * forward.
	 */
	public final static String EVENT_NATIVE_EMAIL_DELETE_ORIGINALATTACHMENT = "Native_Email_Delete_OriginalAttachment";

	/**
	 * Event name for starting a new message.
	 */
	public final static String EVENT_NATIVE_EMAIL_COMPOSE = "Native_Email_Compose";

	/**
	 * Event name for a system-level exception. It is kept apart from the general email exception
	 * event so the two can be counted separately.
	 */
	public final static String EVENT_NATIVE_EMAIL_SYSTEM_EXCEPTION = "Native_Email_System_Exception";
	
	/**
	 * Event name for opening the folder drop-down.
	 */
	public final static String EVENT_NATIVE_EMAIL_FOLDER_DROPDOWN = "Native_Email_Folder_DropDown";
	
	/**
	 * Event name for deleting several selected emails at once.
	 */
	public final static String EVENT_NATIVE_EMAIL_MULTIPLE_DELETE = "Native_Email_Multiple_Delete";
	
	/**
	 * Event name for marking several selected emails read.
	 */
	public final static String EVENT_NATIVE_EMAIL_MULTIPLE_MARK_READ = "Native_Email_Multiple_Mark_Read";
	
	/**
	 * Event name for marking several selected emails unread.
	 */
	public final static String EVENT_NATIVE_EMAIL_MULTIPLE_MARK_UNREAD = "Native_Email_Multiple_Mark_Unread";
	
	/**
	 * Event name for turning on the selection checkboxes in a list.
	 */
	public final static String EVENT_NATIVE_EMAIL_CHECKBOX_ENABLED = "Native_Email_Checkbox_Enabled";
	
	/**
	 * Event name for turning off the selection checkboxes in a list.
	 */
	public final static String EVENT_NATIVE_EMAIL_CHECKBOX_DISABLED = "Native_Email_Checkbox_Disabled";
	
	/**
	 * Event name for moving several selected emails to a folder.
	 */
	public final static String EVENT_NATIVE_EMAIL_MULTIPLE_MOVE_TO_FOLDER = "Native_Email_Multiple_Move_to_Folder";
	
	/** Event for adding a contact to the address book. */
	public final static String EVENT_NATIVE_EMAIL_ADD_CONTACT_TO_ADDRESS_BOOK = "Add_Contact_To_Address_Book";
	
	/**
	 * Event name for picking a recipient from the address book.
	 */
	public final static String EVENT_NATIVE_EMAIL_ADD_CONTACT_FROM_ADDRESSBOOK = "Native_Email_Add_Contact_From_Addressbook";

	/**
	 * Event name for a failure while fetching contacts.
	 */
	public final static String EVENT_NATIVE_EMAIL_CONTACT_FETCHING_FAILED = "Native_Email_Contact_Fetching_Failed";
	
	/**
	 * Event name for downloading an attachment.
	 */
	public final static String EVENT_NATIVE_EMAIL_DOWNLOAD_ATTACHMENT = "Native_Email_Download_Attachment";
	
	/**
	 * Event name for moving a single item into a folder.
	 */
	public final static String EVENT_NATIVE_EMAIL_ITEM_TO_FOLDER = "Native_Email_Item_To_Folder";
	
	/**
	 * Event name for a contact search that was not valid.
	 */
	public final static String EVENT_NATIVE_EMAIL_INVALIDE_CONTACT_SEARCH = "Native_Email_Invalid_Contact_Search";
	
	/**
	 * Event name for an action on a message that no longer exists.
	 */
	public final static String EVENT_NATIVE_EMAIL_NONEXISTING_MESSAGE_ACTION = "Native_Email_NonExisting_Message_Action";
	
	/**
	 * Event name for a request made with invalid parameters.
	 */
	public final static String EVENT_NATIVE_EMAIL_INVALID_PARAMETERS = "Native_Email_Invalid_Parameters";
	
	/**
	 * Event name for moving up to the previous item.
	 */
	public final static String EVENT_NATIVE_EMAIL_NAVIGATE_UP = "Native_Email_Navigate_Up";
	
	/**
	 * Event name for moving down to the next item.
	 */
	public final static String EVENT_NATIVE_EMAIL_NAVIGATE_DOWN = "Native_Email_Navigate_Down";
	
	/**
	 * Event name for fetching the mail list.
	 */
	public final static String EVENT_NATIVE_EMAIL_FETCHINGMAIL_LIST = "Native_Email_FetchingMail_List";	
	
	/**
	 * Event name for the folder list screen. It sits alongside the label of the same screen, so
	 * one screen may be logged under both an event and a label.
	 */
	public final static String EVENT_NATIVE_EMAIL_FOLDERLIST_VIEW = "Native_Email_FolderList_View";	
	
	/**
	 * Event name for the email list screen, the counterpart of its list view label.
	 */
	public final static String EVENT_NATIVE_EMAIL_EMAILLIST_VIEW = "Native_Email_EmailList_View";	
	
	/**
	 * Event name for the compose screen, the counterpart of its compose view label.
	 */
	public final static String EVENT_NATIVE_EMAIL_COMPOSE_VIEW = "Native_Email_Compose_View";	
	
}
