/*
 * Refreshes the stored rewards summary when a forced load is requested or the cached copy has
 * expired, then replaces the stored copy and notifies summary listeners.
 */
package com.pelvatix.rewards.service.jibe;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.pelvatix.activeandroid.query.Select;
import com.pelvatix.persona.model.DashBoard;
import com.pelvatix.rewards.service.model.RewardsSummary;

public class RewardsSummaryUnit extends BaseRewardsUnit {

	@Override
	public void doWork(Context context, Uri uri, Bundle state)
			throws Exception {
		if (shouldForceLoad(uri) || expired(RewardsSummary.class)) {
			// Unlike the other units, this one takes its URL from the stored dashboard tile row
			// with this widgetType rather than from getUrls.
			DashBoard.TileInfo tReward = new Select().from(DashBoard.TileInfo.class)
					.where("widgetType = 'SocialGifting_New'").executeSingle();
			String url = tReward.dataUrl;
			RewardsSummary sRewards = getRewardsData(url, RewardsSummary.class);

			truncateAndSave(sRewards);

			deepNotify(RewardsSummary.class);
		}

	}
}
