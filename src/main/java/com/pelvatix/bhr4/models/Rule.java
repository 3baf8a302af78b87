/*
 * Describes one access-control rule: the devices it covers, the sites and keywords it lists, how
 * accessType applies them, and a Schedule of when it is active. getWebsites and getKeywords split
 * accessItems by AccessItem.type.
 */
package com.pelvatix.bhr4.models;

import java.util.ArrayList;
import java.util.List;

public class Rule {
	
	/**
	 * These values index ACCESS_TYPE_LABELS, so the constants and the labels must stay in the same
	 * order.
	 */
	public static final int ACCESS_TYPE_BLOCK_KEYWORDS = 0;
	public static final int ACCESS_TYPE_ALLOW_KEYWORDS = 1;
	public static final int ACCESS_TYPE_BLOCK_ALL = 2;
	
	public static final String[] ACCESS_TYPE_LABELS = new String[] {
		"Block sites and keywords",
		"Allow sites and keywords",
		"Block all internet access"
	};
	
	public List<String> devices = new ArrayList<String>();
	public boolean enabled;
	public String name;
	public String description;
	public List<AccessItem> accessItems = new ArrayList<AccessItem>();
	public int accessType;
	/**
	 * Starts with a default Schedule that already holds one segment.
	 */
	public Schedule schedule = new Schedule();
	public String pathID;
	
	public Rule() {
	}
	
	public String getAccessTypeLabel()
	{
		return ACCESS_TYPE_LABELS[this.accessType];
	}
	
	/**
	 * Builds a new list on each call, so adding to the result does not change accessItems.
	 */
	public List<String> getWebsites()
	{
		ArrayList<String> websites = new ArrayList<String>();
		for (AccessItem restriction : accessItems)
		{
			if (restriction.type == AccessItem.TYPE_WEBSITE)
			{
				websites.add(restriction.value);
			}
		}
		
		return websites;
	}
	
	public List<String> getKeywords()
	{
		ArrayList<String> keywords = new ArrayList<String>();
		for (AccessItem restriction : accessItems)
		{
			if (restriction.type == AccessItem.TYPE_KEYWORD)
			{
				keywords.add(restriction.value);
			}
		}
		
		return keywords;
	}
	
	public void deleteRestriction(String restrictionValue)
	{
		for (int i = 0;i < accessItems.size();i++)
		{
			if (restrictionValue == null ? accessItems.get(i).value == null : restrictionValue.equals(accessItems.get(i).value))
			{
				accessItems.remove(i);
				i--;
			}
		}
	}

}
