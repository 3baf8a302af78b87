package com.pelvatix.analytics.tracking;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.pelvatix.jibe.TaskUnit;

/**
 * This is the base TaskUnit for the App. This should be extended by all
 * tasks implemented for an application.
 * 
 *
 */
public abstract class AppTaskUnit implements TaskUnit {

	/**
	 * This is the static key to use for the value of this TaskUnit invocation.
	 * Use it to place the value in the Bundle before telling the scheduler
	 * to start the unit, and the Base class will pick up the value and use
	 * it when recording the result of the work.
	 */
	public static final String AppUnitValue = "APP_UNIT_VALUE";
	
	/* (non-Javadoc)
	 * @see com.pelvatix.jibe.TaskUnit#doWork()
	 */
	@Override
	public void doWork(Context context, Uri work, Bundle parameters) throws Exception {
		// Success, a false result and a thrown exception each produce exactly one tracking event.
		try {
			boolean workSuccess = performWork(context, work, parameters);
			if (workSuccess) {
				// The value comes from the AppUnitValue entry in the Bundle. It is null when the
				// caller did not set it, and parameters itself must not be null.
				EventTracker.logSuccessEvent(this.getClass().getName(), work.toString(), this.getClass().getName(), parameters.getString(AppTaskUnit.AppUnitValue));
			} else {
				EventTracker.logErrorEvent(this.getClass().getName(), work.toString(), this.getClass().getName(), parameters.getString(AppTaskUnit.AppUnitValue));
			}
		} catch (Exception ex) {
			// The exception message takes the place of the unit value here. The exception is
			// rethrown so the scheduler still sees the failure.
			EventTracker.logErrorEvent(this.getClass().getName(), work.toString(), this.getClass().getName(), ex.getMessage());
			throw ex;
		}
	}

	/**
	 * This is the method that teh application should implement to perform 
	 * the work of the TaskUnit. The task should return true if the work was 
	 * completed successfully. 
	 * If the work was unable to successfully complete, then return false, and
	 * measurement is recorded. If any exceptions are thrown during the work, 
	 * they will be caught by the calling work method, and will be recorded
	 * before being rethrown to be handled by the caller.
	 * @param context The context that this work is performed in. NEVER expect
	 * 		  to be able to cache this context, or using it in an Activity UI
	 * 		  without in line checking 'instanceof'. The scheduler can be in
	 * 		  different context's over time.
	 * @param work The work instruction that a taskUnit should perform.
	 * @param parameters The configuration information associated with the 
	 * 		  work, and task is being performed.
	 */
	protected abstract boolean performWork(Context context, Uri work, Bundle parameters) throws Exception;
}
