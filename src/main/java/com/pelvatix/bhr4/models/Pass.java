/*
 * Models a guest or party network pass that is stored as a local row keyed by pathID. Parallel
 * label and value tables turn duration, allowed_device_count and status into display text and
 * icons. getExpires derives the end time from start_time and duration, where -1 means permanent or
 * unlimited.
 */
package com.pelvatix.bhr4.models;

import com.pelvatix.activeandroid.Model;
import com.pelvatix.activeandroid.annotation.Column;
import com.pelvatix.bhr4.Bhr4Contracts;
import com.pelvatix.bhr4.R;
import com.pelvatix.bhr4.tasks.Syncable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public class Pass extends Model implements Syncable, Validatable {
	
	public static String[] DURATION_LABELS = new String[] {
		"1 Day",
		"1 Week",
		"1 Month",
		"Permanent"
	};

	/**
	 * Millisecond durations, paired by index with DURATION_LABELS. The month entry needs the long
	 * literal: 1000*60*60*24*30 is 2,592,000,000, which is above the int maximum of 2,147,483,647,
	 * while the day and week values fit in an int.
	 */
	public static ArrayList<Long> DURATION_VALUES =  new ArrayList<Long>(Arrays.asList(new Long[] {
			(long) (1000 * 60 * 60 * 24),
			(long) (1000 * 60 * 60 * 24 * 7),
			(long) (1000L * 60 * 60 * 24 * 30),
			(long) -1
	}));
	
	public static String[] DEVICE_LABELS = new String[] {
		"One",
		"Two",
		"Three",
		"Five",
		"Ten",
		"Unlimited"
	};
	
	/**
	 * Paired by index with DEVICE_LABELS; -1 stands for Unlimited.
	 */
	public static ArrayList<Integer> DEVICE_VALUES =  new ArrayList<Integer>(Arrays.asList(new Integer[] {
			1,
			2,
			3,
			5,
			10,
			-1
	}));
	
	public static String[] TYPE_LABELS = new String[] {
		"Party",
		"Guest"
	};
	
	/**
	 * Indexed by status, in the same order as STATUS_LABELS.
	 */
	public static int[] STATUS_ICONS =  {
		R.drawable.icon_bhr4_timer,
		R.drawable.icon_bhr4_expired,
		R.drawable.icon_bhr4_block,
		R.drawable.icon_bhr4_alert
	};
	
	public static ArrayList<String> STATUS_LABELS = new ArrayList<String>(Arrays.asList(
		"enabled",
		"expired",
		"blocked",
		"pending"
	));
	
	@Column(name="pathID", onUniqueConflict = Column.ConflictAction.REPLACE, unique = true)
	public String pathID;
	
	public int type = 0;
	public String name;
	public String phone;
	public String email;
	public long start_time = System.currentTimeMillis();
	public long duration;
	public int allowed_device_count;
	public int status = 1;
	public String password;
	public String[] devices;
	
	public String getStatusLabel() {
		return status == 0 && devices != null ? String.format("%s - %s devices connected", STATUS_LABELS.get(status), devices.length) : STATUS_LABELS.get(status);
	}
	
	public String getDurationLabel() {
		// duration is boxed to a Long so that indexOf can match it. Any value missing from the
		// table is shown as "Permanent".
		int index = DURATION_VALUES.indexOf(duration); 
		return index == -1 ? "Permanent" : DURATION_LABELS[index];
	}
	
	public String getDevicesLabel() {
		int index = DEVICE_VALUES.indexOf(allowed_device_count); 
		return index == -1 ? "Unknown" : DEVICE_LABELS[index];
	}
	
	/**
	 * A 1 Day pass started at 0 expires at 86,400,000. A duration of -1 returns -1, which means no
	 * expiry.
	 */
	public long getExpires() {
		return duration != -1 ? start_time + duration : -1;
	}
	
	public String getExpiresLabel() {
		return  getExpires() == -1 ? "Never" : Bhr4Contracts.dateFormat.format(new Date(getExpires()));
	}
	
	public int getStatusDrawableResourceId() {
		return STATUS_ICONS[status];
	}
	
	@Override
	public String getKey() {
		return pathID;
	}
	
	/**
	 * <p>The data comparison that determines if a pass 
	 * needs syncing. It does a blanket comparison to 
	 * determine if the objects are equivalent.</p>
	 * 
	 * <p>The pathID is not used to determine equivalence.</p>
	 *  
	 */
	@Override
	public boolean isEquivalent(Object object) {
		Pass compare = (Pass)object;
		return 
			StringUtil.compare(name, compare.name) &&
			StringUtil.compare(phone, compare.phone) &&
			StringUtil.compare(email, compare.email) &&
			compare.status == this.status &&
			compare.duration == this.duration &&
			compare.allowed_device_count == this.allowed_device_count &&
			StringUtil.compare(password, compare.password) &&
			compare.type == this.type;
	}
	
	@Override
	public Validator validate() {
		Validator result = new Validator();
		result.RequireString(name, "Name is required. ");
		// Requires at least one letter, one digit and one of !@#$%^&*, with no whitespace and 8 to
		// 63 characters in total. Because required is true, an empty password also fails.
		result.MatchPattern(password, "((?=.*[a-zA-Z])(?=.*\\d)(?=.*[!@#$%^&*])(?=\\S+$).{8,63})", "Password must be 8-63 characters made up of letters, numbers and special characters with no spaces.", true);
		return result;
	}
}
