/*
 * Queues local changes for later upload. Each doDelete, doInsert or doUpdate stores a
 * SyncOperation holding the item's class name, its Gson JSON and a creation time. SyncUnit later
 * reads these back per type through getOperations, oldest first.
 */
package com.pelvatix.bhr4.tasks;

import com.google.gson.Gson;
import com.pelvatix.activeandroid.Model;
import com.pelvatix.activeandroid.query.Select;

import java.util.List;

public class SyncManager {

    public static void doDelete(Object item){
        doOperation(SyncOperation.COMMAND_DELETE, item);
    }

    public static void doInsert(Object item){
        doOperation(SyncOperation.COMMAND_INSERT, item);
    }

    public static void doUpdate(Object item){
        doOperation(SyncOperation.COMMAND_UPDATE, item);
    }

    /**
     * Only STATUS_NEW rows are returned, matched on the exact class name.
     */
    public static List<SyncOperation> getOperations(Class<? extends Model> type){
        return new Select().from(SyncOperation.class)
                .where("type=? and status=?", type.getName(), SyncOperation.STATUS_NEW)
                .orderBy("created")
                .execute();
    }

    public static void doOperation(int command, Object item){
        Gson gson = new Gson();

        SyncOperation operation = new SyncOperation();
        operation.command = command;
        operation.retries = 0;
        operation.status = SyncOperation.STATUS_NEW;
        // getOperations matches on this runtime class name, so the item's class must equal the
        // type its SyncUnit was built with.
        operation.type = item.getClass().getName();
        operation.data = gson.toJson(item);
        operation.created = System.currentTimeMillis();

        operation.save();
    }

}
