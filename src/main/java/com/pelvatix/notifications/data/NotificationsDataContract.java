/*
 * Column-name constants for stored inbox records, grouped under InboxItems. HTTP_URL's value
 * matches the "httpurl" extra key that NotificationNavItem copies from a record.
 */
package com.pelvatix.notifications.data;

public class NotificationsDataContract {

    /**
     * inbox item details
     */
    public static final class InboxItems {
        /**
         * "_id" is the row-id column name that Android cursor adapters expect.
         */
        public static final String ID = "_id";
        public static final String TITLE = "title";
        public static final String MESSAGE = "message";
        public static final String URL = "url";
        public static final String TYPE = "type";
        public static final String DATE = "date";
        public static final String NOTIFICATION_ID = "notificationID";
        public static final String IMAGE_NAME = "imageName";
        public static final String APP_ID = "appId";
        public static final String ACTION_CODE = "actionCode";
        public static final String SUBJECT_LINE = "subjectLine";
        public static final String DATA = "data";
        public static final String CATEGORY_ID = "categoryId";
        /**
         * Read status is sent to the server as "R" or "U" by MNSServerAgent.getStatusRequest.
         */
        public static final String MESSAGE_STATUS = "messageStatus";
        public static final String CLICKSTREAM = "clickStream";
        public static final String HTTP_URL = "httpurl";
    }
}
