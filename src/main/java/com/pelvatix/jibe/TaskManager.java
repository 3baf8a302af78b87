/*
 * Coordinates background tasks identified by URIs. A request records a STARTED status, then starts
 * a service matched by the URI and by a MIME type built from the URI's authority. Each status
 * update is sent as a message to every listener whose registered URI is a string prefix of the
 * task URI, and to every listener registered under ALL_TASKS. The latest status bundle of each
 * task stays in currentTasks until a FINISHED status removes it; getTaskStatus and the duplicate
 * check in requestTaskExecution2 both read that map. All state is static and shared by the whole
 * process, while last-run times are kept separately in private shared preferences.
 */
package com.pelvatix.jibe;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class TaskManager {
	
	/**
	 * Listener groups keyed by URI. A key is compared with the task URI as a plain string prefix,
	 * not through UriMatcher.
	 */
	private static ConcurrentHashMap<Uri, ArrayList<TaskStatusListener>> listeners = new ConcurrentHashMap<Uri, ArrayList<TaskStatusListener>>();
	/**
	 * Latest status bundle for each task URI. An entry exists from the first status update until a
	 * FINISHED update.
	 */
	private static ConcurrentHashMap<Uri, Bundle> currentTasks = new ConcurrentHashMap<Uri, Bundle>();
	public static final String ACTION_TASK = "com.pelvatix.jibe.ACTION_TASK";
	public static final String EXTRA_PROGRESS_TEXT = "com.pelvatix.jibe.EXTRA_PROGRESS_TEXT";
	public static final String EXTRA_CANCEL_FLAG = "com.pelvatix.jibe.EXTRA_CANCEL_FLAG";
	public static final String EXTRA_TASK_URI = "com.pelvatix.jibe.EXTRA_TASK_URI";
	public static final String EXTRA_TASK_STATUS = "com.pelvatix.jibe.EXTRA_TASK_STATUS";
	private static final String TASK_LAST_RUNTIME_PREF = "JIBE_RUNTIMES";
	private static final String TYPE_TASK = "vnd.verizon.task/%s";
	
	public static final int STATUS_CANCELED = 0;
	public static final int STATUS_ERROR = 1;
	public static final int STATUS_SUCCESS = 2;
	public static final int STATUS_PROGRESS = 3;
	public static final int STATUS_RUNNING = 4;
	public static final int STATUS_FINISHED = 5;
	public static final int STATUS_SOLVING = 6;
	public static final int STATUS_STARTED = 7;
	public static final int STATUS_NOT_FOUND  = 8;
	public static final Uri ALL_TASKS = Uri.parse("task://com.pelvatix.jibe/*");
	
	public static final int ROW_DELETED = 1;
    public static final int ROW_INSERTED = 2;
    public static final int ROW_UPDATED = 3;
	
	/**
	 * The preference key is the class name with cacheKey appended, e.g. class a.B and key "x" give
	 * "a.Bx". commit writes synchronously and returns whether the write succeeded.
	 */
	public static boolean updateLastRunTime(Context context, Class<? extends TaskUnit> cls, String cacheKey) {
		return context.getSharedPreferences(TASK_LAST_RUNTIME_PREF, Context.MODE_PRIVATE)
			.edit().putLong(cls.getName() +cacheKey, System.currentTimeMillis()).commit();
	}
	
	public static long getLastRunTime(Context context, Class<? extends TaskUnit> cls, String cacheKey) {
		// Returns 0 when the key was never stored or has been reset.
		return context.getSharedPreferences(TASK_LAST_RUNTIME_PREF, Context.MODE_PRIVATE)
			.getLong(cls.getName() +cacheKey, 0L );
	}
	
	public static boolean resetLastRunTime(Context context, Class<? extends TaskUnit> cls, String cacheKey) {
		return context.getSharedPreferences(TASK_LAST_RUNTIME_PREF, Context.MODE_PRIVATE)
			.edit().remove(cls.getName() +cacheKey).commit();
	}
	
	public static void resetAllRunTimes(Context context) {
		SharedPreferences mPrefsProvider = context.getSharedPreferences(TASK_LAST_RUNTIME_PREF,
				Context.MODE_PRIVATE);
		
		Map<String, ?> mPrefs = mPrefsProvider.getAll();
		Set<String> keys = mPrefs.keySet();
		
		// Removes every stored run time, with one synchronous commit per key.
		for(String key : keys) {
			mPrefsProvider.edit().remove(key).commit();
		}
	}
	
	public static void registerListener(Uri uri, TaskStatusListener listener) {
		// putIfAbsent keeps a single list per URI even when two threads register at once. A
		// listener added twice to a group is notified twice.
		listeners.putIfAbsent(uri, new ArrayList<TaskStatusListener>());
		ArrayList<TaskStatusListener> group = listeners.get(uri);
		synchronized (group) {
			group.add(listener);
		}
	}
	
	/**
	 * Removes every occurrence of the listener, compared with equals, from every group.
	 */
	public static void unregisterListener(TaskStatusListener listener) {
		for (Uri key : listeners.keySet()) {
			synchronized (listeners.get(key)) {
				for (int i = 0; i < listeners.get(key).size(); i++) {
					if (listeners.get(key).get(i).equals(listener)) {
						listeners.get(key).remove(i);
						//  Stay on this index, the next element moved into it
						i--;
					}
				}
			}
		}
	}
	
	public static boolean hasListener(Uri uri) {
		String sUri = uri.toString();
		boolean check = false;
		
		for (Uri u : listeners.keySet()) {
			if ((u.equals(ALL_TASKS) || sUri.startsWith(u.toString())) && !listeners.get(u).isEmpty()) {
				check = true;
				break;
			}
		}
		return check;
	}
	
	public static void updateTaskStatus(Uri uri, int status, Bundle data) {
		updateTaskStatus (uri, status, data, null);
	}
	
	static final void updateTaskStatus(Uri uri, int status, Bundle data, Object UI) {
		// Null is rejected because this bundle is both stored and made to carry the URI and
		// status.
		if (data == null) {
			throw new RuntimeException("Task status data cannot be null");
		}
		
		// The same bundle object is stored before it is given the URI and status below, so
		// getTaskStatus still sees the new status, and each listener receives its own copy.
		currentTasks.put(uri, data);
		
		Log.d("com.pelvatix.jibe", String.format("STATUS : %s %s", statusToString(status),uri.toString()));
		data.putString(EXTRA_TASK_URI, uri.toString());
		data.putInt(EXTRA_TASK_STATUS, status);

		// A listener registered under two matching prefixes receives the message once for each
		// prefix.
		for (Uri u : listeners.keySet()) {
			if (uri.toString().startsWith(u.toString())) {
				updateTaskStatus(listeners.get(u), status, data, UI);
			}
		}
		
		// ALL_TASKS listeners are notified for every task; when no such group exists, the helper's
		// null check skips it.
		updateTaskStatus(listeners.get(ALL_TASKS), status, data, UI);
		
		//  When the task stops it must be removed from the list
		if (status == STATUS_FINISHED) {
			// After removal, getTaskStatus returns STATUS_NOT_FOUND, so requestTaskExecution2 will
			// start the task again.
			currentTasks.remove(uri);
		}
	}
	
	private static void updateTaskStatus(ArrayList<TaskStatusListener> group, int status, Bundle data, Object UI) {
		if (group != null) {
			ArrayList<TaskStatusListener> snapshot;
			synchronized (group) {
				snapshot = new ArrayList<TaskStatusListener>(group);
			}
			for (TaskStatusListener listener : snapshot) {
				// what carries the status and obj carries the UI object. sendMessage only queues
				// the message, so callbacks run later on the looper the listener's handler was
				// created on.
				Message msg = listener.handler.obtainMessage(status, UI);
				msg.setData(new Bundle(data));
				listener.handler.sendMessage(msg);
			}
		}
	}
	
	public final static void sendProgress(Uri uri, Bundle data, Object UI) {
		updateTaskStatus(uri, STATUS_PROGRESS, data, UI);
	}
	
	public final static void sendProgress(Uri uri, Bundle data) {
		updateTaskStatus(uri, STATUS_PROGRESS, data);
	}
	
	public static void requestTaskExecution(Context context, Uri uri) {
		// Only an Activity context allows foreground interruption; the flag reaches the service as
		// an intent extra.
		boolean allowForegroundInterruption = (context instanceof Activity);
		requestTaskExecution(context, uri, allowForegroundInterruption);
	}
	
	/*
	 * requestTaskExecution2 returns the current status if the task is already
	 * known and the request was ignored, 7 if the request was honored
	 */
	public static int requestTaskExecution2(Context context, Uri uri) {
		// Any stored status blocks a new start, including SUCCESS or ERROR, until FINISHED clears
		// the entry.
		int status = getTaskStatus(uri);
		if (status == STATUS_NOT_FOUND) {
			Bundle data = new Bundle();
			data.putString(EXTRA_TASK_URI, uri.toString());
			updateTaskStatus(uri, STATUS_STARTED, data);
			startTaskService(context, uri, context instanceof Activity);
			status = STATUS_STARTED;
		}
		return status;
	}
	
	public static void requestTaskExecution(Context context, Uri uri, boolean allowForegroundInterruption) {
		Bundle data = new Bundle();
		data.putString(EXTRA_TASK_URI, uri.toString());
		//  This is where processing is started
		updateTaskStatus(uri, STATUS_STARTED, data);
		startTaskService(context, uri, allowForegroundInterruption);
	}
    
    private static final void startTaskService(Context context, Uri uri, boolean allowForegroundInterruption) {
    	Intent taskRequest = new Intent(ACTION_TASK);
    	// The type is the fixed prefix followed by the authority, so the service's manifest data
    	// element must name that exact type.
    	String mimeType = String.format(TYPE_TASK, uri.getAuthority());
		String scheme = uri.getScheme();
		taskRequest.setDataAndType(uri, mimeType);
		taskRequest.putExtra("com.pelvatix.jibe.EXTRAS_ISFOREGROUND", allowForegroundInterruption);
		// startService returns null when no service matches the action, scheme and type. By then
		// STARTED has already been broadcast, and the entry remains in currentTasks.
		ComponentName svc = context.startService(taskRequest);
		if (svc == null) {
			throw new RuntimeException(new TaskServiceNotFoundException(scheme, mimeType));
		}
    }
    
    static final void resumeSolveableTasks(Context context) {
		// Iterating a ConcurrentHashMap does not throw when other threads update statuses at the
		// same time.
		for (Entry<Uri, Bundle> entry : currentTasks.entrySet()) {
			if (TaskManager.getTaskStatus(entry.getKey()) == TaskManager.STATUS_SOLVING) {
				boolean allowForegroundInterruption = (context instanceof Activity);
				startTaskService(context, entry.getKey(), allowForegroundInterruption);
			}
		}
	}
    
    static final void cancelSolveableTasks() {
    	for (Entry<Uri, Bundle> entry : currentTasks.entrySet()) {
			if (TaskManager.getTaskStatus(entry.getKey()) == TaskManager.STATUS_SOLVING) {
				// Sends CANCELED and then FINISHED, reusing the stored bundle. The FINISHED update
				// removes the entry during the loop, which ConcurrentHashMap iteration permits.
				TaskManager.updateTaskStatus(entry.getKey(), TaskManager.STATUS_CANCELED, entry.getValue());
				TaskManager.updateTaskStatus(entry.getKey(), TaskManager.STATUS_FINISHED, entry.getValue());
			}
		}
    }
    
	public static String statusToString(int statusID) {
		// Codes outside the constants, e.g. 9, give "Unknown".
		String status = "Unknown";
		
		switch (statusID) {
		case STATUS_CANCELED :
			status =  "Canceled";
			break;
		case STATUS_ERROR :
			status =  "Error";
			break;
		case STATUS_FINISHED :
			status =  "Finished";
			break;
		case STATUS_PROGRESS :
			status =  "Progress";
			break;
		case STATUS_RUNNING :
			status =  "Running";
			break;
		case STATUS_SUCCESS :
			status =  "Success";
			break;
		case STATUS_STARTED :
			status =  "Started";
			break;
		case STATUS_SOLVING :
			status =  "Solving";
			break;
		case STATUS_NOT_FOUND :
			status =  "NotFound";
			break;
		}
		return status;
	}
	
	public static class TaskServiceNotFoundException extends Exception {
		private static final long serialVersionUID = -8044740713288168011L;

		public TaskServiceNotFoundException(String scheme, String mimeType) {
			super(String.format("No TaskService was found in the project. Be sure to extend TaskService and register your class in the AndroidManifiest to handle %s. Include the <data> element with scheme %s and mimeType %s.", ACTION_TASK, scheme, mimeType));
		}
	}
	
	public static int getTaskStatus(Uri uri) {
		// Returns STATUS_NOT_FOUND both when no entry exists and when the stored bundle lacks a
		// status.
		int status = STATUS_NOT_FOUND;
		Bundle info = currentTasks.get(uri);
		if (info != null) {
			status = info.getInt(TaskManager.EXTRA_TASK_STATUS, STATUS_NOT_FOUND);
		}
		return status;
	}
}
