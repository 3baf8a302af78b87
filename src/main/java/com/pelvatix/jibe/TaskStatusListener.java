/*
 * Base class for status callbacks. TaskManager sends messages to its handler, which calls
 * onAnyStatus for every message and then the callback that matches the status code. Every callback
 * is empty, so a subclass overrides only the ones it needs.
 */
package com.pelvatix.jibe;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public abstract class TaskStatusListener {
	
	public TaskStatusListener() {};
	
	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the listener, and
	 * all callbacks run there, so that thread must have a looper.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			onAnyStatus(msg.what, msg.peekData());
			switch(msg.what) {
			case TaskManager.STATUS_CANCELED :
				onCanceled(msg.peekData());
				break;
			case TaskManager.STATUS_ERROR :
				// Expects a Serializable Exception under this key; if the key is missing, null is
				// passed.
				onError(msg.peekData(), (Exception) msg.peekData().getSerializable("com.pelvatix.jibe.EXTRA_TASK_EXCEPTION"));
				break;
			case TaskManager.STATUS_FINISHED:
				onFinished(msg.peekData());
				break;
			case TaskManager.STATUS_PROGRESS :
				onProgress(msg.peekData());
				// The second form receives the object passed to sendProgress, or null when none
				// was passed.
				onProgress(msg.peekData(), msg.obj);
				break;
			case TaskManager.STATUS_RUNNING:
				onRunning(msg.peekData());
				break;
			case TaskManager.STATUS_STARTED:
				onStarted(msg.peekData());
				break;
			case TaskManager.STATUS_SOLVING:
				onSolving(msg.peekData());
				break;
			case TaskManager.STATUS_SUCCESS :
				onSuccess(msg.peekData());
				break;
			}
		}
	};
	
	public void onStarted(Bundle data) {};
	public void onRunning(Bundle data) {};
	public void onProgress(Bundle data) {};
	public void onProgress(Bundle data, Object UI) {};
	public void onSolving(Bundle data) {};
	public void onSuccess(Bundle data) {};
	public void onError(Bundle data, Exception e) {};
	public void onCanceled(Bundle data) {};
	public void onFinished(Bundle data) {};
	public void onAnyStatus(int status, Bundle data) {};
}
