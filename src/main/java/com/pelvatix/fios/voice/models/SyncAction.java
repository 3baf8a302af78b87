/*
 * Queues local changes as rows that record the object's class name, row id, an operation code, a
 * free-form data string and a state. createAndAdd stamps a new row PENDING with the current time.
 * Callers later mark the row SUCCESS or count a failure, and getActions finds pending rows by type
 * and operation.
 */
package com.pelvatix.fios.voice.models;

import com.pelvatix.activeandroid.Model;
import com.pelvatix.activeandroid.query.Delete;
import com.pelvatix.activeandroid.query.Select;

import java.util.List;

public class SyncAction extends Model {
  public int operation;
  public String objectType;
  public long objectId;
  public long time;
  public String data;
  public String title;
  public int state;
  public int retryCount;

  public static interface State {
    int PENDING = -1;
    int ERROR = 1;
    int SUCCESS = 0;
  }

  public static interface Operation {
    int DELETE = 3;
  }
  
  public static void createAndAdd(Model item, int operation, String title, String data) {
  	SyncAction action = new SyncAction();
  	action.data = data;
  	action.objectId = item.getId();
  	action.objectType = item.getClass().getName();
  	action.operation = operation;
  	action.title = title;
  	action.time = System.currentTimeMillis();
  	action.state = State.PENDING;
  	action.save();
  }

  public static void markTransactionSuccessful(SyncAction action) {
    action.state = State.SUCCESS;
    action.save();
  }

  public static List<SyncAction> getActions(Object type) {
    return new Select().from(SyncAction.class).where("objectType=? AND state=?", type, State.PENDING)
        .execute();
  }

  public static List<SyncAction> getActions(Object type, int state, int operation) {
    return new Select().from(SyncAction.class)
        .where("objectType=? AND state=? AND operation=?", type, state, operation).execute();
  }

  public static void deleteAll() {
    new Delete().from(SyncAction.class).execute();
  }

  /**
   * Failures are counted before the action is given up on: starting from retryCount 0, three
   * failures raise it to 3 and the fourth sets ERROR, after which the PENDING filters in
   * getActions no longer return it.
   */
  public static void markTransactionError(SyncAction action) {
    if (action.retryCount > 2) {
      action.state = State.ERROR;
      action.save();
    } else {
      // increase the retry count
      action.retryCount++;
      action.save();
    }
  }
}
