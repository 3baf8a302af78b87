/*
 * Two no-argument callbacks, with no return values, that an implementer must provide.
 */
package com.pelvatix.secondscreen;

public interface SecondScreenNotification {
	
	void newLivePoll();
	
	void loadData();

}
