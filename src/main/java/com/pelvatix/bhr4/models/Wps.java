/*
 * Holds the router's WPS pairing state, sent as the body of trigger requests and returned in
 * status replies. The WPS_PAIRING_STATUS constants run from 0 (inactive) to 4 (success).
 */
package com.pelvatix.bhr4.models;

import com.pelvatix.activeandroid.Model;

public class Wps extends Model {
    public static final int WPS_PAIRING_STATUS_INACTIVE = 0;
    public static final int WPS_PAIRING_STATUS_ACTIVE = 1;
    public static final int WPS_PAIRING_STATUS_PAIRING = 2;
    public static final int WPS_PAIRING_STATUS_FAILED = 3;
    public static final int WPS_PAIRING_STATUS_SUCCESS = 4;

    // WPS Pairing
    public boolean enabled;
    public boolean trigger;
    public String pin;
    public int lastStatus;
    public int status;
    public String device;
}
