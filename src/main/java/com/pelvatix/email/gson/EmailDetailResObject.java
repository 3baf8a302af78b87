/*
 * Field-only holder pairing a single EmailDetail result with a ResponseError.
 */
package com.pelvatix.email.gson;

import com.pelvatix.email.model.EmailDetail;

public class EmailDetailResObject {

	public EmailDetail res;
	public ResponseError error;

}
