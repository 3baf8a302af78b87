/*
 * Holds router identity and network details; isRouterInfoAvaialble reports whether any Router row
 * is stored locally.
 */
package com.pelvatix.bhr4.models;

import com.pelvatix.activeandroid.Model;
import com.pelvatix.activeandroid.query.Select;

import java.util.List;

public class Router extends Model {

	public String type;
	public String bcsInfo;
	public String serialNumber;
	public String model;
	public String make;
	public String mac;
	public String userProfileTimeZone;
	public String ip;
	public String circuitid;
	public List<Wifi> wifis;
	
	/**
	 * Loads every stored Router row only to check that the result is not empty.
	 */
	public static boolean isRouterInfoAvaialble() {
		List<Router> routers = new Select().from(Router.class).execute();
		return routers.size() > 0;
	}
}
