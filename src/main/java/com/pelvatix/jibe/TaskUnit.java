/*
 * Contract for one task routine: a check on whether to run, which takes a Long last value; the
 * work itself; a key for last-run tracking; and a synchronizer object.
 */
package com.pelvatix.jibe;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

/**
 * Implement this class to define a particular task routine.
 */
public interface TaskUnit {
	public boolean shouldDoWork(Context context, Uri uri, Bundle extras, Long last) throws Exception;
	public void doWork(Context context, Uri uri, Bundle extras) throws Exception;
	public String getLastRunCacheKey(Context context, Uri uri, Bundle extras);
	public Object getSynchronizer(Context context, Uri uri, Bundle extras);
}
