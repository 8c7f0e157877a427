/*
 * Holds shared constants for the chat code: two date formats, one that parses timestamps carrying
 * a numeric zone offset and one that shows only hours and minutes. It also holds the key names
 * under which user data is kept in preferences.
 */
package com.pelvonia.sdk.chat;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * Constants utility used for the chat app.
 */
public class Constants {

    /**
     * Expects a literal T between the date and time parts and a numeric zone offset such as +0100
     * at the end.
     */
    public final static DateFormat DATE_SOURCE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
    /**
     * Uses a 24-hour clock, so nine in the evening with five minutes past is shown as 21:05.
     */
    public final static DateFormat HOUR_OUTPUT_FORMAT = new SimpleDateFormat("HH:mm");

    /**
     * User preferences keys.
     */
    public static final class UserPreferencesKeys {

        public static final String PASS = "PREFERENCES_PASSWORD_PLACEHOLDER";

        public static final String USER_PREFERENCES = "pustechUserPreferences";

        public static final String USER_JID = "userJit";

        public static final String USER_NAME = "userName";

        public static final String USER_PICTURE = "userPicture";

        public static final String USER_PASSWORD = "userPassword";

        public static final String USER_TOKEN = "userToken";

        public static final String USER_REGISTRATION_ID = "registrationId";

        public static final String APPLICATION_VERSION = "applicationVersion";

        public final static String LAST_EVENT_SYNC = "lastEventSync";

        public final static String AVATAR_ICON = "avatarIcons";

        public final static String PHONE_NUMBER = "phoneNumber";

        public final static String CALLING_CODE = "callingCode";

        public final static String CUSTOM = "custom";

        public final static String FIRST_CONTACTS_SYNC = "firstContactsSync";

    }

}
