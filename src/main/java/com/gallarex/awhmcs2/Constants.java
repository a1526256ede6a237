/*
 * Holds app-wide fixed values: the analytics property ID read by aGALLAREX.onCreate, network
 * timing numbers, setting key strings, sort-order codes, notification names and a page size. Every
 * field is public and static final, so other classes read them directly without an instance.
 */
package com.gallarex.awhmcs2;

public class Constants {
    /**
     * Used as the property ID when aGALLAREX.onCreate builds the analytics tracker.
     */
    public final static String GOOGLE_ANALYTICS_PROPERTY_ID = "YOUR_GA_PROPERTY_ID";

    public final static String TWITTER_CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
    public final static String TWITTER_CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";

    public final static int SOCKET_TIMEOUT_MS = 10*1500; // 15 seconds
    public final static int SOCKET_MAX_RETRIES = 1;
    public final static int SOCKET_BACKOFF_MULT = 1;

    /**
     * These keys are compared as exact text, so renaming one means anything stored or looked up
     * under the old string no longer matches.
     */
    public static final String SETTING_INSTALL_TIME = "com.gallarex.install_time";
    public static final String SETTING_PIN_CODE = "com.gallarex.pin_code";
    public static final String SETTING_SEARCH_AUTOCOMPLETE = "com.gallarex.search_autocomplete";
    public static final String SETTING_SERVER_TIMEZONE = "com.gallarex.server_timezone";
    public static final String SETTING_TICKET_REPLIES = "com.gallarex.ticket_replies";
    public static final String SETTING_TICKET_SORT = "com.gallarex.ticket_sort";

    /**
     * Sort orders are plain int codes compared by value, so a new order needs its own distinct
     * number.
     */
    public final static int SETTING_SORT_ASC = 0;
    public final static int SETTING_SORT_DESC = 1;

    public static final int TRIAL_PERIOD = 60;

    /**
     * Each notification name is a distinct string under the com.gallarex.awhmcs. prefix; whoever
     * sends and whoever listens must use the same constant, since a name that differs by one
     * character never matches.
     */
    public static final String NOTIFICATION_PERMISSIONS_CHANGED = "com.gallarex.awhmcs.NOTIFICATION_PERMISSIONS_CHANGED";
    public static final String NOTIFICATION_TICKET_LIST_CHANGED = "com.gallarex.awhmcs.NOTIFICATION_TICKET_LIST_CHANGED";
    public static final String NOTIFICATION_ACTIVITY_LOG_CHANGED = "com.gallarex.awhmcs.NOTIFICATION_ACTIVITY_LOG_CHANGED";
    public static final String NOTIFICATION_STATS_CHANGED = "com.gallarex.awhmcs.NOTIFICATION_STATS_CHANGED";
    public static final String NOTIFICATION_DRAWER_OPEN = "com.gallarex.awhmcs.NOTIFICATION_DRAWER_OPEN";
    public static final String NOTIFICATION_DRAWER_CLOSE = "com.gallarex.awhmcs.NOTIFICATION_DRAWER_CLOSE";
    public static final String NOTIFICATION_PAGE_LIST_CHANGED = "com.gallarex.awhmcs.NOTIFICATION_PAGE_LIST_CHANGED";
    public static final String NOTIFICATION_SHOW_TWITTER = "com.gallarex.awhmcs.NOTIFICATION_SHOW_TWITTER";

    public static final String NOTIFICATION_TODO_STATUS_CHANGED = "com.gallarex.awhmcs.NOTIFICATION_TODO_STATUS_CHANGED";
    public static final String NOTIFICATION_TICKET_STATUS_CHANGED = "com.gallarex.awhmcs.NOTIFICATION_TICKET_STATUS_CHANGED";
    public static final String NOTIFICATION_QUOTE_STATUS_CHANGED = "com.gallarex.awhmcs.NOTIFICATION_QUOTE_STATUS_CHANGED";
    public static final String NOTIFICATION_TICKET_DETAILS_CHANGED = "com.gallarex.awhmcs.NOTIFICATION_TICKET_DETAILS_CHANGED";

    public static final String NOTIFICATION_PROMOTIONS_CHANGED = "com.gallarex.awhmcs.NOTIFICATION_PROMOTIONS_CHANGED";
    public static final String NOTIFICATION_LOGGEDIN_USER_CHANGED = "com.gallarex.awhmcs.NOTIFICATION_LOGGEDIN_USER_CHANGED";

    /**
     * This is a boxed Integer, not an int: it unboxes wherever an int is needed, and == between
     * two Integer objects compares references rather than values.
     */
    public static final Integer PAGE_SIZE = 10;
}
