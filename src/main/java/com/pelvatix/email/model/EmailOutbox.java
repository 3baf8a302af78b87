/*
 * Stores outgoing mails as database rows and looks them up by folderId and mailId. The Uri
 * constructor fills a mail from query parameters: text values are trimmed, flags count only for
 * "true", and the to, cc, bcc and attachment lists are split on ';'. It also generates its own
 * date and mailId. The EmailReference methods build a Select or Delete query for each call.
 * saveEmail writes the sender, then each address and attachment row, then the detail, then the
 * mail row, all inside one transaction.
 */
package com.pelvatix.email.model;

import android.net.Uri;

import com.pelvatix.activeandroid.ActiveAndroid;
import com.pelvatix.activeandroid.Model;
import com.pelvatix.activeandroid.annotation.Column;
import com.pelvatix.activeandroid.query.Delete;
import com.pelvatix.activeandroid.query.Select;
import com.pelvatix.email.util.EmailReference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

public class EmailOutbox extends Model implements EmailReference<EmailOutbox> {

    private static final String CLASSTAG = EmailOutbox.class.getSimpleName();

    /**
     * When built from a Uri, holds the epoch milliseconds as a decimal string; getEmailId filters
     * and orders rows by this column.
     */
    public String date;
    public String formattedDate;
    public String formattedTime;

    @Column(name = "sender", onUniqueConflict = Column.ConflictAction.IGNORE)
    public AddressInfo sender;
    public String returnPath;

    @Column(name = "recipient", onUniqueConflict = Column.ConflictAction.IGNORE)
    public AddressInfo recipient;

    public String mailId;

    public boolean unread;
    public boolean replied;
    public boolean flagged;
    public boolean hasPriority;
    public boolean isForwarded;
    public boolean hasAttachment;
    public boolean certified;

    public String subject;
    public String timeZone;

    /**
     * Every lookup and delete below filters on this column together with mailId, except
     * deleteEmail.
     */
    public String folderId;

    public boolean isDraft = false;


    // Original Message details
    public String oMailId;
    public String oFolderId;
    public String action = "";
    public String eventSrc = "";

    /**
     * Holds the HTML body, the to, cc and bcc lists and the attachments; saveEmail skips all of
     * them when this is null.
     */
    public EmailDetail detail;

    public EmailOutbox() {

    }

    /**
     * A missing text parameter becomes "" and a missing flag becomes false, so the list parsing at
     * the end never receives null.
     */
    public EmailOutbox(Uri uri, boolean draft) {

        // The Uri's "isdraft" parameter below overwrites this when present; otherwise the draft
        // argument is kept.
        this.isDraft = draft;

        this.detail = new EmailDetail();
        this.detail.bodyhtml = getString(uri
                .getQueryParameter("bodyhtml"));

        this.certified = getBool(uri
                .getQueryParameter("certified"));

        // Unlike the other fields, date and mailId are generated here and never read from the Uri.
        this.date = getCurrentDate();

        this.flagged = getBool(uri
                .getQueryParameter("flagged"));

        this.folderId = getString(uri
                .getQueryParameter("folderId"));

        this.hasPriority = getBool(uri
                .getQueryParameter("hasPriority"));

        this.isForwarded = getBool(uri
                .getQueryParameter("isForwarded"));

        this.mailId = generateMailId();

        this.oMailId = getString(uri
                .getQueryParameter("oMailId"));

        this.oFolderId = getString(uri
                .getQueryParameter("oFolderId"));

        this.replied = getBool(uri
                .getQueryParameter("replied"));

        this.returnPath = getString(uri
                .getQueryParameter("returnPath"));

        this.subject = getString(uri
                .getQueryParameter("subject"));

        this.timeZone = getString(uri
                .getQueryParameter("timeZone"));

        this.unread = getBool(uri
                .getQueryParameter("unread"));

        if (uri.getQueryParameter("isdraft") != null)
            this.isDraft = getBool(uri
                    .getQueryParameter("isdraft"));

        this.action = getString(uri
                .getQueryParameter("action"));


        this.eventSrc = getString(uri
                .getQueryParameter("eventSource"));

        // To-list
        this.detail.toList = getAddresses(getString(uri
                .getQueryParameter("to")));

        // Cc-list
        this.detail.ccList = getAddresses(getString(uri
                .getQueryParameter("cc")));

        // Bcc-list
        this.detail.bccList = getAddresses(getString(uri
                .getQueryParameter("bcc")));

        // Attachments list
        this.detail.attachments = getAttachments(getString(uri
                .getQueryParameter("attachments")));

        // Counts only non-empty tokens, so "a.pdf;" gives one attachment and true, while "" or
        // ";;" give false.
        this.hasAttachment = this.detail.attachments.size() > 0 ? true : false;
    }

    private static ArrayList<AddressInfo> getAddresses(String ad) {
        ArrayList<AddressInfo> list = new ArrayList<AddressInfo>();
        String[] adds = ad.split(";");
        for (int i = 0; i < adds.length; i++) {
            if (!adds[i].equals(""))
                list.add(new AddressInfo(adds[i], ""));
        }
        return list;
    }

    /**
     * Uses the same splitting as getAddresses, making one Attachment for each non-empty token.
     */
    private static ArrayList<Attachment> getAttachments(String at) {
        ArrayList<Attachment> list = new ArrayList<Attachment>();
        String[] adds = at.split(";");
        for (int i = 0; i < adds.length; i++) {
            if (!adds[i].equals(""))
                list.add(new Attachment(adds[i]));
        }
        return list;
    }

    /**
     * Case-insensitive: "TRUE" gives true, while null, "1" or "yes" give false.
     */
    private static boolean getBool(String value) {
        return value != null && value.equalsIgnoreCase("true");
    }

    /**
     * Null and "" both map to "", and other values are trimmed, so " Hi " becomes "Hi" and "   "
     * becomes "".
     */
    private static String getString(String value) {
        return value != null && !value.equals("") ? value.trim() : "";
    }

    /**
     * Epoch milliseconds as a string.
     */
    private static String getCurrentDate() {
        return String.valueOf(System.currentTimeMillis());
    }


    /**
     * A fresh Random each call, giving a non-negative value below Integer.MAX_VALUE in decimal
     * form.
     */
    private static String generateMailId() {
        return String.valueOf(new Random().nextInt(Integer.MAX_VALUE));
    }

    /*
     * ###########################################################
     */
    // Required to implement the EmailReference interface
    /*
     * ###########################################################
	 */


    @Override
    public void deleteEmail(String folderId, String mailId) {
        // The filter uses mailId alone, so matching rows in any folder are deleted and the
        // folderId argument is not used.
        new Delete().from(EmailOutbox.class)
                .where("mailId=?", mailId).execute();
    }

    @Override
    public void deleteEmails(String folderId, String mailIdsParam) {
        // Ids are '~'-separated, so "11~12" runs two deletes, each limited to folderId.
        String ids[] = mailIdsParam.split("~");
        for (int i = 0; i < ids.length; i++) {
            new Delete().from(EmailOutbox.class)
                    .where("folderId=? and mailId=?", folderId, ids[i]).execute();
        }
    }

    @Override
    public void updateEmailStatus(String folderId, String[] mailIdArray, boolean mailStatus) {
        // For each id, one Select and one save; only the unread flag changes, to mailStatus.
        for (int i = 0; i < mailIdArray.length; i++) {
            EmailOutbox ent = new Select().from(EmailOutbox.class)
                    .where("mailId=? and folderId=?", mailIdArray[i], folderId)
                    .executeSingle();

            ent.unread = mailStatus;
            ent.save();
        }
    }

    @Override
    public EmailOutbox getEmail(String folderId, String mailId) {
        // The true argument asks for the deep load that deepSave in saveEmail prepares, so the
        // detail lists come back with the row.
        return new Select().from(EmailOutbox.class)
                .where("mailId=? and folderId=?", mailId, folderId).executeSingle(true);
    }

    @Override
    public int getEmailPosition(String folderId, String mailId) {
        return 0;
    }

    @Override
    public boolean emailExists(String folderId, String mailId) {
        EmailOutbox ent = new Select().from(EmailOutbox.class)
                .where("mailId=? and folderId=?", mailId, folderId).executeSingle();

        return (ent != null);
    }

    @Override
    public List<EmailOutbox> getEmails(String folderId) {
        List<EmailOutbox> collectionList = new Select().from(EmailOutbox.class)
                .where("folderId=?", folderId).execute();

        return collectionList;
    }

    @Override
    public void saveEmail(EmailOutbox ent) {
        // If any save throws, setTransactionSuccessful is skipped, and endTransaction still runs
        // in the finally block.
        ActiveAndroid.beginTransaction();
        try {

            // sender must be non-null here; recipient is not saved by this method.
            ent.sender.save();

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

            // The mail row is written after its sender and detail rows, inside the same
            // transaction.
            ent.save();
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    @Override
    public void saveEmails(List<EmailOutbox> list) {
        // Each mail goes through saveEmail on itself, so every item opens and ends a separate
        // transaction.
        for (EmailOutbox entMail : list) {
            entMail.saveEmail(entMail);
        }
    }

    @Override
    public int getEmailCount(String folderId) {
        // Loads every row of the folder and counts them in memory; a null result counts as 0.
        List<EmailOutbox> collectionList = new Select()
                .from(EmailOutbox.class).where("folderId=?", folderId).execute();
        return collectionList != null ? collectionList.size() : 0;
    }

    @Override
    public HashMap<String, String> getSendAddress() {
        // A single-entry map from the sender's address to its personal value; sender must be set.
        HashMap<String, String> senderAddress = new HashMap<String, String>();
        senderAddress.put(sender.address, sender.personal);
        return senderAddress;
    }

    @Override
    public String getEmailId(int mode, String date, String folderId) {
        EmailOutbox mail = null;
        // mode 257 looks for the closest older mail, any other mode for the closest newer one
        if (mode == 257) {
            mail = new Select().from(EmailOutbox.class).where("folderId=? and date<?", folderId, date)
                    .orderBy("date desc").executeSingle();
        } else {
            mail = new Select().from(EmailOutbox.class).where("folderId=? and date>?", folderId, date)
                    .orderBy("date asc").executeSingle();
        }

        // An empty string means there is no older or newer mail in the folder.
        return mail != null ? mail.mailId : "";
    }
}
