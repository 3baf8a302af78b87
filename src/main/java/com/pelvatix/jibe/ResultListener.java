/*
 * Receives whether the user finished or canceled a solver screen.
 */
package com.pelvatix.jibe;

public interface ResultListener {
	public void onResult(boolean actionCanceled);
}
