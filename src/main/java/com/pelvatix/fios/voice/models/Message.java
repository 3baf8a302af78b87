/*
 * Holds one message record parsed from XML through the linea annotations and stored as a row
 * through the ActiveAndroid Model. It also carries device contact fields that are filled in by
 * contact lookup. Static helpers query, bulk-save, delete and clear rows inside transactions. Bulk
 * saving checks the pending SyncAction DELETE rows so that queued deletions are not undone.
 * Instance methods give the sync interface its id and the contact interface its caller number, and
 * merge fields from a newer copy.
 */
package com.pelvatix.fios.voice.models;

import android.provider.ContactsContract;

import com.pelvatix.activeandroid.ActiveAndroid;
import com.pelvatix.activeandroid.Model;
import com.pelvatix.activeandroid.annotation.Column;
import com.pelvatix.activeandroid.query.Delete;
import com.pelvatix.activeandroid.query.Select;
import com.pelvatix.fios.voice.ContactSync;
import com.pelvatix.fios.voice.models.converters.FdvDateConverter;
import com.pelvatix.fios.voice.tasks.SyncBase;
import com.pelvatix.linea.xml.XmlName;
import com.pelvatix.linea.xml.XmlTypeConverter;

import java.util.List;

public class Message extends Model implements SyncBase.Syncable, ContactSync.Lookup {
  @XmlName("TimeStamp")
  @XmlTypeConverter(FdvDateConverter.class)
  public long timeStamp;
  @XmlName("DeletionDate")
  @XmlTypeConverter(FdvDateConverter.class)
  public long deletionDate;
  @XmlName("CallerTN")
  public String callerTN;
  @XmlName("CallerName")
  public String callerName;
  public String calledTN;
  @XmlName("IsHeard")
  public boolean isHeard;
  /**
   * The unique constraint uses IGNORE, so saving a new row whose messageID is already stored keeps
   * the old row and does not throw; messageID is also the key matched against delete actions.
   */
  @Column(name = "messageID", unique = true, onUniqueConflict = Column.ConflictAction.IGNORE)
  @XmlName("MessageID")
  public String messageID;
  /* Device specific fields for contacts */
  public String deviceContactName;
  /**
   * Positive only when a device contact matched; clearContactInfo resets it to -1, which
   * hasDeviceContact treats as no contact.
   */
  public long deviceContactId;
  public int deviceTNType;
  @XmlName("Duration")
  public long duration;
  @XmlName("ExpirationDate")
  @XmlTypeConverter(FdvDateConverter.class)
  public long expirationDate;
  @XmlName("IsVMUrgent")
  public boolean isVMUrgent;
  @XmlName("IsVMPrivate")
  public boolean isVMPrivate;

  /**
   * Returns a single message({@link Message}) for the WHERE condition
   *
   * @param whereClause
   *          WHERE clause query
   * @param args
   *          query values for the params in WHERE clause
   * @return Message object
   */
  public static Message getSingleMessage(String whereClause, Object... args) {

    return new Select().from(Message.class).where(whereClause, args).executeSingle();
  }

  public static List<Message> getAllMessages() {
    return new Select().from(Message.class).execute();
  }

  public static List<Message> getMessages(String orderBy, String whereClause, Object... args) {

    return new Select().from(Message.class).where(whereClause, args).orderBy(orderBy).execute();
  }

  public static List<Message> getMessages(String whereClause) {

    return new Select().from(Message.class).where(whereClause).execute();
  }

  public static Message getMessageById(long id) {
    return new Select().from(Message.class).where("_id=?", id).executeSingle();
  }

  /**
   * Saves every message in one transaction and reads the pending delete actions once, before the
   * loop; a message whose messageID is in that queue is skipped. If any save throws,
   * endTransaction runs without setTransactionSuccessful and none of the saves are kept.
   */
  public static void updateRecords(List<Message> list) {
    ActiveAndroid.beginTransaction();
    try {
      List<SyncAction> deleteQueue = getDeleteSyncActions();
      for (Message message : list) {
        if (!isItemOnDeleteQueue(message, deleteQueue))
          message.save();
      }
      ActiveAndroid.setTransactionSuccessful();
    } finally {
      ActiveAndroid.endTransaction();
    }
  }

  private static List<SyncAction> getDeleteSyncActions() {
    // Matches the objectType that SyncAction.createAndAdd records from item.getClass().getName(),
    // so only actions created for Message rows are returned.
    return SyncAction.getActions(Message.class.getName(), SyncAction.State.PENDING,
        SyncAction.Operation.DELETE);

  }

  // The message ID is the second '|'-separated field of a queued action's data
  private static boolean isItemOnDeleteQueue(Message item, List<SyncAction> deleteQueue) {
    // Any exception, such as a null messageID, ends the scan and returns false, so the message is
    // then saved.
    try {
      for (SyncAction action : deleteQueue) {
        if (action.data != null && !action.data.isEmpty()) {
          // For example, data "a|M1|b" splits into [a, M1, b], and M1 matches a message whose
          // messageID is m1 because case is ignored; data with no '|' is skipped.
          String[] arrayData = action.data.split("\\|");
          if (arrayData.length > 1) {
            String messageId = arrayData[1];
            if (item.messageID.equalsIgnoreCase(messageId))
              return true;
          }
        }
      }
    } catch (Exception e) {
    }
    return false;
  }

  /**
   * Deletes by messageID rather than by row id, all in one transaction, so the stored row matching
   * each listed message's ID is removed.
   */
  public static void deleteMessages(List<Message> list) {
    ActiveAndroid.beginTransaction();
    try {
      for (Message message : list) {
        new Delete().from(Message.class).where("messageID=?", message.messageID).execute();
      }
      ActiveAndroid.setTransactionSuccessful();
    } finally {
      ActiveAndroid.endTransaction();
    }
  }

  public static void deleteAll() {
    new Delete().from(Message.class).execute();
  }

  @Override
  public boolean updateLocal(Object item) {
    boolean updated = false;
    if (isHeard != ((Message) item).isHeard) {
      updated = true;
      isHeard = ((Message) item).isHeard;
    }
    if (expirationDate != ((Message) item).expirationDate) {
      expirationDate = ((Message) item).expirationDate;
      updated = true;
    }
    return updated;
  }

  @Override
  public String getSyncId() {
    return messageID;
  }

  @Override
  public String getTN() {
    return callerTN;
  }

  /**
   * Sets the contact fields to -1, an empty name and -1 and saves each message in one transaction;
   * afterwards getCallerName falls back to callerName and hasDeviceContact is false.
   */
  public static void clearContactInfo(List<Message> list) {
    ActiveAndroid.beginTransaction();
    try {
      for (Message call : list) {
        call.deviceContactId = -1;
        call.deviceContactName = "";
        call.deviceTNType = -1;
        call.save();
      }
      ActiveAndroid.setTransactionSuccessful();
    } finally {
      ActiveAndroid.endTransaction();
    }
  }

  public String getCallerName() {
    if (deviceContactName != null && deviceContactName.length() > 0) {
      return deviceContactName;
    }
    return callerName;
  }

  @Override
  public void setDeviceContactInfo(long id, String name, int tnType) {
    this.deviceContactName = name;
    this.deviceContactId = id;
    this.deviceTNType = tnType;

  }

  @Override
  public long getDeviceContactId() {
    return this.deviceContactId;
  }

  @Override
  public String getDeviceContactName() {
    return this.deviceContactName;
  }

  @Override
  public int getDeviceTNType() {
    return this.deviceTNType;
  }

  public boolean hasDeviceContact() {
    return deviceContactId > 0;
  }

  /**
   * Returns (H), (W) or (M) for the Android home, work and mobile phone types, and an empty string
   * for any other type, including -1 after clearContactInfo.
   */
  public String getPhoneTypeLabel() {
    String tnTypeLabel = "";
    switch (this.deviceTNType) {
    case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
      tnTypeLabel = "(H)";
      break;

    case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
      tnTypeLabel = "(W)";
      break;

    case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
      tnTypeLabel = "(M)";
      break;
    }
    return tnTypeLabel;
  }

}
