/*
 * Sets up app-wide libraries once when the process starts, and keeps a static Context for code
 * that has none of its own. onCreate runs the steps in a fixed order: configuration and utilities
 * first, then the profile, then the ActiveAndroid database. After those it chooses the tracking
 * endpoint and header, loads app data, registers an SSO listener and configures the session
 * manager. Finally it forces the action bar overflow menu to show. The SSO listener reacts to
 * logout by queuing a sign-out task and showing a toast.
 */
package com.pelvatix.thebe;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.view.ViewConfiguration;
import android.widget.Toast;

import com.pelvatix.activeandroid.ActiveAndroid;
import com.pelvatix.android.analytics.Track;
import com.pelvatix.jibe.TaskManager;
import com.pelvatix.persona.model.Persona;
import com.pelvatix.sso.SsoClient;
import com.pelvatix.thebe.config.AppConfig;
import com.pelvatix.thebe.util.AppData;
import com.pelvatix.thebe.util.AppSessionImpl;
import com.pelvatix.thebe.util.AppTaskContract;
import com.pelvatix.thebe.util.AppUtil;
import com.pelvatix.util.AppProfile;
import com.pelvatix.util.AppSessionManager;
import com.pelvatix.util.ConfigManager;
import com.pelvatix.util.DeviceIdentity;

import java.lang.reflect.Field;

public class ThebeApplication extends Application {
	
	/**
	 * Set at the start of onCreate; getContext returns null before then.
	 */
	private static Context ctx;

	/**
	 * Passed to Track.init and shown as AppId in the log collector screen.
	 */
	public static final int APPLICATION_ID = 14;
	
	@Override
	public void onCreate() {
		
		super.onCreate();
		// Assigned before any other setup so that getContext is already non-null for everything
		// that runs after it.
		ctx = this;
		
		// Initialized table configurations
		ConfigManager.initialize(this);
		AppUtil.init(this);

		// AppProfile configure
		AppProfile.configure(this);
		
		//configure active android
		ActiveAndroid.initialize(this, false);

		// Runs after ConfigManager is initialized because it reads the current environment name,
		// and after ActiveAndroid because it reads the stored persona.
		setEnvironment();
	    
		AppData.init(this);
		
		// The listener is a field initializer, so it already exists when onCreate registers it.
		SsoClient.setOnStateChangeListener(ssoStateListner);

	    AppSessionManager.configure(this, new AppSessionImpl(this));
		
		disableHardwareKey();
	    
	}

	private void setEnvironment() {
		
		String configEnv = ConfigManager.getCurrentEnvironmentName();
		
		// Only "prod", in any letter case, picks the production tracker; any other name, including
		// null, uses the other endpoint.
		if("prod".equalsIgnoreCase(configEnv))
			Track.init(this, APPLICATION_ID, "https://www.tracker-host.example/clickstream/Tracker.svc", AppConfig.CRASH_LOG_URL, DeviceIdentity.getId(this));
		else
			Track.init(this, APPLICATION_ID, "http://203.0.113.28/ClickStream/Tracker.svc", AppConfig.CRASH_LOG_URL, DeviceIdentity.getId(this));
		
		// The userinfo header is read from the stored persona, which is why ActiveAndroid must be
		// initialized first.
		Track.addHeader("userinfo", Persona.getUserInfo());
	}
	
	@Override
	public void onTerminate() {
		// Android calls onTerminate only in emulated environments, so this disposal does not run
		// on real devices.
		ActiveAndroid.dispose();
		super.onTerminate();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}
	
	public static Context getContext() {
		return ctx;
	}
    
    /**
     * Uses the static ctx because it is an anonymous listener that may fire long after onCreate.
     */
    SsoClient.OnSSOStateChangeListener ssoStateListner = new SsoClient.OnSSOStateChangeListener() {
		@Override
		public void onLoggedOut() {
			TaskManager.requestTaskExecution2(ctx, AppTaskContract.TASK_ON_USER_SIGNOUT);
			
			Toast.makeText(ctx, "Signed Out", Toast.LENGTH_SHORT ).show();
		}
		
		@Override
		public void onLoggedIn() {
			
		}
	};

	// Forces the overflow menu to show by pretending the device has no hardware menu key
	private void disableHardwareKey() {
		// Any reflection failure, such as a platform without this field, is swallowed so startup
		// continues with the default menu-key behaviour.
		try {
			ViewConfiguration config = ViewConfiguration.get(this);
			Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			if(menuKeyField != null) {
				menuKeyField.setAccessible(true);
				// The field is static, so the config instance passed here is ignored and the
				// change affects every ViewConfiguration in the process.
				menuKeyField.setBoolean(config, false);
			}
		} catch (Exception e) {
		}
	}
	
}
