/*
 * Tunes the connected set-top box to a channel given in the task URI. doWork reads standard and HD
 * channel numbers from the query and picks HD when the saved STBSelect row is marked HD and an HD
 * number is present. It then parses the number and sends the tune command through SetpManager, but
 * only if the manager reports a connection with one box.
 */
package com.pelvatix.remote.tasks;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.pelvatix.jibe.units.BaseTaskUnit;
import com.pelvatix.remote.middleware.setp.SetpManager;
import com.pelvatix.remote.model.STBSelect;

public class STBTuneChannelUnit extends BaseTaskUnit {
	
	private static String classTAG = "STBTuneChannelUnit";
	SetpManager mgr;
	
    @Override
    public void doWork(Context context, Uri uri, Bundle extras) throws Exception {
    	// mgr is kept in a field so that checkIfSTBConnected, called later in this run, sees the
    	// same manager.
    	mgr = SetpManager.getSetpManager();
    	Log.d("STBTuneChannelUnit","--- STBTuneChannelUnit  --- Do work start");
    	String channelSDStr = uri.getQueryParameter(RemoteTaskContract.ARG_CHANNEL_NUMBER_KEY);
    	String channelHDStr = uri.getQueryParameter(RemoteTaskContract.ARG_HDCHANNEL_NUMBER_KEY);
    	
    	STBSelect stbItem = STBSelect.getSTBSelectData();
    	
    	// Without a saved selection, nothing is sent.
    	if (stbItem == null) {
    		return;	// Stop here, STB not selected
    	}
    	
    	String channelStr = channelSDStr;
    	if (stbItem != null && stbItem.selectedSTBId != null ) {
    		// HD is chosen only when hdType is set and the HD parameter is non-empty. Otherwise
    		// the standard number is used, even if it is missing.
    		if (stbItem.hdType) {
    			if (channelHDStr != null && channelHDStr.length() > 0) {
    				channelStr = channelHDStr;
    			}
    		}
    	}
    	
    	int channelNumber = -1;
    	try {
    		// abs turns "-7" into 7. A missing or non-numeric value throws, and the exception is
    		// caught below.
    		channelNumber = Math.abs(Integer.parseInt(channelStr));
    	} catch (Exception e) {
    		Log.e(classTAG,"Invalid channel number exception" +e.getMessage());
    		// Returning here means no command is sent for a bad channel string.
    		return;
    	}
    	
    	// checking if connected
    	if(checkIfSTBConnected()) {
    		// When no box is connected, the command is dropped without any log.
    		mgr.sendTuneChannelCommand(channelNumber);
		}
    	
    	Log.d("STBTuneChannelUnit","--- STBTuneChannelUnit  --- Do work end");
    	
    } 
	
	private boolean checkIfSTBConnected() {
		boolean result = false;
		if(mgr!=null && mgr.isConnectedWithOneSTB()) {
			result = true;
		}
		return result;
	}
}
