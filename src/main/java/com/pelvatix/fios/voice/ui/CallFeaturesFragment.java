/*
 * Turns the user's telephones into a web address that carries their alternate and billing numbers
 * as quoted, comma-separated lists, along with the selected number and user ID. The address is
 * opened in FDVWebViewActivity. The host activity is finished afterwards, whether or not the page
 * was launched.
 */
package com.pelvatix.fios.voice.ui;

import android.content.Intent;

import com.pelvatix.android.analytics.Track;
import com.pelvatix.fios.voice.Constants;
import com.pelvatix.fios.voice.FDVConfig;
import com.pelvatix.fios.voice.models.Telephone;
import com.pelvatix.fios.voice.models.User;

import java.util.List;

public class CallFeaturesFragment extends FDVSettingsFragment {
    private static final String CF_URL_DATA_SEGMENT = "?VTN={\"VTN\":[%s]}&TNS={\"TN\":[%s]}&selectedTN=%s&fdvvzid=%s&cross=true";
    @Override
    public void invokeUrl(User users, List<Telephone> tns) {
    	try {
	        // Returning here still reaches the finally block, so the host activity, when there is one,
	        // is finished in every case.
	        if (!isAttached())
	            return;
	        Track.event("FDV", "FDV_ActionBar", "FDV_Settings_CallingFeatures", "");
	        Intent intent = new Intent();
	        // Only non-empty alternate numbers are collected; alternates "A1", "" and "A2" build
	        // "A1","A2", after the trailing comma is cut.
	        String vt = "";
	        for (Telephone tn : tns) {
	            if (!tn.AlternateNumber.isEmpty()) {
	                vt += "\"" + tn.AlternateNumber + "\",";
	            }
	        }

	        if (!vt.isEmpty())
	            vt = vt.substring(0, vt.length() - 1); // Remove last comma
	        String tnsData = "";
	        // Every billing number is included, empty ones too, so TN always has one entry per
	        // telephone.
	        for (Telephone tn : tns) {
	            tnsData += "\"" + tn.BillingNumber + "\",";
	        }
	        if (!tnsData.isEmpty())
	            tnsData = tnsData.substring(0, tnsData.length() - 1); // Remove last comma
	        // The slots fill in order: with one phone whose alternate is A and billing number is
	        // B, the query carries VTN={"VTN":["A"]} and TNS={"TN":["B"]}, followed by the
	        // selected number and user ID.
	        final String urlData = String.format(FDVConfig.getConfig().calling_features + CF_URL_DATA_SEGMENT, vt,
	                tnsData, Constants.selectedTN, users.UserID);
	        intent.putExtra("httpurl", urlData);
	        intent.setClass(getActivity(), FDVWebViewActivity.class);
	        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	        startActivityForResult(intent, Constants.FDV_REQUEST_CODE_CALLING_FEATURES);
    	} finally {
    		if (getActivity() != null)
    			getActivity().finish();
    	}
    }
}
