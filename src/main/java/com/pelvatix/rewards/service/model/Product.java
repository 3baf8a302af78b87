/*
 * Models the catalog: each product item owns options linked through the _pid parent column, and
 * each option has a point cost. The helpers walk that link both ways, option to item and item to
 * its sorted options.
 */
package com.pelvatix.rewards.service.model;

import com.pelvatix.activeandroid.Model;
import com.pelvatix.activeandroid.query.Select;

import java.util.List;

public class Product extends BaseRewards
{
	public static class Option extends Model
	{
		public String id;
		public String code;
		public String name;
		public int points;
		public String displayOrder;

		public Item getItem()
		{
			// Finds the item whose _id equals this option's parent id.
			return new Select().from(Item.class).where("_id=" + getParentId()).executeSingle();
		}
	}

	public static class Item extends Model
	{
		public String name;
		public String description;
		public String code;
		public String icon_large;
		public String icon_small;
		public String startingAt;
		public int shipmentChoiceId;

		public List<Option> getOptions()
		{
			// Options are sorted by displayOrder, which is a string, so it is cast to an integer.
			return new Select().from(Option.class).where("_pid=" + getId()).orderBy("CAST(displayOrder AS INTEGER)").execute();
		}
		public List<Option> option;
	}
	public List<Item> products;
}
