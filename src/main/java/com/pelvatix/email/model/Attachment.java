/*
 * Describes one attachment of a mail, identified by folder, mail id and part index, with gson
 * names for size and file name. byteStream and data are flagged isTransient, for content carried
 * with the record in memory. filePath is set on its own by the one-argument constructor.
 */
package com.pelvatix.email.model;

import com.google.gson.annotations.SerializedName;
import com.pelvatix.activeandroid.Model;
import com.pelvatix.activeandroid.annotation.Column;

import java.io.InputStream;

/**
 * This class represents a table in local database that stores email attachment information of an email.
 */
public class Attachment extends Model {

  public Attachment() {
    super();
  }

  public Attachment(String path) {
    this.filePath = path;
  }

  public Attachment(String folderId, String mailId, String fileName, int size,
                    int partIndex) {
    this.folderId = folderId;
    this.mailId = mailId;
    this.actualFileName = fileName;
    this.size = size;
    this.partIndex = partIndex;
  }

  public int partIndex;
  @SerializedName("attachmentSize")
  public long size;
  public String mime;
  public String folderId;
  public String display;
  public String originalFileName;
  public String mailId;
  @SerializedName("fin")
  public String actualFileName;
  public String filePath;
  @Column(name = "byteStream", isTransient = true)
  public InputStream byteStream;
  @Column(name = "data", isTransient = true)
  public byte[] data;

  /**
   * Joins folder, mail id, part index and file name with underscores. For example, folder "Inbox",
   * mail "42", part 1 and file "a.pdf" give "Inbox_42_1_a.pdf". A null part appears as the text
   * "null".
   */
  public String getFileToken() {
    return folderId + "_" + mailId + "_" + partIndex + "_" + actualFileName;
  }

  public String getFilePath() {
    return filePath;
  }
}
