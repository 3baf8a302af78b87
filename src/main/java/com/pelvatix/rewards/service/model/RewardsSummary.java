/*
 * Models the rewards summary response: point balances, service URLs for each rewards area,
 * referral and campaign banners, and an equity status. Cart reads Summary.available to limit what
 * can be ordered, and a static helper opens the enrollment screen.
 */
package com.pelvatix.rewards.service.model;

import android.app.Activity;
import android.content.Intent;

import com.pelvatix.activeandroid.Model;
import com.pelvatix.rewards.ui.EnrollActivity;

public class RewardsSummary extends BaseRewards
{
	public static class URLS extends Model
	{
		public String accountURL;
		public String catalogURL;
		public String rewardsURL;
		public String referralURL;
		public String campaignURL;
		public String faqURL;
		public String accountActivityURL;
		public String enrollmentURL;
		public String submitOrderURL;
	}

	public static class Summary extends Model
	{
		public String accountNumber;
		public int rewardType;
		public int available;
		public int unbilled;
		public int earned;
		public int adjusted;
		public int expired;
		public int redeemed;
		public String registered;
		public String accountId;
		public int forfeited;

		public boolean isRegistered()
		{
			// Case-insensitive match on y, so Y counts, and null or any other value gives false.
			return "y".equalsIgnoreCase(registered);
		}

	}

	public static class ImageItem extends Model
	{
		public String message;
		public String img;
	}

	/**
	 * Empty subclasses give the referral and campaign banners separate types with the same message
	 * and image fields.
	 */
	public static class Referral extends ImageItem
	{
	}

	public static class Campaign extends ImageItem
	{
	}



	public static class Equity extends Model
	{
		public String equityIndicator;
		public String msg;
		public String faq;

		public boolean isEligible()
		{
			// Case-insensitive match on Eligible; a null indicator gives false.
			return (equityIndicator != null && equityIndicator.equalsIgnoreCase("Eligible"));
		}
	}

	public Summary rewardSummary;
	public URLS urls;
	public Referral referral;
	public Campaign campaign;
	public Equity equity;

	public static void startEnrollActivity(Activity context, String eventId)
	{
		Intent intent = new Intent(context, EnrollActivity.class);
		intent.putExtra("eventid", eventId);
		context.startActivity(intent);
	}
}
