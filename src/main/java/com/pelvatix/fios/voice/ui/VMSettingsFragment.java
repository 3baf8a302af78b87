/*
 * Opens the voicemail settings web page for the number chosen through FDVSettingsFragment,
 * provided that number has an initialized primary mailbox; otherwise it shows an error message.
 */
package com.pelvatix.fios.voice.ui;

import android.content.Intent;

import com.pelvatix.android.analytics.Track;
import com.pelvatix.fios.voice.Constants;
import com.pelvatix.fios.voice.FDVConfig;
import com.pelvatix.fios.voice.models.MailBox;
import com.pelvatix.fios.voice.models.Telephone;
import com.pelvatix.fios.voice.models.User;
import com.pelvatix.oxygen.R;
import com.pelvatix.thebe.activity.WebViewActivity;

import java.util.List;

public class VMSettingsFragment extends FDVSettingsFragment{
	/**
	 * Format slots in order: the selected number, the mailbox index (0 here), and the user ID. The
	 * segment is appended to the configured voicemail settings base URL.
	 */
	private static final String VM_URL_DATA_SEGMENT = "?selectedTN=%s&SelectedMailBox=%d&fdvvzid=%s&cross=true";
	@Override
	public void invokeUrl(User user, List<Telephone> telephones) {
		boolean opened = false;
		try{
			MailBox primaryMailbox = MailBox.getPrimaryMailBox(Constants.selectedTN);
			if(primaryMailbox != null){
				if(primaryMailbox.isInitialized){
					// A detached fragment has no activity to launch from.
					if (!isAttached()) {						
						// Returning here leaves opened false, so the finally block does not touch
						// the missing activity.
						return;
					}
					Track.event("FDV", "FDV_ActionBar", "FDV_Settings_Voicemail",
							"");
					Intent settingsIntent = new Intent();
					// For example, a base URL B, number N and user U yield
					// B?selectedTN=N&SelectedMailBox=0&fdvvzid=U&cross=true.
					String vmUrl = String.format(FDVConfig
							.getConfig().voicemail_settings
							+ VM_URL_DATA_SEGMENT, Constants.selectedTN,
							0, user.UserID);
					// The built URL is handed to WebViewActivity under the extra key "httpurl".
					settingsIntent.putExtra("httpurl", vmUrl);
					settingsIntent.setClass(getActivity(),
							WebViewActivity.class);
					getActivity().startActivity(settingsIntent);
					opened = true;
				}
				else
					showError(getString(R.string.voicemail_box_not_initialized));
			}
			else
				showError(getString(R.string.no_voicemail_box));
		}finally
		{
			// Closes this screen once the page has opened; after an error it stays to show the
			// message, whose OK closes it.
			if (opened)
				getActivity().finish();
		}

	}

}
