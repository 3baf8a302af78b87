/*
 * Runs a fixed sequence of TaskUnits for one request intent and reports each stage to TaskManager
 * under the intent's URI. Each unit runs under its own lock, may skip its work based on the time
 * since its last run, and can stop the remaining units by setting the cancel flag extra. A
 * SolvableException is handed to SolverManager when a listener exists; other failures are stored
 * in the extras and reported.
 */
package com.pelvatix.jibe;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

public class Task {

	private TaskUnit[] units;

	public Task(TaskUnit... units) {
		this.units = units;
	}

	protected void onPreExecute(Context context, Intent intent) {
	}

	protected void onPostExecute(Context context, Intent intent) {
	}

	public final void execute(Context context, Intent intent) {
		onPreExecute(context, intent);

		Uri uri = intent.getData();
		Bundle extras = intent.getExtras();

		TaskManager.updateTaskStatus(uri, 4, extras);
		try {

			boolean cancelFlag = false;

			for (TaskUnit unit : units) {
				// A null synchronizer falls back to the class, so units sharing a lock object
				// never run concurrently.
				Object synchronizer = unit.getSynchronizer(context, uri, extras);
				if (synchronizer == null)
					synchronizer = unit.getClass();
				synchronized (synchronizer) {
					// The time passed is milliseconds since the last recorded run for this class
					// and cache key; the run time is recorded only when work was done.
					if (unit.shouldDoWork(context, uri, extras, System.currentTimeMillis() - TaskManager.getLastRunTime(context, unit.getClass(), unit.getLastRunCacheKey(context, uri, extras)))) {
						unit.doWork(context, uri, extras);
						TaskManager.updateLastRunTime(context, unit.getClass(), unit.getLastRunCacheKey(context, uri, extras));
					}
					// Read after each unit, so a unit that sets the flag in extras stops the units
					// after it.
					cancelFlag = extras.getBoolean("com.pelvatix.jibe.EXTRA_CANCEL_FLAG", false);
				}
				if (cancelFlag) {
					break;
				}
			}

			// Status 0 marks a canceled run and 2 a completed one; both are followed by 5.
			if (cancelFlag) {
				TaskManager.updateTaskStatus(uri, 0, extras);
			} else {
				TaskManager.updateTaskStatus(uri, 2, extras);
			}
			TaskManager.updateTaskStatus(uri, 5, extras);

		} catch (SolvableException ex) {
			if (TaskManager.hasListener(uri)) {
				// On this path no status 5 is sent.
				TaskManager.updateTaskStatus(uri, 6, extras);
				SolverManager.launchSolver(context.getApplicationContext(), intent, ex, extras);
			} else {
				Log.d("com.pelvatix.jibe", "Ignoring solvable exception as no listener exists!.", ex);
				TaskManager.updateTaskStatus(uri, 1, extras);
				TaskManager.updateTaskStatus(uri, 5, extras);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			// The exception goes into the extras before status 1 so listeners can read it.
			extras.putSerializable(SolverManager.EXTRA_TASK_EXCEPTION, ex);
			TaskManager.updateTaskStatus(uri, 1, extras);
			TaskManager.updateTaskStatus(uri, 5, extras);
		} finally {
			// onPostExecute runs on every path, including when the solver launch itself throws.
			onPostExecute(context, intent);
		}

	}

}
