/*
 * Refreshes the stored product catalog when a forced load is requested or the cached copy has
 * expired. It fetches from the catalog URL in the stored URLS row, replaces the stored copy and
 * notifies product listeners.
 */
package com.pelvatix.rewards.service.jibe;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.pelvatix.rewards.service.model.Product;
import com.pelvatix.rewards.service.model.RewardsSummary;

public class ProductsUnit extends BaseRewardsUnit {

	@Override
	public void doWork(Context context, Uri uri, Bundle state) throws Exception {
		if(shouldForceLoad(uri) || expired(Product.class)) {
			RewardsSummary.URLS tUrls = getUrls();
			Product prdResponse = getRewardsData(tUrls.catalogURL,Product.class);
			truncateAndSave(prdResponse);
			deepNotify(Product.class);
		}


	}

}
