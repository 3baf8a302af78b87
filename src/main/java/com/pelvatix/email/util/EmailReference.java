/*
 * Declares the storage operations a mail source offers on messages of type T. It is keyed by
 * folder id and mail id and covers fetching one or all messages, counts, id and position lookups,
 * saving, deleting, status updates and existence checks. EmailQueryTask uses only getEmail.
 */
package com.pelvatix.email.util;

import java.util.HashMap;
import java.util.List;

public interface EmailReference<T> {
    public void deleteEmails(String folderId, String mailIds);

    public void deleteEmail(String folderId, String mailIds);

    public T getEmail(String folderId, String mailId);

    public List<T> getEmails(String folderId);

    public HashMap<String, String> getSendAddress();
    
    public int getEmailCount(String folderId);

    public String getEmailId(int i, String folderId, String searchKey);

    public int getEmailPosition(String emailId, String fid);

    public void saveEmail(T email);

    public void saveEmails(List<T> emails);

    public void updateEmailStatus(String folderId, String[] emailIds, boolean removeFlag);

    public boolean emailExists(String mailId, String fid);
}
