/*
 * Shows LiveStreamFragment as the whole content view. Back tells the server the customer returned
 * to the main menu and then closes the screen.
 */
package com.pelvatix.livesupport.ui;

import android.os.Bundle;

import com.pelvatix.livesupport.io.ConnectionManager;
import com.pelvatix.livesupport.io.ControlMessages;
import com.pelvatix.thebe.activity.AppBaseActivity;

public class LiveStreamActivity extends AppBaseActivity {

   @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LiveStreamFragment frg=new LiveStreamFragment();
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, frg).commit();
    }

	@Override
	public void onBackPressed() {
			super.onBackPressed();
			// Sent after super.onBackPressed; it is dropped if the socket is no longer connected.
			ConnectionManager.getInstance().sendControlMessage(ControlMessages.BACK_TO_MAINMENU);
			finish();
	}
    
}
