/*
 * Holds a process-wide snapshot of device, OS, carrier, package and version details. configure
 * reads everything once from the Context and the DeviceIdentity helpers, then stores the result in
 * a static AtomicReference. getInstance hands out that stored object and throws until configure
 * has run, so configure must come first. Calling configure again replaces the snapshot, but
 * callers that kept the old instance still see the old values.
 */
package com.pelvatix.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Application Profile<br>
 * 
 * This class provides the basic Singleton access for "configuring" and
 * retrieving the static applications profile: device, OS, carrier and
 * application version information.
 */
public class AppProfile {

	private String ostype;
	private int osver;
	private String model;
	private String carrierName;
	private String appId;
	private String versionName;
	private int version;
	private String deviceId;


	/*Getter methods*/
	public String getOSType() {
		return ostype;
	}
	
	public int getOSVersion() {
		return osver;
	}

	public String getDeviceModel() {
		return model;
	}

	public String getCarrierName() {
		return carrierName;
	}
	
	public String getAppId() {
		return appId;
	}

	public String getVersionName() {
		return versionName;
	}

	public int getVersionCode() {
		return version;
	}

	public String getDeviceId() {
		return deviceId;
	}
	
	/**
	 * Builds a new profile on every call, so reconfiguring picks up changes such as a different
	 * network operator name.
	 */
	public static AppProfile configure(Context context) {
		reference.set(build(context));
		return reference.get();
	}


	/**
	 * Lets callers check before getInstance instead of catching its RuntimeException.
	 */
	public static boolean isConfigured() {
		return reference.get() != null;
	}
	

	public static AppProfile getInstance() {
		AppProfile profile = reference.get();
		if (profile == null) {
			throw new RuntimeException("No application profile has been configured yet.");
		}
		return profile;
	}
	

	/**
	 * Returns the network operator name, or the literal "no carrier" only when the telephony
	 * service is unavailable.
	 */
	private  static String getCarrierId(Context context) {
		String result = "no carrier";
		Object service = context.getSystemService(Context.TELEPHONY_SERVICE);
		if (service != null) {
			result = ((TelephonyManager) service).getNetworkOperatorName();
		}
		return result;
	}

	
	/**
	 * Every field is filled on a fresh object before configure publishes it, so readers of the
	 * reference never get a half-built profile.
	 */
	private static AppProfile build(Context context) {
		AppProfile info = new AppProfile();
		PackageManager pm = context.getPackageManager();
		try {
			info.carrierName = getCarrierId( context );
			// Looks up this app's own package with no extra flags; the version code and name come
			// from the installed package.
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			info.appId = pi.packageName;
			info.version = pi.versionCode;
			info.versionName = pi.versionName;
			info.deviceId = DeviceIdentity.getId(context);
			info.model = DeviceIdentity.getDeviceName();
			info.ostype = DeviceIdentity.getOSType();
			info.osver = DeviceIdentity.getOSVersion();
						
		} catch (PackageManager.NameNotFoundException e) {
			// our own package info could not be read
			throw new RuntimeException("Can't ", e);
		}
		return info;
	}


	/**
	 * Starts empty, so isConfigured is false and getInstance throws until the first configure
	 * call.
	 */
	private static AtomicReference<AppProfile> reference = new AtomicReference<AppProfile>(null);

}
