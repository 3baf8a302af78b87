/*
 * Keeps the stored account info current, fetching it when forced or expired. A non-zero status
 * code from the service is turned into a failure, but only after that response has been stored.
 */
package com.pelvatix.rewards.service.jibe;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.pelvatix.activeandroid.ActiveAndroid;
import com.pelvatix.activeandroid.query.Select;
import com.pelvatix.rewards.service.model.AccountInfoResponse;
import com.pelvatix.rewards.service.model.RewardsSummary;

public class AccountInfoUnit extends BaseRewardsUnit {
	@Override
	public void doWork(Context context, Uri uri, Bundle state)
			throws Exception {

		// drop cached account info that carries a non-zero status code
		AccountInfoResponse resp = new Select().from(AccountInfoResponse.class)
				.executeSingle();
		// With that row gone, expired() finds nothing and the fetch below runs, so an error
		// response is not served from the cache.
		if (resp != null && resp.statusCode != 0)
			ActiveAndroid.deepTruncate(AccountInfoResponse.class);

		if (shouldForceLoad(uri) || expired(AccountInfoResponse.class)) {
			RewardsSummary.URLS tUrls = getUrls();
			AccountInfoResponse sUser = getRewardsData(tUrls.accountURL,
					AccountInfoResponse.class);

			if(sUser!= null && sUser.errors!= null && sUser.errors.size()>0)
				sUser.firstError = sUser.errors.get(0);

			truncateAndSave(sUser);


			// The check comes after the save, so a failed response is stored but listeners are not
			// notified.
			if(sUser.statusCode != 0)
				throw new Exception();

			deepNotify(AccountInfoResponse.class);
		}

	}
}
