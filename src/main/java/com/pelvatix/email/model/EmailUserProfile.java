/*
 * Keeps the user's mail settings, such as display name, paging size, filter limits, time zone and
 * sender addresses, as rows of one model table; getInstance returns the first row a Select finds.
 */
package com.pelvatix.email.model;

import android.content.Context;

import com.pelvatix.activeandroid.Model;
import com.pelvatix.activeandroid.query.Select;

public class EmailUserProfile extends Model {

    public String imagesPreference;

    public String wpref;

    public boolean playSoundOnNewMsgs;

    public String orderItems;

    public String userId;

    public String accessType;

    public int itemsPerPage;

    public String displayName;

    public String mail;

    public boolean saveSentMsgsFlag;

    public boolean enableSignatureFlag;

    public String showImagesPref;

    public int filterLimit;

    public int blockSenderLimit;

    public String blockSenderAction;

    public String language;

    public boolean enableDefaultURL;

    public String defaultURL;

    public String replyto;

    public String aliases;

    public String defFromAddress;

    public String tz;

    public int tz_offset;

    /**
     * The context argument is not used; the result comes from executeSingle with no filter, which
     * the other models here treat as null when no row matches.
     */
    public static EmailUserProfile getInstance(Context context) {
        return new Select().from(EmailUserProfile.class).executeSingle();
    }

}
