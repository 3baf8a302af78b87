/*
 * Runs each requested task on a pooled thread, so tasks execute concurrently. onCreate lets the
 * subclass register tasks by URI. onStartCommand resolves the task on the calling thread and
 * submits a RunnableTask to a cached thread pool. The Task instance registered for a URI is shared
 * by every concurrent run of that URI.
 */
package com.pelvatix.jibe;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

abstract public class TaskServiceMultithreaded extends Service {

	private UriLocator<Task> locator = new UriLocator<Task>();
	/**
	 * The cached pool creates threads on demand and reuses idle ones; each thread is named after
	 * the concrete subclass's canonical name.
	 */
	private final ExecutorService exec = Executors.newCachedThreadPool(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r);
			t.setName(TaskServiceMultithreaded.this.getClass().getCanonicalName());
			return t;
		}
	});
	
	/**
	 * This method must be implemented by the user to register all of the Task
	 * classes that will be executed by this service.
	 * @param locator registry of Task instances keyed by Uri
	 */
	protected abstract void onRegister(UriLocator<Task> locator);
	
	@Override
	public void onCreate() {
		super.onCreate();
		onRegister(locator);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			//  Run the task
			Task task = getTask(intent.getData());
			Bundle bundle = new Bundle();
			RunnableTask cmd = new RunnableTask(bundle, intent, task);
			exec.submit(cmd);
		}
		// A null intent delivered after a sticky restart is skipped.
		return Service.START_STICKY;
	}
	
	@Override public IBinder onBind(Intent intent) {
		return null;
	}
	
	protected Task getTask(Uri uri) {
		Task task = getPreRegisteredTask(uri);
		if (task == null) {
			throw new RuntimeException(String.format("No match found for %s", uri.toString()));
		}
		return task;
	}
	
	protected final Task getPreRegisteredTask(Uri uri) {
		return locator.match(uri);
	}
	
	class RunnableTask implements Runnable {
		private final Task task;
		private final Intent intent;
		private final Context context;
		
		public RunnableTask(Bundle bundle, Intent intent, Task task) {
			this.intent = intent;
			this.task = task;
			// Tasks run with the service itself as context, not the application context.
			this.context = TaskServiceMultithreaded.this;
		}
		
		@Override
		public void run() {
			try {
				task.execute(context, intent);
			} catch (RuntimeException e) {
				Log.e(TaskServiceMultithreaded.this.getClass().getSimpleName(), "Task failed for " + intent.getData(), e);
			}
		}
	};
}
