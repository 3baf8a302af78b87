/*
 * Gson model of the upgrade-check response: the JSON key "flag" fills enabled, and the other
 * fields match by their own names.
 */
package com.pelvatix.upgrade.model;

import com.google.gson.annotations.SerializedName;
import com.pelvatix.incubate.model.BaseMobileServiceResponse;

public class Upgrade2 extends BaseMobileServiceResponse {

	@SerializedName("flag")
	public boolean enabled;
	public String action;
	public int appVer;
	public String message;
	
}
