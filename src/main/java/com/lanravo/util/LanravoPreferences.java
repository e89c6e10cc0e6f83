/*
 * Keeps a process-wide singleton over one private SharedPreferences file and over the app's
 * manifest meta-data, and the rest of the app reads its configuration and small saved state from
 * it. instance(Context) must run once before instance() returns anything but null. The server URL,
 * game id and orientation are worked out from manifest meta-data and from static values set
 * elsewhere through setUnityGameId, setUnityGameEnvironment and sendPreviousOrientation. For
 * packages whose name begins with TEST_APP_PACKAGE_PREFIX, stored values may override those
 * results. Objects such as the grant, replay settings, pending match, push messages, settings map
 * and ad units are saved as Gson JSON strings. clearPrefs and clearPrefsExceptGrantInfo wipe the
 * file but carry chosen values across.
 */
package com.lanravo.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.support.v4.util.Pair;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lanravo.Lanravo;
import com.lanravo.api.OAuthApi;
import com.lanravo.model.FriendInvitation;
import com.lanravo.model.Match;
import com.lanravo.model.MoPubAdUnits;
import com.lanravo.model.ReplaySettings;
import com.lanravo.model.SettingCell;
import com.lanravo.model.User;
import com.lanravo.push.PushMessage;
import com.lanravo.push.PushRoutingService;

import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class LanravoPreferences {

    /**
     * Name of the SharedPreferences file that the constructor opens with MODE_PRIVATE; every
     * stored key in this class lives in that one file.
     */
    public static final String SETTINGS_FILE_NAME = "lanravo";

    public static final String LANRAVO_GAMES_URL = "http://games.gameserver.example/game/";

    public static final String LANRAVO_CUSTOM_NAME = "Custom";

    /* Server URLs */
    public static final String LANRAVO_QA_NAME = "Development";
    public static final String LANRAVO_STAGING_NAME = "Staging";
    public static final String LANRAVO_SANDBOX_NAME = "Sandbox";
    public static final String LANRAVO_PRODUCTION_NAME = "Production";

    public static final String LANRAVO_QA_URL = "https://qa.gameserver.example";
    public static final String LANRAVO_STAGING_URL = "https://staging.gameserver.example";
    public static final String LANRAVO_SANDBOX_URL = "https://sandbox.gameserver.example";
    public static final String LANRAVO_PRODUCTION_URL = "https://ts.gameserver.example";

    /**
     * Values for the sync analytics status int. toggleSyncAnalyticsStatus steps through them in
     * numeric order, starting from NONE when nothing is stored.
     */
    public static final int SYNC_ANALYTICS_STATUS_NONE = 0;
    public static final int SYNC_ANALYTICS_STATUS_ALL = -1;
    public static final int SYNC_ANALYTICS_STATUS_CLIENT_API = 1;
    public static final int SYNC_ANALYTICS_STATUS_INTERNAL = 2;
    public static final int SYNC_ANALYTICS_STATUS_JNI_BRIDGE = 3;

    /**
     * Ends of the toggle cycle: after MAX (3) the status wraps to MIN (-1), so the full order is
     * -1, 0, 1, 2, 3 and back to -1.
     */
    private static final int SYNC_ANALYTICS_STATUS_MAX = SYNC_ANALYTICS_STATUS_JNI_BRIDGE;
    private static final int SYNC_ANALYTICS_STATUS_MIN = SYNC_ANALYTICS_STATUS_ALL;

    /** Key that stores the logging status. */
    static final String LOGGING_STATUS_PREFIX = "com.lanravo.util.logging";

    static final String DEVICE_UUID = "device_uuid";

    static final String OAUTH_GRANT = "oauth_grant";
    static final String GRANT_TIMESTAMP = "grant_timestamp";
    static final String SERVER_URL = "server_url";
    static final String OTA_VERSION = "ota_version";
    static final String GAME_ID = "game_id";
    static final String CURRENT_USER_ID = "current_user_id";
    static final String LAST_KNOWN_GAME_ID = "last_known_game_id";
    static final String LAST_KNOWN_CODE_VERSION = "last_known_code_version";
    static final String FRIEND_INVITATION = "friend_invitation";
    static final String RATE_APP_REMINDER = "rate_app_reminder";
    static final String ORIENTATION = "orientation";
    static final String LOCAL_JS_SERVER_IP = "local_js_server_ip";
    static final String LOCAL_SYNC_SERVER_IP = "local_sync_server_ip";
    static final String USE_LOCAL_JS_SERVER = "use_local_js_server";
    static final String USE_LOCAL_SYNC_SERVER = "use_local_sync_server";
    static final String MOPUB_UNITS = "moPubAdInfo";
    static final String PUSH_MESSAGES = "push_messages";

    static final String PUSH_TOKEN_IDS = "registered_push_token_ids";
    static final String PUSH_TOKEN_IS_SAVED = "push_token_is_saved";

    /**
     * Package-name prefix that lets getServerUrl, getGameId and getOrientation prefer values
     * stored in prefs over the ones they compute.
     */
    static final String TEST_APP_PACKAGE_PREFIX = "com.lanravo.android.shellgame.";

    private static final String LANRAVO_PREFERENCES = "LANRAVO_PREFERENCES";
    private static final String DID_VIEW_SSO = "lanravo_did_view_sso";

    public static final String LANDSCAPE = "landscape";
    private static final String LANRAVO_ORIENTATION_LANDSCAPE = "landscape";
    private static final String PORTRAIT = "portrait";
    private static final String LANRAVO_ORIENTATION_PORTRAIT = "portrait";

    private static final String CURRENT_REPLAY_SETTING = "current_replay_settings";

    /**
     * Keys looked up through getMetadata and getReferencedMetadata in the application's manifest
     * meta-data Bundle, not in prefs.
     */
    private static final String METADATA_SERVER_URL = "lanravo_server_url";
    private static final String METADATA_OTA_VERSION = "com.lanravo.ota.android.version";
    private static final String METADATA_EXIT_ACTIVITY = "lanravo_exit_activity";
    private static final String METADATA_GAME_ACTIVITY = "lanravo_game_activity";
    private static final String METADATA_GAME_ID = "lanravo_game_id";
    private static final String METADATA_ALLOW_EXIT = "lanravo_allow_exit";
    public static final String METADATA_PRODUCTION = "lanravo_production";
    private static final String METADATA_IS_UNITY = "lanravo_is_unity";
    private static final String METADATA_DISABLE_CHECKS = "lanravo_disable_checks";
    private static final String METADATA_GCM_SENDER_ID = "lanravo_gcm_sender_id";

    /**
     * Static, so it is shared by every caller and survives clearPrefs. sendPreviousOrientation
     * replaces it, and getOrientation maps the default 1 to portrait.
     */
    private static Integer PREVIOUS_ORIENTATION = 1;

    /**
     * Static value set through setUnityGameId. getGameId and getManifestGameId use it only when
     * isUnity() is true and it is non-empty.
     */
    private static String UNITY_GAME_ID = "";
    /**
     * Set through setUnityGameEnvironment. When the Unity flag is set and no production meta-data
     * exists, it picks the production URL (true) or the sandbox URL (false) in getServerUrl.
     * getProductionValue also returns it as text.
     */
    private static Boolean UNITY_GAME_ENVIRONMENT = false;

    /**
     * Holds the application context, so the singleton does not hold on to whatever Activity was
     * passed to instance(Context).
     */
    Context context;

    private SharedPreferences prefs;
    private static LanravoPreferences sInstance;

    /**
     * Called only from instance(Context), so one object per process owns prefs.
     */
    private LanravoPreferences(Context context) {
        this.context = context.getApplicationContext();
        this.prefs = context.getSharedPreferences(SETTINGS_FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Use this method to instantiate this class for the first time.
     * @param context
     * @return the one instance of this class for this process
     * */
    public static synchronized LanravoPreferences instance(Context context) {
        // Only the first call builds the instance and registers the push lifecycle monitor, so the
        // monitor is registered once. Contexts passed on later calls are ignored.
        if (sInstance == null) {
            sInstance = new LanravoPreferences(context);
            PushRoutingService.registerLifeCycleMonitor(context);
        }
        return sInstance;
    }

    /**
     * Call to get a reference to the instance of this class.
     * If instance has not yet been created for this process then {@code null} is returned
     * @return the one instance of this class for this process or {@code null} if the instance
     *      has not yet been created
     * */
    public static synchronized LanravoPreferences instance() {
        // Does not create anything. Callers that run before instance(Context), such as
        // getIntClientProperty, get null back.
        return sInstance;
    }

    /**
     * Store the replay settings
     */
    public void updateReplaySettings(ReplaySettings replaySettings) {
        // Saves the whole object as one JSON string under CURRENT_REPLAY_SETTING, replacing any
        // earlier value. getReplaySettings reads it back with the same Lanravo.GSON.
        String replaySettingsJSON = Lanravo.GSON.toJson(replaySettings);
        prefs.edit()
                .putString(CURRENT_REPLAY_SETTING, replaySettingsJSON)
                .apply();
        ContraUtils.log(getClass().getSimpleName(), "d", "Replay settings updated");
    }

    /**
     * Get the stored replay settings
     */
    public ReplaySettings getReplaySettings() {
        // Returns null when nothing has been saved, otherwise a fresh object parsed from the
        // stored JSON.
        String replaySettingsJSON = prefs.getString(CURRENT_REPLAY_SETTING, null);
        if (replaySettingsJSON != null) {
            return Lanravo.GSON.fromJson(replaySettingsJSON, ReplaySettings.class);
        }
        return null;
    }

    /**
     * @return the Device unique identifier.
     */
    public String getDeviceUUID() {
        // Asks DeviceUtils for the current id on every call. When the stored value equals it, that
        // same string is returned. Otherwise the new id overwrites the stored one. Either way the
        // caller gets the current id.
        String uuid = new DeviceUtils(context).getDeviceId();
        if (prefs.contains(DEVICE_UUID) && uuid.equals(prefs.getString(DEVICE_UUID, ""))) {
            return prefs.getString(DEVICE_UUID, "");
        }
        prefs.edit()
            .putString(DEVICE_UUID, uuid)
            .apply();

        return uuid;
    }

    /* TicketZ Tutorial */
    private static final String HAS_SHOWN_TICKETZ_TUTORIAL_SKZ = "hasShownTicketzTutorialSKZ";
    public void setSeenTicketz(boolean seenTicketz) {
        prefs.edit()
                .putBoolean(HAS_SHOWN_TICKETZ_TUTORIAL_SKZ, seenTicketz)
                .apply();
    }

    public String getCurrentUserId() {
        return prefs.getString(CURRENT_USER_ID, null);
    }

    public void setCurrentUserId(String userId) {
        prefs.edit().putString(CURRENT_USER_ID, userId).apply();
    }

    private static final String PENDING_MATCH_USER = "pending_match_user";
    private static final String PENDING_MATCH_MATCH = "pending_match_match";

    /**
     * Returns a pair only when both JSON strings exist and both parse to non-null objects; in any
     * other case it returns null. Uses a plain Gson, not Lanravo.GSON.
     */
    Pair<User, Match> getPendingMatch() {
        String userJson = prefs.getString(PENDING_MATCH_USER, null);
        String matchJson = prefs.getString(PENDING_MATCH_MATCH, null);
        if (userJson == null || matchJson == null) {
            ContraUtils.log(LANRAVO_PREFERENCES, "d", "getPendingMatch: stored match does exist or " +
                    "does not match specified format");
            return null;
        }
        Gson gson = new Gson();
        User u = gson.fromJson(userJson, User.class);
        Match m = gson.fromJson(matchJson, Match.class);
        if (u == null || m == null) {
            ContraUtils.log(LANRAVO_PREFERENCES, "d", "getPendingMatch: Parsed object does not match " +
                    "specified format");
            return null;
        }
        return new Pair<>(u, m);
    }

    void setPendingMatch(User u, Match m) {
        // A null for either argument clears both entries; putting a null string removes the key.
        // This keeps user and match paired: getPendingMatch never sees one without the other.
        if (u == null || m == null) {
            prefs.edit().putString(PENDING_MATCH_USER, null).apply();
            prefs.edit().putString(PENDING_MATCH_MATCH, null).apply();
            return;
        }
        Gson gson = new Gson();
        prefs.edit().putString(PENDING_MATCH_USER, gson.toJson(u, User.class)).apply();
        prefs.edit().putString(PENDING_MATCH_MATCH, gson.toJson(m, Match.class)).apply();
    }

    public void setRateAppReminder(boolean rateAppReminder) {
        prefs.edit().putBoolean(RATE_APP_REMINDER, rateAppReminder).apply();
    }

    public boolean hasRateAppReminder() {
        // Defaults to true, so the reminder counts as on until setRateAppReminder(false) is
        // stored.
        return prefs.getBoolean(RATE_APP_REMINDER, true);
    }

    /**
     * The stored value only matters for test-app packages, where getServerUrl reads it. clearPrefs
     * also rewrites this key with whatever getServerUrl resolved.
     */
    public void setServerUrl(String serverUrl) {
        prefs.edit().putString(SERVER_URL, serverUrl).apply();
    }

    public String getServerUrl() {
        // Resolution order: manifest lanravo_server_url if it is non-empty, otherwise a URL chosen
        // from the production and Unity flags. Test-app packages then let a stored SERVER_URL
        // override the result.
        String serverURL = getMetadata(METADATA_SERVER_URL);
        if (serverURL == null || serverURL.length() == 0) {
            // Only checks whether the production meta-data is present, not its value. So a Unity
            // game declaring lanravo_production="false" still takes the non-Unity branch below and
            // resolves to sandbox.
            final boolean isProduction = getMetadata(METADATA_PRODUCTION) != null;
            if (isUnity() && !isProduction) {
                if (UNITY_GAME_ENVIRONMENT) {
                    serverURL = LANRAVO_PRODUCTION_URL;
                } else {
                    serverURL = LANRAVO_SANDBOX_URL;
                }
            } else if (Boolean.parseBoolean(getMetadata(METADATA_PRODUCTION))) {
                serverURL = LANRAVO_PRODUCTION_URL;
            } else {
                serverURL = LANRAVO_SANDBOX_URL;
            }
        }
        if (context.getPackageName().startsWith(TEST_APP_PACKAGE_PREFIX)) {
            return prefs.getString(SERVER_URL, serverURL);
        }
        return serverURL;
    }

    /**
     * For Unity builds it returns "true" or "false" from UNITY_GAME_ENVIRONMENT. Otherwise it
     * returns the raw production meta-data text, which is null when that meta-data is absent.
     */
    public String getProductionValue() {
        if (isUnity()) {
            return String.valueOf(UNITY_GAME_ENVIRONMENT);
        } else {
            return getMetadata(LanravoPreferences.METADATA_PRODUCTION);
        }
    }

    public String getLanravoPaymentUrl() {
        final String serverUrl = getServerUrl();
        // A sandbox URL, matched without regard to case, is returned as is. Every other server
        // gets a payment subdomain.
        if (LANRAVO_SANDBOX_URL.equalsIgnoreCase(serverUrl)) {
            return serverUrl;
        }

        try {
            URI uri = new URI(serverUrl);
            return uri.getScheme() + "://payment." + uri.getHost();
        } catch (URISyntaxException e) {
            ContraUtils.log(getClass().getSimpleName(), "e", e, "Could not parse " + serverUrl);
            return serverUrl;
        }
    }

    public String getLanravoGameUrl() {
        final String serverUrl = getServerUrl();
        // Exact string comparison against the constants, so a URL that differs only by case or a
        // trailing slash falls through to the last branch and is returned unchanged.
        if (serverUrl.equals(LANRAVO_PRODUCTION_URL)) {
            try {
                URI uri = new URI(serverUrl);
                return uri.getScheme() + "://" + getGameId() + "." + uri.getHost();
            } catch (URISyntaxException e) {
                ContraUtils.log(getClass().getSimpleName(), "e", e, "Could not parse " + serverUrl);
                return serverUrl;
            }

        } else if (serverUrl.equals(LANRAVO_STAGING_URL) || serverUrl.equals(LANRAVO_QA_URL)) {
            try {
                URI uri = new URI(serverUrl);
                return uri.getScheme() + "://" + getGameId() + ".ts." + uri.getHost();
            } catch (URISyntaxException e) {
                ContraUtils.log(getClass().getSimpleName(), "e", e, "Could not parse " + serverUrl);
                return serverUrl;
            }

        } else {
            return serverUrl;
        }
    }

    public String getEnvironmentName() {
        try {
            String serverUrl = getServerUrl();

            // Hosts are compared in lower case by substring, so any subdomain of a known host also
            // matches. They are checked in the order production, sandbox, staging, QA, and the
            // first match wins.
            String serverHost = new URL(serverUrl).getHost().toLowerCase();
            URL url = new URL(LANRAVO_PRODUCTION_URL);
            String prodHost = url.getHost().toLowerCase();
            if (serverHost.contains(prodHost)) {
                return  LANRAVO_PRODUCTION_NAME;
            }

            url = new URL(LANRAVO_SANDBOX_URL);
            String sbxHost = url.getHost().toLowerCase();
            if (serverHost.contains(sbxHost)) {
                return  LANRAVO_SANDBOX_NAME;
            }

            url = new URL(LANRAVO_STAGING_URL);
            String stgHost = url.getHost().toLowerCase();
            if (serverHost.contains(stgHost)) {
                return LANRAVO_STAGING_NAME;
            }

            url = new URL(LANRAVO_QA_URL);
            String qaHost = url.getHost().toLowerCase();
            if (serverHost.contains(qaHost)) {
                return LANRAVO_QA_NAME;
            }
        } catch (MalformedURLException e) {
            // A server URL that cannot be parsed lands here, and the method then reports the
            // custom environment, the same as a URL that matches no known host.
            ContraUtils.log(getClass().getSimpleName(), "e", e, "Could not determine environment name");
        }
        return LANRAVO_CUSTOM_NAME;
    }

    public String getApplicationVersion() {
        try {
            // Returns the versionName of this app's own package, or an empty string if the package
            // manager cannot find it.
            return context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public String getAcceptLanguage() {
        // Only the language code of the default locale is returned, with no country part; for
        // example the en_US locale gives en.
        return Locale.getDefault().getLanguage();
    }

    public void setGameId(String gameId) {
        prefs.edit().putString(GAME_ID, gameId).apply();
    }

    public String getGameId() {
        // The manifest game id is the base. The Unity id replaces it only when the Unity flag is
        // set, the Unity id is non-empty and the manifest id is missing or empty. Because of the
        // else-if, the test-app override is skipped whenever the Unity id is used.
        String gameId = getMetadata(METADATA_GAME_ID);
        if (isUnity() && UNITY_GAME_ID.length() > 0 && (gameId == null || gameId.length() == 0)) {
            gameId = UNITY_GAME_ID;
        } else if (context.getPackageName().startsWith(TEST_APP_PACKAGE_PREFIX)) {
            gameId = prefs.getString(GAME_ID, gameId);
        }
        return gameId;
    }

    public String getManifestGameId() {
        // Unlike getGameId, a non-empty Unity id wins here even when the manifest also declares a
        // game id, and stored test-app values are never consulted.
        if (isUnity() && UNITY_GAME_ID.length() > 0) {
            return UNITY_GAME_ID;
        }
        return getMetadata(METADATA_GAME_ID);
    }

    public static void setUnityGameId(String unityGameId) {
        LanravoPreferences.UNITY_GAME_ID = unityGameId;
    }

    public static void setUnityGameEnvironment(String gameEnvironment) {
        // Boolean.parseBoolean is true only for the text true, in any case. Null or any other text
        // sets the environment to false, which means sandbox.
        LanravoPreferences.UNITY_GAME_ENVIRONMENT = Boolean.parseBoolean(gameEnvironment);
    }

    public void toggleLoggingStatus() {
        boolean isOn = prefs.getBoolean(LOGGING_STATUS_PREFIX, false);
        prefs.edit().putBoolean(LOGGING_STATUS_PREFIX, !isOn).apply();
    }

    private static final String YOJIMBO_LOGGING_STATUS = "YOJIMBO_LOGGING_STATUS";
    public void toggleYojimboLoggingStatus() {
        boolean isOn = prefs.getBoolean(YOJIMBO_LOGGING_STATUS, false);
        prefs.edit().putBoolean(YOJIMBO_LOGGING_STATUS, !isOn).apply();
    }

    private static final String SYNC_ANALYTICS_STATUS = "SYNC_ANALYTICS_STATUS";
    public void toggleSyncAnalyticsStatus() {
        // Reads the current value, NONE when absent, and writes the next value in the cycle. For
        // example 3 becomes -1 and -1 becomes 0.
        int status = prefs.getInt(SYNC_ANALYTICS_STATUS, SYNC_ANALYTICS_STATUS_NONE);
        status = (status == SYNC_ANALYTICS_STATUS_MAX) ? SYNC_ANALYTICS_STATUS_MIN : status + 1;
        prefs.edit().putInt(SYNC_ANALYTICS_STATUS,status).apply();
    }

    public Boolean getLoggingStatus() {
        return prefs.getBoolean(LOGGING_STATUS_PREFIX, false);
    }

    public Boolean getYojimboLoggingStatus() {
        return prefs.getBoolean(YOJIMBO_LOGGING_STATUS, false);
    }

    public int getSyncAnalyticsStatus() {
        return prefs.getInt(SYNC_ANALYTICS_STATUS, SYNC_ANALYTICS_STATUS_NONE);
    }

    public String getOTAVersion() {
        // A non-empty stored version takes precedence; an absent or empty stored value falls back
        // to the manifest meta-data, which may itself be null.
        String otaVersion = prefs.getString(OTA_VERSION, null);
        if (otaVersion == null || "".equals(otaVersion)) {
            otaVersion = getMetadata(METADATA_OTA_VERSION);
        }
        return otaVersion;
    }

    public String getManifestOTAVersion() {
        return getMetadata(METADATA_OTA_VERSION);
    }

    public Boolean isExitAllowed() {
        return Boolean.parseBoolean(getMetadata(METADATA_ALLOW_EXIT));
    }

    /**
     * Like isExitAllowed and checksDisabled, this parses the meta-data text, so missing meta-data
     * gives false.
     */
    public Boolean isUnity() {
        return Boolean.parseBoolean(getMetadata(METADATA_IS_UNITY));
    }

    public Boolean checksDisabled() {
        return Boolean.parseBoolean(getMetadata(METADATA_DISABLE_CHECKS));
    }

    public String getGameActivityClassName() {
        return getMetadata(METADATA_GAME_ACTIVITY);
    }

    public String getGameActivityPackageName() {
        return context.getPackageName();
    }

    public String getExitActivityClassName() {
        return getMetadata(METADATA_EXIT_ACTIVITY);
    }

    /**
     * The sender id meta-data is read as a string resource reference, not as literal text.
     */
    public String getSenderId() {
        return getReferencedMetadata(METADATA_GCM_SENDER_ID);
    }

    public void setOrientation(String orientation) {
        prefs.edit().putString(ORIENTATION, orientation).apply();
    }

    public void sendPreviousOrientation(Integer previousOrientation) {
        // Writes the shared static value, so it affects every later getOrientation call in the
        // process, whatever instance or caller is involved.
        PREVIOUS_ORIENTATION = previousOrientation;
    }

    public String getOrientation() {
        // 2 is the landscape orientation value, anything else falls back to portrait
        String lanravoOrientation = PREVIOUS_ORIENTATION == 2 ? LANDSCAPE : PORTRAIT;
        // Test-app packages may replace the computed orientation with the one stored through
        // setOrientation, which can be any string.
        if (context.getPackageName().startsWith(TEST_APP_PACKAGE_PREFIX)) {
            lanravoOrientation = prefs.getString(ORIENTATION, lanravoOrientation);
        }
        return lanravoOrientation;
    }

    public void applyOrientation(Activity activity) {
        String orientation = getOrientation();
        // Compared without regard to case. A value that is neither landscape nor portrait leaves
        // the activity's requested orientation as it was.
        if (LANDSCAPE.equalsIgnoreCase(orientation)) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (PORTRAIT.equalsIgnoreCase(orientation)) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    public boolean isPortraitOrientation() {
        return PORTRAIT.equalsIgnoreCase(getOrientation());
    }

    private String getMetadata(String key) {
        try {
            // Queries the package manager on every call; nothing is cached, so each getter that
            // uses it pays for that lookup.
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (ai.metaData != null) {
                Object value = ai.metaData.get(key);
                if (value != null) {
                    // String.valueOf turns typed meta-data into text. A boolean declared in the
                    // manifest becomes true or false, which is what the Boolean.parseBoolean
                    // callers rely on.
                    return String.valueOf(value);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            ContraUtils.log(getClass().getSimpleName(), "e", e, "Could not get metadata with name " + key);
        }
        return null;
    }

    private String getReferencedMetadata(String key) {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            if (ai.metaData != null) {
                // getInt returns the resource id given by the meta-data. If the key is missing it
                // returns 0, and getString(0) throws. The broad catch then turns that into a
                // logged error and a null result.
                int stringReference = ai.metaData.getInt(key);
                return context.getString(stringReference);
            }
        } catch (Exception e) {
            ContraUtils.log(getClass().getSimpleName(), "e", e, "Could not get metadata with name " + key);
        }
        return null;
    }

    public void savePushMessage(PushMessage msg) {
        // Read-modify-write of a JSON array: the default [] parses to an empty array, and the new
        // message is appended at the end, so older messages come first.
        String messages = prefs.getString(PUSH_MESSAGES, "[]");
        PushMessage[] messageArray = Lanravo.GSON.fromJson(messages, PushMessage[].class);
        PushMessage[] newMessages = new PushMessage[messageArray.length + 1];
        System.arraycopy(messageArray, 0, newMessages, 0, messageArray.length);
        newMessages[messageArray.length] = msg;
        prefs.edit()
                .putString(PUSH_MESSAGES, Lanravo.GSON.toJson(newMessages))
                .apply();
    }

    public PushMessage[] getPushMessages() {
        String messages = prefs.getString(PUSH_MESSAGES, "[]");
        PushMessage[] messageArray = Lanravo.GSON.fromJson(messages, PushMessage[].class);
        // Reading drains the queue: the key is removed after parsing, so a second call returns an
        // empty array until savePushMessage adds more.
        prefs.edit().remove(PUSH_MESSAGES).apply();
        return messageArray;
    }

    public void saveFriendInvitation(FriendInvitation friendInvitation) {
        SharedPreferences.Editor editor = prefs.edit();
        String friendInviteJSON = Lanravo.GSON.toJson(friendInvitation);
        editor.putString(FRIEND_INVITATION, friendInviteJSON).apply();
        editor.apply();
    }

    public FriendInvitation getFriendInvitation() {
        String json = prefs.getString(FRIEND_INVITATION, null);
        if (json != null) {
            return Lanravo.GSON.fromJson(json, FriendInvitation.class);
        }
        return null;
    }

    public void setPushEnabled(Boolean pushEnabled) {
        // A null argument is ignored and leaves the stored flag as it was. isPushEnabled defaults
        // to true when nothing has been stored.
        if (pushEnabled != null) {
            prefs.edit().putBoolean(PUSH_TOKEN_IS_SAVED, pushEnabled).apply();
        }
    }

    public Boolean isPushEnabled() {
        return prefs.getBoolean(PUSH_TOKEN_IS_SAVED, true);
    }

    @SuppressLint("CommitPrefEdits")
    public void clearPrefs() {
        // These values are captured before the clear because they are computed from keys the clear
        // erases. isVirtualCurrencyOnly, for example, reads the SETTINGS map.
        String serverUrl = getServerUrl();
        String game_id = getGameId();
        String orientation = getOrientation();
        boolean virtualCurrencyOnly = isVirtualCurrencyOnly();

        boolean hasSeenStoreTutorial = prefs.getBoolean("hasSeenStoreTutorialSKZ", false);
        boolean hasSeenFtue = prefs.getBoolean("seen_FTUE_VIDEO_OR_SLIDE", false);

        // Wipes every key in the file, including the grant, settings, push messages and
        // per-tournament tutorial flags.
        prefs.edit()
                .clear()
                .apply();

        // Writes back the resolved values, not the raw stored ones. After this, SERVER_URL,
        // GAME_ID and ORIENTATION hold whatever the getters computed, and VIRTUAL_CURRENCY_ONLY
        // survives as a plain boolean key.
        prefs.edit()
                .putString(SERVER_URL, serverUrl)
                .putString(GAME_ID, game_id)
                .putString(ORIENTATION, orientation)
                .putBoolean(VIRTUAL_CURRENCY_ONLY, virtualCurrencyOnly)
                .putBoolean("hasSeenStoreTutorialSKZ", hasSeenStoreTutorial)
                .putBoolean("seen_FTUE_VIDEO_OR_SLIDE", hasSeenFtue)
                .apply();
    }

    public boolean isProductionEnvironment() {
        return getEnvironmentName().equals(LANRAVO_PRODUCTION_NAME);
    }

    public boolean isSandboxEnvironment() {
        return getEnvironmentName().equals(LANRAVO_SANDBOX_NAME);
    }

    public boolean isCustomEnvironment() {
        return getEnvironmentName().equals(LANRAVO_CUSTOM_NAME);
    }

    private static final String SETTINGS = "settings";
    private static final String VIRTUAL_CURRENCY_ONLY = "virtual_currency_only";
    /**
     * Replaces the whole stored settings map with the given cells. When two cells share a key, the
     * later one wins.
     */
    public void updateSettings(SettingCell[] cells) {
        Map<String, String> settings = new HashMap<>();
        for (SettingCell cell : cells) {
            settings.put(cell.getKey(), cell.getValue());
        }
        Gson gson = new Gson();
        prefs.edit().putString(SETTINGS, gson.toJson(settings)).apply();
    }

    public Map<String, String> getSettings() {
        // With nothing stored, {} parses to an empty map, so callers can call get on the result
        // without a null check.
        String settings = prefs.getString(SETTINGS, "{}");
        Type type = new TypeToken<HashMap<String, String>>(){}.getType();
        Gson gson = new Gson();
        Map<String, String> settingsMap = gson.fromJson(settings, type);
        return settingsMap;
    }

    /**
     * utility function to get an integer game property from the settings shared preferences file
     * @param propertyKey the key that stores the property
     * @return the value of the property returned as an int
     * */
    public static int getIntClientProperty(final String propertyKey) {
        try {
            // Requires instance(Context) to have run already; otherwise instance() is null and the
            // call throws a NullPointerException, which this catch does not handle.
            Map<String, String> settings = LanravoPreferences.instance().getSettings();
            String propertyValue = settings.get(propertyKey);
            if (propertyValue != null) {
                return Integer.parseInt(propertyValue);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        // A missing key and a value that is not an integer both give -1, so callers cannot tell
        // them apart from a stored -1.
        return -1;
    }

    /**
     * utility function to get specific games's settings from the settings 
     * shared preferences file
     * @param setting the setting to get
     * @return the value of the setting
     * */
    public String getSetting(final GameSetting setting) {
        Map<String, String> settings = getSettings();
        // Looks in the server settings map, not in top-level prefs keys, and falls back to the
        // setting's own default when the key is absent.
        String settingsValue = settings.get(setting.getKey());
        if (settingsValue == null) {
            settingsValue = setting.getDefaultValue();
        }
        return settingsValue;
    }

    public boolean getUseLocalJSServer() {
        return prefs.getBoolean(USE_LOCAL_JS_SERVER, false);
    }

    public void setUseLocalJSServer(boolean use) {
        prefs.edit().putBoolean(USE_LOCAL_JS_SERVER, use).apply();
    }

    public String getLocalJSServerIP() {
        // Returns the given host:port default when no address has been stored with
        // setLocalJSServerIP.
        return prefs.getString(LOCAL_JS_SERVER_IP, "127.0.0.1:8081");
    }

    public void setLocalJSServerIP(String ip) {
        prefs.edit().putString(LOCAL_JS_SERVER_IP, ip).apply();
    }

    public boolean useLocalSyncServer() {
        return prefs.getBoolean(USE_LOCAL_SYNC_SERVER, false);
    }

    public void setUseLocalSyncServer(boolean use) {
        prefs.edit().putBoolean(USE_LOCAL_SYNC_SERVER, use).apply();
    }

    public String getLocalSyncServerUrl() {
        // Reads the LOCAL_SYNC_SERVER_IP key written by setLocalSyncServerIP and returns the given
        // default when it is absent.
        return prefs.getString(LOCAL_SYNC_SERVER_IP, "10.0.2.2:10120");
    }

    public void setLocalSyncServerIP(String ip) {
        prefs.edit().putString(LOCAL_SYNC_SERVER_IP, ip).apply();
    }

    private static final String LAST_KNOWN_SERVER_URL = "last_known_server_url";

    public void setLastKnownServerUrl(String serverUrl) {
        prefs.edit().putString(LAST_KNOWN_SERVER_URL, serverUrl).apply();
    }

    public String getLastKnownServerUrl() {
        return prefs.getString(LAST_KNOWN_SERVER_URL,null);
    }

    public void setLastKnownGameId(String gameId) {
        prefs.edit().putString(LAST_KNOWN_GAME_ID, gameId).apply();
    }

    public String getLastKnownGameId() {
        return prefs.getString(LAST_KNOWN_GAME_ID, null);
    }

    public String getLastKnownCodeVersion() {
        return prefs.getString(LAST_KNOWN_CODE_VERSION, null);
    }

    public void setLastKnownVersionCode(String versionCode) {
        prefs.edit().putString(LAST_KNOWN_CODE_VERSION, versionCode).apply();
    }

    private static final Object TRANSACTION_LOCK = new Object();

    public void addPlayAgain(boolean isZCurrency) {
        // Read, increment, write. Z-currency and cash keep separate counters, chosen by
        // getCurrentPlayAgainKey.
        int currentNumber = getPlayAgainNumber(isZCurrency);
        setPlayAgainNumber(isZCurrency, ++currentNumber);
    }

    private void setPlayAgainNumber(boolean isZCurrency, int currentNumber) {
        prefs.edit().putInt(getCurrentPlayAgainKey(isZCurrency), currentNumber).apply();
    }

    private static final String PLAY_AGAIN_CURRENT_NUMBER_CASH = "play_again_current_number_cash";
    private static final String PLAY_AGAIN_CURRENT_NUMBER_Z = "play_again_current_number_z";

    private String getCurrentPlayAgainKey(boolean isZCurrency) {
        return isZCurrency ? PLAY_AGAIN_CURRENT_NUMBER_Z : PLAY_AGAIN_CURRENT_NUMBER_CASH;
    }

    public void resetPlayAgain() {
        setPlayAgainNumber(true, 0);
        setPlayAgainNumber(false, 0);
    }

    public int getPlayAgainNumber(boolean isZCurrency) {
        return prefs.getInt(getCurrentPlayAgainKey(isZCurrency), 0);
    }

    public int getMaxPlayAgainNumber(boolean isZCurrency) {
        String maxPlayAgain = getSetting(isZCurrency ? GameSetting.VERSUS_MAX_PLAY_AGAIN_Z : GameSetting.VERSUS_MAX_PLAY_AGAIN_CASH);
        // The setting value, or its default, must be integer text; anything else makes
        // Integer.valueOf throw a NumberFormatException.
        return Integer.valueOf(maxPlayAgain);
    }

    public long getGrantTime() {
        // Returns 0 when no grant timestamp has been stored, as after clearGrant or clearPrefs.
        return prefs.getLong(GRANT_TIMESTAMP, 0);
    }

    public void clearGrant() {
        prefs.edit()
                .remove(OAUTH_GRANT)
                .remove(GRANT_TIMESTAMP)
                .apply();
    }

    public void updateGrant(OAuthApi.Grant grant, long timestamp) {
        String grantJSON = Lanravo.GSON.toJson(grant);
        // The grant JSON and its timestamp are written in one edit, so they are applied together.
        prefs.edit()
                .putString(OAUTH_GRANT, grantJSON)
                .putLong(GRANT_TIMESTAMP, timestamp)
                .apply();
    }

    public void setMopubAdUnits(String mopubAdUnits) {
        prefs.edit().putString(MOPUB_UNITS, mopubAdUnits).apply();
    }

    public MoPubAdUnits[] getMopubAdUnits() {
        // The stored text is expected to be a JSON object mapping each ad location to its values,
        // the shape updateMopubAdUnits writes; {} gives an empty map for createFromMap.
        String mopubAdUnits = prefs.getString(MOPUB_UNITS, "{}");
        Type type = new TypeToken<Map<String, Object>>(){}.getType();
        Gson gson = new Gson();
        Map<String, Object> moPubUnitsMap = gson.fromJson(mopubAdUnits, type);
        return MoPubAdUnits.createFromMap(moPubUnitsMap);
    }

    static final String MOPUB_UNITS_KEYWORDS = "MOPUB_UNITS_KEYWORDS";

    public void updateMopubAdUnits(MoPubAdUnits[] moPubAdUnits) {
        // Keywords are saved first, taken from the first unit only, and then the units are stored
        // as a map from location to value map.
        setMopubAdUnitsKeywords(moPubAdUnits);
        Map<String, Map<String, String>> adUnits = new HashMap<>();
        for (MoPubAdUnits moPubAdUnit : moPubAdUnits) {
            adUnits.put(moPubAdUnit.getLocation(),moPubAdUnit.getValue());
        }
        Gson gson = new Gson();
        prefs.edit().putString(MOPUB_UNITS, gson.toJson(adUnits)).apply();
    }

    private void setMopubAdUnitsKeywords(MoPubAdUnits[] moPubAdUnits) {
        String keywords = null;
        // A null or empty array, or a null first element, stores null, which removes the key;
        // getMopubAdUnitsKeywords then returns its default text.
        if (moPubAdUnits != null && moPubAdUnits.length > 0 && moPubAdUnits[0] != null) {
            keywords = moPubAdUnits[0].getKeywords();
        }

        prefs.edit().putString(MOPUB_UNITS_KEYWORDS, keywords).apply();
    }

    public String getMopubAdUnitsKeywords() {
        return prefs.getString(MOPUB_UNITS_KEYWORDS, "null");
    }

    public OAuthApi.Grant getGrant() {
        String json = prefs.getString(OAUTH_GRANT, null);
        if (json != null) {
            return Lanravo.GSON.fromJson(json, OAuthApi.Grant.class);
        }
        return null;
    }

    @SuppressLint("CommitPrefEdits")
    synchronized public void clearPrefsExceptGrantInfo() {
        // An absent grant is read as an empty string. Written back below, it makes getGrant hand
        // an empty string to Gson, which returns null.
        String grant = prefs.getString(OAUTH_GRANT, "");
        long grantTime = prefs.getLong(LanravoPreferences.GRANT_TIMESTAMP, 0);
        clearPrefs();
        // commit writes synchronously, so the grant is on disk before this method returns. The
        // method is also synchronized on the instance.
        prefs.edit()
                .putString(OAUTH_GRANT, grant)
                .putLong(GRANT_TIMESTAMP, grantTime)
                .commit();
    }

    @SuppressLint("CommitPrefEdits")
    public void setSetting(String key, String value) {
        // Writes a top-level prefs key synchronously with commit. It does not touch the SETTINGS
        // map that getSettings reads.
        prefs.edit().putString(key, value).commit();
    }

    /**
     * Reads that same top-level key, with an empty string when absent. This is separate from
     * getSetting(GameSetting), which reads the settings map.
     */
    public String getSetting(String key) {
        return prefs.getString(key, "");
    }

    private static final String IS_TUTORIAL_VIEWED = "is_tutorial_viewed";
    public boolean isGameTutorialViewed() {
        return prefs.getBoolean(IS_TUTORIAL_VIEWED, false);
    }

    public boolean isTournamentTutorialViewed(String tournamentTutorialKey) {
        // Each tournament flag's key is IS_TUTORIAL_VIEWED followed by the tournament key, so an
        // empty tournament key shares its entry with the game tutorial flag.
        return prefs.getBoolean(IS_TUTORIAL_VIEWED +tournamentTutorialKey, false);
    }

    public void setTournamentTutorialViewed(String tournamentTutorialKey, boolean set) {
        prefs.edit().putBoolean(IS_TUTORIAL_VIEWED +tournamentTutorialKey, set).apply();
    }

    public void setGameTutorialViewed(boolean isTutorialViewed) {
        prefs.edit().putBoolean(IS_TUTORIAL_VIEWED, isTutorialViewed).apply();
    }

    public boolean isVirtualCurrencyOnly() {
        // When the setting is absent, the value kept under its own key by clearPrefs is used.
        // Otherwise false when it is anything other than "true".
        String value = getSettings().get(VIRTUAL_CURRENCY_ONLY);
        if (value == null) {
            return prefs.getBoolean(VIRTUAL_CURRENCY_ONLY, false);
        }
        return Boolean.valueOf(value);
    }


    /** Deposit Funds Screen */
    static final String REQUIRE_SAVE_ACCOUNT = "needsDepositInfoSKZ";

    /**
     * Defaults to false until setShouldForceSaveAccount stores a value; clearPrefs resets it to
     * absent.
     */
    public boolean shouldForceSaveAccount() {
        return prefs.getBoolean(REQUIRE_SAVE_ACCOUNT, false);
    }

    static final String ON_SAVE_ACCOUNT_SCREEN = "onSaveAccountScreenSKZ";

    public boolean onSaveAccountScreen() {
        return prefs.getBoolean(ON_SAVE_ACCOUNT_SCREEN, false);
    }

    public void setShouldForceSaveAccount(boolean shouldForceSaveAccount) {
        prefs.edit().putBoolean(REQUIRE_SAVE_ACCOUNT, shouldForceSaveAccount).apply();
    }
}
