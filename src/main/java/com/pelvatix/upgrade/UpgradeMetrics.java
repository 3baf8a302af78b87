/*
 * Sends upgrade analytics events through Track.event under the fixed UPGRADE category, with label
 * constants naming the upgrade step.
 */
package com.pelvatix.upgrade;

import com.pelvatix.android.analytics.Track;

public class UpgradeMetrics {
	// categories
	public static final String METRICS_CATEGORY = "UPGRADE";
	
	// labels
	public static final String LABEL_UPGRADE_REQD_SHOWN = "UPGRADE_REQD_SHOWN";
	public static final String LABEL_UPGRADE_CLICKED = "UPGRADE_CLICKED";
	
	public static void trackEvent(String label, String action, String value) {
		Track.event(METRICS_CATEGORY, label, action, value);
	}
}
