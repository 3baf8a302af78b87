/*
 * Integer ids for the second-screen loaders, spaced 1000 apart so each value is distinct.
 */
package com.pelvatix.secondscreen;

public class LoaderIds {

	/**
	 * Unlike the others, this id and the next are not final and can be reassigned at runtime.
	 */
	public static int SS_LOADER_ID = 1000;
	public static int POLL_LOADER_ID = 2000;
	public static final int POLL_RESULT_LOADER_ID = 3000;
	public static final int POLL_GREEN_ROOM_LOADER_ID = 4000;
	public static final int POLL_YES_NO_LOADER_ID = 5000;
	public static final int POLL_RESULT_YES_NO_LOADER_ID = 6000;
	public static final int POLL_LIST_IMAGE_LOADER_ID = 7000;
	public static final int POLL_RESULT_LIST_IMAGE_LOADER_ID = 8000;
	public static final int REWARDS_LOADER_ID = 9000;
	
}
