/*
 * Keeps call-log records in the local database through ActiveAndroid and binds them to server XML
 * by element name. Rows are keyed by callSequenceId, which is unique with conflicts ignored, so a
 * new object whose sequence id already exists is not inserted. updateRecords saves a server list
 * but skips calls named in pending SyncAction data. The Syncable methods expose the sequence id
 * and merge the retrieved flag. The Lookup methods let contact matching attach a device contact,
 * which then takes priority in getCallerName.
 */
package com.pelvatix.fios.voice.models;

import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.pelvatix.activeandroid.ActiveAndroid;
import com.pelvatix.activeandroid.Model;
import com.pelvatix.activeandroid.annotation.Column;
import com.pelvatix.activeandroid.query.Delete;
import com.pelvatix.activeandroid.query.Select;
import com.pelvatix.fios.voice.ContactSync;
import com.pelvatix.fios.voice.models.converters.FdvBooleanConverter;
import com.pelvatix.fios.voice.models.converters.FdvCallsDateConverter;
import com.pelvatix.fios.voice.tasks.SyncBase;
import com.pelvatix.linea.xml.XmlName;
import com.pelvatix.linea.xml.XmlTypeConverter;

import java.util.List;

/**
 * ActiveAndroid model that represents a Call
 *
 */
public class Call extends Model implements SyncBase.Syncable, ContactSync.Lookup {

    /**
     * CallerTN
     */
    @XmlName("CallerTN")
    public String callerTN;

    /**
     * CallerName retrieved from the server.
     */
    @XmlName("CallerName")
    public String callerName;

    /**
     * CallTimeZone for record
     */
    @XmlName("CallTimeZone")
    public String callTimeZone;

    /**
     * Unique id for the call record received from Server.
     */
    @Column(name = "callSequenceId", unique = true, onUniqueConflict = Column.ConflictAction.IGNORE)
    @XmlName("CallSequenceID")
    public long callSequenceId;

    /**
     * DateTime for call
     */
    @XmlName("CallDTTM")
    @XmlTypeConverter(FdvCallsDateConverter.class)
    public long callDateTime;

    /**
     * Indicates whether the call has been retrieved already or not
     */
    @XmlName("CallRetrieved")
    @XmlTypeConverter(FdvBooleanConverter.class)
    public boolean callRetrieved;

    /**
     * Call Type
     */
    public String callType;

    public String calledTN;

    @XmlName("ActionType")
    public int actionType;

    @XmlName("PersonalityType")
    public int personalityType;

    /**
     * The unique contact id that refers to identification of contact in android
     * contacts database.This would be set by querying the caller TN against
     * android contacts database.
     */
    public long deviceContactId;

    /**
     * The complete name of the contact as present in android contacts database
     */
    public String deviceContactName;

    /**
     * Type of phone number (as per android contacts database)
     */
    public int deviceTNType;

    /**
     * Contact lookup matches on the caller's number, not on calledTN.
     */
    @Override
    public String getTN() {
        return this.callerTN;
    }

    /**
     * Get all call records
     *
     * @return List of {@link Call} objects
     */
    public static List<Call> getAllCalls() {
        return new Select().from(Call.class).execute();
    }

    /**
     * Retrieve a single call record for the given parameters
     *
     * @param whereCondition Uses placeholder like WHERE id=?
     * @param whereArgs      arguments for the placeholders
     * @return {@link Call} instance
     */
    public static Call getSingleCall(String whereCondition, Object... whereArgs) {
        // whereCondition uses ? placeholders that are filled from whereArgs in order.
        // executeSingle yields the first matching row.
        return new Select().from(Call.class).where(whereCondition, whereArgs)
                .executeSingle();
    }

    public static List<Call> getCalls(String orderBy, String groupBy, String whereCondition,
                                      Object... whereArgs) {
        // Picks one of four query shapes so that a null orderBy or groupBy is left out rather than
        // passed on. For example, getCalls(null, "callerTN", cond) takes the groupBy-only branch.
        if (orderBy != null && groupBy != null) {
            return new Select().from(Call.class).where(whereCondition, whereArgs)
                    .orderBy(orderBy).groupBy(groupBy).execute();
        } else if (orderBy != null) {
            return new Select().from(Call.class).where(whereCondition, whereArgs)
                    .orderBy(orderBy).execute();
        } else if (groupBy != null) {
            return new Select().from(Call.class).where(whereCondition, whereArgs)
                    .groupBy(groupBy).execute();
        } else {
            return new Select().from(Call.class).where(whereCondition, whereArgs)
                    .execute();
        }
    }

    public static Call getCallById(long callId) {
        // Looks up by ActiveAndroid's row id column _id, not by callSequenceId.
        return new Select().from(Call.class).where("_id=?", callId).executeSingle();
    }

    /**
     * Delete all existing records for {@link Call}
     */
    public static void deleteAll() {
        new Delete().from(Call.class).execute();
    }

    public static void updateRecords(List<Call> listCalls) {
        // All saves share one transaction. setTransactionSuccessful is reached only if every save
        // returns, and endTransaction in finally commits or rolls back.
        ActiveAndroid.beginTransaction();
        try {
            // The pending actions are read once before the loop, and every call is checked against
            // that snapshot.
            List<SyncAction> listActions = getDeleteSyncActions();
            for (Call entry : listCalls) {
                if (!isItemOnDeleteQueue(entry, listActions))
                    entry.save();
            }
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    private static List<SyncAction> getDeleteSyncActions() {
        // Filters SyncAction rows by Call's fully qualified class name. The other two arguments go
        // unchanged to SyncAction.getActions.
        return SyncAction.getActions(Call.class.getName(), SyncAction.State.PENDING, SyncAction.Operation.DELETE);
    }

    private static boolean isItemOnDeleteQueue(Call item, List<SyncAction> listActions) {
        // Returns true at the first action whose second pipe-separated field equals the call's
        // sequence id. Actions with null, empty or single-field data are skipped, and any
        // exception ends the scan with false.
        try {
            for (SyncAction action : listActions) {
                String data = action.data;
                if (data == null || data.isEmpty())
                    continue;

                // Action data is stored as "<callerId>|<callSequenceId>"
                String[] arrayData = data.split("\\|");
                if (arrayData.length > 1) {
                    arrayData = data.split("\\|");
                    String callerId = arrayData[0];
                    String callSeqId = arrayData[1];
                    // The comparison is on text. For example, data "5551234|987" matches a call
                    // with callSequenceId 987, while data "987" alone never matches.
                    if (("" + item.callSequenceId).equalsIgnoreCase(callSeqId)) {
                        return true;
                    }
                }
            }
        } catch (Exception ex) {

        }
        return false;
    }

    public static void deleteCalls(List<Call> calls) {
        ActiveAndroid.beginTransaction();
        try {
            // Rows are deleted by callSequenceId rather than by row id, so an unsaved Call
            // carrying the same sequence id still removes the stored row. All deletes commit or
            // roll back together.
            for (Call entry : calls) {
                new Delete().from(Call.class).where("callSequenceId=?", entry.callSequenceId)
                        .execute();
            }
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    public static void deleteSingle(long callSequenceId) {
        new Delete().from(Call.class).where("callSequenceId=?", callSequenceId).execute();
    }

    public static void clearContactInfo(List<Call> calls) {
        ActiveAndroid.beginTransaction();
        try {
            for (Call entry : calls) {
                // Resetting to -1 and an empty name makes hasDeviceContact false and makes
                // getCallerName fall back to the server callerName. Every entry is saved inside
                // one transaction.
                entry.deviceContactId = -1;
                entry.deviceContactName = "";
                entry.deviceTNType = -1;
                entry.save();
            }
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    public String getCallerName() {
        // A non-empty device contact name wins. Otherwise the server-supplied callerName is
        // returned, which may be null.
        if (deviceContactName != null && deviceContactName.length() > 0) {
            return deviceContactName;
        }
        return callerName;
    }

    @Override
    public void setDeviceContactInfo(long deviceContactId, String deviceContactName, int deviceTNType) {
        // Only sets the fields; nothing is persisted until save is called.
        this.deviceContactName = deviceContactName;
        this.deviceContactId = deviceContactId;
        this.deviceTNType = deviceTNType;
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
        // Ids of 0 or below, including the -1 written by clearContactInfo, count as no contact.
        return deviceContactId > 0;
    }

    /**
     * Short label for the phone number type
     */
    public String getPhoneTypeLabel() {
        String label = "";
        // Only Android's home, mobile and work phone types get a label. Any other type, including
        // -1, yields an empty string.
        switch (deviceTNType) {
            case Phone.TYPE_HOME:
                label = "(H)";
                break;
            case Phone.TYPE_MOBILE:
                label = "(M)";
                break;
            case Phone.TYPE_WORK:
                label = "(W)";
                break;
            default:
                label = "";
                break;
        }
        return label;
    }

    @Override
    public String getSyncId() {
        // The sync id is the sequence id as decimal text; for example, 987 becomes "987".
        return "" + this.callSequenceId;
    }

    @Override
    public boolean updateLocal(Object readResponse) {
        boolean isLocalDirty = false;
        // Only callRetrieved is merged from the server copy, and the result is true only when that
        // flag changed. readResponse must be a Call, or the cast throws ClassCastException.
        if (this.callRetrieved != ((Call) readResponse).callRetrieved) {
            this.callRetrieved = ((Call) readResponse).callRetrieved;
            isLocalDirty = true;
        }
        return isLocalDirty;
    }
}
