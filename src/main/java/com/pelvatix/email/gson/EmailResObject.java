/*
 * Reply holder that carries only a ResponseError, for calls whose success has no payload.
 */
package com.pelvatix.email.gson;

public class EmailResObject {

	public ResponseError error;

}
