/*
 * Constants shared across the code base: a log tag, numeric log levels, single-bit trace flags
 * that combine into the trace mask Globals holds, and key strings for the temporary and permanent
 * state stores that Globals manages.
 */
package com.garrobex.mobile;

public class ConstantsBase {

    public static final String TAG = "libLifestream";

    // Log levels
    public static final int LOG_LEVEL_NONE = 0;
    /**
     * Levels rise with detail, from 0 for none to 3 for verbose; Globals.sLogLevel holds one of
     * them and may be replaced from a properties file.
     */
    public static final int LOG_LEVEL_INFORMATIVE = 1;
    public static final int LOG_LEVEL_DEBUG = 2;
    public static final int LOG_LEVEL_VERBOSE = 3;

    // Trace flags
    public static final int TRACE_NONE = 0x0;
    /**
     * Each flag is its own bit, so flags are ORed into one mask; for example a mask of 0x3 enables
     * both fetch-events and event-dispatch tracing.
     */
    public static final int TRACE_MODEL_FETCH_EVENTS = 0x1;
    public static final int TRACE_MODEL_EVENT_DISPATCH = 0x2;
    public static final int TRACE_UI_SIGN_IN_PROCESS = 0x4;
    public static final int TRACE_MODEL_CONVERSATION_MANAGER = 0x8;
    public static final int TRACE_MODEL_SESSION = 0x10;
    public static final int TRACE_UI_AIM_ACTIVITY = 0x20;
    public static final int TRACE_IMAGE_POOL = 0x40;
    public static final int TRACE_LIFESTREAM_DISPLAY = 0x80;
    public static final int TRACE_LIFESTREAM_LIST = 0x100;
    public static final int TRACE_FB_LOGIN = 0x200;
    public static final int TRACE_HTTP_GET_REQUESTS = 0x10000000;
    public static final int TRACE_HTTP_POST_REQUESTS = 0x20000000;


    
    public static final int TRACE_URL_IMAGE_LOADER = 0x40000000;
    /**
     * As an int, 0x80000000 is the sign bit and so negative, and 0xFFFFFFFF equals -1, with every
     * flag set.
     */
    public static final int TRACE_DATA_USER = 0x80000000;
    public static final int TRACE_ALL = 0xFFFFFFFF;
    // Permanent state storage keys
    public static final String EULA_ACCEPTED = "eula_accepted";
    public static final String FTUX_BEEN_SEEN = "ftux_been_seen";

    public static final String DISPLAY_BATTERY_NOTIFICATION = "display_battery_notification";
    public static final String DISCOVER_TAB_SELECTION_PARAM = "discover_tab_selection";

    public static final String TRENDS_FILTER_TEXT_PARAM = "trends_filter_text";
    public static final String SEARCH_FILTER_TEXT_PARAM = "search_filter_text";
    public static final String FAVORITES_FILTER_TEXT_PARAM = "favorites_filter_text";


    public static final String MAPQUEST_GETMAP_URL_BASE = "http://www.mapquestapi.com/staticmap/v3/getmap";
    public static final String MAPQUEST_API_KEY = "YOUR_MAPQUEST_API_KEY";

    public static final String URL = "url";
    public static final String VERSION = "version";

}
