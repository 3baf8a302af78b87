/*
 * One attachment entry of a reply, holding its original and actual file names and its MIME type.
 */
package com.pelvatix.email.gson;

public class AttachmentResponse {

	public String originalFileName;

	public String mime;

	public String actualFileName;
}
