/*
 * Refreshes the stored campaign data when a forced load is requested or the cached copy has
 * expired. It fetches from the campaign URL in the stored URLS row, replaces the stored copy and
 * notifies campaign listeners.
 */
package com.pelvatix.rewards.service.jibe;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.pelvatix.rewards.service.model.Campaign;
import com.pelvatix.rewards.service.model.RewardsSummary;

public class CampaignsUnit extends BaseRewardsUnit {

	@Override
	public void doWork(Context context, Uri uri, Bundle state) throws Exception {
		if(shouldForceLoad(uri) || expired(Campaign.class)) {
			RewardsSummary.URLS tUrls = getUrls();
			Campaign sCampaign = getRewardsData(tUrls.campaignURL,Campaign.class);
			truncateAndSave(sCampaign);
			deepNotify(Campaign.class);
		}


	}

}
