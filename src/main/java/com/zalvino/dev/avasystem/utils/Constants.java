/*
 * Collects string constants shared across the app: the server base URL, keys for bundle extras and
 * broadcasts, navigation flags and push message type names.
 */
package com.zalvino.dev.avasystem.utils;

/**
 * This is class with custom strings constants.
 */

public class Constants {
    /**
     * BASE url to server. (protocol - https)
     */
    public static final String BASE_URL = "https://api.example";

    // Bundle data keys.
    public static final String USER_PROFILE = "user_profile";

    public static final String TOKEN = "token";

    /**
     * Broadcast intent action names; the two extras below are keys for values carried in those
     * broadcasts.
     */
    public static final String BROADCAST_CONTROL_ACTION = "projects_action";

    public static final String BROADCAST_UPDATE_ACTION = "projects_update";

    public static final String BROADCAST_ACTION_EXTRA = "action_type";

    public static final String BROADCAST_PROJECT_PATH_EXTRA = "project_path";

    public static final String DEVICE_INFORMATION = "device_information";

    /**
     * Flags that name a navigation target.
     */
    public static final String GO_TO_REG_STR = "goToReg";
    public static final String GO_TO_MODER_STR = "goToModer";

    /**
     * Type names used for messages from Google Cloud Messaging, separating actions from
     * notifications.
     */
    public static final String GCM_TYPE_ACTION = "action";
    public static final String GCM_TYPE_NOTIFICATION = "notification";

    public class Errors {
        public static final String first = "";
    }
}
