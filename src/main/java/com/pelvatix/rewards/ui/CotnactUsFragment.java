/*
 * Shows contact details and opens the phone dialer for either of two numbers. onViewCreated
 * attaches click listeners to the support-number and contact-number views. Each listener reads its
 * number from a string resource, passes it through unFormatTN, and hands the result to
 * dialSupport.
 */
package com.pelvatix.rewards.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.pelvatix.oxygen.R;

public class CotnactUsFragment extends MyRewardsBaseFragment{
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.myrewards_contactus_layout, null);
		
		return view;
	}
	
	
	

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		View supportTN = view.findViewById(R.id.contact_us_support_number);
		supportTN.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The number comes from the string resource, not from the clicked view's text, so
				// changing the displayed text alone doesn't change what is dialed.
				String supportTN =  unFormatTN(getString(R.string.contact_us_support_number));
				dialSupport(supportTN);
			}
		});
		
		
		View contactUsTN = view.findViewById(R.id.contact_us_number);
		contactUsTN.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String supportTN =  unFormatTN(getString(R.string.contact_us_number));
				dialSupport(supportTN);				
			}
		});
	}




	/**
	 * ACTION_DIAL only pre-fills the dialer; no call is placed without the user. When no installed
	 * app handles the intent, startActivity throws ActivityNotFoundException and a long toast
	 * reports that the device doesn't support telephony.
	 */
	private void dialSupport(String tn) {
		try {
			Uri callUri = Uri.fromParts("tel", tn, null);
			Intent intent = new Intent(Intent.ACTION_DIAL, callUri);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(getActivity(), getString(R.string.alert_device_does_not_support_telephony), Toast.LENGTH_LONG).show();
		}
	}

}
