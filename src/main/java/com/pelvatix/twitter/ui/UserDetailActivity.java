/*
 * Hosts a UserDetailFragment and builds its arguments from intent extras, or from the second path
 * segment of the data URI when extras are absent. It passes either a screen name or a user id to
 * the fragment, never both.
 */
package com.pelvatix.twitter.ui;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.pelvatix.oxygen.R;

import java.util.List;

/**
 * This activity is to accommodate a UserDetailFragment that will
 * load user profile and user tweets for the given user id or screen name.
 * 
 */
public class UserDetailActivity extends TwitterBaseActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			return;
		}
		UserDetailFragment tdFrag = new UserDetailFragment();
		// With no intent, the fragment gets no arguments at all.
		if (getIntent() != null) {
			Bundle arg = getIntent().getExtras();
			// A launch through a data URI may carry no extras
			if (arg == null) {
				arg = new Bundle();
			}
			this.populateExtras(arg);
			tdFrag.setArguments(arg);
		}
		
		getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.twitter_content, tdFrag)
                .commit();
	}

	private void populateExtras(Bundle arg) {
		String userId = getIntent().getStringExtra("USER_ID");
		
		String userScreenName = getIntent().getStringExtra("USER_SCREEN_NAME");
		
		// A screen name wins when the extra is set or the URI segment contains "@". For example,
		// path segments [user, @bob] give "bob".
		if(isScreenName() || !TextUtils.isEmpty(userScreenName)){
			String sName = null;
			if(!TextUtils.isEmpty(userScreenName)) {
				sName = userScreenName.replace("@", "");
			}else {
				sName = getParamValue().replace("@", "");
			}
			arg.putString("USER_SCREEN_NAME", sName);
			
		}else{	
			if(TextUtils.isEmpty(userId)) {
				// Stays null when the URI has fewer than two path segments.
				userId = getParamValue();
			}
			arg.putString("USER_ID", userId);
		}
	}
	
	private String getParamValue() {
		String value = null;
		Uri data = getIntent().getData();
		if (data != null) {
			List<String> params = data.getPathSegments();
			// The value is taken only from index 1, so at least two segments are needed.
			if(params.size() > 1){
				value = params.get(1); 
			}
		}
		return value;
	}

	private boolean isScreenName() {
		boolean value = false;
		Uri data = getIntent().getData();
		if (data != null) {
			List<String> params = data.getPathSegments();
			if(params.size() > 1){
				if(params.get(1).contains("@")){
					value = true;
				}else{
					value = false;
				}
			}
		}
		return value;
	}
}
