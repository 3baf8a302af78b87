/*
 * Clears the stored box table, the parser's static list and the saved selection, so later runs
 * start with no boxes and no selection.
 */
package com.pelvatix.remote.tasks;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.pelvatix.jibe.units.BaseTaskUnit;
import com.pelvatix.remote.helper.STBListParser;
import com.pelvatix.remote.model.STBSelect;
import com.pelvatix.remote.model.SetTopBox;

public class STBSignOutUnit extends BaseTaskUnit {

	@Override
	public void doWork(Context context, Uri uri, Bundle extras) throws Exception {
		// Each table delete commits on its own, and an exception in one call stops the calls after
		// it.
		SetTopBox.cleanSTBListTable();
		STBListParser.cleanSTBList();
		STBSelect.cleanSTBSelectTable();
	}
}
