/*
 * Models a network client device that is stored as a local row keyed by pathID. Display getters
 * turn connectionType, status and blocked into labels and icon resources. isEquivalent decides
 * whether a stored copy differs from a fresh one, validate checks the name, and getActiveDevices
 * counts stored rows that are unblocked and active.
 */
package com.pelvatix.bhr4.models;

import android.text.TextUtils;

import com.pelvatix.activeandroid.Model;
import com.pelvatix.activeandroid.annotation.Column;
import com.pelvatix.activeandroid.query.Select;
import com.pelvatix.bhr4.R;
import com.pelvatix.bhr4.tasks.Syncable;

import java.util.List;

public class Device extends Model implements Syncable, Validatable {
	private static int[] ICONS = new int[]{
		R.drawable.bhr4_net_ethernet,
		R.drawable.bhr4_net_ethernet,
		R.drawable.bhr4_net_ethernet,
		R.drawable.bhr4_net_24wifi,
		R.drawable.bhr4_net_50wifi,
		R.drawable.bhr4_net_24wifi,
		R.drawable.bhr4_net_24wifi
	};
	/**
	 * Indexed directly by connectionType. Entry 0 is "NONE", so the CONNECTION_TYPE constants 1 to
	 * 6 map onto the entries that follow it.
	 */
	private static String[] LABELS = new String[]{
		"NONE",
		"Ethernet/LAN",
		"MocaLAN",
		"WAN",
		"5.0GHz Private Wifi",
		"2.4GHz Private Wifi",
		"2.4GHz Guest Wifi",
		"2.4GHz Guest Wifi"
	};
	
	public static final String PARENTAL_CONTROL_DISABLE = "d";
	public static final String PARENTAL_CONTROL_ALLOW = "a";
	public static final String PARENTAL_CONTROL_HIDE = "h";
	
	public static final int CONNECTION_TYPE_EHTERNET = 1;
	public static final int CONNECTION_TYPE_MOCA_LAN = 2;
	public static final int CONNECTION_TYPE_WAN = 3;
	public static final int CONNECTION_TYPE_50GHZ = 4;
	public static final int CONNECTION_TYPE_24GHZ = 5;
	public static final int CONNECTION_TYPE_GUESTWIFI = 6;
	
	/**
	 * A connectionType outside the bounds of LABELS throws ArrayIndexOutOfBoundsException.
	 */
	public String getConnectionTypeLabel() {
		return LABELS[connectionType];
	}
	
	public String getIpV6() {
		return TextUtils.isEmpty(ipv6Address) ? "None" : ipv6Address;
	}
	
	public CharSequence getStatusLabel() {
		if (!blocked) {
			
		}
		
		return !status ? "Inactive" : "Active";
		
	}
	
	public CharSequence getIntetnetConnectivityLabel() {
		return blocked == true ? "Disabled" : "Enabled";
	}
	
	/**
	 * Combines both flags; for example, status true with blocked true gives "Active (Internet
	 * Access Disabled)".
	 */
	public CharSequence getStatusConnectivityLabel() {
		
		if (!status) {
			return blocked != true ? "Inactive" : "Inactive (Internet Access Disabled)";
		}
		else {
			return blocked != true ? "Active" : "Active (Internet Access Disabled)";
		}
		
	}
	
	/**
	 * connectionType is used as a direct index into ICONS, which has seven entries, so only values 0
	 * to 6 are accepted.
	 */
	public int getConnectionTypeIconResourceId() {
		return ICONS[connectionType];
	}
	
	public static final int STATUS_ACTIVE = 1;
	
	/**
	 * Unique column with the REPLACE conflict action: saving a row whose pathID already exists
	 * replaces that row instead of adding a duplicate.
	 */
	@Column(name="pathID", onUniqueConflict = Column.ConflictAction.REPLACE, unique = true)
	public String pathID;
	
	public long leaseExpires;
	public String mac;
	public String name;
	public String ipAddress;
	public String ipv6Address;
	public String idAddressSource;
	public long timeOnLine;
	public long lastOnLine;
	public boolean pcEligibility;
	public int connectionType;
	public int signalStrength;
	public boolean status;
	public boolean blocked;
	public boolean staticIp;
	
	@Override
	public String getKey() {
		return pathID;
	}

	/**
	 * The argument must be a Device, or the cast throws. leaseExpires, mac, staticIp and the
	 * online times are left out, so a change to only those fields does not count as a difference.
	 */
	@Override
	public boolean isEquivalent(Object object) {
		Device compare = (Device)object;
		return 
			StringUtil.compare(pathID, compare.pathID) &&
			StringUtil.compare(name, compare.name) &&
			StringUtil.compare(ipAddress, compare.ipAddress) &&
			StringUtil.compare(ipv6Address, compare.ipv6Address) &&
			connectionType == compare.connectionType &&
			status == compare.status &&
			blocked == compare.blocked &&
			pcEligibility == compare.pcEligibility;
	}

	@Override
	public Validator validate() {
		Validator result = new Validator();
		// The trailing space lets messages from later checks be appended to the same Validator
		// text.
		result.RequireString(name, "Device name is required. ");
		return result;
	}
	
	public static final String INVALID_DEVICE_NAME_MSG = "Device name is required.";
	public static boolean validateDeviceName(String name) {
		return !TextUtils.isEmpty(name);
	}
	
	/**
	 * Loads every matching stored row only to count them. The SQL applies the same condition as
	 * isActive, matching blocked against 0 and status against STATUS_ACTIVE.
	 */
	public static int getActiveDevices() {
		List<Device> devices = new Select().from(Device.class).where("blocked=? and status=?", 0, STATUS_ACTIVE).execute();
		return devices.size();
	}
	
	public boolean isActive() {
		return !blocked && status;
	}
}
