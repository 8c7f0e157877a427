/*
 * Keeps the SDK's settings in one private SharedPreferences file and caches each value in memory
 * after its first read or successful write. A single lazily created instance opens the file into
 * the static prefs and preloads the service class name and chat URL. The static methods that take
 * a Context call getInstance first so prefs is set, while getChatUrl and isValidChatUrl take no
 * Context and rely on an earlier getInstance call. Each save commits synchronously and updates its
 * cache only when the commit returns true, and getters reload from the file whenever their cache
 * is empty.
 */
package com.pelvonia.sdk.utils.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.pelvonia.sdk.restclient.RestClient;
import com.pelvonia.sdk.utils.PushLog;

/**
 * Class for storing/recovering persistant values on Android SharedPreferences
 *
 */
public final class PelvoniaPreferences {

    private static final String PREFERENCES_NAME = "pustechPreferences";
    private static final String KEY_SERVICE_CLASS_NAME = "serviceClassName";
    private static final String CHAT_URL = "chat_universe_url";

    private static final String PLATFORM_URL = "platform_url";
    private static final String GCM_PUSH_TOKEN = "gcm_push_token";
    private static final String GCM_ID = "gcm_id";
    private static final String APP_ID = "app_id";
    private static final String APP_SECRET = "app_secret";
    private static final String APP_DEVICE_ID = "app_device_id";
    /**
     * Per-instance caches for the values below; a null or empty cache makes the matching getter
     * read the file again.
     */
    private String platformUrl;
    private String gcmToken;
    private String[] gcmId;
    private String applicationId;
    private String applicationSecret;
    private String applicationDeviceId;
    private static final String KEY_FIRST_CONTACT_SYNC = "FIRST_SYNC";

    /**
     * Shared by static and instance methods alike and assigned only in the constructor, so it
     * stays null until getInstance first runs.
     */
    private static SharedPreferences prefs;
    private static String communicatorServiceClassName;
    private static String chatUrl;

    /**
     * Created by the first getInstance call; later calls reuse it and ignore their Context
     * argument.
     */
    private static PelvoniaPreferences instance;

    private PelvoniaPreferences(Context context) {
        // Restore preferences

        prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Empty-string defaults stand for nothing stored yet, which the getters treat as a cue to
        // reread the file.
        communicatorServiceClassName = prefs.getString(KEY_SERVICE_CLASS_NAME, "");
        chatUrl = prefs.getString(CHAT_URL, "");

    }

    /**
     * A flag that indicates whether contacts are being synced for the first time.
     * */
    public static boolean isFirstContactSync(Context context) {
        getInstance(context);
        // Defaults to true, so a first sync is reported until endFirstContactSync stores false.
        return prefs.getBoolean(KEY_FIRST_CONTACT_SYNC, true);
    }

    public static PelvoniaPreferences getInstance(Context context) {
        if (instance == null) {
            instance = new PelvoniaPreferences(context);
        }
        return instance;
    }

    /**
     * Ends the first contact sync.
     * */
    public static void endFirstContactSync(Context context) {
        getInstance(context);
        // commit blocks until the value is written, so a following isFirstContactSync call sees
        // false.
        prefs.edit().putBoolean(KEY_FIRST_CONTACT_SYNC, false).commit();
    }

    /**
     * Return the Service class name for the Communicator Service
     *
     * @return Service class name as String
     */
    public static String getGenchatServiceClassName(Context context) {
        getInstance(context);
        return communicatorServiceClassName;
    }

    /**
     * Saves the Service class name for the Communicator Service
     *
     * @param context
     *            the current activity context
     * @param serviceClassName
     *            the real class name of the Service.
     */
    public static void saveGenchatServiceClassName(Context context, final String serviceClassName) {
        getInstance(context);

        SharedPreferences.Editor spEditor = prefs.edit();
        spEditor.putString(KEY_SERVICE_CLASS_NAME, serviceClassName);
        // The cached name changes only on a successful commit, keeping memory and file in step
        // when the write fails.
        boolean correctlyWritten = spEditor.commit();
        if (correctlyWritten) {
            getInstance(context);
            communicatorServiceClassName = serviceClassName;
        }
    }

    public static String getChatUrl() {
        return getChatUrl(false);
    }

    /**
     * Returns true if chat URL is not empty and not the string "null".
     * */
    public static boolean isValidChatUrl() {
        String url = getChatUrl(true);
        // Forces a reread rather than trusting the cache, and rejects both an empty value and the
        // literal text null in any letter case, such as NULL.
        return !TextUtils.isEmpty(url) && !url.equalsIgnoreCase("null");
    }

    /**
     * Returns the chat URL.
     * */
    public static String getChatUrl(boolean waitForSync) {

        // With waitForSync true the file is always reread; with false the cache is reused unless
        // it is empty.
        if (waitForSync || TextUtils.isEmpty(chatUrl)) {
            chatUrl = prefs.getString(CHAT_URL, "");
            PushLog.d("getChatURL", "getChatURL -->" + chatUrl);
        }

        return chatUrl;
    }

    /**
     * Saves the chat URL.
     * */
    public boolean saveChatUrl(Context context, String chatUrl) {

        SharedPreferences.Editor spEditor = prefs.edit();
        spEditor.putString(CHAT_URL, chatUrl);
        boolean correctlyWritten = spEditor.commit();
        PushLog.d("saveChatUrl", "correctlyWritten: -> " + correctlyWritten);

        if (correctlyWritten) {
            // this.chatUrl is the static field, so the static getChatUrl sees the new URL too;
            // RestClient.resetRestClient is called only after a successful write.
            this.chatUrl = chatUrl;
            RestClient.resetRestClient();
            PushLog.d("saveChatUrl", "saveChatUrl: -> " + this.chatUrl);
        }
        return correctlyWritten;
    }

    /**
     * Returns the WebSocket URL for chat connection.
     * */
    public String getWebSocketUrl() {
        return this.getWebSocketUrl(true);
    }

    /**
     * Returns the WebSocket URL for chat connection.
     * */
    public String getWebSocketUrl(boolean waitForSync) {

        // Same reread rule as getChatUrl(boolean), and it refreshes the same shared static cache.
        if (waitForSync || TextUtils.isEmpty(chatUrl)) {
            chatUrl = prefs.getString(CHAT_URL, "");
        }

        return transformChatUrlToWebSocketUrl(chatUrl);
    }

    /**
     * Transform the server URL to chat web sockets.
     *
     * @param chatUrl
     *            the URL of the server.
     * @return returns the web socket URL.
     */
    private String transformChatUrlToWebSocketUrl(String chatUrl)
    {

        String socketUrl = chatUrl.replace("https://", "wss://");
        socketUrl = socketUrl.replace("http://", "ws://");
        socketUrl = socketUrl+"/presence/app";

        return socketUrl;
    }

    public  void savePlatformUrl( final String platformUrl) {

        SharedPreferences.Editor spEditor = prefs.edit();
        spEditor.putString(PLATFORM_URL, platformUrl);
        boolean correctlyWritten = spEditor.commit();
        if (correctlyWritten) {
            this.platformUrl = platformUrl;
        }

    }

    public  String getPlatformUrl() {

        if (TextUtils.isEmpty(this.platformUrl)) {
            platformUrl = prefs.getString(PLATFORM_URL, "");
        }

        return this.platformUrl;
    }

    public  void savegcmToken( final String gcmToken) {

        SharedPreferences.Editor spEditor = prefs.edit();
        spEditor.putString(GCM_PUSH_TOKEN, gcmToken);
        boolean correctlyWritten = spEditor.commit();
        if (correctlyWritten) {
            this.gcmToken = gcmToken;
        }

    }

    public  String getGcmToken() {

        if (TextUtils.isEmpty(this.gcmToken)) {
            gcmToken = prefs.getString(GCM_PUSH_TOKEN, "");
        }

        return this.gcmToken;
    }

    public  void savegcmId( final  String... gcmIds) {

        SharedPreferences.Editor spEditor = prefs.edit();

        // Joins the ids with semicolons, so a, b, c is stored as a;b;c. At least one id is
        // required because gcmIds[0] is read unconditionally, and an id that itself contains a
        // semicolon comes back as several ids after a reload.
        String formatedId = gcmIds[0];
        for(int  i=1; i< gcmIds.length; i++){
            formatedId = formatedId + ";" + gcmIds[i];
        }

        spEditor.putString(GCM_ID, formatedId);
        boolean correctlyWritten = spEditor.commit();
        if (correctlyWritten) {
            // Caches the caller's array reference rather than the joined string.
            this.gcmId = gcmIds;
        }

    }

    public  String[] getGcmId() {

        if (this.gcmId== null || this.gcmId.length == 0) {
            String formatedId = prefs.getString(GCM_ID, "") ;

            // With nothing stored, splitting the empty string gives a one-element array holding an
            // empty string; it has length 1, so it is cached and later calls stop rereading.
            this.gcmId =  formatedId.split(";");
        }

        return this.gcmId;
    }

    public void saveApplicationId(final String applicationId) {

        SharedPreferences.Editor spEditor = prefs.edit();
        spEditor.putString(APP_ID, applicationId);
        boolean correctlyWritten = spEditor.commit();
        if (correctlyWritten) {
            this.applicationId = applicationId;
        }

    }

    public String getApplicationId() {

        // Saving an empty value leaves this cache empty, so every later call rereads the file; the
        // other string getters follow the same rule.
        if (TextUtils.isEmpty(this.applicationId)) {
            applicationId = prefs.getString(APP_ID, "");
        }

        return this.applicationId;
    }

    public void saveApplicationSecret(final String applicationSecret) {

        SharedPreferences.Editor spEditor = prefs.edit();
        spEditor.putString(APP_SECRET, applicationSecret);
        boolean correctlyWritten = spEditor.commit();
        if (correctlyWritten) {
            this.applicationSecret = applicationSecret;
        }

    }

    public String getApplicationSecret() {

        if (TextUtils.isEmpty(this.applicationSecret)) {
            this.applicationSecret = prefs.getString(APP_SECRET, "");
        }

        return this.applicationSecret;
    }

    public void saveAppDeviceId(final String applicationDeviceId) {

        SharedPreferences.Editor spEditor = prefs.edit();
        spEditor.putString(APP_DEVICE_ID, applicationDeviceId);
        boolean correctlyWritten = spEditor.commit();
        if (correctlyWritten) {
            this.applicationDeviceId = applicationDeviceId;
        }

    }

    public String getAppDeviceId() {

        if (TextUtils.isEmpty(this.applicationDeviceId)) {
            this.applicationDeviceId = prefs.getString(APP_DEVICE_ID, "");
        }

        return this.applicationDeviceId;
    }



}
