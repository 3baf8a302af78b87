/*
 * Records a change to the unread state of one or more mails, both as pending server actions and in
 * the local rows. The task URI carries "~"-separated MessageIds, a FolderId, an UpdateFlag and an
 * optional event_source. Each id first gets an EmailAction update entry. Then either the search
 * table or the Email table is changed, and observers of EmailAction are notified. Failures are
 * printed, reported and rethrown as EmailException.
 */
package com.pelvatix.email.jibe;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.pelvatix.activeandroid.content.ContentProvider;
import com.pelvatix.android.analytics.Track;
import com.pelvatix.email.exception.EmailException;
import com.pelvatix.email.model.Email;
import com.pelvatix.email.model.EmailAction;
import com.pelvatix.email.model.EmailSearch;
import com.pelvatix.jibe.units.BaseTaskUnit;

/**
 * This unit updates an email status in local database and marks the action to be sent to the server.
 * It updates the status of the email if it is saved search email or not.
 */
public class UpdateEmailStatusUnit extends BaseTaskUnit {

  private static final String CLASSTAG = UpdateEmailStatusUnit.class
      .getSimpleName();

  @Override
  public synchronized void doWork(Context con, Uri u, Bundle data)
      throws Exception {
    try {
      String msgIds = u.getQueryParameter("MessageIds");
      String folderId = u.getQueryParameter("FolderId");
      String srcScreen = u.getQueryParameter("event_source");
      // A single id with no "~" gives a one-element array; "a~b" gives two ids, each updated
      // separately.
      String[] mailIds = msgIds.split("~");
      String localUpdateFlag = u.getQueryParameter("UpdateFlag");

      boolean lFlag;
      // UpdateFlag "1" makes the local unread value true; any other value makes it false.
      if (localUpdateFlag.equals("1")) {
        lFlag = true;
      } else {
        lFlag = false;
      }
      String serverUpdateFlag;
      // The value stored with the action is the opposite string of the flag for "0" and "1": "0"
      // gives "1" and "1" gives "0". Any other value also gives "0".
      if (localUpdateFlag.equals("0")) {
        serverUpdateFlag = "1";
      } else {
        serverUpdateFlag = "0";
      }
      EmailAction.markEmailForUpdate(con, mailIds, folderId, serverUpdateFlag);
      // event_source is optional; null or anything but "SEARCH" updates the Email table.
      if (srcScreen != null && srcScreen.equals("SEARCH")) {
        new EmailSearch().updateEmailStatus(folderId, mailIds, lFlag);
      } else {
        new Email().updateEmailStatus(folderId, mailIds, lFlag);
      }
      con.getContentResolver().notifyChange(ContentProvider.createUri(EmailAction.class, null), null);
    } catch (Exception ex) {
      ex.printStackTrace();
      Track.error("EMAIL, Email_Updated_Email", ex);
      throw new EmailException();
    }
  }
}
