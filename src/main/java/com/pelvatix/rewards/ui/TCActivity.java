/*
 * Shows the bundled terms page from the app's assets in a WebViewFragment. The file URL is passed
 * under the EXTRA_URL argument key, and the fragment becomes the whole content view.
 */
package com.pelvatix.rewards.ui;

import android.os.Bundle;

import com.pelvatix.oxygen.R;
import com.pelvatix.thebe.activity.AppBaseActivity;

public class TCActivity extends AppBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.tc_title);
		
		WebViewFragment webviewFragment = new WebViewFragment();
		Bundle bundle = new Bundle();
    	bundle.putString("com.pelvatix.rewards.ui.WebViewFragment.EXTRA_URL", "file:///android_asset/rewards/kobie_tc.html");
    	webviewFragment.setArguments(bundle);
        getSupportFragmentManager().beginTransaction()
        .replace(android.R.id.content, webviewFragment).commit();
	}
}
