/*
 * A task unit that succeeds only when STBUnitManager's connect flag has been raised. Otherwise it
 * throws STBConnectException to fail the run.
 */
package com.pelvatix.remote.tasks;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.pelvatix.jibe.units.BaseTaskUnit;
import com.pelvatix.remote.exception.STBConnectException;
import com.pelvatix.remote.middleware.setp.SetpManager;

public class STBConnectUnit extends BaseTaskUnit {
	
	@Override
    public void doWork(Context context, Uri uri, Bundle extras) throws Exception {
		
		Log.d("STBConnectUnit","--- STBConnectUnit  --- Do work");
		
		// the unit passes only once per raised flag; the flag is reset here
		STBUnitManager unitManager = STBUnitManager.getSTBUnitManager();
		// The flag is read from the shared singleton, so whoever sets it must do so before this
		// unit runs.
		boolean passFlag = unitManager.getSTBConnectUnitFlag();
		
		if(passFlag == false) 
		{
				throw new STBConnectException();
		} 
		else 
		{
			// Because the flag is reset here, a second run without another
			// setSTBConnectUnitFlag(true) throws.
			unitManager.setSTBConnectUnitFlag(false);
		}
    } 
	
	private boolean checkIfSTBConnected() {
		boolean result = false;
		SetpManager setpMgr = SetpManager.getSetpManager();
		if(setpMgr!=null && setpMgr.isConnectedWithOneSTB()) {
			result = true;
		}
		return result;
	}
}
