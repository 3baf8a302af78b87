/*
 * Carries a list of question and answer pairs with the base status fields.
 */
package com.pelvatix.rewards.service.model;

import com.pelvatix.activeandroid.Model;

import java.util.List;

public class FAQResponse extends BaseRewards
{
	public static class FAQ extends Model
	{
		public String q;
		public String a;
	}

	public List<FAQ> faqs;
}
