/*
 * Signs out by first resetting the task manager's last-run time for GetProfileUnit and then
 * running FDVCleanup on the context.
 */
package com.pelvatix.fios.voice.tasks;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.pelvatix.fios.voice.FDVCleanup;
import com.pelvatix.jibe.TaskManager;
import com.pelvatix.jibe.units.BaseTaskUnit;

public class FDVSignOutUnit extends BaseTaskUnit {
	@Override
	public void doWork(Context context, Uri uriData, Bundle extras) throws Exception {
		TaskManager.resetLastRunTime(context, GetProfileUnit.class, null);
		FDVCleanup.cleanUp(context);
	}
}
