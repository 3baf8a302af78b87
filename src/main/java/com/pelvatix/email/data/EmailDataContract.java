/*
 * Holds the column names used for folder and email rows, plus a routine that wipes the local email
 * data. cleanEmailDatabase first deletes every row from nine model tables, one Delete query at a
 * time. It then sends content-change notifications for four of those tables, so observers of those
 * URIs can reload their now-empty data.
 */
package com.pelvatix.email.data;

import android.content.Context;

import com.pelvatix.activeandroid.content.ContentProvider;
import com.pelvatix.activeandroid.query.Delete;
import com.pelvatix.email.model.AddressInfo;
import com.pelvatix.email.model.Attachment;
import com.pelvatix.email.model.Email;
import com.pelvatix.email.model.EmailAction;
import com.pelvatix.email.model.EmailDetail;
import com.pelvatix.email.model.EmailFolder;
import com.pelvatix.email.model.EmailOutbox;
import com.pelvatix.email.model.EmailSearch;
import com.pelvatix.email.model.EmailUserProfile;

public class EmailDataContract {

		/*
		 * Column names of a folder
		 */
		public static final class Folder_Fields {

			/**
			 * Android cursor adapters expect a column literally named "_id", so this key must stay
			 * "_id".
			 */
			public static final String ID="_id";
		    public static final String FolderId="folderId";
			public static final String AllowSub="allowSub";
			public static final String FriendlyName="friendlyName";
			public static final String Sys="sys";
			public static final String TotalMessages="totalMessages";
			/**
			 * The stored column is "totalUnreadMessage", which is not the same text as the
			 * constant's name, so queries must use this constant rather than a hand-typed string.
			 */
			public static final String TotalUnreadMessages="totalUnreadMessage";
			public static final String sortOrder="sortOrder";
		}
		
	

	
	/*
	 * Column names of an email
	 */
	
	public static final class Email_Fields {

		public static final String Action="action";
		public static final String ID="_id";
		public static final String Attachments="attachments";
		public static final String BinaryOutput="binaryOutput";
		/**
		 * The body is stored under "bodyhtml", so this column is expected to hold HTML text.
		 */
		public static final String Body = "bodyhtml";
		public static final String ContentType ="ContentType";
		public static final String EventSource="eventSource";
		public static final String FolderId="folderId";
		public static final String MailId="mailId";
		/**
		 * The Original* columns are stored under the short names "oFolderId" and "oMailId".
		 */
		public static final String OriginalFolderId="oFolderId";
		public static final String OriginalMailId="oMailId";
		public static final String ReturnPath="returnPath";
		public static final String Subject ="subject";
		public static final String BccAddress="bcc";
		public static final String CcAddress="cc";
		public static final String TimeZone="timeZone";
		public static final String ToAddress="to";
		public static final String Unread = "unread";
		public static final String Flagged = "flagged";
		public static final String Replied = "replied";
		public static final String Certified = "certified";
		public static final String Date="date";
		public static final String IsForwarded="isForwarded";
		public static final String HasAttachment="hasAttachment";
		public static final String IsDraft="isdraft";
		public static final String IsDetailsSaved="isdetailssaved";
		public static final String HasPriority="hasPriority";
		
}
	
	/**
	 * Clear Email Database
	 */
	public static void cleanEmailDatabase(Context context) {

		// Each Delete runs on its own, in order. If one throws, the tables after it keep their
		// rows and none of the notifications below are sent.
		new Delete().from(EmailUserProfile.class).execute();
		new Delete().from(Email.class).execute();
		new Delete().from(EmailAction.class).execute();
		new Delete().from(EmailFolder.class).execute();
		new Delete().from(EmailOutbox.class).execute();
		new Delete().from(EmailSearch.class).execute();
		new Delete().from(AddressInfo.class).execute();
		new Delete().from(Attachment.class).execute();
		new Delete().from(EmailDetail.class).execute();
		
		// The notifications come after all the deletes, so an observer that reloads sees empty
		// tables. Each URI is built from the model class with no row id.
		context.getContentResolver().notifyChange(
				ContentProvider.createUri(Email.class, null), null);
		
		context.getContentResolver().notifyChange(
				ContentProvider.createUri(EmailOutbox.class, null), null);
		context.getContentResolver().notifyChange(
				ContentProvider.createUri(EmailFolder.class, null), null);
		context.getContentResolver().notifyChange(
				ContentProvider.createUri(EmailSearch.class, null), null);

	}
}
