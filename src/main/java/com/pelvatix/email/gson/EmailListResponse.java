/*
 * One page of folder message headers, whose totals, size and folder id are kept as strings rather
 * than numbers.
 */
package com.pelvatix.email.gson;

import com.pelvatix.email.model.Email;

public class EmailListResponse {

	public Email[] msgHeaderList;

	public String totalMsgNum;

	public String resultSize;

	public String totalunreadMsgNum;

	public String fid;
}
