/*
 * Template for two-way sync between server data and the local database rows of one model type.
 * doWork fixes the order: pending SyncAction records for the type are pushed to the server, the
 * remote list is fetched, the local list is read, and compare sorts the items into inserts,
 * updates and deletes by sync ID. Subclasses supply item access and the per-case handlers, while
 * the base class only routes. Because actions are pushed before fetching, the fetched list already
 * reflects them when it is compared.
 */
package com.pelvatix.fios.voice.tasks;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.pelvatix.activeandroid.Model;
import com.pelvatix.android.analytics.Track;
import com.pelvatix.fios.voice.SyncConstants;
import com.pelvatix.fios.voice.models.SyncAction;
import com.pelvatix.jibe.units.BaseTaskUnit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Base task unit that synchronizes remote items with the local database
 */
public abstract class SyncBase<T extends Model & SyncBase.Syncable> extends
		BaseTaskUnit {

	/**
	 * getSyncId is the key that matches a local row to its remote copy. updateLocal lets the local
	 * object take in the remote one and report whether it needs saving.
	 */
	public interface Syncable {
		public String getSyncId();

		/**
		 * Performs an object to object update.
		 * 
		 * @param remoteitem
		 *            the updated item from the server
		 * @return true if this object changed and should be saved locally.
		 */
		public boolean updateLocal(Object remoteitem);
	}

	public enum SYNC_TYPE {
		SYNC_CALL, SYNC_MESSAGES;
	}

	protected static final boolean DEBUG = false;

	/**
	 * Model class name used to select this type's pending actions.
	 */
	private String typeName;

	private SYNC_TYPE syncType = SYNC_TYPE.SYNC_CALL;

	/**
	 * Set at the start of doWork for use by subclasses.
	 */
	protected Context context;

	public SyncBase(SYNC_TYPE syncType, String typeName) {
		this.syncType = syncType;
		this.typeName = typeName;
	}

	@Override
	public void doWork(Context context, Uri uri, Bundle extra) throws Exception {

		this.context = context;

		List<SyncAction> actions = getActions();
		onRemoteActions(context, actions);
		List<T> remoteitems = getRemoteItems(context);
		List<T> localitems = getLocalItems();

		compare(localitems, remoteitems);

	}

	/**
	 * Worked example: local IDs A, B, C and remote IDs B, D. D is not in the map, so the remote
	 * object is inserted. B is removed from the map and added to the update list only if
	 * updateLocal returns true. A and C remain in the map and are deleted. Handlers run in the
	 * order update, insert, delete, and only for non-empty lists.
	 */
	protected void compare(List<T> localitems, List<T> remoteitems)
			throws Exception {
		System.currentTimeMillis();

		HashMap<String, T> localMap = new HashMap<String, T>(200);
		for (T li : localitems) {
			// When local items share a sync ID only the last one is kept; the earlier ones are
			// neither updated nor deleted.
			localMap.put(li.getSyncId(), li);
		}

		List<T> localInsert = new ArrayList<T>(40);
		List<T> localUpdate = new ArrayList<T>(40);

		for (T remote : remoteitems) {
			if (!localMap.containsKey(remote.getSyncId())) {
				localInsert.add(remote);
				continue;
			}

			// Removing matched items leaves only the local rows the server no longer has, and
			// these become the delete list.
			T local = localMap.remove(remote.getSyncId());

			if (local.updateLocal(remote)) {
				localUpdate.add(local);
			}
		}

		if (localUpdate.size() > 0) {
			onLocalUpdate(localUpdate);
		}

		if (localInsert.size() > 0) {
			onLocalInsert(localInsert);
		}

		if (localMap.size() > 0) {
			List<T> deleteList = new ArrayList<T>(localMap.values());
			onLocalDelete(deleteList);
		}

	}

	protected List<SyncAction> getActions() throws Exception {

		return SyncAction.getActions(typeName);
	}

	protected void onRemoteActions(Context context, List<SyncAction> actions)
			throws Exception {
		// The try wraps the whole loop, so the first failing action is logged and the rest are
		// skipped until the next run. The failure is not rethrown, and doWork goes on to the
		// fetch.
		try {
			for (SyncAction action : actions) {
				onRemoteAction(context, action);
			}
		} catch (Exception ex) {
			Track.error("Remote actions failed", ex);
		}
	}

	protected void onRemoteAction(Context context, SyncAction action)
			throws Exception {

		// Codes 1, 2 and 3 route to insert, update and delete. Insert and update load the local
		// row by objectId first, while delete passes only the action. Any other code throws unless
		// a subclass handles it first.
		switch (action.operation) {
		case SyncConstants.OPERATION_INSERT: {
			T localitem = getLocalItem(action.objectId);
			onRemoteInsert(context, action, localitem);
		}
			break;
		case SyncConstants.OPERATION_UPDATE: {
			T localitem = getLocalItem(action.objectId);
			onRemoteUpdate(context, action, localitem);
		}
			break;
		case SyncConstants.OPERATION_DELETE: {
			onRemoteDelete(context, action);
		}
			break;
		default: {
			throw new Exception(
					"This SyncAction type was not handled. You should override doRemoteAction.");
		}
		}
	}

	protected abstract void onRemoteInsert(Context context, SyncAction action,
			T localItem) throws Exception;

	protected abstract void onRemoteUpdate(Context context, SyncAction action,
			T localItem) throws Exception;

	protected abstract void onRemoteDelete(Context context, SyncAction action)
			throws Exception;

	protected List<T> getLocalItems() throws Exception {
		return null;
	}

	protected abstract T getLocalItem(long id) throws Exception;

	protected abstract void onLocalInsert(List<T> localInserts)
			throws Exception;

	protected abstract void onLocalUpdate(List<T> localUpdates)
			throws Exception;

	protected abstract void onLocalDelete(List<T> localItems) throws Exception;

	protected abstract List<T> getRemoteItems(Context context) throws Exception;

}
