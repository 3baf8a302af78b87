/*
 * Wraps a Rule with the name, description and pathID that are stored as a local row and synced.
 * createEmptyRule builds a rule with empty lists for editing. createFullAccess builds an unsaved
 * placeholder with a fixed pathID and id.
 */
package com.pelvatix.bhr4.models;

import com.google.gson.Gson;
import com.pelvatix.activeandroid.Model;
import com.pelvatix.activeandroid.annotation.Column;
import com.pelvatix.bhr4.tasks.Syncable;

import java.util.ArrayList;

public class RuleInfo extends Model implements Syncable, Validatable {
	public static final String PATH_FULL_ACCESS = "com.pelvatix.bhr4.rule.path.fullaccess";
	public static final long ID_FULL_ACCESS = -1;
	
	@Column(name="pathID", onUniqueConflict = Column.ConflictAction.REPLACE, unique = true)
	public String pathID;
	public String name;
	public String description;
	public Rule rule;
	
	/**
	 * Returns false when either the rule or its device list is missing.
	 */
	public boolean hasDevice(String mac) {
		return rule != null && rule.devices != null ? rule.devices.contains(mac) : false; 
	}
	
	@Override
	public String getKey() {
		return pathID;
	}
	
	@Override
	public boolean isEquivalent(Object obj) {
		RuleInfo compare = (RuleInfo)obj;
		
		// Serializing both rules to JSON compares every nested field at once; two null rules both
		// become "null" and count as equal.
		Gson gson = new Gson();
		String json1 = gson.toJson(rule);
		String json2 = gson.toJson(compare.rule);
		
		return 
			StringUtil.compare(pathID, compare.pathID) &&
			StringUtil.compare(name, compare.name) &&
			StringUtil.compare(description, compare.description) &&
			StringUtil.compare(json1, json2);
	}
	
	public static RuleInfo createEmptyRule() {
		RuleInfo result = new RuleInfo();
		result.rule = new Rule();
		result.rule.schedule = new Schedule();
		// Replaces the default segment added by Schedule's constructor, so an empty rule starts
		// with no segments.
		result.rule.schedule.segments = new ArrayList<Segment>();
		result.rule.accessItems = new ArrayList<AccessItem>();
		result.rule.devices = new ArrayList<String>();
		return result;
	}
	
	public static RuleInfo createFullAccess() {
		RuleInfo result = new RuleInfo();
		result.rule = new Rule();
		result.name = "Full Access";
		result.description = "No access control on this device. It has full internet access.";
		result.pathID = RuleInfo.PATH_FULL_ACCESS;
		// Assigns the fixed ID_FULL_ACCESS id of -1; the placeholder is not saved here.
		result.setId(RuleInfo.ID_FULL_ACCESS);
		return result;
	}
	
	@Override
	public Validator validate() {
		Validator result = new Validator();
		result.RequireString(name, "Rule name is required");
		return result;
	}
}
