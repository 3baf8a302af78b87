/*
 * A task unit whose work always throws UpgradeRequiredException, whatever context, uri and data it
 * receives.
 */
package com.pelvatix.upgrade.jibe;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.pelvatix.jibe.units.BaseTaskUnit;
import com.pelvatix.upgrade.model.UpgradeRequiredException;

public class UpgradeCheckUnit extends BaseTaskUnit {
	@Override
	public void doWork(Context context, Uri uri, Bundle data) throws Exception {
		throw new UpgradeRequiredException();
	}
}
