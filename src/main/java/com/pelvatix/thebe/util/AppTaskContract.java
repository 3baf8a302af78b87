/*
 * Task URI constants, each built with Uri.parse under the "task" scheme and the com.pelvatix.thebe
 * authority, with a path naming the job. AppService registers a Task chain against many of these
 * values, and the same Uri objects identify which chain to run. TASK_USER_SIGNIN_CPNI differs from
 * TASK_USER_SIGNIN only by a query parameter, and the tile inbox URI differs from the regular
 * inbox URI by an extra "tile" path segment, so URI equality decides which definition applies.
 * NETWORK_CONNECTIVITY_CHECK lacks the TASK_ prefix but follows the same scheme.
 */
package com.pelvatix.thebe.util;

import android.net.Uri;

/**
 * defines all the task uri's that will trigger services/tasks 
 * 
 */
public class AppTaskContract {

	
    public static final Uri TASK_APP_STARTUP  = Uri.parse("task://com.pelvatix.thebe/startup");

    public static final Uri TASK_SYNC_NAV  = Uri.parse("task://com.pelvatix.thebe/syncnav");
    
    public static final Uri TASK_USER_SIGNIN = Uri.parse("task://com.pelvatix.thebe/usersignin");

    /**
     * Same path as TASK_USER_SIGNIN plus the query cpni=true.
     */
    public static final Uri TASK_USER_SIGNIN_CPNI = Uri.parse("task://com.pelvatix.thebe/usersignin?cpni=true");
    
    public static final Uri TASK_USER_SIGNOUT = Uri.parse("task://com.pelvatix.thebe/usersignout");

    public static final Uri TASK_ON_USER_SIGNOUT = Uri.parse("task://com.pelvatix.thebe/onusersignout");
    
    public static final Uri TASK_CALL_ROUTING_LIST_URI = Uri.parse("task://com.pelvatix.thebe/interceptinfo");
    
    public static final Uri TASK_CALL_ROUTING_URI = Uri.parse("task://com.pelvatix.thebe/callrouting");
    
    public static final Uri TASK_REGISTER_DEVICE  = Uri.parse("task://com.pelvatix.thebe/register");
    
    public static final Uri TASK_UNREGISTER_DEVICE  = Uri.parse("task://com.pelvatix.thebe/unregister");

    public static final Uri TASK_SYNC_NOTIFICATION_INBOX = Uri.parse("task://com.pelvatix.thebe/sync_inbox");
    
    /**
     * Adds a "tile" segment before sync_inbox so it stays distinct from
     * TASK_SYNC_NOTIFICATION_INBOX.
     */
    public static final Uri TASK_TILE_SYNC_NOTIFICATION_INBOX = Uri.parse("task://com.pelvatix.thebe/tile/sync_inbox");
    
    public static final Uri TASK_NEW_NOTIFICATION = Uri.parse("task://com.pelvatix.thebe/notifyuser");

    /**
     * Separate from TASK_UNREGISTER_DEVICE; this is the URI that AppService maps to an
     * unregister-then-register chain.
     */
    public static final Uri TASK_UNREGISTER_REGISTERED_USER = Uri.parse("task://com.pelvatix.thebe/unregister_registered_user");
    
    public static final Uri NETWORK_CONNECTIVITY_CHECK  = Uri.parse("task://com.pelvatix.thebe/networkcheck");
    
	public static final Uri TASK_SYNC_CONTACTS = Uri.parse("task://com.pelvatix.thebe/syncContacts");

	public static final Uri TASK_SEND_RATING = Uri.parse("task://com.pelvatix.thebe/sendrating");

	public static final Uri TASK_SOCIALTV_TUNE_TV_CHANNEL = Uri.parse("task://com.pelvatix.thebe/socialtvtunechannel");

    public static final Uri TASK_SOCIALTV_TRENDING_URI = Uri.parse("task://com.pelvatix.thebe/socialtv_trending");

    public static final Uri TASK_MYSERVICES_URI = Uri.parse("task://com.pelvatix.thebe/myservices");

    public static final Uri TASK_LIFEONFIOS_CARDS_URI = Uri.parse("task://com.pelvatix.thebe/lof_cards");

    public static final Uri TASK_LOG_NOTIFICATION_STATUS = Uri.parse("task://com.pelvatix.thebe/notification_metrics");
}
