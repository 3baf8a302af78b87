/*
 * Stores one mail folder per folderId, with a conflicting insert for the same folderId ignored.
 * Each row also holds display names, message counts and ordering fields. Static helpers read a
 * folder by id and save one folder or many. The batch save runs in one transaction, so a failure
 * rolls back the whole list.
 */
package com.pelvatix.email.model;

import com.google.gson.annotations.SerializedName;
import com.pelvatix.activeandroid.ActiveAndroid;
import com.pelvatix.activeandroid.Model;
import com.pelvatix.activeandroid.annotation.Column;
import com.pelvatix.activeandroid.query.Select;

import java.util.List;

/**
 * This class represents a table in local database that stores folder information.
 */
public class EmailFolder extends Model {

  private static final String CLASSTAG = EmailFolder.class.getSimpleName();
  @SerializedName("fid")
  @Column(name = "folderId", onUniqueConflict = Column.ConflictAction.IGNORE, unique = true)
  public String folderId;
  public String name;
  @SerializedName("fn")
  public String friendlyName;
  public boolean sys;
  public int sortOrder;
  public int messageCached;
  @SerializedName("totalMsgNum")
  public int totalMessages;
  public int previousMessages;
  @SerializedName("totalUnreadMsgNum")
  public int totalUnreadMessage;
  public boolean allowSub;
  public int nextUID;

  public static String getEmailFoldersOrderBy() {
    // Sorts system folders first, then by ascending sortOrder; for example, two system folders
    // with sortOrder 2 and 1 come out 1, 2, ahead of every user folder.
    return "sys DESC, sortOrder ASC";
  }

  public static EmailFolder getFolder(String folderId) {
    // Returns null when no stored folder has this id.
    return new Select().from(EmailFolder.class).where("folderId=?", folderId).executeSingle();
  }

  public static void saveFolder(EmailFolder eFolder) {
    eFolder.save();
  }

  public static void saveFolders(List<EmailFolder> eFolders) {
    ActiveAndroid.beginTransaction();
    try {
      for (EmailFolder folder : eFolders) {
        folder.save();
      }
      ActiveAndroid.setTransactionSuccessful();
    } finally {
      ActiveAndroid.endTransaction();
    }
  }
}
