/*
 * Groups the string keys and fixed values the SDK shares: keys for push data, preferences and
 * server URLs, a date pattern with its formatters, and the category, type and subtype strings for
 * internal metrics.
 */
package com.pelvonia.sdk;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class Constants {

    public static final class PushData {

        public static final String PLATFORM_URL = "platform_url";
        public static final String GCM_PUSH_TOKEN = "gcm_push_token";
        public static final String GCM_ID = "gcm_id";
        public static final String APP_ID = "app_id";
        public static final String APP_SECRET = "app_secret";
        public static final String APP_DEVICE_ID = "app_device_id";

    }

    public static final class PushConstants {

        public static final String MESSAGE_DETAILS = "message_details";

    }

    public static final class CommunicatorPreferences {

        public static final String PELVONIA_PREFERENCES = "pustechPreferences";
        public static final String PELVONIA_SERVICE_CLASS_NAME = "serviceClassName";

    }

    public static final class ServerPreferences {

        public static final String CHAT_UNIVERSE_URL = "chat_universe_url";
        public static final String WEB_SOCKET_URL = "web_socket_url";

    }

    public static final class DateAndTime {

        public static final String ISO8061_Pattern = "yyyy-MM-dd'T'HH:mm:ssZ";
        /**
         * This shared instance formats in the device's default time zone, while
         * getIso8061DateFormatUtc gives a UTC one instead.
         */
        public static final SimpleDateFormat ISO8061_DATE_FORMAT = new SimpleDateFormat(ISO8061_Pattern, Locale.getDefault());

        /**
         * Builds a new formatter on every call, so callers never share it, and fixes the zone to
         * UTC so the trailing Z field prints as +0000.
         */
        public static final SimpleDateFormat getIso8061DateFormatUtc() {
            SimpleDateFormat df = new SimpleDateFormat(ISO8061_Pattern, Locale.getDefault());
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            return df;
        }

    }

    public static final class Metrics {

        /**
         * LocationUtils tags its app-open metric with this category together with TYPE_OPEN_APP
         * and SUBTYPE_OPEN_APP.
         */
        public static final String CATEGORY_PUSH_INTERNAL = "pelvonia_internal";

        public static final String TYPE_OPEN_APP = "active_user";
        public static final String SUBTYPE_OPEN_APP = "app_open";

        public static final String TYPE_LOCATION = "geolocation";
        public static final String SUBTYPE_LOCATION = "device_location";

    }

}
