/*
 * Shared base for the rewards units. It fetches a rewards model over the network and stamps it
 * with the minute it was retrieved. It judges freshness in SQL by comparing that stamp plus the
 * row's refreshInterval with the current minute. All subclasses share one lazily built HTTP
 * client.
 */
package com.pelvatix.rewards.service.jibe;

import android.net.http.AndroidHttpClient;

import com.pelvatix.activeandroid.query.Select;
import com.pelvatix.incubate.jibe.BaseTaskUnit;
import com.pelvatix.incubate.jibe.NetworkUnit;
import com.pelvatix.incubate.jibe.ProtectedNetworkUnit;
import com.pelvatix.rewards.service.model.BaseRewards;
import com.pelvatix.rewards.service.model.RewardsSummary;
import com.pelvatix.thebe.ThebeApplication;

import org.apache.http.client.HttpClient;

public abstract class BaseRewardsUnit extends ProtectedNetworkUnit {

	/**
	 * Built once by getHttpClient; volatile so a thread that reads it as non-null also sees it
	 * fully constructed.
	 */
	static volatile HttpClient httpClient = null;


	@Override
	protected void addDependencies(BaseTaskUnit.Dependency dependency) {
		super.addDependencies(dependency);
	}

	/**
	 * Throws if the response carries a non-zero status code.
	 */
	protected void validate(BaseRewards sRewards) throws Exception {
		if(sRewards.statusCode != 0)
			throw new Exception("Invalid statuscode:" + sRewards.statusCode + ", status:" + sRewards.status);

	}

	protected <T extends BaseRewards> T getRewardsData(String url, Class<T> clazz) throws Exception {
		T sRewards = super.get(url, clazz);

		if(sRewards instanceof BaseRewards) {
			// Minutes since the epoch, so 120000000 ms gives 2000. The instanceof test is false
			// only for a null result, which is returned without a stamp.
			sRewards.minRetrievedOn = System.currentTimeMillis() / 60000;
		}

		return sRewards;

	}

	protected <T extends BaseRewards> T getUnexpiredFromSql(Class<T> clazz) {
		String query = "minRetrievedOn + refreshInterval > " + (System.currentTimeMillis() / 60000);
		return new Select().from(clazz).where(query).executeSingle();

	}

	protected boolean expired(Class<? extends BaseRewards> clazz) {
		// A row stays fresh while stamp plus interval exceeds now: stamp 1000 with interval 30 is
		// fresh through minute 1029 and expired at 1030, and a missing row also counts as expired.
		String query = "minRetrievedOn + refreshInterval > " + (System.currentTimeMillis() / 60000);
		BaseRewards res = new Select("_id").from(clazz).where(query).executeSingle();
		return res == null;

	}

	protected final RewardsSummary.URLS getUrls() {
		return new Select().from(RewardsSummary.URLS.class).executeSingle();
	}


	@Override
	protected HttpClient getHttpClient() {

		if (httpClient == null) {
			// Both null checks run under a lock on NetworkUnit.class, so only one client is ever
			// created across threads.
			synchronized (NetworkUnit.class) {
				if (httpClient == null) {
					httpClient = AndroidHttpClient.newInstance("verizon-android-app",ThebeApplication.getContext());
				}
			}
		}
		return httpClient;
	}





}
