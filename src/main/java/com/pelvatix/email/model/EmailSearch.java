/*
 * Stores mails from search results in their own table, where a (mailId, folderId) pair is unique
 * and a conflicting insert is ignored. Gson maps short JSON keys such as "mid", "fid" and "isRe"
 * onto the fields. Lookups, deletes and status updates work as in the outbox model, keyed by
 * folderId and mailId. Saving writes sender, recipient, detail lists and detail before the mail
 * row. saveEmails wraps the whole list in one transaction, and deleteAll empties the table.
 */
package com.pelvatix.email.model;

import com.google.gson.annotations.SerializedName;
import com.pelvatix.activeandroid.ActiveAndroid;
import com.pelvatix.activeandroid.Model;
import com.pelvatix.activeandroid.annotation.Column;
import com.pelvatix.activeandroid.annotation.Table;
import com.pelvatix.activeandroid.query.Delete;
import com.pelvatix.activeandroid.query.Select;
import com.pelvatix.email.util.EmailReference;

import java.util.HashMap;
import java.util.List;

/**
 * With the IGNORE action on the unique pair, saving a mail whose mailId and folderId already exist
 * does not raise a conflict error.
 */
@Table(name = "EmailSearch", onUniqueConflict = Table.ConflictAction.IGNORE, unique = true, uniqueColumns = "mailId, folderId")
public class EmailSearch extends Model implements EmailReference<EmailSearch> {

    public String date;

    @SerializedName("fid")
    public String folderId;

    @Column(name = "sender", onUniqueConflict = Column.ConflictAction.IGNORE)
    public AddressInfo sender;
    public String returnPath;

    @Column(name = "recipient", onUniqueConflict = Column.ConflictAction.IGNORE)
    public AddressInfo recipient;

    @SerializedName("mid")
    public String mailId;

    public boolean unread;

    @SerializedName("isRe")
    public boolean replied;


    public boolean flagged;

    @SerializedName("priority")
    public boolean hasPriority;

    @SerializedName("isFwd")
    public boolean isForwarded;

    /**
     * In this model the JSON "attachments" value is a boolean flag, not a list; the list, if any,
     * is in detail.attachments.
     */
    @SerializedName("attachments")
    public boolean hasAttachment;

    @SerializedName("isCertified")
    public boolean certified;

    public String subject;
    public String timeZone;

    // Original Message details
    public String oMailId;
    public String oFolderId;


    public String formattedDate;
    public String formattedTime;

    public EmailDetail detail;

    /*
     * ###########################################################
     */
    // Required to implement the EmailReference interface
    /*
     * ###########################################################
	 */
    @Override
    public void deleteEmail(String folderId, String mailId) {
        // Unlike the outbox, this delete matches both folderId and mailId.
        new Delete().from(EmailSearch.class)
                .where("folderId=? and mailId=?", folderId, mailId).execute();
    }

    @Override
    public void deleteEmails(String folderId, String mailIdsParam) {
        // Expects ids joined by '~', e.g. "5~9" deletes mailIds 5 and 9 from folderId.
        String ids[] = mailIdsParam.split("~");
        for (int i = 0; i < ids.length; i++) {
            new Delete().from(EmailSearch.class)
                    .where("folderId=? and mailId=?", folderId, ids[i]).execute();
        }

    }

    @Override
    public void updateEmailStatus(String folderId, String[] mailIdArray, boolean mailStatus) {

        for (int i = 0; i < mailIdArray.length; i++) {
            // Null when the pair is missing; such ids are skipped.
            EmailSearch ent = new Select().from(EmailSearch.class)
                    .where("mailId=? and folderId=?", mailIdArray[i], folderId)
                    .executeSingle();

            if (ent == null) {
                continue;
            }
            ent.unread = mailStatus;
            ent.save();
        }
    }

    @Override
    public EmailSearch getEmail(String folderId, String mailId) {
        // Deep load, so the detail lists saved by deepSave come back with the row.
        return new Select().from(EmailSearch.class)
                .where("mailId=? and folderId=?", mailId, folderId).executeSingle(true);
    }

    @Override
    public int getEmailPosition(String folderId, String mailId) {

        return 0;
    }

    @Override
    public boolean emailExists(String folderId, String messageId) {
        EmailSearch ent = new Select().from(EmailSearch.class)
                .where("mailId=? and folderId=?", messageId, folderId).executeSingle();

        return (ent != null);
    }

    @Override
    public List<EmailSearch> getEmails(String folderId) {
        List<EmailSearch> collectionList = new Select().from(EmailSearch.class)
                .where("folderId=?", folderId).execute();

        return collectionList;
    }

    @Override
    public void saveEmail(EmailSearch ent) {
        ActiveAndroid.beginTransaction();
        try {

            // Both sender and recipient must be non-null, because each is saved before the detail.
            ent.sender.save();
            ent.recipient.save();

            if (ent.detail != null) {

                for (AddressInfo ta : ent.detail.toList) {
                    ta.save();
                }
                for (AddressInfo ta : ent.detail.ccList) {
                    ta.save();
                }
                for (AddressInfo ta : ent.detail.bccList) {
                    ta.save();
                }
                for (Attachment ta : ent.detail.attachments) {
                    ta.save();
                }

                // deepSave links the list rows to the detail, so getEmail's deep load gets them back
                ent.detail.deepSave();
            }

            ent.save();
            // Reached only when every save above returned without throwing; endTransaction runs in
            // finally either way.
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }

    }

    @Override
    public void saveEmails(List<EmailSearch> list) {
        // One transaction covers the whole list, so setTransactionSuccessful is called once, after
        // the last mail is saved.
        ActiveAndroid.beginTransaction();
        try {
            for (EmailSearch mail : list) {

                mail.sender.save();
                mail.recipient.save();

                if (mail.detail != null) {

                    for (AddressInfo ta : mail.detail.toList) {
                        ta.save();
                    }
                    for (AddressInfo ta : mail.detail.ccList) {
                        ta.save();
                    }
                    for (AddressInfo ta : mail.detail.bccList) {
                        ta.save();
                    }
                    for (Attachment ta : mail.detail.attachments) {
                        ta.save();
                    }

                    // deepSave links the list rows to the detail, so getEmail's deep load gets them back
                    mail.detail.deepSave();
                }

                // Each mail row is saved after its own address, attachment and detail rows.
                mail.save();
            }
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }

    }

    @Override
    public int getEmailCount(String folderId) {
        List<EmailSearch> collectionList = new Select()
                .from(EmailSearch.class).where("folderId=?", folderId).execute();
        // Counts by loading all rows of the folder; a null result gives 0.
        return collectionList != null ? collectionList.size() : 0;
    }

    @Override
    public HashMap<String, String> getSendAddress() {
        HashMap<String, String> senderAddress = new HashMap<String, String>();
        senderAddress.put(sender.address, sender.personal);
        return senderAddress;
    }

    @Override
    public String getEmailId(int mode, String date, String folderId) {
        EmailSearch mail = null;
        // mode 257 looks for the closest older mail, any other mode for the closest newer one
        if (mode == 257) {
            mail = new Select().from(EmailSearch.class).where("folderId=? and date<?", folderId, date).orderBy("date desc")
                    .executeSingle();
        } else {
            mail = new Select().from(EmailSearch.class).where("folderId=? and date>?", folderId, date).orderBy("date asc")
                    .executeSingle();
        }

        // Returns "" when no neighbouring mail exists in that direction.
        return mail != null ? mail.mailId : "";
    }

    public void deleteAll() {
        // Removes every row regardless of folder.
        new Delete().from(EmailSearch.class).execute();
    }
}
