/*
 * Hosts CotnactUsFragment as the whole content area under the contact-us title, replacing any
 * fragment already in android.R.id.content.
 */
package com.pelvatix.rewards.ui;

import android.os.Bundle;

import com.pelvatix.oxygen.R;
import com.pelvatix.thebe.activity.AppBaseActivity;

public class ContactUsActivity extends AppBaseActivity{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setTitle(R.string.contact_us_title);
		
		getSupportFragmentManager().beginTransaction()
		.replace(android.R.id.content, new CotnactUsFragment())
		.commit();
	}
}
