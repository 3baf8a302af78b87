/*
 * Runs tasks one at a time on the IntentService worker thread. onCreate lets the subclass register
 * tasks by URI; then each delivered intent's data URI selects a registered Task, which executes
 * with the application context and the original intent.
 */
package com.pelvatix.jibe;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

abstract public class TaskService extends IntentService {
	
	private UriLocator<Task> locator = new UriLocator<Task>();
	
	public TaskService() {
		super("TaskService");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		onRegister(locator);
	}

	/**
	 * This method must be implemented by the user to register all of the Task
	 * classes that will be executed by this service.
	 * @param locator registry of Task instances keyed by Uri
	 */
	protected abstract void onRegister(UriLocator<Task> locator);

	@Override
	protected void onHandleIntent(Intent taskRequest) {
		if (taskRequest != null) {
			Uri uri = taskRequest.getData();
			// locate throws a RuntimeException for an unregistered URI.
			Task task = locator.locate(uri);
			task.execute(getApplicationContext(), taskRequest);
		}
	}
	
	@Override public IBinder onBind(Intent intent) {
		return null;
	}
}
