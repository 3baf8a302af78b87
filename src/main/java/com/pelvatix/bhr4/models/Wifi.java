/*
 * Models one Wi-Fi access point that is stored through the Model base class and exchanged with the
 * router, keyed by pathID. Instance helpers turn the numeric mode and radioFreq into labels
 * through parallel arrays. Password and security-label questions go to the optional Security
 * object. Static query helpers load the home rows (primary and secondary) or the basic guest row.
 * For the home pair they may fold the two rows into one entry when they look alike, so callers can
 * show one combined network.
 */
package com.pelvatix.bhr4.models;

import android.text.TextUtils;

import com.pelvatix.activeandroid.Model;
import com.pelvatix.activeandroid.annotation.Column;
import com.pelvatix.activeandroid.query.Select;
import com.pelvatix.bhr4.tasks.Syncable;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class Wifi extends Model implements Syncable, Validatable {
    public static final String WIFI_AP_PRIMARY = "primary";
    public static final String WIFI_AP_SECONDARY = "secondary";
    public static final String WIFI_AP_GUEST1 = "guest1";
    public static final String GUEST_BASIC_MODE_WIFI_PATH_ID = WIFI_AP_GUEST1;
    public static final String WIFI_AP_GUEST2 = "guest2";
    public static final String GUEST_PASS_MODE_WIFI_PATH_ID = WIFI_AP_GUEST2;
    public static final String INVALID_SSID_MSG = "Network Name (SSID) is required and must be made up of letters, numbers or special characters.";
    public static final String INVALID_PWD_MSG = "Network password is required, its length must be between 8 and 63 characters and it must be made up of letters, numbers or special characters.";

    /**
     * Channel choices run from 1 through 14.
     */
    public static final Integer[] CHANNELS = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14};

    public boolean enabled;
    /**
     * The column is unique with REPLACE on conflict, so saving another row with the same pathID
     * replaces the stored one and each access point is kept at most once. getKey returns this
     * value for sync matching.
     */
    @Column(name = "pathID", unique = true, onUniqueConflict = Column.ConflictAction.REPLACE) public String pathID;
    public int mode;
    public boolean wmm;
    public String ssid;
    public boolean ssidBroadcast;
    public Security security;
    public int radioFreq;
    public boolean macAuthentication;
    public int channelUsed;
    public int channelDesired;
    public long rxPackets;
    public long txPackets;

    /**
     * These two values are indexes into RADIO_FREQ_LABEL: 0 gives "5.0 GHz" and 1 gives "2.4 GHz".
     */
    public static final int HIGH_RADIO_FREQUENCY_MODE	= 0;
    public static final int LOW_RADIO_FREQUENCY_MODE	= 1;
    public static final String[] RADIO_FREQ_LABEL = new String[]{
            "5.0 GHz",
            "2.4 GHz",
            "2.4 - 5.0 GHz",
            "NONE"
    };

    public static final String[] MODE_LABELS = new String[]{
            "N Mode",
            "AC Mode",
            "B/G Mode",
            "B/G/N Mode",
            "N and AC Mode",
    };

    /**
     * MODE_VALUES and MODE_LABELS are parallel, so a mode's position here is the index of its
     * label. For example, mode 4 sits at position 2 and is labelled "B/G Mode". Both arrays must
     * keep the same order and length.
     */
    public static final List<Integer> MODE_VALUES = Arrays.asList(1, 2, 4, 8, 16);

    public String getModeLabel(){
        // mode must be one of MODE_VALUES. Any other value makes indexOf return -1, and the array
        // read throws ArrayIndexOutOfBoundsException.
        return MODE_LABELS[MODE_VALUES.indexOf(this.mode)];
    }

    public int getModeIndex(){
        // Returns -1 when mode is not in MODE_VALUES.
        return MODE_VALUES.indexOf(this.mode);
    }

    public int  getSecurityModeIndex(){
        // -1 marks a Wifi that has no security settings.
        return (this.security == null)? -1 :  this.security.getSecurityModeIndex();
    }

    public String getTypeLabel(){
        // Only the home radios get a frequency label; guest paths yield an empty string. radioFreq
        // is used directly as an index, so it must lie in 0 to 3.
        return (WIFI_AP_PRIMARY.equals(pathID) || WIFI_AP_SECONDARY.equals(pathID))?RADIO_FREQ_LABEL[this.radioFreq]: "";
    }

    public String getSecurityModelLabel(){
        return (this.security == null)? "None" : this.security.getSecurityModelLabel();
    }

    public CharSequence getPassword(){
        return (this.security == null)? "" : this.security.getPassword();
    }

    public boolean updatePassword(String password){
        // Returns false and changes nothing when there is no Security object; otherwise Security
        // gives the result.
        return (this.security == null)? false : this.security.updatePassword(password);
    }

    @Override
    public String getKey() {
        return this.pathID;
    }

    @Override
    public boolean isEquivalent(Object obj) {
        // eq starts false, so any argument that is not a Wifi is never equivalent.
        boolean eq = false;
        if (obj instanceof Wifi) {
            Wifi wifi = (Wifi)obj;
            // The packet counters are part of the comparison, so two reads of the same network
            // stop matching once traffic changes.
            eq = (
                    StringUtil.compare(this.ssid, wifi.ssid) &&
                    StringUtil.compare(this.pathID, wifi.pathID) &&
                    wifi.macAuthentication == this.macAuthentication &&
                    wifi.enabled == this.enabled &&
                    wifi.ssidBroadcast == this.ssidBroadcast &&
                    wifi.wmm == this.wmm &&
                    wifi.channelDesired == this.channelDesired &&
                    wifi.channelUsed == this.channelUsed &&
                    wifi.mode == this.mode &&
                    wifi.rxPackets == this.rxPackets &&
                    wifi.txPackets == this.txPackets
            );

            // Keys are compared only when the other Wifi carries security. A WPA key takes
            // precedence; for WEP, only the key of the first settings entry is checked.
            if (wifi.security != null) {
                if (this.security == null) {
                    eq = false;
                } else if (wifi.security.wpa != null) {
                    eq = eq && wifi.security.wpa.key.equals(this.security.wpa.key);
                } else if (wifi.security.wep != null && wifi.security.wep.settings != null) {
                    eq = eq && wifi.security.wep.settings[0].key.equals(this.security.wep.settings[0].key);
                }
            }

        }
        return eq;
    }

    @Override
    public Validator validate() {
        // The SSID is always required, but the password is checked only when security is present.
        // The pattern needs at least one letter, one digit and one of !@#$%^&*, no whitespace, and
        // 8 to 63 characters.
        Validator v = new Validator();
        v.RequireString(ssid, "Network name(SSID) is required. ");
        if (security != null) {
            v.MatchPattern(security.getPassword(), "((?=.*[a-zA-Z])(?=.*\\d)(?=.*[!@#$%^&*])(?=\\S+$).{8,63})", "Password must be 8-63 characters made up of letters, numbers and special characters with no spaces.", true);
        }
        return v;
    }

    /**
     * Accepts 1 to 64 printable ASCII characters, space included: "Home Net" passes, while an
     * empty string or one containing a tab fails. The empty check comes first, so null never
     * reaches Pattern.matches.
     */
    public static boolean validateSSID(final String ssid) {
        return
                TextUtils.isEmpty(ssid) == false &&
                        Pattern.matches("(^[\\x20-\\x7e]{1,64}$)",ssid);
    }

    /**
     * Uses the same character range with a length of 8 to 63. This is looser than validate():
     * "password" passes here but fails there, because it has no digit or special character.
     */
    public static boolean validatePassword(final String password) {
        return
                TextUtils.isEmpty(password) == false &&
                        Pattern.matches("(^[\\x20-\\x7e]{8,63}$)",password);
    }

    /**
     * Merges the home pair on a matching SSID alone, with no check of state or password.
     */
    public static List<Wifi> getHomeWifiTile() {
        @SuppressWarnings("unchecked") final
        List<Wifi> hwList =
                new Select()
                        .from(Wifi.class)
                        .where("pathID='" + WIFI_AP_PRIMARY + "' or pathID='" + WIFI_AP_SECONDARY + "'")
                        .execute();
        return collapseWifiByName(hwList);
    }

    public static boolean getHomeWifiDataAvailable() {
        @SuppressWarnings("unchecked") final
        List<Wifi> hwList =
                new Select()
                        .from(Wifi.class)
                        .where("pathID='" + WIFI_AP_PRIMARY + "' or pathID='" + WIFI_AP_SECONDARY + "'")
                        .execute();
        // True when at least one home row is stored; no collapsing is applied.
        return hwList.size() > 0;
    }

    /**
     * Ordering by enabled descending puts an enabled radio ahead of a disabled one, so when the
     * pair is not collapsed the enabled radio comes first.
     */
    public static List<Wifi> getHomeWifi() {
        @SuppressWarnings("unchecked") final
        List<Wifi> hwList =
                new Select()
                        .from(Wifi.class)
                        .where("pathID='" + WIFI_AP_PRIMARY + "' or pathID='" + WIFI_AP_SECONDARY + "'")
                        .orderBy("enabled desc")
                        .execute();
        return collapseWifi(hwList);
    }

    public static boolean isHomeWifiCollapsed() {
        @SuppressWarnings("unchecked") final
        List<Wifi> hwList =
                new Select()
                        .from(Wifi.class)
                        .where("pathID='" + WIFI_AP_PRIMARY + "' or pathID='" + WIFI_AP_SECONDARY + "'")
                        .orderBy("enabled desc")
                        .execute();
        // Also true when only one home row is stored at all, because collapseWifi returns a
        // single-entry list unchanged.
        return collapseWifi(hwList).size() == 1;
    }

    /**
     * Returns only the basic guest row (guest1); the pass-mode guest row is not included.
     */
    public static List<Wifi> getGuestWifi() {
        @SuppressWarnings("unchecked") final
        List<Wifi> hwList =
                new Select()
                        .from(Wifi.class)
                        .where("pathID='" + WIFI_AP_GUEST1 + "'")
                        .execute();
        return hwList;
    }
    public static Wifi getBasicGuestWifi() {
        @SuppressWarnings("unchecked") final
        Wifi wifi =
                (Wifi) new Select()
                        .from(Wifi.class)
                        .where("pathID='" + WIFI_AP_GUEST1 + "'")
                        .executeSingle();
        return wifi;
    }

    /**
     * Collapse wifis if they are named the same
     */
    private static List<Wifi> collapseWifiByName(List<Wifi> cList) {
        // Only the first two entries are examined, and the list passed in is changed in place.
        // Primary "Home" and secondary "Home" become one entry, the first standing for both.
        // "Home" and "Home-5G" stay as two entries.
        if (cList.size() > 1&& TextUtils.isEmpty(cList.get(0).ssid) == false &&cList.get(0).ssid.equals(cList.get(1).ssid)) {
            cList.remove(1);
        }
        return cList;
    }

    /**
     * Collapse wifis if they are named the same, are in the same state like both ON or both OFF
     * and share the same password
     */
    private static List<Wifi> collapseWifi(List<Wifi> cList) {
        // Merging needs the same non-empty SSID, the same enabled flag and an equal non-empty
        // password. Two "Home" radios that are both on with the same key become one entry; if the
        // secondary is off, both are kept.
        if (cList.size() > 1
                && TextUtils.isEmpty(cList.get(0).ssid) == false
                && cList.get(0).ssid.equals(cList.get(1).ssid)
                && ((cList.get(0).enabled && cList.get(1).enabled)
                    || (!cList.get(0).enabled && !cList.get(1).enabled))
                && TextUtils.isEmpty(cList.get(0).getPassword()) == false
                && cList.get(0).getPassword().equals(cList.get(1).getPassword())
        ) {
            cList.remove(1);
        }
        return cList;
    }
}
