/*
 * Builds the settings screen from a preference XML and wires its clicks: sign-in or sign-out, the
 * push notification switch, a privacy policy web page and an open-source licenses dialog. It also
 * shows the app version with the device model and environment. onResume sets the sign-in title and
 * checkbox state again each time the screen returns, so changes made elsewhere show up. Sign-in
 * runs through the shared task manager, with a listener that is unregistered in onDestroy.
 */
package com.pelvatix.thebe.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.pelvatix.android.analytics.Track;
import com.pelvatix.jibe.TaskManager;
import com.pelvatix.jibe.TaskStatusListener;
import com.pelvatix.oxygen.R;
import com.pelvatix.sso.SsoClient;
import com.pelvatix.thebe.util.AppTaskContract;
import com.pelvatix.thebe.util.AppUtil;
import com.pelvatix.util.DeviceIdentity;

public class SettingsActivity extends AppBasePreferenceActivity {

	// Keys of the different preferences in this activity
	public static final String LOGIN_PREF = "loginPref";
	/**
	 * Each key must match its preference key in R.xml.preferences, because findPreference looks
	 * preferences up by these strings.
	 */
	public static final String NOTIFICATION_PREF = "notificationPref";
	public static final String PRIVACYPOLICY_PREF = "privacyPolicy";
	public static final String VERSION_PREF = "versionPref";
	public static final String APP_VERSION = "version";

	boolean isDevDevice;
	// These preferences need to be turned global so they can be
	// used across different methods
	private Preference loginPref;
	private CheckBoxPreference notificationPref;
	private Preference privacyPolicy;
	private PreferenceScreen screen;
	private Preference versionPref;
	private Preference licenses;
	private AlertDialog licensesDlg;

	private Context ctx;

	int versionPrefClicks = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_layout);
		addPreferencesFromResource(R.xml.preferences);

		// The activity itself, used by the click listeners and the dialog builder.
		ctx = this;
		loginPref = findPreference(LOGIN_PREF);
		loginPref
		.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// A title that still shows the sign-out text also counts as signed in, so sign-out
				// is chosen even if the session check fails. That text has the user id in
				// parentheses, like the title set in onResume.
				if (SsoClient.isLoggedIn(ctx)
						|| loginPref.getTitle().equals(
								String.format(ctx.getResources().getString(
										R.string._menuSignout)
										+ " (%s) ", String.valueOf(SsoClient.getUserId(
												SettingsActivity.this)).trim()))) {
					AppUtil.signOut(SettingsActivity.this);
				} else {
					// Registers the sign-in listener and starts the sign-in task.
					login();
				}
				return true;
			}
		});

		notificationPref = (CheckBoxPreference) findPreference(NOTIFICATION_PREF);
		notificationPref
		.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// The checkbox has already toggled when this listener runs, so the saved value is
				// the new state.
				saveNotificationPreferences();
				return true;
			}
		});

		privacyPolicy = findPreference(PRIVACYPOLICY_PREF);
		privacyPolicy
		.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {

				// Opens the privacy policy in whichever app handles web links.
				Intent uriIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("https://www.carrier-site.example/about/privacy/"));
				SettingsActivity.this.startActivity(uriIntent);
				return true;
			}
		});
		versionPref = findPreference(VERSION_PREF);
		versionPref.setTitle("Version " + AppUtil.getAppVersion());
		// Joins model and environment with one space, and replace turns each double space into
		// one; for example model "X1 " and env "dev" give "X1  dev", then "X1 dev".
		String verSum = String.format("%s %s", DeviceIdentity.getModel(),
				AppUtil.getAppEnv()).replace("  ", " ");

		versionPref.setSummary(verSum);
		licenses = findPreference("licenses");
		licenses.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				showLicenses();
				return true;
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The title puts the trimmed user id in parentheses, followed by a trailing space, which
		// is the same text the login click listener compares against.
		if (SsoClient.isLoggedIn(this)) {
			loginPref
			.setTitle(String.format(ctx.getResources().getString(
					R.string._menuSignout) + " (%s) ",
					SsoClient.getUserId(this).trim()));

		} else {
			loginPref.setTitle("Sign In");
		}
		// The checkbox is set from AppUtil on each resume, replacing whatever state the preference
		// had stored itself.
		notificationPref
		.setChecked(AppUtil.isNotificationEnabled(getApplicationContext()));

	}

	// The sign-in task opens its sign-in screen only for a task someone listens to.
	private final TaskStatusListener signInListener = new TaskStatusListener() {};

	private void login() {
		// The listener is registered first so it is in place when the task starts.
		TaskManager.registerListener(AppTaskContract.TASK_USER_SIGNIN, signInListener);
		TaskManager.requestTaskExecution(this, AppTaskContract.TASK_USER_SIGNIN);
	}

	@Override
	protected void onDestroy() {
		TaskManager.unregisterListener(signInListener);
		super.onDestroy();
	}

	private void showLicenses() {
		// A new dialog is built unless one is already showing, so a second tap does not open two.
		if (licensesDlg == null || !licensesDlg.isShowing()) {
			AlertDialog.Builder dlgBldr = new AlertDialog.Builder(ctx)
			.setTitle("Open Source Licenses");
			View dlgView = LayoutInflater.from(ctx).inflate(
					R.layout.eula_layout, null);
			final WebView wv = (WebView) dlgView.findViewById(R.id.eulaWebView);
			final Button btnAccept = (Button) dlgView
					.findViewById(R.id.btnAccept);
			// The button reads Loading until the WebView reports the page finished, then CLOSE;
			// tapping it dismisses the dialog either way.
			btnAccept.setText("Loading...");
			btnAccept.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					licensesDlg.dismiss();

				}
			});
			wv.loadUrl("file:///android_asset/open_source_licenses.html");
			licensesDlg = dlgBldr.create();
			// Zero spacing lets the inflated view, web page included, fill the dialog edge to
			// edge.
			licensesDlg.setView(dlgView, 0, 0, 0, 0);
			wv.setWebViewClient(new WebViewClient() {
				public void onPageFinished(WebView view, String url) {
					btnAccept.setText("CLOSE");
				}
			});

			licensesDlg.show();
		}

	}

	/**
	 * When the user turns notifications ON/OFF, then store that preference in a
	 * shared preference file.
	 */
	private void saveNotificationPreferences() {
		boolean ischecked = notificationPref.isChecked();

		SharedPreferences prefs = getSharedPreferences("com.pelvatix.thebe.prefs", Context.MODE_PRIVATE);
		// commit writes the value at once, and the tracking event records the new on or off state.
		prefs.edit().putBoolean("notificationKey", ischecked).commit();
		Track.event("PushNotification", "", "Notification_Status",
				Boolean.toString(ischecked));
	}

}
