/*
 * Content observer that, on each reported change, logs it and asks TaskManager to run the contact
 * sync task with the context given at construction; the handler decides the thread onChange runs
 * on.
 */
package com.pelvatix.thebe.util;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.util.Log;

import com.pelvatix.jibe.TaskManager;

public class ContactsActionObserver extends ContentObserver {
    private Context mContext;

    public ContactsActionObserver(Context context, Handler handler) {
        super(handler);
        mContext = context;

    }

    @Override
    public void onChange(boolean selfChange) {
        Log.d("ContactsActionObserver", "onChange");
        TaskManager.requestTaskExecution(mContext, AppTaskContract.TASK_SYNC_CONTACTS);
    }
}
