/*
 * Runs a two-way sync for one model type. Each run first sends that type's queued SyncOperations
 * to the server, then pulls the remote list and reconciles the local table against it by key.
 * Subclasses supply getRemoteItems and override whichever remote insert, update or delete they
 * support; the others do nothing. Local rows missing remotely are deleted, new ones inserted and
 * differing ones overwritten. Observers of the type's content URI are notified only if something
 * changed.
 */
package com.pelvatix.bhr4.tasks;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.google.gson.Gson;
import com.pelvatix.activeandroid.Model;
import com.pelvatix.activeandroid.content.ContentProvider;
import com.pelvatix.activeandroid.query.Select;
import com.pelvatix.jibe.BaseTaskUnit;
import com.pelvatix.util.Logger;

import java.util.ArrayList;
import java.util.List;

public abstract class SyncUnit<T extends Model & Syncable> extends BaseTaskUnit{

    private Class<T> type;

    public SyncUnit(Class<T> type){
        this.type = type;
    }

    /**
     * Created lazily in doWork, so doRemoteOperation depends on doWork having run first.
     */
    private Gson gson;

    @Override
    public String getLastRunCacheKey(Context context, Uri contentUri, Bundle extras) {
        return "";
    }

    @Override
    public boolean shouldDoWork(Context context, Uri contentUri, Bundle extras, Long millisSinceLastRun)
            throws Exception {
        return true;
    }

    @Override
    public void doWork(Context context, Uri contentUri, Bundle extras) throws Exception {

        if(gson == null) gson = new Gson();

        // push pending local operations before pulling remote state
        List<SyncOperation> operations = SyncManager.getOperations(type);
        // Pushing before pulling lets the remote list already reflect the changes just sent.
        // Failed operations are caught inside and do not stop the pull.
        doRemoteOperations(operations);

        List<T> locals = getLocalItems(context);
        // If getRemoteItems throws, doWork exits before any local change, so the table stays as it
        // was.
        List<T> remotes = getRemoteItems(context);

        boolean changed = doLocalOperations(locals, remotes);
        if(changed){
            // data changed and needs to be reflected in UI
            Logger.log("sync content changed");
            context.getContentResolver().notifyChange(ContentProvider.createUri(type), null);
        } else {
            Logger.log("sync content not changed");
        }
    }

    /**
     * Pairs rows by getKey using list lookups, so the cost grows as locals × remotes. Example:
     * locals A and B, remotes B' and C, with B' not equivalent to B. C is inserted, B' takes B's
     * id and is saved, and A is deleted; the result is true.
     */
    private boolean doLocalOperations(List<T> locals, List<T> remotes) {

        boolean changed = false;

        // check remotes are present locally and up to date
        ArrayList<String> localKeys = new ArrayList<String>();
        for(T local : locals){
            localKeys.add(local.getKey());
        }
        for(T remote : remotes){
            if(!localKeys.contains(remote.getKey())){
                changed = true;
                doLocalInsert(remote);
                Logger.log("local inserted %s", remote.getKey());
            } else {
                // If two local rows share a key, indexOf picks the first one.
                T local = locals.get(localKeys.indexOf(remote.getKey()));
                if(!local.isEquivalent(remote)){
                    changed = true;
                    // Copying the local id onto the remote object makes the save apply to the
                    // existing row.
                    remote.setId(local.getId());
                    doLocalUpdate(remote);
                    Logger.log("local updated %s", remote.getKey());
                }
            }
        }

        // check for deletes
        ArrayList<String> remoteKeys = new ArrayList<String>();
        for(T remote : remotes){
            remoteKeys.add(remote.getKey());
        }
        for(T local : locals){
            if(!remoteKeys.contains(local.getKey())){
                changed = true;
                doLocalDelete(local);
            }
        }

        return changed;
    }

    protected void doLocalDelete(T model){
        model.delete();
    }

    protected void doLocalUpdate(T model) {
        model.save();
    }

    protected void doLocalInsert(T model){
        model.save();
    }

    /**
     * Each operation is tried once. Whether it succeeds or fails, it leaves STATUS_NEW and retries
     * rises by one, so getOperations will not return it again. Exceptions are caught per
     * operation, so one failure does not block the rest.
     */
    protected void doRemoteOperations(List<SyncOperation> operations){
        for(SyncOperation operation : operations){

            try{
                doRemoteOperation(operation);
                operation.status = SyncOperation.STATUS_COMPLETE;
            } catch (Exception e){
                e.printStackTrace();
                operation.status = SyncOperation.STATUS_ERROR;
            }

            operation.retries++;
            operation.save();
        }
    }

    protected void doRemoteOperation(SyncOperation operation) throws Exception {

        // Decodes with this unit's own type, so the JSON must have been written by SyncManager
        // from that same class.
        T model = gson.fromJson(operation.data, type);
        switch(operation.command){
            case SyncOperation.COMMAND_INSERT:
                Logger.log("remote insert %s", model.getKey());
                doRemoteInsert(model);
                // After a remote insert the decoded model is saved locally, so it exists in the
                // table before the pull in doWork.
                doLocalUpdate(model);
                break;
            case SyncOperation.COMMAND_UPDATE:
                Logger.log("remote update %s", model.getKey());
                doRemoteUpdate(model);
                break;
            case SyncOperation.COMMAND_DELETE:
                Logger.log("remote delete %s", model.getKey());
                doRemoteDelete(model);
                break;
            default:
                // Only reached for a command value other than the three SyncOperation constants;
                // the exception marks that operation STATUS_ERROR.
                throw new Exception("Sync operation not handled. Override doRemoteOperations");
        }

    }

    /**
     * These empty defaults let an unsupported command count as success, so such operations are
     * marked STATUS_COMPLETE.
     */
    protected void doRemoteUpdate(T model) throws Exception {};

    protected void doRemoteInsert(T model) throws Exception {};

    protected void doRemoteDelete(T model) throws Exception {};

    protected abstract List<T> getRemoteItems(Context context) throws Exception;

    /**
     * Reads every row of the type with no filter; these rows are the local side that
     * doLocalOperations compares.
     */
    protected List<T> getLocalItems(Context context) {
        return new Select()
                .from(type)
                .execute();
    }

}
