/*
 * Gson target for the trending reply: a message, a success flag and the shows.
 */
package com.pelvatix.socialtv.gson;

import com.pelvatix.socialtv.model.TrendingShow;

public class TrendingResponse {
	
	public String Message;
	public boolean Success;
	public TrendingShow[] Value;

}
