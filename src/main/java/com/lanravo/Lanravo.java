package com.lanravo;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lanravo.activity.HomeActivity;
import com.lanravo.activity.NoNetworkActivity;
import com.lanravo.activity.RootedDeviceDetected;
import com.lanravo.activity.WelcomeActivity;
import com.lanravo.api.ApiClient;
import com.lanravo.api.UserApi;
import com.lanravo.context.LanravoContext;
import com.lanravo.db.LanravoDBHelper;
import com.lanravo.model.Heartbeat;
import com.lanravo.model.Match;
import com.lanravo.model.MatchInfo;
import com.lanravo.model.Player;
import com.lanravo.model.Tournament;
import com.lanravo.model.User;
import com.lanravo.push.PushRegistrationService;
import com.lanravo.push.local.LocalNotificationReceiver;
import com.lanravo.push.local.LocalNotificationService;
import com.lanravo.sync.YojimboSyncBridge;
import com.lanravo.tracking.CognitoTrackManager;
import com.lanravo.tracking.TrackManager;
import com.lanravo.util.AppUtils;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.DateUtils;
import com.lanravo.util.GameSetting;
import com.lanravo.util.NetworkStateListener;
import com.lanravo.util.ReplayUtil;
import com.lanravo.util.ReportScoreUtils;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LanravoRandom;
import com.lanravo.util.LanravoRandomUtils;
import com.lanravo.util.LanravoUserPreferences;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * This class contains a collection of useful static methods for working with the Lanravo SDK.
 */
public class Lanravo {

    // Private constants.
    private final static String METADATA_SERVER_URL = ".server_url";

    // Public constants.
    public static final Gson GSON = new GsonBuilder().setFieldNamingPolicy(
            FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();

    // Tag for Logs
    public static final String TAG = "LANRAVO";

    // Constant used in onActivityResult
    public static final int START_LANRAVO_CODE = 2455;

    /**
     * Public and static, so any caller can read or reset it. Only launch sets it here, and nothing
     * in this file clears it.
     */
    public static boolean mIsLanravoActivityInForeground = false;

    static {
        // Register all the classes that should be persisted in the DB here
        LanravoDBHelper.register(Match.class,
                Player.class);
    }

    /**
     * Cleared by finalizeMatch together with the current match and the heartbeat state.
     */
    private static boolean calledStartMatch;
    /**
     * Cached by getMatchInfo and dropped after abortMatch and reportScore, so the next match
     * builds fresh info.
     */
    private static MatchInfo mMatchInfo;

    /**
     * Built lazily on the first heartbeat of a match and reset to null by finalizeMatch, so each
     * match rereads its settings.
     */
    private static HeartbeatPreferences heartbeatPreferences;

    public static final String SKZ_PUBLISHER_ANALYTICS_EVENT = "PUBLISHER_METADATA";

    /**
     * Not meant to be instantiated.
     */
    Lanravo() {
        // Throws even from this package-private constructor, so no instance can exist.
        throw new RuntimeException("Lanravo is intended to be used statically");
    }

    /**
     * Launches the Lanravo UI on top of the parent activity.
     *
     * @param activity The parent activity.
     */
    public static void launch(final Activity activity) {

        // Initialize user preferences
        LanravoPreferences.instance(activity.getApplicationContext());
        // Both preference singletons are created from the application context here, before the
        // UI-thread work or any later no-argument instance() call that relies on them.
        LanravoUserPreferences.instance(activity.getApplicationContext());

        // Set the flag signaling that the activity is in foreground
        mIsLanravoActivityInForeground = true;

        // Started before the screen switch so tracking is ready once the Lanravo screens open.
        TrackManager.initTracker(activity.getApplicationContext());


        // All intent and activity work runs on the UI thread, because callers such as game engines
        // may call launch from another thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Clears any pending local alarm for an unfinished game, since the player is now
                // back in Lanravo.
                cancelUnfinishedGameNotification(activity);
                // Check to see if the network is available
                if (!NetworkStateListener.isNetworkConnected(activity.getApplicationContext())) {
                    // If it isn't, then show the NoNetworkActivity screen, and queue this
                    // launch to be executed on network availability changes.
                    Intent intent = new Intent(activity, NoNetworkActivity.class);
                    // The retry is carried as a binder inside a bundle, so the no-network screen
                    // gets a live callback rather than a serialized copy.
                    Bundle bundle = new Bundle();

                    // Recursively store a reference to this call, so that when the network comes
                    // back online, we can make another attempt to relaunch lanravo.
                    bundle.putBinder("RelaunchLanravo",
                            new NetworkStateListener.NetworkStateRunnable() {
                                @Override
                                public void run() {
                                    // Retries the whole launch, so every check runs again once the
                                    // network is back.
                                    launch(activity);
                                }
                            });

                    intent.putExtra("RelaunchLanravo", bundle);
                    activity.startActivity(intent);

                } else {

                    // Environment and app-version checks run only when the variable check found no
                    // errors; otherwise the errors go to the welcome screen.
                    ArrayList<String> startupErrorMessagesList = AppUtils.checkVariables(activity);
                    boolean emulator = AppUtils.isEmulator();
                    if (startupErrorMessagesList.size() == 0) {
                        AppUtils.checkEnvironment(activity);
                        AppUtils.checkAppCodeVersion(activity);
                    }

                    // Screen choice goes by priority: the home screen by default, the welcome
                    // screen for first-time or ungranted users, and the root screen last,
                    // overriding both.
                    Class<?> lanravoClass = HomeActivity.class;
                    LanravoPreferences prefs = LanravoPreferences.instance(activity);
                    LanravoUserPreferences userPrefs = LanravoUserPreferences.instance(activity);

                    // Abort the match if any pending match report errors
                    ReportScoreUtils.abortPendingMatch(activity);

                    // Show the welcome view if they haven't seen the FTUE and this is the first
                    // launch, or if they haven't granted the SDK permissions.
                    if ((!userPrefs.hasSeenFTUE() && userPrefs.isFirstLaunch())
                            || (prefs.getGrant() == null)) {
                        lanravoClass = WelcomeActivity.class;
                    }

                    // On a rooted device this screen replaces whatever was chosen above.
                    if (Lanravo.isDeviceRooted()) {
                        Log.w("Root", "Show root activity");
                        lanravoClass = RootedDeviceDetected.class;
                    }

                    // Update last known preferences
                    prefs.setLastKnownServerUrl(prefs.getServerUrl());
                    // Records the server, game and SDK version used for this launch, so a later
                    // launch can compare against them.
                    prefs.setLastKnownGameId(prefs.getGameId());
                    prefs.setLastKnownVersionCode(BuildConfig.VERSION_NAME);

                    // Startup errors and the emulator flag go along as extras, so the welcome
                    // screen can show them.
                    Intent intent = new Intent(activity, lanravoClass);
                    // Start the activity and wait for the result
                    if (startupErrorMessagesList.size() > 0)
                        intent.putStringArrayListExtra(WelcomeActivity.STARTUP_ERRORS,
                                startupErrorMessagesList);
                    if (emulator)
                        intent.putExtra(WelcomeActivity.EMULATOR_ERROR, "Emulated");
                    // START_LANRAVO_CODE (2455) lets the host activity recognize this result in
                    // onActivityResult.
                    activity.startActivityForResult(intent, START_LANRAVO_CODE);
                    activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                }
            }
        });

        // Runs right after posting the runnable, on the caller's thread, so it may run before the
        // screen change happens.
        int screenOrientation = activity.getResources().getConfiguration().orientation;
        LanravoPreferences.instance().sendPreviousOrientation(screenOrientation);
    }

    /**
     * Method that will abort the current match and return to the Lanravo home activity.
     *
     * @param activity The parent activity.
     */
    public static void abortMatch(final Activity activity) {
        // Check if this tournament is synchronous and incomplete.
        // If it is we need to delay the abort until sync is complete.
        if (isSyncTournamentPending()) {
            // Defers the abort until sync completes. The runnable calls abortMatch again, and that
            // call then finds no pending sync.
            YojimboSyncBridge.handleMatchCompleted(new Runnable() {
                @Override
                public void run() {
                    abortMatch(activity);
                }
            });
            // Returning here skips all cleanup below. That cleanup happens in the deferred call.
            return;
        } else {
            // Reached only when no sync is pending, so the sync client is shut down only once the
            // match is really over.
            handleSyncShutdown();
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cancelUnfinishedGameNotification(activity);
                ReplayUtil.stopReplay();
                // Sends the match being aborted to the home screen. It must be read here, before
                // finalizeMatch clears it a few lines below.
                Intent intent = new Intent(activity, HomeActivity.class);
                intent.putExtra(HomeActivity.PLOW_TYPE, HomeActivity.CANCEL_MATCH);
                intent.putExtra(HomeActivity.PLOW_MATCH, LanravoContext.getCurrentMatch());
                activity.startActivityForResult(intent, START_LANRAVO_CODE);
                activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

                // For Unity games finalizeMatch is not called here, so the current match stays set
                // after this runnable.
                if (!LanravoPreferences.instance(activity).isUnity())
                    finalizeMatch();
            }
        });

        int screenOrientation = activity.getResources().getConfiguration().orientation;
        LanravoPreferences.instance().sendPreviousOrientation(screenOrientation);

        // Clear any errors caught while reporting scores
        ReportScoreUtils.clearPendingMatch();
        // Dropped so the next getMatchInfo builds from the next match.
        mMatchInfo = null;
    }

    /**
     * Cancels an alarm only if the PendingIntent matches the one scheduled: the same receiver
     * intent and request code LocalNotificationService.LOCAL_ALARM.
     */
    private static void cancelUnfinishedGameNotification(Activity activity) {
        Intent myIntent = new Intent(activity, LocalNotificationReceiver.class);
        // Flags 0 returns the existing PendingIntent if one exists, or creates one, and either can
        // be passed to cancel.
        PendingIntent pendingIntent =
                PendingIntent.getBroadcast(activity, LocalNotificationService.LOCAL_ALARM, myIntent, 0);

        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Activity.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    /**
     * Method that will report the player's score and return to the Lanravo home activity.
     *
     * @param activity The parent activity.
     * @param score    A big decimal representing the player's score.
     */
    public static void reportScore(final Activity activity, final BigDecimal score) {
        // Returns silently on a null activity, since every later step needs it.
        if (activity == null) {
            return;
        }

        // Check if this tournament is synchronous and incomplete.
        // If it is we need to delay score reporting until sync is complete.
        if (isSyncTournamentPending()) {
            // Like abortMatch, the score waits until sync completes and then reports through a
            // fresh call.
            YojimboSyncBridge.handleMatchCompleted(new Runnable() {
                @Override
                public void run() {
                    reportScore(activity, score);
                }
            });
            return;
        } else {
            handleSyncShutdown();
        }
        // Check to see if the network is available
        if (!NetworkStateListener.isNetworkConnected(activity.getApplicationContext())) {
            // If it isn't, then show the NoNetworkActivity screen, and queue up this reportScore
            // method to be executed when the network becomes available again.
            Intent intent = new Intent(activity, NoNetworkActivity.class);
            Bundle bundle = new Bundle();

            // Recursively store a reference to this call, so that when the network comes back
            // online, we can make another attempt to report the score.
            bundle.putBinder("RelaunchLanravo",
                    new NetworkStateListener.NetworkStateRunnable() {
                        @Override
                        public void run() {
                            // Replays the same score object once the network returns, so the score
                            // is not lost while offline.
                            reportScore(activity, score);
                        }
                    });

            intent.putExtra("RelaunchLanravo", bundle);
            activity.startActivity(intent);

        } else {
            // If it is, then proceed.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ReplayUtil.stopReplay();
                    Intent intent = new Intent(activity, HomeActivity.class);
                    // Match is a Parcelable extra, so the receiving side needs its class loader to
                    // unpack it.
                    intent.setExtrasClassLoader(Match.class.getClassLoader());
                    intent.putExtra(HomeActivity.PLOW_TYPE, HomeActivity.SUBMIT_SCORE);
                    // The score travels as a string from BigDecimal.toString; for example 12.50 is
                    // sent as "12.50" and keeps its scale.
                    intent.putExtra(HomeActivity.SCORE, score.toString());
                    // Read before finalizeMatch below clears the current match.
                    intent.putExtra(HomeActivity.PLOW_MATCH, LanravoContext.getCurrentMatch());
                    activity.startActivityForResult(intent, START_LANRAVO_CODE);

                    if (!LanravoPreferences.instance(activity).isUnity())
                        finalizeMatch();
                    cancelUnfinishedGameNotification(activity);
                    activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                }
            });
        }

        // Runs on every call except a deferred one, including the offline path, so pending report
        // errors are cleared even when the score is queued for retry.
        int screenOrientation = activity.getResources().getConfiguration().orientation;
        LanravoPreferences.instance().sendPreviousOrientation(screenOrientation);

        // Clear any errors caught while reporting scores
        ReportScoreUtils.clearPendingMatch();
        mMatchInfo = null;
    }

    /**
     * True only for a synchronous tournament whose sync has not finished; a null tournament counts
     * as not pending.
     */
    private static boolean isSyncTournamentPending() {
        Tournament currentTournament = LanravoContext.getCurrentTournament();
        return currentTournament != null && currentTournament.isSynchronous() &&
                !currentTournament.isSyncCompleted();
    }

    /**
     * Disconnects only for synchronous tournaments; other tournaments never open a sync client.
     */
    private static void handleSyncShutdown() {
        Tournament currentTournament = LanravoContext.getCurrentTournament();
        if (currentTournament != null && currentTournament.isSynchronous()) {
            ContraUtils.log(TAG, "d", "Lanravo received match completion. Shutting down yojimbo...");
            YojimboSyncBridge.disconnectClient();
        }
    }

    public static void setUnityGameId(Activity context, String id) {
        // Ensures the preferences singleton exists before the static setter uses it.
        LanravoPreferences.instance(context);
        LanravoPreferences.setUnityGameId(id);
    }

    public static void setUnityGameEnvironment(Activity context, String env) {
        LanravoPreferences.instance(context);
        LanravoPreferences.setUnityGameEnvironment(env);
    }

    /**
     * Use this method to find out whether the SDK considers that the user is currently in a match.
     *
     * @return true if the user is in the process of a match.
     */
    public static boolean isMatchInProgress() {
        // Relies on finalizeMatch or clearCurrentMatch to set the match back to null; until then
        // this stays true.
        return LanravoContext.getCurrentMatch() != null;
    }

    /**
     * Returns the pseudo-random number generator that has been seeded for the current context (match or practice)
     * @return Shared (seeded) instance of pseudo-random number generator for each device in the match
     */
    public static LanravoRandom getRandom() {
        // Seeded per match, so every device in the same match gets the same sequence.
        return LanravoRandomUtils.getInstance(LanravoContext.getCurrentMatch()).getRandom();
    }

    /**
     * Registers the given push token for this device.
     */
    public static void registerPushToken(Context context, String token) {
        PushRegistrationService.register(context, token);
    }

    /**
     * Heartbeat settings are read once per match. A new match picks up changed settings only after
     * finalizeMatch resets them.
     */
    private static class HeartbeatPreferences {
        boolean enabled;
        String heartbeatStatus;
        Integer heartbeatSeconds;
        long heartbeatTimestamp;

        HeartbeatPreferences(Activity activity) {
            LanravoPreferences prefs = LanravoPreferences.instance(activity);
            heartbeatStatus = prefs.getSetting(GameSetting.HEARTBEAT_STATUS);
            // "CASH" turns heartbeats on only for cash tournaments, "OFF" turns them off always,
            // and any other status turns them on.
            enabled = !"CASH".equals(heartbeatStatus) ||
                    LanravoContext.getCurrentTournament().isCash();
            enabled &= !"OFF".equals(heartbeatStatus);
            // Throws NumberFormatException if the setting is missing or not an integer.
            heartbeatSeconds = Integer.parseInt(prefs.getSetting(GameSetting.HEARTBEAT_SECONDS));
            // A timestamp of 0 makes the first heartbeat due at once.
            heartbeatTimestamp = 0;
        }

        boolean shouldSendHeartbeat(long now) {
            // Reads the static field rather than this instance, which is the same object once it
            // has been assigned. For example, with 30 seconds a heartbeat is due when 30000 ms or
            // more have passed.
            return (now - heartbeatPreferences.heartbeatTimestamp) >=
                    heartbeatPreferences.heartbeatSeconds * 1000;
        }
    }

    /**
     * Used to send heartbeat scores while the game is running, at most once per the configured
     * heartbeat interval.
     *
     * @param activity the context the API call came from.
     * @param score    the player's current score.
     */
    public static void updatePlayersCurrentScore(Activity activity, BigDecimal score) {
        // Built on first use in a match, so it needs a current tournament at that point.
        if (heartbeatPreferences == null) {
            heartbeatPreferences = new HeartbeatPreferences(activity);
        }

        // We return immediately to not send heartbeat for tournaments without heartbeat configured
        if (!heartbeatPreferences.enabled) {
            return;
        }

        // Update the current time to send heartbeat
        long now = new Date().getTime();

        // We check if it's the time to send a hearbeat
        if (heartbeatPreferences.shouldSendHeartbeat(now)) {
            // Only reached when a heartbeat is due, so calling this every frame costs little.
            ApiClient client = ApiClient.getInstance(activity);

            // User api
            UserApi userApi = client.user();

            // Heartbeat payload
            UserApi.HeartbeatScore scoreObj = new UserApi.HeartbeatScore();
            scoreObj.score = score;
            scoreObj.reportedAt = DateUtils.getPreciseUtcDatetimeAsString();

            Context applicationContext = activity.getApplicationContext();
            LanravoUserPreferences sup = LanravoUserPreferences.instance(applicationContext);

            // Needs a logged-in user and a current match that contains that user's player, or this
            // throws.
            userApi.createHeartbeatScore(
                    sup.getUser().getId(),
                    LanravoContext.getCurrentMatch().getId(),
                    LanravoContext.getCurrentMatch().getPlayerByUser(sup.getUser()).getId(),
                    scoreObj,
                    new Callback<Heartbeat>() {
                        @Override
                        public void success(Heartbeat heartbeat, Response response) {
                        }

                        @Override
                        public void failure(RetrofitError e) {
                            // Failures to send a heartbeat are ignored
                        }
                    }
            );

            // Update timestamp to be used in next invocation
            heartbeatPreferences.heartbeatTimestamp = now;
        }
    }

    /**
     * Used to get the match rules. Returns a map of key/value pairs.
     * @return
     */
    public static Map<String, String> getMatchRules() {
        // Returns a new map each call. If rule names repeat, the later rule's value wins.
        Map<String, String> map = new HashMap<>();
        // Throws if there is no current match.
        Match match = LanravoContext.getCurrentMatch();
        for (Tournament.Rule rule : match.getRules()) {
            map.put(rule.getName(), rule.getValue());
        }
        return map;
    }

    /**
     * Returns match tournament information.
     * @param activityContext the context the API call came from
     * @return the match tournament information
     */
    @Nullable
    public static MatchInfo getMatchInfo(Activity activityContext){
        // Cached until abortMatch or reportScore clears it, so later calls return the first result
        // even if the context changes.
        if(mMatchInfo == null){
            Tournament tournament = LanravoContext.getCurrentTournament();
            mMatchInfo = new MatchInfo(tournament, LanravoContext.getCurrentMatch(),activityContext);
        }
        return mMatchInfo;
    }

    /**
     * Used to add custom metadata for the match in progress. The metadata is tracked as a
     * publisher analytics event. <hr/> <strong>Note</strong>: Any keys and values that are not
     * Strings will be removed from metadata. This method only adds up to 10 key:value pairs.
     *
     * @param metadata  a hash map representing a list of custom metadata
     * @param isOptional currently unused
     */
    public static void addMetadataForMatchInProgress(Map<?, ?> metadata, boolean isOptional) {
        Map<Object, Object> filteredMetadata = new HashMap<>();
        // Only HashMap instances are accepted; other Map types, and null, are dropped without any
        // event being sent.
        if (metadata != null && metadata instanceof HashMap<?, ?>) {
            for (Map.Entry<?, ?> entry : metadata.entrySet()) {
                Object key = entry.getKey();
                Object value = entry.getValue();
                // Keeps the first 10 String-to-String pairs in HashMap iteration order, which is
                // not insertion order. Pairs that are not String-to-String do not count toward the
                // 10.
                if (key instanceof String && value instanceof String && filteredMetadata.size() < 10) {
                    filteredMetadata.put(key, value);
                }
            }
            CognitoTrackManager manager = CognitoTrackManager.instance(null);
            manager.trackEvent(SKZ_PUBLISHER_ANALYTICS_EVENT, filteredMetadata, null);
        }
    }

    /**
     * Used to add custom metadata for the match in progress. The metadata is tracked as a
     * publisher analytics event. <hr/> <strong>Note</strong>: Any keys and values that are not
     * Strings will be removed from metadata. This method only adds up to 10 key:value pairs.
     *
     * @param metadata  a JSON object representing a list of custom metadata
     * @param isOptional currently unused
     */
    public static void addMetadataForUnityMatchInProgress(String metadata, boolean isOptional) throws JSONException {
        // Every JSON value is turned into a string by getString, so numbers and booleans are kept
        // here even though the map path drops non-strings.
        Map<String, String> metadataMap = new HashMap<>();
        // Throws JSONException for a null or malformed string.
        JSONObject metaData = new JSONObject(metadata);
        Iterator it = metaData.keys();
        while (it.hasNext()) {
            String key = (String) it.next();
            metadataMap.put(key, metaData.getString(key));
        }
        addMetadataForMatchInProgress(metadataMap, isOptional);
    }

    /**
     * Get the display name of the currently logged in user, or an empty string if there is none.
     * This can be used to display the username for things like a send to friend feature.
     */
    public static String currentUserDisplayName(Activity activityContext) {
        LanravoUserPreferences sup =
                LanravoUserPreferences.instance(activityContext.getApplicationContext());

        User u = sup.getUser();
        // Returns an empty string, never null, when no user is logged in.
        return (u == null) ? "" : u.getUsername();
    }

    /**
     * Returns the {@link Player} representing the current user in the match.
     *
     * @param context the context the API call came from
     * @return the player object for this user
     */
    public static Player player(Activity context) {
        // Returns null when no match is in progress, or when the match has no player for this
        // user.
        LanravoUserPreferences sup = LanravoUserPreferences.instance(context);
        User u = sup.getUser();
        Player player = null;
        if (LanravoContext.getCurrentMatch() != null)
            player = LanravoContext.getCurrentMatch().getPlayerByUser(u);
        return player;
    }


    /**
     * Returns the details of the current player.
     */
    public static LanravoPlayer getPlayerDetails(Activity activityContext){
        return new LanravoPlayer(activityContext);
    }

    /**
     * Method that retrieves an JSON string representation of the match.
     * @param activity the parent activity.
     */
    private static String getMatchInfoJsonString(Activity activity) {
        return new Gson().toJson(getMatchInfo(activity));
    }


    /**
     * Retrieves a given metadata from the application info.
     *
     * @param name     the metadata name.
     * @param activity the activity.
     * @return the metadata or null if it is not found.
     */
    private static String getMetadata(String name, Activity activity) {
        // Returns null when the package is not found, when there is no metadata bundle, or when
        // the key is absent. Other values go through String.valueOf.
        try {
            String appPackageName = activity.getPackageName();
            ApplicationInfo ai = activity.getPackageManager()
                    .getApplicationInfo(appPackageName, PackageManager.GET_META_DATA);
            if (ai.metaData != null) {
                Object metaDataValue = ai.metaData.get(name);
                return metaDataValue == null? null : String.valueOf(metaDataValue);
            }
        } catch (PackageManager.NameNotFoundException e) {
            ContraUtils.log(
                    "Lanravo", "e", e, "Could not get metadata with name " + name);
        }
        return null;
    }

    /**
     * Gets the server url stored in the preferences, or the production or sandbox url depending
     * on the application metadata.
     *
     * @param activity the current activity.
     * @return the current server url.
     */
    private static String getServerUrl(Activity activity) {
        LanravoPreferences prefs = LanravoPreferences.instance(activity);
        String serverUrl = prefs.getServerUrl();
        // A stored URL wins; otherwise the lanravo_production metadata chooses between production
        // and sandbox, and a missing value means sandbox.
        if (serverUrl == null || "".equals(serverUrl)) {
            return Boolean.parseBoolean(getMetadata("lanravo_production", activity)) ? "https://ts.lanravo.com" :
                    "https://sandbox.lanravo.com";
        } else {
            return serverUrl;
        }
    }

    private static boolean shouldBlockDevice(Activity activity) {
        // True only when the resolved URL is exactly the production URL.
        return getServerUrl(activity).equals("https://ts.lanravo.com");
    }

    /**
     * Responsible for refreshing the state on current match and pausing the heartbeat
     */
    private static void finalizeMatch() {
        // Clears the match before the flags so that isMatchInProgress turns false, and resets
        // heartbeat state for the next match.
        LanravoContext.clearCurrentMatch();
        calledStartMatch = false;
        heartbeatPreferences = null;
    }


    /**
     * Each root check runs twice: once for the log line and once for the result.
     */
    private static boolean isDeviceRooted() {
        Log.w("Root", "isEmulator " + AppUtils.isEmulator()
                + " root1: " + Lanravo.checkRootMethod1()
                + " root2: " + Lanravo.checkRootMethod2()
                + " root 3 " + Lanravo.checkRootMethod3());
        // Emulators are never treated as rooted; otherwise any one check is enough.
        return !AppUtils.isEmulator() &&
                (checkRootMethod1() ||
                        checkRootMethod2() ||
                        checkRootMethod3());
    }

    private static boolean checkRootMethod1() {
        String tags = Build.TAGS;
        Log.w("Root", "Build Tags: " + tags);
        // test-keys in the build tags marks a build signed with test keys.
        return tags != null && tags.contains("test-keys");
    }

    private static boolean checkRootMethod2() {
        String[] paths = {"/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su", "/data/local/xbin/su",
                "/data/local/bin/su", "/system/sd/xbin/su",
                "/system/bin/failsafe/su", "/data/local/su", "/su/bin/su"};
        // Stops at the first path that exists.
        for (String path : paths) {
            if (new File(path).exists()) {
                Log.w("Root", "checkRootMethod2 failed: " + path);
                return true;
            }
        }
        return false;
    }

    private static boolean checkRootMethod3() {
        Process process = null;
        try {
            // A line of output from which means su was found on the PATH. Any failure, including a
            // missing which binary, counts as not rooted.
            process = Runtime.getRuntime().exec(new String[]{"/system/xbin/which", "su"});
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            if (in.readLine() != null)
                return true;
            else
                return false;
        } catch (Throwable t) {
            return false;
        } finally {
            // The process is destroyed on every path so it is not left running.
            if (process != null)
                process.destroy();
        }
    }

    /**
     * Returns the version of the SDK
     */
    public static String SDKVersionShort() {
        return BuildConfig.VERSION_NAME;
    }
}
