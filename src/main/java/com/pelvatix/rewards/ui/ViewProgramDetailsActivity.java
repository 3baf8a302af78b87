/*
 * Shows the program details page in a WebViewFragment, titled with view_program_details. Its URL
 * is read from the view_program_detail_url string resource, so the page can change through
 * resources alone.
 */
package com.pelvatix.rewards.ui;

import android.os.Bundle;

import com.pelvatix.oxygen.R;
import com.pelvatix.thebe.activity.AppBaseActivity;

public class ViewProgramDetailsActivity extends AppBaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.view_program_details);
		WebViewFragment webviewFragment = new WebViewFragment();
        Bundle bundle = new Bundle();
        bundle.putString("com.pelvatix.rewards.ui.WebViewFragment.EXTRA_URL", getResources().getString(R.string.view_program_detail_url));
        webviewFragment.setArguments(bundle);
        getSupportFragmentManager().beginTransaction()
        .replace(android.R.id.content, webviewFragment).commit();
	}
	
}
