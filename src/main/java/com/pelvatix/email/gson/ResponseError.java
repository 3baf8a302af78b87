/*
 * Error part of a reply; EmailAuthenticationUnit parses code as an int and shows msg.
 */
package com.pelvatix.email.gson;

public class ResponseError {

	public String code;

	public String msg;
}
