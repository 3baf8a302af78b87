/*
 * Local store for mail headers, one row per mailId and folderId pair, with a later conflicting
 * insert ignored. It also provides the EmailReference operations that the mail units call.
 * Lookups, deletes and status updates query by folder and mail id through ActiveAndroid Select and
 * Delete, and id lists use "~" as separator. Saving writes the linked AddressInfo, Attachment and
 * EmailDetail rows before the Email row inside one transaction. Position and neighbour lookups
 * order mails by their stored date value.
 */
package com.pelvatix.email.model;

import android.database.Cursor;
import android.database.DatabaseUtils;

import com.google.gson.annotations.SerializedName;
import com.pelvatix.activeandroid.ActiveAndroid;
import com.pelvatix.activeandroid.Cache;
import com.pelvatix.activeandroid.Model;
import com.pelvatix.activeandroid.annotation.Column;
import com.pelvatix.activeandroid.annotation.Table;
import com.pelvatix.activeandroid.query.Delete;
import com.pelvatix.activeandroid.query.Select;
import com.pelvatix.email.util.EmailReference;

import java.util.HashMap;
import java.util.List;

/**
 * This class represents a table in local database that stores all email information.
 * Email table stores all textual information of an email.
 */
@Table(name = "Email", onUniqueConflict = Table.ConflictAction.IGNORE, unique = true, uniqueColumns = "mailId, folderId")
public class Email extends Model implements EmailReference<Email> {

  @SerializedName("mid")
  public String mailId;
  @Column(name = "sender", onUniqueConflict = Column.ConflictAction.IGNORE)
  public AddressInfo sender;
  @Column(name = "recipient", onUniqueConflict = Column.ConflictAction.IGNORE)
  public AddressInfo recipient;
  public String subject;
  public String date;
  public String formattedDate;
  public String formattedTime;
  public String timeZone;
  @SerializedName("priority")
  public boolean hasPriority;
  @SerializedName("attachments")
  public boolean hasAttachment;
  public String returnPath;
  @SerializedName("isCertified")
  public boolean certified;
  public boolean unread;
  public boolean flagged;
  @SerializedName("isRe")
  public boolean replied;
  @SerializedName("isFwd")
  public boolean isForwarded;
  @SerializedName("fid")
  public String folderId;
  public EmailDetail detail;
  public String oMailId;
  public String oFolderId;

  @Override
  public void deleteEmails(String folderId, String mailIds) {
    // Each "~"-separated id gets its own delete statement outside a transaction; "a~b" issues two
    // deletes in the same folder.
    String[] mailArray = mailIds.split("~");
    for (int i = 0; i < mailArray.length; i++) {
      new Delete().from(Email.class).where("folderId=? and mailId=?", folderId, mailArray[i]).execute();
    }
  }

  @Override
  public void updateEmailStatus(String folderId, String[] messageIds,
                                boolean mailStatus) {
    // Each id is loaded, its unread flag set to mailStatus and saved one at a time, so a failure
    // part way leaves earlier ids already changed.
    for (int i = 0; i < messageIds.length; i++) {
      Email email = new Select().from(Email.class).where("mailId=? and folderId=?",
          messageIds[i], folderId).executeSingle();
      email.unread = mailStatus;
      email.save();
    }
  }

  @Override
  public Email getEmail(String folderId, String mailId) {
    return new Select().from(Email.class).where("mailId=? and folderId=?",
        mailId, folderId).executeSingle(true);
  }

  @Override
  public int getEmailPosition(String folderId, String mailId) {
    // The position is the number of mails in the folder whose date is at or after this mail's
    // date. With dates d1 > d2 > d3, the mail with d2 gives 2 and the newest gives 1. Values are
    // escaped with sqlEscapeString because the SQL is assembled as text. A null mailId becomes
    // NULL, the comparison matches nothing, and the count is 0.
    int position = 0;
    String mailDateSql = new Select("date").from(Email.class).where("mailId=" + (mailId != null ? DatabaseUtils.sqlEscapeString(mailId) : "NULL") + " AND folderId=?").toSql();
    String sql = new Select("count(*)").from(Email.class).as("a").where(" date >= (" + mailDateSql + ") AND folderId=" + DatabaseUtils.sqlEscapeString(folderId)).toSql();
    Cursor c = Cache.openDatabase().rawQuery(sql, new String[] { folderId });
    c.moveToFirst();
    // count(*) always yields one row; the check only guards an empty cursor, leaving position at
    // 0.
    if (c.getCount() > 0) {
      position = c.getInt(0);
    }
    c.close();
    return position;
  }

  @Override
  public void deleteEmail(String folderId, String mailId) {
    new Delete().from(Email.class).where("folderId=? and mailId=?", folderId, mailId).execute();
  }

  @Override
  public boolean emailExists(String folderId, String mailId) {
    Email emails = new Select().from(Email.class).where("mailId=? and folderId=?", mailId, folderId).executeSingle();
    return emails != null;
  }

  @Override
  public List<Email> getEmails(String folderId) {
    return new Select().from(Email.class).where("folderId=?", folderId).execute();
  }

  @Override
  public void saveEmail(Email email) {
    ActiveAndroid.beginTransaction();
    try {
      // sender and recipient are used without null checks, so both must be set. When detail is
      // set, its four lists must be non-null too.
      email.sender.save();
      email.recipient.save();
      if (email.detail != null) {
        for (AddressInfo ai : email.detail.toList)
          ai.save();
        for (AddressInfo ai : email.detail.ccList)
          ai.save();
        for (AddressInfo ai : email.detail.bccList)
          ai.save();
        for (Attachment a : email.detail.attachments)
          a.save();
        // deepSave links the list rows to the detail, so getEmail's deep load gets them back
        email.detail.deepSave();
      }
      // The Email row is saved last, after every row it refers to has been written.
      email.save();
      ActiveAndroid.setTransactionSuccessful();
    } finally {
      // If setTransactionSuccessful is not reached, endTransaction in finally rolls back every
      // save made above.
      ActiveAndroid.endTransaction();
    }
  }

  @Override
  public void saveEmails(List<Email> eList) {

    // The whole list shares one transaction, so one failing mail also undoes every mail saved
    // before it in the list.
    ActiveAndroid.beginTransaction();
    try {
      for (Email email : eList) {
        email.sender.save();
        email.recipient.save();
        if (email.detail != null) {
          for (AddressInfo ai : email.detail.toList)
            ai.save();
          for (AddressInfo ai : email.detail.ccList)
            ai.save();
          for (AddressInfo ai : email.detail.bccList)
            ai.save();
          for (Attachment a : email.detail.attachments)
            a.save();
          // deepSave links the list rows to the detail, so getEmail's deep load gets them back
          email.detail.deepSave();
        }
        email.save();
      }
      ActiveAndroid.setTransactionSuccessful();
    } finally {
      ActiveAndroid.endTransaction();
    }
  }

  @Override
  public int getEmailCount(String folderId) {
    // Loads every row of the folder just to count them; a null result counts as 0.
    List<Email> eList = new Select().from(Email.class).where("folderId=?", folderId).execute();
    return eList != null ? eList.size() : 0;
  }

  @Override
  public HashMap<String, String> getSendAddress() {
    HashMap<String, String> addMap = new HashMap<String, String>();
    // Returns a one-entry map from the sender's address to its display name; sender must be set on
    // this instance.
    addMap.put(sender.address, sender.personal);
    return addMap;
  }

  @Override
  public String getEmailId(int pos, String date, String folderId) {
    Email emails = null;
    // 257 selects the next (older) email, anything else the previous (newer) one
    if (pos == 257) {
      // Finds the nearest mail in the folder by comparing date values, e.g. the oldest mail has no
      // older neighbour.
      emails = new Select().from(Email.class).where("folderId=? and date<?", folderId, date).orderBy("date desc").executeSingle();
    } else {
      emails = new Select().from(Email.class).where("folderId=? and date>?", folderId, date).orderBy("date asc").executeSingle();
    }
    // An empty string rather than null signals that no neighbour exists.
    return emails != null ? emails.mailId : "";
  }
}
