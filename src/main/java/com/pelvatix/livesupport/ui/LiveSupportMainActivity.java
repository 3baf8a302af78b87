/*
 * Hosts the live support fragments. onCreate turns the launching intent into an argument bundle
 * for LiveSupportLoadingFragment, or shows an invalid-notification dialog when building it fails.
 * The loading fragment calls replaceFragment once connected. onDestroy disconnects the shared
 * ConnectionManager, ending the session whichever fragment is shown.
 */
package com.pelvatix.livesupport.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.pelvatix.android.analytics.Track;
import com.pelvatix.livesupport.io.ConnectionManager;
import com.pelvatix.oxygen.R;
import com.pelvatix.persona.ui.PersonaActivity;
import com.pelvatix.sso.SsoClient;
import com.pelvatix.thebe.activity.AppBaseActivity;
import com.pelvatix.thebe.util.AppUtil;

/**
 * 
 * This class acts as host for all livesupport fragments.
 * 
 * @see {@link LiveVideoWarningActivity}
 * 
 */
public class LiveSupportMainActivity extends AppBaseActivity {

	private static final String CLASSTAG = LiveSupportMainActivity.class
			.getSimpleName();

	/**
	 * Set only for a data URI with a surl parameter. It picks where the session values are read
	 * from and how back navigation behaves.
	 */
	boolean uriHasSessionInfo = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.smart_cam_title);
		LiveSupportLoadingFragment frg = new LiveSupportLoadingFragment();

		Bundle bundle = getSessionInfo();

		if (bundle != null) {
			frg.setArguments(bundle);
			getSupportFragmentManager().beginTransaction()
					.replace(android.R.id.content, frg).commit();
		} else {
			AppUtil.showDialog(
					getString(R.string.smartcam_invalid_notification), "", this,
					true);
		}
	}

	/**
	 * Can be called with an implicit VIEW intent or an explicit START intent.
	 * 
	 * Implicit intent (VIEW): data uri with the query parameters surl (url),
	 * sdt (date) and sp (passphrase).
	 * 
	 * Explicit intent (START): extras EXTRA_URL = url, "date" = date,
	 * "httpurl" = passphrase, "data" = notification id
	 * 
	 * @return Bundle with SMARTCAM info extracted from the Intent, or null on
	 *         failure
	 */
	private Bundle getSessionInfo() {
		Bundle bundle = new Bundle();

		try {
			String surl = null;
			long sdt = 0;
			String sp = null;
			String notificationId = null;
			Uri launchUri = getIntent().getData();

			if (null != launchUri) {
				String surlString = launchUri.getQueryParameter("surl");
				if (null != surlString) {
					uriHasSessionInfo = true;
				}
			}

			if (uriHasSessionInfo) {
				Uri titleUri = Uri.parse(launchUri.getQueryParameter("surl"));
				// A missing or unparsable sdt becomes -1, which the loading fragment treats as
				// expired.
				sdt = AppUtil.tryParseLong(launchUri.getQueryParameter("sdt"), -1);
				sp = launchUri.getQueryParameter("sp");
				surl = titleUri.toString();
			} else if (getIntent().getExtras() != null) {
				// getLong returns 0 when "date" is absent. That counts as expired unless an inbox
				// lookup replaces it, which only happens when the URL is empty.
				notificationId = getIntent().getExtras().getString("data");
				Uri surlUri = getIntent().getParcelableExtra("EXTRA_URL");
				sdt = getIntent().getExtras().getLong("date");
				sp = getIntent().getExtras().getString("httpurl");
				// An empty URL is left null, so the loading fragment falls back to the
				// notification inbox.
				if (surlUri != null && !TextUtils.isEmpty(surlUri.toString())) {
					surl = surlUri.toString();
				}
			}

			bundle.putString("SMART_CAM_NOTIFICATION_ID", notificationId);

			bundle.putString("SMART_CAM_SOCKET_URL", surl);

			bundle.putLong("SMART_CAM_SESSION_START_TIME", sdt);

			bundle.putString("SMART_CAM_SEC_PHRASE", sp);

			return bundle;

		} catch (Exception e) {
			e.printStackTrace();
		}

		// Any exception while reading the intent ends here, and onCreate shows the
		// invalid-notification dialog.
		return null;
	}

	public void replaceFragment() {
		LiveSupportMainFragment homeFragment = new LiveSupportMainFragment();
		getSupportFragmentManager().beginTransaction()
				.replace(android.R.id.content, homeFragment).commit();
	}

	@Override
	protected void onDestroy() {
		// Disconnects before the analytics event and super call, so the socket closes whenever the
		// host is destroyed.
		ConnectionManager.getInstance().disconnect();
		Track.event("LIVESUPPORT",
				"Livesupport_Main_screen",
				"Livesupport_Session_END",
				"DISCONNECT_FROM_DEVICE");
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		if (SsoClient.isLoggedIn(this)) {
			// A logged-in user who came in through a URI gets PersonaActivity as the root instead
			// of plain back navigation.
			if (!uriHasSessionInfo) {
				super.onBackPressed();
			} else {
				Intent i = new Intent(this, PersonaActivity.class);
				i.putExtra("nav_root", true);
				startActivity(i);
				finish();
			}
		} else {
			super.onBackPressed();
		}

	}
}
