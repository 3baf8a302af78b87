/*
 * Enrolls an unregistered user by calling the enrollment URL with birth and age details copied
 * from the request Uri. The outcome is reported through the enroll_message entry in state. A
 * RewardsSummaryUnit is added as a post dependency of this unit.
 */
package com.pelvatix.rewards.service.jibe;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.google.gson.JsonObject;
import com.pelvatix.activeandroid.query.Select;
import com.pelvatix.incubate.jibe.BaseTaskUnit;
import com.pelvatix.oxygen.R;
import com.pelvatix.rewards.service.model.BaseRewards;
import com.pelvatix.rewards.service.model.RewardsSummary;

public class EnrollUnit extends BaseRewardsUnit {

	@Override
	protected void addDependencies(BaseTaskUnit.Dependency dependency) {
		super.addDependencies(dependency);
		dependency.addPost(new RewardsSummaryUnit());
	}

	@Override
	public void doWork(Context context, Uri uri, Bundle state) throws Exception {
		//If user is already registered, do not do anything
		RewardsSummary.Summary cSummary = new Select().from(RewardsSummary.Summary.class).executeSingle();
		if (!cSummary.isRegistered()) {
			RewardsSummary.URLS tUrls = getUrls();
			String url = buildEnrollUrl(tUrls.enrollmentURL, uri);

			//force expire summary
			BaseRewards.expire(RewardsSummary.class);

			// The summary was expired before this request, so it is marked stale whether the call
			// then succeeds or fails.
			JsonObject jo = get(url, JsonObject.class);
			// A non-zero statusCode means failure: the server's message is stored for the caller
			// before the exception is thrown.
			if (jo.get("statusCode").getAsInt() != 0) {
				state.putString("enroll_message", jo.get("message").getAsString());
				throw new Exception("Rewards enrollment failed!. ");
			} else {
				String msg = context.getString(R.string.myrewards_enroll_success);
				// A non-empty equity.msg in the response replaces the default success text.
				if(jo.has("equity") && jo.getAsJsonObject("equity").has("msg")) {
					String eqMsg = jo.getAsJsonObject("equity").get("msg").getAsString();
					if(eqMsg!=null && eqMsg.length()>0)
						msg = eqMsg;
				}
				state.putString("enroll_message",msg);
			}
		}
	}
	
	
	/**
	 * Copies three query parameters from enrollUri and adds tos=YES. For example, base e with
	 * birthMonth=3, birthDate=14 and ageRange=25-34 gives
	 * e?birthMonth=3&birthDate=14&ageRange=25-34&tos=YES.
	 */
	private String buildEnrollUrl(String baseUrl, Uri enrollUri) {
		Uri finalUri = Uri.parse(baseUrl)
		.buildUpon()
		.appendQueryParameter("birthMonth", enrollUri.getQueryParameter("birthMonth"))
		.appendQueryParameter("birthDate", enrollUri.getQueryParameter("birthDate"))
		.appendQueryParameter("ageRange", enrollUri.getQueryParameter("ageRange"))
		.appendQueryParameter("tos", "YES").build();
		return finalUri.toString();
	}
}
