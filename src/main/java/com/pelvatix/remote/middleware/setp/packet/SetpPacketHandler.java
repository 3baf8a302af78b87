/*
 * Callbacks for a received packet, an incoming device connection, the end of discovery, and a
 * broken socket connection identified by its session id.
 */
package com.pelvatix.remote.middleware.setp.packet;

import com.pelvatix.remote.middleware.setp.SetpDevice;

public interface SetpPacketHandler {
	public void onSetpPacketReceived(SetpPacket packet);
	public void onSetpConnectionReceived(SetpDevice device);
	public void onDiscoveryCompleted();
	public void onSocketConnectionBroken(String sessionId);
}
