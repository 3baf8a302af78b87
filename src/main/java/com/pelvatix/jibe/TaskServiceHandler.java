/*
 * Runs tasks by posting them to a Handler rather than to a worker thread. Each start command wraps
 * the task lookup and execution in a Runnable placed at the front of the handler's queue, so the
 * newest request runs before earlier queued ones.
 */
package com.pelvatix.jibe;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;

public abstract class TaskServiceHandler extends Service{
	private UriLocator<Task> locator = new UriLocator<Task>();
	/**
	 * Created with the looper of the thread that constructs the service, so every task runs on
	 * that thread.
	 */
	private final Handler taskHandler = new Handler() {
	};
	
	private synchronized void submitTask(Intent taskRequest) {
		if (taskRequest != null) {
			final Intent input = taskRequest;
			final Uri uri = taskRequest.getData();
			final TaskServiceHandler handler = this;
			
			Runnable cmd = new Runnable() {
				@Override
				public void run() {
					Task task = locator.locate(uri);
					task.execute(handler, input);
				}
			};
			taskHandler.postAtFrontOfQueue(cmd);
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		onRegister(locator);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * This method must be implemented by the user to register all of the Task
	 * classes that will be executed by this service.
	 * @param locator registry of Task instances keyed by Uri
	 */
	protected abstract void onRegister(UriLocator<Task> locator);

	@Override
	public int onStartCommand(Intent taskRequest, int flags, int startId) {
		submitTask(taskRequest);
		// START_STICKY lets the system restart the service with a null intent, which submitTask
		// ignores.
		return Service.START_STICKY;
	}

	@Override public IBinder onBind(Intent intent) {
		return null;
	}
}
