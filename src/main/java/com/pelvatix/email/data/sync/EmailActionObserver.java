/*
 * Observes content changes and answers every one by asking TaskManager to run the email sync task,
 * using the context it was built with.
 */
package com.pelvatix.email.data.sync;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.util.Log;

import com.pelvatix.email.jibe.EmailTaskContract;
import com.pelvatix.jibe.TaskManager;

public class EmailActionObserver extends ContentObserver {

	private Context mContext;

	public EmailActionObserver(Context context, Handler handler) {
		super(handler);
		mContext = context;
	}

	@Override
	public void onChange(boolean selfChange) {
		Log.d("EmailActionObserver", "onChange");
		// selfChange is ignored, so every notification requests a sync, whatever its source.
		TaskManager.requestTaskExecution(mContext,
				EmailTaskContract.TASK_SYNC_EMAILS);

	}
}
