package com.pelvatix.fios.lifeonfios;

import android.net.Uri;

public class CardsConstants {

    public static final String PRODUCT_NAME = "PRODUCT_NAME";
    public static final String CATEGORY = "CATEGORY";
    /**
     * A content URI kept for change notifications about the cards data.
     */
    public static final Uri CONTENT_LOF_NOTIFY = Uri.parse("content://com.pelvatix.thebe/mycards_notify");
    public static final String REFRESH_CARDS = "RefreshCards";
    
    public static final int CARD_TYPE_FIOS = 1;
    public static final int CARD_TYPE_VZW = 2;
    public static final int CARD_TYPE_IOT = 3;
    public static final int CARD_TYPE_ANY = 4;
    
    public static final String CARD_TYPE_FIOS_STR = "fios";
    public static final String CARD_TYPE_VZW_STR = "vzw";
    public static final String CARD_TYPE_IOT_STR = "iot";
    public static final String CARD_TYPE_ANY_STR = "standard";

    // Card Widget type
    public static final String MYCARDS_WIDGET_TYPE = "MyCards";
    // Card Widget Id
    public static final int LOF_WIDGET_ID = 31;
    
    /**
     * Template ids a card's templateId may match to pick its layout.
     */
    public static final String CARD_TEMPLATE_DEFAULT = "Default";
    public static final String CARD_TEMPLATE_CHECKLIST = "CheckList";
    public static final String CARD_TEMPLATE_BILLING = "Billing";
    public static final String CARD_TEMPLATE_REWARDS = "Rewards";
    public static final String CARD_TEMPLATE_SOCIAL_MEDIA = "SocialMedia";
    public static final String CARD_TEMPLATE_ORDER_STATUS = "OrderStatus";

    /**
     * Milliseconds: 30 × 60 × 1000 = 1,800,000, i.e. 30 minutes; FetchCardsUnit falls back to it
     * when no card sets its own interval.
     */
    public static long MYCARDS_DATA_REFRESH_INTERVAL = (30 * 60 * 1000);

}
