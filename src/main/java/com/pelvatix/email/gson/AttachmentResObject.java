/*
 * Field-only holder pairing an array of AttachmentResponse results with a ResponseError for an
 * attachment reply.
 */
package com.pelvatix.email.gson;

public class AttachmentResObject {

	public AttachmentResponse[] res;

	public ResponseError error;
}
