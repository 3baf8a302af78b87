/*
 * Same shape as EmailListResponse, but its headers are EmailSearch entries for search results.
 */
package com.pelvatix.email.gson;

import com.pelvatix.email.model.EmailSearch;

public class EmailSearchListResponse {

	public EmailSearch[] msgHeaderList;

	public String totalMsgNum;

	public String resultSize;

	public String totalunreadMsgNum;

	public String fid;
}
