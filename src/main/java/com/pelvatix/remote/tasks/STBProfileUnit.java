/*
 * Refreshes the stored set-top-box list from a profile service. doWork keeps the context, and
 * fetchNewSTBList posts an XML request built from profileBody, then feeds the XML response to an
 * STBListParser through ParserUtil. doWork then reads the list through the static
 * STBListParser.getSTBList and hands it to SetTopBox.populate. shouldDoWork limits runs to one per
 * cache interval.
 */
package com.pelvatix.remote.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.pelvatix.jibe.units.BaseTaskUnit;
import com.pelvatix.remote.helper.ParserUtil;
import com.pelvatix.remote.helper.RemoteConstants;
import com.pelvatix.remote.helper.STBListParser;
import com.pelvatix.remote.middleware.setp.SetpManager;
import com.pelvatix.remote.model.SetTopBox;
import com.pelvatix.thebe.config.AppConfig;
import com.pelvatix.thebe.util.AppUtil;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class STBProfileUnit extends BaseTaskUnit {

	protected ProgressDialog mProgDialog;
	private static String classTAG = "STBProfileUnit";
	private Context localContext;
	
    @Override
    public void doWork(Context context, Uri uri, Bundle extras) throws Exception {
    	
    	Log.d(classTAG, "start ---- STBProfileUnit doWork start");
    	// Must be set before fetchNewSTBList runs, because that method uses it to get the HTTP
    	// client and the user id.
    	localContext = context;
    	
		Log.d("STBConnectUnit","--- STBProfileUnit  --- Do work- fetchNewSTBList ");
		// Failures inside the fetch are only logged, so the following lines still run and store
		// whatever the static list holds. A null or empty list leaves the table unchanged.
		fetchNewSTBList();
		ArrayList<SetTopBox> sSTBList = STBListParser.getSTBList();
		SetTopBox.populate(sSTBList);
    } 
	
	private boolean checkIfSTBConnected() {
		boolean result = false;
		SetpManager setpMgr = SetpManager.getSetpManager();
		if(setpMgr!=null && setpMgr.isConnectedWithOneSTB()) {
			result = true;
		}
		return result;
	}
	
	private boolean checkIfNeedNewSTBList() {
		return true;
	}
	
	private void fetchNewSTBList() {
		Log.d("STBConnectUnit","--- STBProfileUnit  ---fetchNewSTBList start ");
		
		// fetch new list of set top boxes from server
		
		try {
			
			String url = AppConfig.STB_PROFILE_URL;

			// The client and the user id come from helpers that take the context; the device id,
			// platform and app version come from AppUtil.
			DefaultHttpClient client = getSsoProtectedHttpClient(localContext);
			String username = getUserId(localContext);
			String myDeviceID = AppUtil.getAppAndroidDevcieID();
			
			// Fills the four placeholders of profileBody in order: user id, device id, platform
			// (in the model element) and app version.
			String body = String.format(profileBody, username, myDeviceID, AppUtil.getPlatform(), AppUtil.getAppVersion());
			HttpUriRequest req = buildPost(url, body);
			
			HttpResponse response = client.execute(req);

			HttpEntity entity = response.getEntity();

			InputStream stream = entity.getContent();

			
			STBListParser stbParser = new STBListParser();
			// doWork reads the result only through the static STBListParser.getSTBList, not from
			// this parser instance.
			ParserUtil.parseXmlSax(stream, stbParser, false);

			Log.d("STBConnectUnit","--- STBProfileUnit  ---fetchNewSTBList get STB list ");
			
		} catch (Exception e) {
			// Any exception from the request, the response or the parsing is caught here, so
			// doWork never fails because of the fetch.
			Log.e("STBConnectUnit","--- STBProfileUnit  ---fetchNewSTBList exception " +e.getMessage());
		} finally {
			Log.d("STBConnectUnit","--- STBProfileUnit  ---fetchNewSTBList end ");
		}
	}
	
	private static HttpUriRequest buildPost(String url, String body)
	{
	    HttpPost req = new HttpPost(url);
	    StringEntity inputEntity;
	    try
	    {
	        // Every Java platform must support UTF-8, so the wrapped RuntimeException is not
	        // expected in practice.
	        inputEntity = new StringEntity(body, "UTF-8");
	    }
	    catch (UnsupportedEncodingException e)
	    {
	        throw new RuntimeException(e);
	    }
	    req.setEntity(inputEntity);
	    return req;
	}
	
	/**
	 * The XML request template has four %s placeholders, filled in the order of the String.format
	 * call in fetchNewSTBList. The dummy element is always false.
	 */
	private static final String profileBody = "<?xml version=\"1.0\"?>" +
			"<brewPage>" +
			"<userId>%s</userId>" +
			"<id>%s</id>" +
			"<model>%s</model>" +
			"<version>%s</version>" +
			"<dummy>false</dummy>" +
			"</brewPage>"
			;

	@Override
	public boolean shouldDoWork(Context context, Uri uri, Bundle extras, Long millisSinceLastRun) throws Exception {
		// Runs only when strictly more than CACHE_SETTOPBOX_LIST_INTERVAL milliseconds have passed
		// since the last run.
		return (millisSinceLastRun > RemoteConstants.CACHE_SETTOPBOX_LIST_INTERVAL);
	}
	
	private void showProgressDialog(String message) {
        try {
            if(mProgDialog == null) {
                mProgDialog = new ProgressDialog(localContext);
                mProgDialog.setIndeterminate(true);
                mProgDialog.setCancelable(true);
            }
            
            mProgDialog.setMessage(message);
            mProgDialog.show();
        }catch(Exception e){}
    }
    
    private void dismissProgressDialog() {
        if(mProgDialog != null)
            mProgDialog.dismiss();
    }
}
