/*
 * Field-only holder pairing an EmailListResponse page with a ResponseError.
 */
package com.pelvatix.email.gson;

public class EmailListResObject {
	
	public EmailListResponse res;

	public ResponseError error;

}
