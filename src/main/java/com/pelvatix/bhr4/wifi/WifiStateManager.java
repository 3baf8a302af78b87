/*
 * Holds up to two guest Wifi records, a basic-mode one and a passes-mode one, and answers whether
 * each is enabled, has a password or has security on. The enable methods save the changed records,
 * pass one record to SyncManager, request the router task and notify the Wifi content URI so
 * loaders watching it reload. enableBasicMode and enablePassesMode turn the other mode off
 * whatever value is passed, while enableBasicWifi changes only the basic record.
 */
package com.pelvatix.bhr4.wifi;

import android.content.Context;
import android.text.TextUtils;

import com.pelvatix.activeandroid.content.ContentProvider;
import com.pelvatix.bhr4.Bhr4Contracts;
import com.pelvatix.bhr4.models.Wifi;
import com.pelvatix.bhr4.tasks.SyncManager;
import com.pelvatix.jibe.TaskManager;

public class WifiStateManager {
	private Wifi basicModeWifi;
	private Wifi passesModeWifi;
	
	/**
	 * With this constructor the passes record is null, so every passes-mode check returns false
	 * and enablePassesMode does nothing.
	 */
	public WifiStateManager(Wifi bWifi){
		basicModeWifi = bWifi;
	}

	public WifiStateManager(Wifi bWifi, Wifi pWifi){
		basicModeWifi = bWifi;
		passesModeWifi = pWifi;
	}
	
	/**
	 * Returns {@code true} if any of the Guest wifi modes are enabled.
	 */
	public boolean isGuestWifiEnabled(){
		if ((basicModeWifi != null && basicModeWifi.enabled) || 
			(passesModeWifi != null && passesModeWifi.enabled)){
			return true;
		}else{
			return false;
		}
	}
	
	public boolean isGuestBasicModeWifiEnabled(){
		return (basicModeWifi != null) ?  basicModeWifi.enabled : false;
	}
	
	public boolean isGuestBasicModePasswordSet(){
		// Both a null and an empty password count as not set.
		if (basicModeWifi != null && !TextUtils.isEmpty(basicModeWifi.getPassword()))
			return true;
		else return false;
	}
	
	public boolean isGuestPassModeWifiEnabled(){
		return (passesModeWifi != null) ? passesModeWifi.enabled : false;
	}
	
	public boolean isGuestBasicModeWifiSecuirtyEnabled(){
		if(basicModeWifi != null && basicModeWifi.security != null && basicModeWifi.security.enabled)
			return true;
		else return false;
	}
	
	public boolean isGuestPassModeWifiSecurityEnabled(){
		if(passesModeWifi != null && passesModeWifi.security != null && passesModeWifi.security.enabled)
			return true;
		else return false;
	}
	
	public void enableBasicWifi(final Context context, final boolean value){
		if (basicModeWifi != null){
			basicModeWifi.enabled = value;
			basicModeWifi.save();
			SyncManager.doUpdate(basicModeWifi);
			TaskManager.requestTaskExecution(context, Bhr4Contracts.TASK_ROUTER);
			context.getContentResolver().notifyChange(ContentProvider.createUri(Wifi.class), null);
		}
	}
	
	public void enableBasicMode(final Context context, final boolean value){
		if (basicModeWifi != null){
			basicModeWifi.enabled = value;
			basicModeWifi.save();
			if (passesModeWifi != null){
				passesModeWifi.enabled = false;
				passesModeWifi.save();
			}
			// Only the basic record goes to SyncManager; the passes record turned off above is
			// saved but not passed on.
			SyncManager.doUpdate(basicModeWifi);
			TaskManager.requestTaskExecution(context, Bhr4Contracts.TASK_ROUTER);
			context.getContentResolver().notifyChange(ContentProvider.createUri(Wifi.class), null);
		}
	}
	
	
	public void enablePassesMode(final Context context, final boolean value){
		if (passesModeWifi != null){
			passesModeWifi.enabled = value;
			passesModeWifi.save();
			if (basicModeWifi != null){
				basicModeWifi.enabled = false;
				basicModeWifi.save();
			}
			SyncManager.doUpdate(passesModeWifi);
			TaskManager.requestTaskExecution(context, Bhr4Contracts.TASK_ROUTER);
			context.getContentResolver().notifyChange(ContentProvider.createUri(Wifi.class), null);
		}
	}
	
	/**
	 * Basic mode is checked first; if both are on, enableBasicMode(false) turns both off. If
	 * neither is on, nothing happens.
	 */
	public void disableWifi(Context context){
		if(basicModeWifi != null && basicModeWifi.enabled){
			enableBasicMode(context, false);
		}else if(passesModeWifi != null && passesModeWifi.enabled){
			enablePassesMode(context, false);
		}
	}
}
