/*
 * Refreshes the stored account activity when a forced load is requested or the cached copy has
 * expired. It fetches the data from the activity URL in the stored URLS row, tags each item by
 * kind, replaces the stored copy and notifies listeners.
 */
package com.pelvatix.rewards.service.jibe;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.pelvatix.rewards.service.model.AccountActivity;
import com.pelvatix.rewards.service.model.Campaign;
import com.pelvatix.rewards.service.model.RewardsSummary;

public class AccountActivityUnit extends BaseRewardsUnit {

	@Override
	public void doWork(Context context, Uri uri, Bundle state) throws Exception {
		if(shouldForceLoad(uri) || expired(AccountActivity.class)) {
			RewardsSummary.URLS tUrls = getUrls();
			AccountActivity tReward = getRewardsData(tUrls.accountActivityURL,AccountActivity.class);

			// redemptions are tagged -1, rewards 1
			for(AccountActivity.Item item: tReward.accountActivity.redemptions.itm)
				 item.activityType = -1;

			for(AccountActivity.Item item: tReward.accountActivity.rewards.itm)
				item.activityType = 1;

			truncateAndSave(tReward);

			// Campaign listeners are notified as well, even though only activity data was saved
			// here.
			deepNotify(AccountActivity.class);
			deepNotify(Campaign.class);
		}

	}

}
