package com.pelvatix.util;

/**
 * Provides interface access to a AppSessionManager
 */
public interface AppSession {

    /**
     * Returns the user name associated with the
     * user session. Note that this value may
     * be null.
     */
	public String getUserId();

	/**
	 * Returns a serialized user info model
	 * associated with the user session.
	 */
	public String getUserInfo();

	/**
	 * Returns the device id associated with the device running
	 * the application. Be aware that the device id can be
	 * null in certain situations.
	 */
	public String getId();

	/**
	 * Returns the network type associated with the session
	 */
	public String getNetworkType();

	/**
	 * Declared with no contract stated here.
	 */
	public String getEncryptedPassword();

}
