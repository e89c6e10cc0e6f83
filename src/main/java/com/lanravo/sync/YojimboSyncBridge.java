/*
 * Connects this device to a native match-sync client through JNI and relays that client's
 * callbacks to whichever LanravoSync delegate the game has registered. connectClient resets the
 * per-match flags, resolves the local player id and starts the native connection on its own
 * thread. The native side then drives the delegate methods here, and startMatch dismisses the
 * connecting dialog and launches the game at most once per connection. Callbacks that arrive
 * before a delegate exists, or while the game activity is paused, are wrapped as Callables in
 * mDataQueue and replayed in order by processQueuedData, which registerSyncDelegate and
 * onActivityResumed trigger. Match end goes through handleMatchCompleted, which arms a one-minute
 * disconnect timer that onMatchCompleted(boolean) cancels.
 */
package com.lanravo.sync;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;

import com.lanravo.Lanravo;
import com.lanravo.LanravoSync;
import com.lanravo.UnitySyncDataWrapper;
import com.lanravo.activity.HomeActivity;
import com.lanravo.context.LanravoContext;
import com.lanravo.fragment.dialog.ProgressModalDialog;
import com.lanravo.model.Match;
import com.lanravo.model.Player;
import com.lanravo.model.Tournament;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.GameActivityDelegate;
import com.lanravo.util.GameUtils;
import com.lanravo.util.LanravoPreferences;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Bridges the native sync client to the game's LanravoSync delegate. All match state is static, so
 * only one sync match can run per process; connectClient resets the per-match flags.
 */
public class YojimboSyncBridge implements LanravoSync.SyncDelegate {

    static {
        // Loads the native library once, when the class is initialized; every native method at the
        // bottom binds to it, so a missing library makes class initialization fail rather than a
        // later call.
        System.loadLibrary("lanravo_yojimbo_jni");
    }

    private static final String TAG = "YOJIMBO_SYNC_BRIDGE";
    private static final String CONNECTING = "Connecting...";
    private static final String ILLEGAL_ARGUMENT_EXCEPTION = "IllegalArgumentException";
    private static final String LANRAVO = "lanravo";
    private static final String PREGAME_LOG = "Game Not Yet Registered: ";
    private static final String MAX_DISCONNECT_TIME_ATTRIBUTE_KEY = "sync_max_disconnection_millis";
    private static final String PREGAME_DISCONNECT_TIME_ATTRIBUTE_KEY = "sync.versus.pregameAbortTimeout.millis";
    private static final String MAX_DATA_LENGTH_ATTRIBUTE_KEY = "sync_max_message_size";
    private static final String ANALYTICS_INTERVAL_ATTRIBUTE_KEY = "sync_device_to_device_message_interval_millis";
    /**
     * Each limit reads a client property and falls back to a built-in default when the lookup
     * returns -1; for example, an unset sync_max_disconnection_millis gives 30000 ms. The values
     * are read once at class initialization, so later property changes are not seen by this class.
     */
    private static final int MAX_DISCONNECT_TIME =
            LanravoPreferences.getIntClientProperty(MAX_DISCONNECT_TIME_ATTRIBUTE_KEY) != -1 ?
                    LanravoPreferences.getIntClientProperty(MAX_DISCONNECT_TIME_ATTRIBUTE_KEY) : 30000;
    private static final int PREGAME_DISCONNECT_TIME =
            LanravoPreferences.getIntClientProperty(PREGAME_DISCONNECT_TIME_ATTRIBUTE_KEY) != -1 ?
                    LanravoPreferences.getIntClientProperty(PREGAME_DISCONNECT_TIME_ATTRIBUTE_KEY) : 15000;
    private static final int ANALYTICS_DELAY_MILLIS =
            LanravoPreferences.getIntClientProperty(ANALYTICS_INTERVAL_ATTRIBUTE_KEY) != -1 ?
                    LanravoPreferences.getIntClientProperty(ANALYTICS_INTERVAL_ATTRIBUTE_KEY) : 1000;
    /**
     * Caps outgoing payloads in sendData, with a default of 2048 bytes.
     */
    private static final int MAX_DATA_LENGTH =
            LanravoPreferences.getIntClientProperty(MAX_DATA_LENGTH_ATTRIBUTE_KEY) != -1 ?
                    LanravoPreferences.getIntClientProperty(MAX_DATA_LENGTH_ATTRIBUTE_KEY) : 2048;

    private static final String JNI_BRIDGE_ANALYTICS_MESSAGE = "jniBridgeAnalyticsMessage";
    private static final String SHOULD_FORWARD_MESSAGE = "shouldForwardMessage";
    private static final String ON_OPPONENT_HAS_LOST_CONNECTION = "onOpponentHasLostConnection";
    private static final String ON_OPPONENT_HAS_RECONNECTED = "onOpponentHasReconnected";
    private static final String ON_OPPONENT_HAS_LEFT_MATCH = "onOpponentHasLeftMatch";
    private static final String ON_CURRENT_PLAYER_HAS_LOST_CONNECTION = "on_current_player_has_lost_connection";
    private static final String ON_CURRENT_PLAYER_HAS_RECONNECTED = "on_current_player_has_reconnected";
    private static final String ON_CURRENT_PLAYER_HAS_LEFT_MATCH = "onCurrentPlayerHasLeftMatch";
    private static final String ON_DID_RECEIVE_DATA = "onDidReceiveData";
    private static final String ON_MATCH_COMPLETED = "onMatchCompleted";


    /**
     * Set by handleMatchCompleted so that a later onActivityPaused no longer pauses the native
     * side.
     */
    private static boolean mHasSentMatchCompleted;
    /**
     * While true, current-player callbacks are queued instead of delivered, and onActivityResumed
     * replays them.
     */
    private static boolean mIsGameActivityPaused;
    /**
     * Keeps startMatch to one run per connection, and decides whether a left-match event with no
     * delegate aborts the match (before start) or is queued (after start).
     */
    private static boolean mDidStartMatch;
    private static boolean mIsJNIBridgeAnalyticsEnabled;
    private static boolean mIsInternalAnalyticsEnabled;
    private static boolean mIsClientAPIAnalyticsEnabled;
    /**
     * Numeric form of this device's player id in the match, or -1 when it could not be parsed;
     * handlePregameAbort also uses it to read the remaining reconnect time.
     */
    private static long mPlayerId;

    /**
     * Main-looper handler created on first use by startAnalytics or handleMatchCompleted; it
     * carries both the repeating analytics runnable and the shutdown timer.
     */
    private static Handler mHandler;
    /**
     * Supplied by handleMatchCompleted, then run once and cleared by onMatchCompleted(true).
     */
    private static Runnable mReportScoreRunnable;
    /**
     * A concurrent queue because entries are added from callback threads and from the main-thread
     * runnable in handleUnityDidReceiveData, and are drained by processQueuedData.
     */
    private static Queue<Callable> mDataQueue = new ConcurrentLinkedQueue<>();

    public static void connectClient(final Match match, final Tournament tournament) {
        mDidStartMatch = false;
        mHasSentMatchCompleted = false;
        mIsGameActivityPaused = false;

        // The home activity must be available: its fragment manager is used for the progress
        // dialog without a null check.
        Context context = HomeActivity.getHomeActivity();
        LanravoPreferences prefs = LanravoPreferences.instance(context);
        // Native logging and the analytics flags are set before connect_client is called, so they
        // are in place from the first connection attempt.
        set_yojimbo_logging_enabled(prefs.getYojimboLoggingStatus());
        setAnalyticsStatus();

        // Show the progress modal while connecting...
        FragmentManager fragmentManager = HomeActivity.getHomeActivity().getSupportFragmentManager();
        ProgressModalDialog.show(CONNECTING, fragmentManager);

        // getPlayerId returns null when no match player has the device's user id.
        // Long.parseLong(null) throws NumberFormatException, so getLongPlayerId yields -1 and the
        // match is aborted before any native connection is made.
        final String playerId = getPlayerId(match);
        mPlayerId = getLongPlayerId(playerId);
        if (mPlayerId == -1) {
            handlePregameAbort(true);
        } else {
            // Drops callbacks left over from an earlier match so they cannot replay into this one.
            if (mDataQueue != null) {
                mDataQueue.clear();
            }

            String connectToken = match.getConnectToken();
            // An empty token is passed to native as null, so both "" and null reach connect_client
            // as null.
            connectToken = ((connectToken == null) || connectToken.equals("")) ? null : connectToken;

            String localSyncServerUrl = prefs.getLocalSyncServerUrl();
            // The local server URL is used only when the preference is on and the URL is not
            // empty; otherwise null is passed.
            final String serverUrl = ((prefs.useLocalSyncServer() && !"".equals(localSyncServerUrl))) ? localSyncServerUrl : null;

            final String finalConnectToken = connectToken;
            
            // connect_client runs on a new thread, not the caller's. Looper.prepare gives that
            // thread a message queue, so Handler objects can be created on it.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Looper.prepare();
                    // On a false return, handlePregameAbort(true) runs on this background thread:
                    // it aborts the match, disconnects and dismisses the connecting dialog.
                    if (!YojimboSyncBridge.connect_client(finalConnectToken, match.getMatchmakerMatchId(), playerId, tournament.getMaxPlayers(),
                            PREGAME_DISCONNECT_TIME, MAX_DISCONNECT_TIME, serverUrl)) {
                        contraUtilsLog(TAG, "e", "connect_client failed");
                        handlePregameAbort(true);
                    }
                }
            }).start();
        }
    }

    private static void setAnalyticsStatus() {
        mIsInternalAnalyticsEnabled = false;
        mIsClientAPIAnalyticsEnabled = false;

        int analyticsStatus = LanravoPreferences.instance().getSyncAnalyticsStatus();
        // STATUS_ALL turns on all three flags, each single status turns on only its own flag, and
        // any other value turns on none.
        if (analyticsStatus == LanravoPreferences.SYNC_ANALYTICS_STATUS_ALL) {
            mIsInternalAnalyticsEnabled = true;
            mIsClientAPIAnalyticsEnabled = true;
            mIsJNIBridgeAnalyticsEnabled = true;
        } else {
            switch (analyticsStatus) {
                case LanravoPreferences.SYNC_ANALYTICS_STATUS_CLIENT_API:
                    mIsClientAPIAnalyticsEnabled = true;
                    break;
                case LanravoPreferences.SYNC_ANALYTICS_STATUS_INTERNAL:
                    mIsInternalAnalyticsEnabled = true;
                    break;
                case LanravoPreferences.SYNC_ANALYTICS_STATUS_JNI_BRIDGE:
                    mIsJNIBridgeAnalyticsEnabled = true;
                    break;
            }
        }
    }

    /**
     * Returns the id of the first match player whose user id equals the device's current user. It
     * returns null for a null match, an empty player list, or no such player.
     */
    private static String getPlayerId(Match match) {
        if (match == null || match.getPlayers() == null || (match.getPlayers().size() < 1)) {
            return null;
        }

        String devicePlayerUserId = LanravoPreferences.instance().getCurrentUserId();
        for (Player player : match.getPlayers()) {
            if (player.getUserId() != null && player.getUserId().equals(devicePlayerUserId)) {
                return player.getId();
            }
        }

        return null;
    }

    /**
     * Marks the tournament's sync as completed before anything else. If the home activity is gone,
     * only that step runs: there is no report, no disconnect and no dialog dismissal.
     */
    private static void handlePregameAbort(boolean forceAbort) {
        setSyncCompleted();

        HomeActivity activity = HomeActivity.getHomeActivity();

        if (activity == null) return;

        // A non-forced abort is decided by this player's remaining reconnect time. If it is
        // non-zero (say 5000), the opponent is the one who timed out, so a score of 1 is reported.
        // If it is 0, the current client timed out and the match is aborted.
        if (!forceAbort && getTimeLeftForReconnection(mPlayerId) != 0) {
            contraUtilsLog("handlePregameAbort: max_disconnect reached for opponent");
            Lanravo.reportScore(activity, new BigDecimal(1));
        } else {
            contraUtilsLog("handlePregameAbort: " + (forceAbort ? "forceAbort" : "max_disconnect reached for current client"));
            Lanravo.abortMatch(activity);
        }

        // Runs on both paths after the report or abort; it also unregisters the delegate and
        // empties the queue.
        disconnectClient();

        ProgressModalDialog.dismiss(activity.getSupportFragmentManager());
    }

    /**
     * For example, "42" gives 42, while "abc" or null gives -1. connectClient treats -1 as
     * failure, so a real id of -1 would also abort.
     */
    private static long getLongPlayerId(String userId) {
        long longId;

        try {
            longId = Long.parseLong(userId);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            longId = -1;
        }

        return longId;
    }

    /**
     * Stops the native client, clears the in-progress flag, cancels the repeating analytics
     * message, unregisters the delegate and empties the queue. After this, incoming callbacks take
     * their no-delegate branches. The shutdown timer posted by handleMatchCompleted is not removed
     * here.
     */
    public static void disconnectClient() {
        disconnect_client();

        GameActivityDelegate.setIsSyncMatchInProgress(false);
        if (mHandler != null) {
            mHandler.removeCallbacks(mJNIBridgeAnalyticsRunnable);
        }
        LanravoSync.registerSyncDelegate(null, null);
        if (mDataQueue != null) {
            mDataQueue.clear();
        }
    }

    /**
     * The order matters. The completed flag is set first so that pausing no longer reaches native
     * code. onActivityResumed unpauses and flushes queued callbacks before the completion is sent.
     * The runnable is stored for onMatchCompleted(true) to run.
     */
    public static void handleMatchCompleted(Runnable runnable) {
        mHasSentMatchCompleted = true;

        onActivityResumed();

        mReportScoreRunnable = runnable;
        send_match_completed();
        stop_analytics();

        if (mHandler == null) {
            mHandler = new Handler(Looper.getMainLooper());
        }
        // 60 * 1000 = 60000 ms. onMatchCompleted(boolean) removes this runnable; if it never
        // arrives, disconnectClient runs after one minute.
        mHandler.postDelayed(mShutdownDefenseRunnable, 60 * 1000);
    }

    private static void startMatch() {
        HomeActivity activity = HomeActivity.getHomeActivity();

        // A missing home activity returns before the flag is set, so a later call can still start
        // the match. Once started, repeats are ignored until connectClient resets the flag.
        if (mDidStartMatch || activity == null) return;

        mDidStartMatch = true;

        GameActivityDelegate.setIsSyncMatchInProgress(true);

        startAnalytics();

        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        ProgressModalDialog.dismiss(fragmentManager);

        GameUtils.startGame(activity);
    }

    private static void startAnalytics() {
        // Internal plus client API gives (true, delay), client API alone gives (false, delay), and
        // internal alone gives (true, 0). With the default delay of 1000, the first case passes
        // 1000. With neither flag, native analytics are not started.
        if (mIsInternalAnalyticsEnabled && mIsClientAPIAnalyticsEnabled) {
            start_internal_thread_analytics(true, ANALYTICS_DELAY_MILLIS);
        } else if (mIsClientAPIAnalyticsEnabled) {
            start_internal_thread_analytics(false, ANALYTICS_DELAY_MILLIS);
        } else if (mIsInternalAnalyticsEnabled) {
            start_internal_thread_analytics(true, 0);
        }

        if (mIsJNIBridgeAnalyticsEnabled) {
            if (mHandler == null) {
                mHandler = new Handler(Looper.getMainLooper());
            }
            // Removing before posting keeps a single repeating chain, so calling startAnalytics
            // again does not double the message rate.
            mHandler.removeCallbacks(mJNIBridgeAnalyticsRunnable);
            mHandler.post(mJNIBridgeAnalyticsRunnable);
        }
    }

    /**
     * Reposts itself on the main handler until disconnectClient removes these callbacks.
     */
    private static Runnable mJNIBridgeAnalyticsRunnable = new Runnable() {
        @Override
        public void run() {
            sendJNIBridgeMessage(true);

            // Resend the JNI Bridge Analytics Message every ANALYTICS_DELAY_MILLIS
            mHandler.postDelayed(this, ANALYTICS_DELAY_MILLIS);
        }
    };

    public static void onActivityPaused() {
        // Ignored before the match starts and after completion has been sent. Otherwise the native
        // side is told, and the flag makes current-player callbacks queue.
        if (!mDidStartMatch || mHasSentMatchCompleted) return;

        mIsGameActivityPaused = true;
        set_game_activity_paused(true);
    }

    public static void onActivityResumed() {
        if (!mDidStartMatch) return;

        // The pause is cleared before the queue is replayed, so replayed current-player events are
        // not queued again by the delegate path.
        mIsGameActivityPaused = false;
        set_game_activity_paused(false);

        processQueuedData();
    }

    private static void contraUtilsLog(String message) {
        ContraUtils.log(TAG, "d", message);
    }

    private static void contraUtilsLog(String tag, String level, String message) {
        ContraUtils.log(tag, level, message);
    }

    private static void contraUtilsLog(String tag, String level, int WHAT, String message) {
        String exception = "";
        // Only WHAT equal to 5 gets the ILLEGAL_ARGUMENT_EXCEPTION text in the Throwable; every
        // other value passes a Throwable with an empty message.
        if (WHAT == 5) {
            exception = ILLEGAL_ARGUMENT_EXCEPTION;
        }
        ContraUtils.log(tag, level, new Throwable(exception), message);
    }

    public static boolean isMatchCompleted() {
        return is_match_completed();
    }

    public static void sendData(@NonNull final byte[] data) {
        // A payload of exactly MAX_DATA_LENGTH passes. With the 2048 default, 2049 bytes throws
        // before reaching native code. Internal analytics messages go through the same check.
        if (data.length > MAX_DATA_LENGTH) {
            throw new IllegalArgumentException("LanravoException: sendData failed: " +
                    "passed data exceeded MAX_DATA_LENGTH (" + MAX_DATA_LENGTH + ")");
        }

        send_game_data(data, data.length);
    }

    public static int getConnectedPlayerCount() {
        return get_connected_player_count();
    }


    public static long getCurrentPlayerId() {
        // Returns the value parsed in connectClient, -1 after a failed parse, without calling
        // native code.
        return mPlayerId;
    }

    public static double getServerTime() {
        return get_server_time();
    }

    public static long getTimeLeftForReconnection(long playerId) {
        // handlePregameAbort reads a result of 0 as this player having no reconnect time left.
        return get_remaining_reconnect_time(playerId);
    }

    //***************************LANRAVO SYNC DELEGATE METHODS***************************
    @Override
    public void onOpponentHasLostConnection(final long playerId) {
        // Callbacks lock on LanravoSync.class so the delegate null-check and the call see the same
        // registration state.
        synchronized (LanravoSync.class) {
            // Before registration, connection-loss and reconnect events are logged and dropped,
            // not queued, unlike left-match and data events.
            if (LanravoSync.getDelegate() == null) {
                contraUtilsLog(PREGAME_LOG + "onOpponentHasLostConnection dropped");
                return;
            }

            LanravoSync.getDelegate().onOpponentHasLostConnection(playerId);
        }
    }

    @Override
    public void onOpponentHasReconnected(final long playerId) {
        synchronized (LanravoSync.class) {
            if (LanravoSync.getDelegate() == null) {
                contraUtilsLog(PREGAME_LOG + "onOpponentHasReconnected dropped");
                return;
            }

            LanravoSync.getDelegate().onOpponentHasReconnected(playerId);
        }
    }

    @Override
    public void onOpponentHasLeftMatch(final long playerId) {
        // Runs outside the lock and whatever the delegate state is.
        setSyncCompleted();

        synchronized (LanravoSync.class) {
            // Before the match starts, a missing delegate is handled as a non-forced pregame
            // abort. After start, the event is queued with the id boxed as a Long, which the
            // instanceof check in callSyncDelegateMethod expects.
            if (LanravoSync.getDelegate() == null && !mDidStartMatch) {
                handlePregameAbort(false);
                return;
            } else if (LanravoSync.getDelegate() == null) {
                addCallableToQueue(ON_OPPONENT_HAS_LEFT_MATCH, playerId);
                return;
            }

            LanravoSync.getDelegate().onOpponentHasLeftMatch(playerId);
        }
    }

    @Override
    public void onCurrentPlayerHasLostConnection() {
        synchronized (LanravoSync.class) {
            if (LanravoSync.getDelegate() == null) {
                contraUtilsLog(PREGAME_LOG + "onCurrentPlayerHasLostConnection dropped");
                return;
            }

            // While the game activity is paused, the event waits in the queue until
            // onActivityResumed replays it.
            if (mIsGameActivityPaused) {
                addCallableToQueue(ON_CURRENT_PLAYER_HAS_LOST_CONNECTION);
                return;
            }

            LanravoSync.getDelegate().onCurrentPlayerHasLostConnection();
        }
    }

    @Override
    public void onCurrentPlayerHasReconnected() {
        synchronized (LanravoSync.class) {
            if (LanravoSync.getDelegate() == null) {
                contraUtilsLog(PREGAME_LOG + "onCurrentPlayerHasReconnected dropped");
                return;
            }

            if (mIsGameActivityPaused) {
                addCallableToQueue(ON_CURRENT_PLAYER_HAS_RECONNECTED);
                return;
            }

            LanravoSync.getDelegate().onCurrentPlayerHasReconnected();
        }
    }

    @Override
    public void onCurrentPlayerHasLeftMatch() {
        setSyncCompleted();

        synchronized (LanravoSync.class) {
            // Same pregame-abort rule as onOpponentHasLeftMatch; after start, either a missing
            // delegate or a paused activity queues the event.
            if (LanravoSync.getDelegate() == null && !mDidStartMatch) {
                handlePregameAbort(false);
                return;
            }

            if (LanravoSync.getDelegate() == null || mIsGameActivityPaused) {
                addCallableToQueue(ON_CURRENT_PLAYER_HAS_LEFT_MATCH);
                return;
            }

            LanravoSync.getDelegate().onCurrentPlayerHasLeftMatch();
        }

    }

    /*
     *  Data received before the game has registered a LanravoSync.SyncDelegate is queued.
     * */
    @Override
    public void onDidReceiveData(@NonNull final byte[] data) {
        // Decoded with the platform default charset only to check for an internal lanravo: message.
        // The original bytes are what get forwarded.
        String dataString = new String(data);

        // Internal lanravo-scheme messages are consumed here and never reach the game delegate.
        if (isLanravoInternal(dataString)) {
            parseInternalOptions(dataString);
            return;
        }

        synchronized (LanravoSync.class) {
            if (LanravoSync.getDelegate() == null) {
                // The original byte array is queued, and processQueuedData replays it later.
                addCallableToQueue(ON_DID_RECEIVE_DATA, data);
                return;
            }

            // Unity delegates receive the data later on the main thread, wrapped in
            // UnitySyncDataWrapper. Other delegates receive it directly on the calling thread
            // while the lock is held.
            if (LanravoSync.getDelegate() instanceof LanravoSync.UnitySyncDelegate) {
                handleUnityDidReceiveData(data);
            } else {
                LanravoSync.getDelegate().onDidReceiveData(data);
            }
        }

    }

    /* ------------ LANRAVO INTERNAL METHODS ------------ */

    private static boolean isLanravoInternal(String dataString) {
        Uri uri = Uri.parse(dataString);

        if (uri == null) return false;

        String scheme = uri.getScheme();

        return scheme != null && scheme.equalsIgnoreCase(LANRAVO);
    }

    private static void parseInternalOptions(String dataString) {
        Uri uri = Uri.parse(dataString);

        String host = uri.getHost();
        Set<String> arguments = uri.getQueryParameterNames();

        HashMap<String, String> options = new HashMap<>();
        // A repeated query parameter keeps only its first value, because getQueryParameter returns
        // the first occurrence.
        for (String argument : arguments) {
            options.put(argument, uri.getQueryParameter(argument));
        }

        handleInternalOptions(host, options);
    }

    private static void handleInternalOptions(String host, HashMap<String, String> options) {
        // Switching on a null host throws NullPointerException, for example with lanravo:foo, which
        // has no authority part.
        switch (host) {
            case JNI_BRIDGE_ANALYTICS_MESSAGE:
                // Messages without shouldForwardMessage are ignored.
                if (!options.containsKey(SHOULD_FORWARD_MESSAGE)) return;

                // Only the text "true", in any case, forwards; any other value, such as "yes",
                // counts as false.
                boolean shouldForwardMessage = options.get(SHOULD_FORWARD_MESSAGE).equalsIgnoreCase("true");
                contraUtilsLog("LANRAVO_INTERNAL jniBridgeAnalyticsMessage: " + shouldForwardMessage);
                if (shouldForwardMessage) {
                    sendJNIBridgeMessage(false);
                }
                break;
        }
    }

    private static void sendJNIBridgeMessage(boolean shouldForward) {
        String uri = "lanravo://" + JNI_BRIDGE_ANALYTICS_MESSAGE +
                "?" + SHOULD_FORWARD_MESSAGE + "=" + shouldForward;

        YojimboSyncBridge.sendData(uri.getBytes());
    }

    /* --------------------------------------------------------------------------------------------
     *                                     Unity Sync APIs
     * --------------------------------------------------------------------------------------------*/

    // Separate wrapper for Unity
    private void handleUnityDidReceiveData(@NonNull final byte[] data) {
        // The post runs after the caller's lock is released, so the delegate is checked again
        // here, since it may have been unregistered in between.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (LanravoSync.getDelegate() == null) {
                    addCallableToQueue(ON_DID_RECEIVE_DATA, data);
                    return;
                }
                ((LanravoSync.UnitySyncDelegate) LanravoSync.getDelegate()).onDidReceiveData(new UnitySyncDataWrapper(data));
            }
        });
    }

    public void onMatchCompleted(boolean needsToCallReportScore) {
        setSyncCompleted();

        if (mHandler != null) {
            // The shutdown timer is cancelled first, because completion has now arrived from the
            // native side.
            mHandler.removeCallbacks(mShutdownDefenseRunnable);
        }

        // false forwards to the delegate through the no-argument onMatchCompleted. true runs the
        // stored report runnable once and clears it, so a repeat call does nothing.
        if (!needsToCallReportScore) {
            onMatchCompleted();
        } else {
            if (mReportScoreRunnable != null) {
                mReportScoreRunnable.run();
                mReportScoreRunnable = null;
            }
        }
    }

    private static void setSyncCompleted() {
        Tournament tournament = LanravoContext.getCurrentTournament();
        // Does nothing when there is no current tournament.
        if (tournament != null) {
            tournament.setSyncCompleted();
        }
    }

    /**
     * Posted by handleMatchCompleted; it disconnects if onMatchCompleted(boolean) has not removed
     * it within 60 seconds.
     */
    private static Runnable mShutdownDefenseRunnable = new Runnable() {
        @Override
        public void run() {
            disconnectClient();
        }
    };

    @Override
    public void onMatchCompleted() {
        synchronized (LanravoSync.class) {
            if (LanravoSync.getDelegate() == null) {
                contraUtilsLog("Game Not Yet Registered: onMatchCompleted queued");
                // Queued so the game still receives completion once it registers.
                addCallableToQueue(ON_MATCH_COMPLETED);
                return;
            }

            LanravoSync.getDelegate().onMatchCompleted();
        }
    }

    /*
     *  Queued callbacks are replayed on the delegate once it has been registered or the game
     *  activity has resumed.
     */
    private void addCallableToQueue(final String method) {
        // The method name selects the delegate call at replay time, and the delegate is read at
        // replay, not when the entry is queued.
        mDataQueue.add(new Callable() {
            @Override
            public Object call() throws Exception {
                callSyncDelegateMethod(method, null);
                return null;
            }
        });
    }

    private void addCallableToQueue(final String method, final Object data) {
        mDataQueue.add(new Callable() {
            @Override
            public Object call() throws Exception {
                callSyncDelegateMethod(method, data);
                return null;
            }
        });

    }

    private void callSyncDelegateMethod(String method, Object data) {
        // Expects a registered delegate, which processQueuedData checks before draining. Queued
        // data replays through the plain onDidReceiveData(byte[]), including data queued by the
        // Unity path.
        switch (method) {
            case ON_OPPONENT_HAS_LOST_CONNECTION:
                // Opponent events expect a Long payload; any other payload is skipped without a
                // call.
                if (data instanceof Long) {
                    LanravoSync.getDelegate().onOpponentHasLostConnection((long) data);
                }
                break;
            case ON_OPPONENT_HAS_RECONNECTED:
                if (data instanceof Long) {
                    LanravoSync.getDelegate().onOpponentHasReconnected((long) data);
                }
                break;
            case ON_OPPONENT_HAS_LEFT_MATCH:
                if (data instanceof Long) {
                    LanravoSync.getDelegate().onOpponentHasLeftMatch((long) data);
                }
                break;
            case ON_CURRENT_PLAYER_HAS_LOST_CONNECTION:
                LanravoSync.getDelegate().onCurrentPlayerHasLostConnection();
                break;
            case ON_CURRENT_PLAYER_HAS_RECONNECTED:
                LanravoSync.getDelegate().onCurrentPlayerHasReconnected();
                break;
            case ON_CURRENT_PLAYER_HAS_LEFT_MATCH:
                LanravoSync.getDelegate().onCurrentPlayerHasLeftMatch();
                break;
            case ON_DID_RECEIVE_DATA:
                // Only a byte[] payload is delivered; anything else is skipped.
                if (data instanceof byte[]) {
                    LanravoSync.getDelegate().onDidReceiveData((byte[]) data);
                }
                break;
            case ON_MATCH_COMPLETED:
                LanravoSync.getDelegate().onMatchCompleted();
                break;
        }

    }

    /***********************************SYNC DELEGATE REGISTRATION******************************************/
    public static void registerSyncDelegate(Activity activity) {
        // A null activity returns without scheduling a replay.
        if (activity == null) {
            return;
        }

        Handler handler = new Handler(Looper.getMainLooper());
        // The replay is deferred 500 ms on the main thread. If no delegate is set by then,
        // processQueuedData returns and the queue stays intact.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                processQueuedData();
            }
        }, 500);
    }

    private static void processQueuedData() {
        if (LanravoSync.getDelegate() == null) {
            return;
        }

        // Each entry is removed before it is called, so a failing entry is printed and skipped
        // instead of retried. Entries added during the drain are also processed.
        while (!mDataQueue.isEmpty()) {
            try {
                mDataQueue.remove().call();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /*****************************************C++ BRIDGE METHODS********************************************/

    private static native boolean connect_client(String connectToken, String matchmakerMatchId, String playerId,
                                                 int numExpectedPlayers, int pregameDisconnectMillis, int maxDisconnectMillis,
                                                 String serverUrl);

    private static native void disconnect_client();

    /**
     * startAnalytics passes either ANALYTICS_DELAY_MILLIS or 0 as frequency.
     */
    private static native void start_internal_thread_analytics(boolean log_yojimbo_stats, int frequency);


    private static native void stop_analytics();

    private static native boolean is_match_completed();

    private static native void send_match_completed();

    /**
     * len is always data.length, since sendData is the only caller.
     */
    private static native void send_game_data(byte[] data, int len);

    private static native int get_connected_player_count();

    private static native long get_remaining_reconnect_time(long player_id);

    private static native double get_server_time();

    private static native void set_yojimbo_logging_enabled(boolean yojimbo_logging_enabled);

    /**
     * Set from onActivityPaused and onActivityResumed, together with mIsGameActivityPaused.
     */
    private static native void set_game_activity_paused(boolean game_activity_paused);
}
