/*
 * Carries the campaign list with the base status fields; each item gives an earn action, its icons
 * and its points as both an int and a string.
 */
package com.pelvatix.rewards.service.model;

import com.pelvatix.activeandroid.Model;

import java.util.List;

public class Campaign extends BaseRewards
{
	public static class Item extends Model
	{
		public int id;
		public String name;
		public String description;
		public String type;
		public boolean isRecurring;
		public String action;
		public String actionType;
		public int actionId;
		public int points;
		public String strPoints;
		public String icon_large;
		public String icon_small;
	}

	public List<Item> campaigns;
}
