/*
 * Holds the C2D_MESSAGE permission name as a constant, in a nested permission class shaped like
 * Android's generated Manifest.
 */
package com.pelvatix.pushed;

/**
 * Explicit definition of the manifest class holding the
 * application's permission names.
 */
public final class Manifest {
	
	/**
	 *  Permission names declared by the application.
	 */
	public static final class permission {
	    public static final String C2D_MESSAGE = "com.pelvatix.pushed.permission.C2D_MESSAGE";
	}

}
