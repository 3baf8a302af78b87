/*
 * Stored record of one queued remote change. Command selects insert, update or delete, data holds
 * the item as JSON, and type holds its class name.
 */
package com.pelvatix.bhr4.tasks;

import com.pelvatix.activeandroid.Model;

public class SyncOperation extends Model {

    /**
     * Only STATUS_NEW rows are returned by SyncManager.getOperations.
     */
    public static final int STATUS_NEW = 0;
    public static final int STATUS_COMPLETE = 1;
    public static final int STATUS_ERROR = 2;

    public static final int COMMAND_DELETE = 1;
    public static final int COMMAND_UPDATE = 2;
    public static final int COMMAND_INSERT = 3;

    public int status;
    public int retries;
    public String type;
    public String data;
    public int command;
    public long created;
}
