/*
 * Listener for ConnectionManager events; setErrorMsg is called just before onDisconnect when the
 * server ends the session.
 */
package com.pelvatix.livesupport.io;

import com.pelvatix.livesupport.exception.LiveSupportException;

public interface ConnectionStatusCallback {
	
	public void onConnected();
	public void onError(LiveSupportException lse);
	public void onDisconnect();
	public void setErrorMsg(String msg);

}
