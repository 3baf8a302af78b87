package com.pelvatix.livesupport.ui;

import android.os.Bundle;

import com.pelvatix.oxygen.R;
import com.pelvatix.thebe.activity.AppBaseActivity;

/**
 * This class is responsible for showing warning message before seeking user
 * permission to start live streaming.
 * 
 */
public class LiveVideoWarningActivity extends AppBaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.smart_cam_title);
		LiveVideoWarningFragment frg = new LiveVideoWarningFragment();
		getSupportFragmentManager().beginTransaction()
				.replace(android.R.id.content, frg).commit();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}
}
