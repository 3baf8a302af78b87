/*
 * Builds the mail service endpoint URLs from configuration loaded once when the class is
 * initialised. Most URLs are HOST_URL plus a configured path; the auth URL is taken whole from
 * config.
 */
package com.pelvatix.email.util;

import com.pelvatix.util.ConfigManager;

public class UrlBuilder {

    private static EmailConfig emailConfig = null;
    public final static String HOST_URL;
    
    static {
        // Runs once per class load, so HOST_URL and emailConfig stay fixed for the process.
        emailConfig = ConfigManager.load(EmailConfig.class);
        HOST_URL = emailConfig.baseurl;
    }

    public static String getUpdateEmailStatusUrl(String userID, String mails, String fid, String markValue) {
        String builder = "";
        builder = HOST_URL + "/MarkRead?";
        // Values are joined as given, with no encoding; uid u1, mails 5, fid F, markValue 1 gives
        // HOST_URL + "/MarkRead?uid=u1&mid=5&fid=F&flag=1".
        builder = builder + ("uid=" + userID) + "&mid=" + mails + "&fid=" + fid + "&flag=" + markValue;
        return builder;
    }

    public static String getSearchEmailUrl(String userID, String fid, String searchQuery) {
        String builder = "";
        builder = HOST_URL + "/getEmail?format=json&";
        // Paging and sort options are fixed here: batches of 50, newest first by date, with the
        // search text appended last as sk.
        builder = builder + ("uid=" + userID)
                + "&nimlet=scrollsearchmail&batchSize=50&cmdSeq=-1&tz=America/New_York&failoverSize=100&failoverStart=0"
                + "&fid=" + fid + "&sort=date&sortOrder=descending&totalMsgNum=-1&uidNext=-1&uidValidity=-1&sf=searchemails&sk=" + searchQuery;
        return builder;
    }

    public static String getWebMailAuthUrl() {        
        String builder = "";        
        // Unlike the other builders, this one does not prefix HOST_URL.
        builder = builder + emailConfig.webmailauthurl;
        return builder;
    }

    public static String getSendMailUrl() {        
        return HOST_URL + emailConfig.sendmail;
    }

    public static String getSaveDraftUrl() {        
        return HOST_URL + emailConfig.savedraft;
    }

    public static String getUploadFileUrl() {        
        return HOST_URL + emailConfig.uploadfile;
    }

    public static String getDownloadFileUrl() {        
        return HOST_URL + emailConfig.downloadfile;
    }
}
