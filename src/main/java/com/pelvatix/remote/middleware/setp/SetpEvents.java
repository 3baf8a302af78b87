/*
 * Connection-level callbacks; SetpDevice's heartbeat thread calls onHeartBeatNotReceived before
 * disconnecting.
 */
package com.pelvatix.remote.middleware.setp;

public interface SetpEvents {
	//callbacks for connection events
	public void onDeviceDetected(SetpDevice[] devicesList);
	public void onConnectionLost(String reason);
	public void onHeartBeatNotReceived();
	
}
