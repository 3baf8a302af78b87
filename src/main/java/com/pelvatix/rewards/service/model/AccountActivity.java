/*
 * Models the account activity response: expiring point batches plus redemption and reward groups,
 * each with a point total and a list of items. Two static queries read stored items back, split by
 * the sign of activityType.
 */
package com.pelvatix.rewards.service.model;

import com.pelvatix.activeandroid.Model;
import com.pelvatix.activeandroid.query.Select;

import java.util.List;

public class AccountActivity extends BaseRewards
{
	public Activity accountActivity;

	public static class Item extends Model
	{
		public static final int ACTIVITY_TYPE_REWARD = 1;
		public static final int ACTIVITY_TYPE_REDEMPTION = -1;

		public int id;
		public String name;
		public String type;
		public String icon_large;
		public String icon_small;
		public int points;
		public String createDate;
		public int activityType;
	}

	public static class Expiry extends Model
	{
		public String expiryDate;
		public int points;
	}

	public static class RedemptionOrRewards extends Model
	{
		public List<Item> itm;
		public int points;
	}

	public static class Activity extends Model
	{
		public String lastActivity;
		public String vzId;
		public List<Expiry> expiry;
		public RedemptionOrRewards redemptions;
		public RedemptionOrRewards rewards;
		public String pointsToUseBy;
		public String memberSince;
	}

	public static List<Item> getRewardsActivity()
	{
		// Returns stored reward items (activityType 1) whose name is not empty, so the type match
		// leaves redemption rows out.
		return new Select().from(Item.class).where("activityType=" + Item.ACTIVITY_TYPE_REWARD + " AND name <> ''")
				.execute();
	}
	
	public static List<Item> getRedemptionActivity()
	{
		// Same filter with -1, giving only redemption items.
		return new Select().from(Item.class).where("activityType=" + Item.ACTIVITY_TYPE_REDEMPTION + " AND name <> ''")
				.execute();
	}
}
