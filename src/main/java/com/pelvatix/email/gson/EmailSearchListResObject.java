/*
 * Field-only holder pairing an EmailSearchListResponse page with a ResponseError.
 */
package com.pelvatix.email.gson;

public class EmailSearchListResObject {

	public EmailSearchListResponse res;

	public ResponseError error;
}
