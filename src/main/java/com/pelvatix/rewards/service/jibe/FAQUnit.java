/*
 * Refreshes the stored FAQ content when a forced load is requested or the cached copy has expired.
 * It fetches from the FAQ URL in the stored URLS row, replaces the stored copy and notifies FAQ
 * listeners.
 */
package com.pelvatix.rewards.service.jibe;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.pelvatix.rewards.service.model.FAQResponse;
import com.pelvatix.rewards.service.model.RewardsSummary;

public class FAQUnit extends BaseRewardsUnit {

	@Override
	public void doWork(Context context, Uri uri, Bundle state) throws Exception {
		if(shouldForceLoad(uri) || expired(FAQResponse.class)) {
			RewardsSummary.URLS tUrls = getUrls();
			FAQResponse faqResponse = getRewardsData(tUrls.faqURL,FAQResponse.class);
			truncateAndSave(faqResponse);
			deepNotify(FAQResponse.class);
		}

	}

}
