package com.pelvatix.rewards.service.model;

import com.pelvatix.activeandroid.Model;
import com.pelvatix.activeandroid.query.Update;

public class BaseRewards extends Model
{
	public String errorInfo;
	public String status;
	public int statusCode;
	public String statusMessage;
	public int refreshInterval;
	public long minRetrievedOn;
	
	/**
	 * Zeroing minRetrievedOn for every row of the given table makes cached data look stale, so the
	 * next read goes to the API.
	 */
	public static void expire(Class<? extends BaseRewards> model)
	{
		// Set Min Retrieved On to zero to force API fetch
		new Update(model)
			.set("minRetrievedOn = 0")
			.execute();
	}

}
