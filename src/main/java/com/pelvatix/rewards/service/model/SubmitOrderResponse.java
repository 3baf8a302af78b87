/*
 * Order submission response: base status fields plus the returned cart rows.
 */
package com.pelvatix.rewards.service.model;

import java.util.List;

public class SubmitOrderResponse extends BaseRewards
{
	public List<Cart> cart;
}
