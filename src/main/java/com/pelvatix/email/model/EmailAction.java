/*
 * Queue of pending server-side changes. Each row is one mail, or one folder with the placeholder
 * mail id "DummyMailId", tagged with an integer actionType. The mark methods write the types: 1
 * delete, 2 update (otherParams holds the flag), 3 move (otherParams holds the target folder), 4
 * send, 5 save, 6 folder add and 7 folder delete. Query methods read rows back by type, folder and
 * otherParams, optionally grouped or limited. The status setters record progress and failure text
 * on an existing row.
 */
package com.pelvatix.email.model;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.pelvatix.activeandroid.Cache;
import com.pelvatix.activeandroid.Model;
import com.pelvatix.activeandroid.query.Delete;
import com.pelvatix.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * This class represents a table in local database that stores information of any action that needs to be reflected on the server.
 */
public class EmailAction extends Model {

  /**
   * Never acquired inside this class; getLock hands the same instance to every caller.
   */
  private static final ReentrantLock actionLock = new ReentrantLock();

  public int actionType;
  public String mailId;
  public String folderId;
  public int actionStatus;
  public String actionMsg;
  public String otherParams;

  /**
   * Every call inserts a new row with no check for an existing send action. Repeated calls
   * therefore leave several rows unless deleteAction runs first, as SendEmailUnit does.
   */
  public static void markEmailForSend(Context con, String mailId, String folderId) throws Exception {
    EmailAction eAction = new EmailAction();
    eAction.actionType = 4;
    eAction.mailId = mailId;
    eAction.folderId = folderId;
    eAction.save();
  }

  public static void markEmailForSave(Context con, String mailId, String folderId) throws Exception {
    EmailAction eAction = new EmailAction();
    eAction.actionType = 5;
    eAction.mailId = mailId;
    eAction.folderId = folderId;
    eAction.save();
  }

  /**
   * mailIds is "~"-separated; "m1~m2" yields two delete actions in folderId, saved one by one.
   */
  public static void markEmailForDelete(Context con, String mailIds, String folderId) {
    String[] mailArray = mailIds.split("~");
    for (int i = 0; i < mailArray.length; i++) {
      EmailAction eAction = new EmailAction();
      eAction.actionType = 1;
      eAction.mailId = mailArray[i];
      eAction.folderId = folderId;
      eAction.save();
    }
  }

  public static void markFolderForAdd(Context con, String folderId) {
    EmailAction eAction = new EmailAction();
    eAction.actionType = 6;
    // Folder actions use the fixed mailId "DummyMailId", so getAction, setActionStatus and
    // deleteAction must pass that value to reach them.
    eAction.mailId = "DummyMailId";
    eAction.folderId = folderId;
    eAction.save();
  }

  public static void markFolderForDelete(Context con, String folderId) {
    EmailAction eAction = new EmailAction();
    eAction.actionType = 7;
    eAction.mailId = "DummyMailId";
    eAction.folderId = folderId;
    eAction.save();
  }

  /**
   * Takes an array rather than a "~" string; every row gets the same props in otherParams.
   */
  public static void markEmailForUpdate(Context con, String[] mailIds, String folderId, String props) {

    for (int i = 0; i < mailIds.length; i++) {
      EmailAction eAction = new EmailAction();
      eAction.actionType = 2;
      eAction.mailId = mailIds[i];
      eAction.folderId = folderId;
      eAction.otherParams = props;
      eAction.save();
    }
  }

  public static void markEmailsForMove(Context con, String mailIds, String fromFolderId, String toFolderId) {
    String[] mailArray = mailIds.split("~");
    for (int i = 0; i < mailArray.length; i++) {
      EmailAction eAction = new EmailAction();
      eAction.actionType = 3;
      eAction.mailId = mailArray[i];
      // folderId holds the source folder and otherParams the destination.
      // getDistinctOtherParams(3, source) therefore lists every destination pending from one
      // folder.
      eAction.folderId = fromFolderId;
      eAction.otherParams = toFolderId;
      eAction.save();
    }
  }

  public static List<EmailAction> getActions(int ActionType) throws Exception {
    return new Select().from(EmailAction.class).where("actionType=?", ActionType).execute();
  }

  /**
   * Returns null, not an empty list, when no row matches; otherwise it returns one entry per
   * distinct folder. actionType is an int joined into the SQL text.
   */
  public static List<String> getDistinctFolderIds(int actionType) throws Exception {
    List<String> colValues = null;
    String sql = new Select("folderId").distinct().from(EmailAction.class).where("actionType=" + actionType).toSql();
    Cursor cur = Cache.openDatabase().rawQuery(sql, null);
    if (cur.getCount() > 0) {
      colValues = new ArrayList<String>(cur.getCount());
      while (cur.moveToNext()) {
        colValues.add(cur.getString(0));
      }
    }
    cur.close();
    return colValues;
  }

  public static List<String> getDistinctOtherParams(int actionType, String folderId) throws Exception {
    List<String> colValues = null;
    // String.valueOf turns a null folderId into the text "null", which is escaped and matched as
    // that string, not as SQL NULL.
    String sql = new Select("otherParams").distinct().from(EmailAction.class).where("actionType=" + actionType + " and folderId=" + DatabaseUtils.sqlEscapeString(String.valueOf(folderId))).toSql();
    Cursor cur = Cache.openDatabase().rawQuery(sql, null);
    if (cur.getCount() > 0) {
      colValues = new ArrayList<String>(cur.getCount());
      while (cur.moveToNext()) {
        colValues.add(cur.getString(0));
      }
    }
    cur.close();
    return colValues;
  }

  public static List<EmailAction> getActionsGroupBy(int ActionType, String groupBy) throws Exception {
    // groupBy is a column name placed into the SQL as given; SQLite returns one row per group
    // without fixing which row of the group.
    return new Select().from(EmailAction.class).where("actionType=?", ActionType).groupBy(groupBy).execute();
  }

  public static List<EmailAction> getActionsGroupBy(int ActionType, String folderId, String groupBy) throws Exception {
    return new Select().from(EmailAction.class).where("actionType=? and folderId=?", ActionType, folderId).groupBy(groupBy).execute();
  }

  public static List<EmailAction> getActions(int ActionType, String folderId) {
    return new Select().from(EmailAction.class).where("actionType=? and folderId=?", ActionType, folderId).execute();
  }

  public static List<EmailAction> getActions(int ActionType, String folderId, int maxLimit) {
    // maxLimit caps the result; for example, 10 returns at most 10 matching actions.
    return new Select().from(EmailAction.class).where("actionType=? and folderId=?", ActionType, folderId).limit(maxLimit).execute();
  }

  public static List<EmailAction> getActions(int ActionType, String folderId, String otherParam) {
    return new Select().from(EmailAction.class).where("actionType=? and folderId=? and otherParams=?", ActionType, folderId, otherParam).execute();
  }

  public static List<EmailAction> getActions(int ActionType, String folderId, String otherParam, int maxLimit) {
    return new Select().from(EmailAction.class).where("actionType=? and folderId=? and otherParams=?", ActionType, folderId, otherParam).limit(maxLimit).execute();
  }

  /**
   * Only rows of the given type are removed; each "~"-separated id is deleted by its own statement
   * outside a transaction.
   */
  public static void deleteAction(String folderId, String mailIds, int ActionType) {
    String[] mailArray = mailIds.split("~");
    for (int i = 0; i < mailArray.length; i++) {
      new Delete().from(EmailAction.class).where("actionType=? and folderId=? and mailId=?", ActionType, folderId, mailArray[i]).execute();
    }
  }

  public static EmailAction getAction(String folderId, String mailId, int actionType) {
    return new Select().from(EmailAction.class).where("actionType=? and folderId=? and mailId=?", actionType, folderId, mailId).executeSingle();
  }

  public static int getActionStatus(String folderId, String mailId, int actionType) {
    // Returns -1 when no matching action exists. Rows from the mark methods never set
    // actionStatus, so they read back as 0.
    int value = -1;
    EmailAction eAction =
        new Select().from(EmailAction.class).where("actionType=? and folderId=? and mailId=?", actionType, folderId, mailId).executeSingle();
    if (eAction != null)
      value = eAction.actionStatus;
    return value;
  }

  public static void setActionStatus(String folderId, String mailId, int actionType, int status) {
    EmailAction eAction =
        new Select().from(EmailAction.class).where("actionType=? and folderId=? and mailId=?", actionType, folderId, mailId).executeSingle();
    // Does nothing when no matching row exists.
    if (eAction != null) {
      eAction.actionStatus = status;
      eAction.save();
    }
  }

  public static void setActionStatus(String folderId, String mailId, int actionType, int status, String failReason) {
    EmailAction eAction =
        new Select().from(EmailAction.class).where("actionType=? and folderId=? and mailId=?", actionType, folderId, mailId).executeSingle();

    if (eAction != null) {
      eAction.actionStatus = status;
      // failReason replaces any earlier actionMsg on the row.
      eAction.actionMsg = failReason;
      eAction.save();
    }
  }

  public static ReentrantLock getLock() {
    return actionLock;
  }
}
