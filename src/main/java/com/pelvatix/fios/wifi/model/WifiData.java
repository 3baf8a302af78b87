/*
 * ActiveAndroid model row holding the latest Wi-Fi tile details; webkey holds the value as
 * encrypted by the fetching unit.
 */
package com.pelvatix.fios.wifi.model;

import com.pelvatix.activeandroid.Model;

public class WifiData extends Model {

	/** The ssid. */
	public String ssid;

	/** The webkey. */
	public String webkey;

	/** The security. */
	public String security;

	/** The encryption. */
	public String encryption;

	/** The routermodel. */
	public String routermodel;

	/** The msg. */
	public String msg;

	/** The url. */
	public String httpUrl;

}
