/*
 * Integer codes shared by sync logic: operation kinds, the retry limit, and record states for new,
 * success and error.
 */
package com.pelvatix.fios.voice;

public class SyncConstants {

	public static final int OPERATION_INSERT = 1;
	public static final int OPERATION_UPDATE = 2;
	public static final int OPERATION_DELETE = 3;
	public static final int MAX_RETRY_COUNT = 2;
	public static final int STATE_ERROR = 1;
	public static final int STATE_SUCCESS = 0;
	public static final int STATE_NEW = -1;

}
