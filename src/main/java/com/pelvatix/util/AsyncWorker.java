/*
 * Runs a task in the background. execute calls onPreExecute on the calling thread and submits run
 * to an executor. run calls doInBackground and posts the outcome to a Handler, whose thread then
 * calls onPostExecute or onException. postProgress, called inside doInBackground, reaches
 * onProgress on that same Handler thread.
 */
package com.pelvatix.util;

import android.os.Handler;
import android.os.Message;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class AsyncWorker implements Runnable {
	private static final int SUCCESS = 0;
	private static final int FAILURE = 1;
	private static final int PROGRESS = 2;
	private ExecutorService executor;
	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs the worker, so
	 * construction needs a Looper thread and all callbacks run there.
	 */
	Handler callback = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SUCCESS:
				// Only an executor that execute() created is stored in this field, so a
				// caller-supplied executor is never shut down here.
				if (executor!=null) {
					executor.shutdownNow();
				}
				onPostExecute();
				break;
			case FAILURE:
				if (executor!=null) {
					executor.shutdownNow();
				}
				onException((Exception) msg.obj);
				break;
			case PROGRESS:
				onProgress(msg.obj);
				break;
			default:
				break;
			}
		}
		
	};
	
	protected void onPreExecute() {}

	protected abstract void doInBackground() throws Exception;
	
	protected void onPostExecute() {}

	protected void onProgress(Object obj) {}
	protected void onException(Exception ex) {}
	
	public final void execute() {
		// Each call creates a new single-thread executor, which is shut down once the task reports
		// success or failure.
		executor = Executors.newSingleThreadExecutor();
		execute(executor);
	}
	
	/**
	 * The parameter shadows the field, so the caller keeps ownership of this executor.
	 */
	public final void execute(Executor executor) {
		onPreExecute();
		executor.execute(this);
	}
	
	public void run() {
		try {
			doInBackground();
			// Sent only when doInBackground returns normally; a thrown Exception instead travels
			// as the FAILURE message object.
			callback.sendEmptyMessage(SUCCESS);
		} catch (Exception ex) {
			ex.printStackTrace();
			Message msg = callback.obtainMessage(FAILURE, ex);
			callback.sendMessage(msg);
		}
	}
	
	/**
	 * Each call posts one message; progress never shuts the executor down.
	 */
	protected final void postProgress(Object obj) {
		Message msg = callback.obtainMessage(PROGRESS,obj);
		callback.sendMessage(msg);
	}
	
}
