/*
 * Shows a ReferFragment as the whole content view under the refer-a-friend title; no intent extras
 * are passed to it.
 */
package com.pelvatix.rewards.ui;

import android.os.Bundle;

import com.pelvatix.oxygen.R;
import com.pelvatix.thebe.activity.AppBaseActivity;

public class ReferAFriendActivity extends AppBaseActivity {

	 
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        	setTitle(R.string.myrewards_referafriend_title);
	      	getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new ReferFragment()).commit();
    }

}
