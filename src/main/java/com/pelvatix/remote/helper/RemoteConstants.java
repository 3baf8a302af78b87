/*
 * Holds one public, non-final static interval that any code may reassign while running.
 */
package com.pelvatix.remote.helper;

public class RemoteConstants {
	public  static long CACHE_SETTOPBOX_LIST_INTERVAL = 420000;
}
