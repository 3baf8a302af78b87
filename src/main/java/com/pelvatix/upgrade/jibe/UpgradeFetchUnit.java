package com.pelvatix.upgrade.jibe;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.pelvatix.activeandroid.query.Select;
import com.pelvatix.android.analytics.Track;
import com.pelvatix.incubate.jibe.NetworkUnit;
import com.pelvatix.thebe.config.AppConfig;
import com.pelvatix.thebe.util.AppUtil;
import com.pelvatix.upgrade.model.Upgrade2;

public class UpgradeFetchUnit extends NetworkUnit {
	@Override
	public void doWork(Context context, Uri uri, Bundle data) throws Exception {
		// Only one cached upgrade row is read.
		Upgrade2 upgrade = new Select().from(Upgrade2.class).executeSingle();

		// only check again when nothing is cached or the cached result has expired
		if (upgrade == null || Upgrade2.hasExpired(Upgrade2.class)) {
			// get upgrade message from the web
			try {
				// The request includes the OS version and the app version code.
				String url = String.format(AppConfig.UPDATE_CHECK_URL, AppUtil.getOSVersion(), AppUtil.getAppVersionCode());
				upgrade = get(url, Upgrade2.class);

				// A zero interval is replaced with 1440.
				if (upgrade.refreshInterval == 0) {
					// fall back to a fixed interval if the server config didn't set one
					upgrade.refreshInterval = 1440;
				}

				// track the last version code version we did this check for
				upgrade.appVer = AppUtil.getAppVersionCode();
				// Saving through truncateAndSave leaves exactly one stored upgrade row.
				upgrade.truncateAndSave();
			} catch (Exception e) {
				// Any failure is logged and swallowed, so the cached row, if there is one, stays
				// in place and the unit completes without error.
				Track.error("Error in update check", e);
			}
		}
	}
}
