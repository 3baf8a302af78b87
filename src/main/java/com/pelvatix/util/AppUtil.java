/*
 * Static helpers that read the screen's physical diagonal and this app's version code.
 */
package com.pelvatix.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class AppUtil {
	
	public static double getScreenSize(Context context) {

		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	    DisplayMetrics dm = new DisplayMetrics();
	    wm.getDefaultDisplay().getMetrics(dm);
	    // Pixels divided by dots per inch give inches on each axis, and the diagonal follows
	    // Pythagoras. For example, 1080x1920 at 440 dpi gives 2.45² + 4.36² ≈ 25.07, whose square
	    // root is ≈ 5.0066.
	    double x = Math.pow(dm.widthPixels/dm.xdpi,2);
	    double y = Math.pow(dm.heightPixels/dm.ydpi,2);
	    double screenInches = Math.sqrt(x+y);
	    // Multiplying by 100 and casting to int truncates rather than rounds, so 5.0066 becomes
	    // 500 and the method returns 5.0.
	    int intScreen = (int) (screenInches*100);
		return (intScreen/(double)100);
	}
	
	public static int getAppVersionCode(Context ctx) {
		// Stays 0 if the app's own package cannot be found, so callers get 0 instead of an
		// exception.
		int appVersionCode = 0;
		try {
			PackageManager pm = ctx.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), 0);
			appVersionCode = pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return appVersionCode;
	}
		
}
