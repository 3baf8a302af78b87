/*
 * Shows a ShareFragment as the whole content view under the refer-a-friend title, passing the
 * launching intent's extras on as its arguments.
 */
package com.pelvatix.rewards.ui;

import android.os.Bundle;

import com.pelvatix.oxygen.R;
import com.pelvatix.thebe.activity.AppBaseActivity;

public class ShareActivity extends AppBaseActivity {

	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

	    	setTitle(R.string.myrewards_referafriend_title);
	    	
	    	ShareFragment sFragment = new ShareFragment();
	    	
	    	// Arguments are set only when extras exist; ReferFragment's share button starts this
	    	// activity with none.
	    	if(getIntent().getExtras() != null){
	    		sFragment.setArguments(getIntent().getExtras());
	    	}
		    
	      	getSupportFragmentManager().beginTransaction().replace(android.R.id.content, sFragment).commit();
    }
}
