/*
 * Field-only holder pairing an array of EmailFolder results with a ResponseError.
 */
package com.pelvatix.email.gson;

import com.pelvatix.email.model.EmailFolder;

public class FolderListResObject {

	public EmailFolder[] res;

	public ResponseError error;
}
