/*
 * Refreshes the stored referral data when a forced load is requested or the cached copy has
 * expired. It fetches from the referral URL in the stored URLS row, replaces the stored copy and
 * notifies listeners of referral responses.
 */
package com.pelvatix.rewards.service.jibe;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.pelvatix.rewards.service.model.ReferralResponse;
import com.pelvatix.rewards.service.model.RewardsSummary;

public class ReferralUnit extends BaseRewardsUnit {

	@Override
	public void doWork(Context context, Uri uri, Bundle state) throws Exception {
		if(shouldForceLoad(uri) || expired(ReferralResponse.class)) {
			RewardsSummary.URLS tUrls = getUrls();
			ReferralResponse refResp = getRewardsData(tUrls.referralURL,ReferralResponse.class);
			truncateAndSave(refResp);
			deepNotify(ReferralResponse.class);
		}

	}

}
