package com.lanravo;

import android.app.Activity;
import android.support.annotation.NonNull;

import com.lanravo.sync.YojimboSyncBridge;
import com.lanravo.util.ContraUtils;

/**
 * Enables real-time data syncing between matched Lanravo users.
 */
public final class LanravoSync {

    private static final String TAG = "LanravoSync";

    /**
     * Delegate interface for syncing.
     */
    public interface SyncDelegate {
        /**
         * Called when this device's user loses connection.
         */
        void onCurrentPlayerHasLostConnection();

        /**
         * Called when this device's user has reconnected.
         */
        void onCurrentPlayerHasReconnected();

        /**
         * Called when an opponent has left the match.
         * @param playerNumber - the player number of the opponent who left.
         */
        void onOpponentHasLeftMatch(long playerNumber);

        /**
         * Calls when any opponent loses connection.
         * @param playerNumber - the player number you are connected with in the match.
         */
        void onOpponentHasLostConnection(long playerNumber);

        /**
         * Called when any opponent has reconnected.
         * @param playerNumber - the player number you are connected with in the match.
         */
        void onOpponentHasReconnected(long playerNumber);

        /**
         * Sent when any user sends a data payload from {@code #sendData(byte[])}.
         * @param data The raw data the user sent
         */
        void onDidReceiveData(@NonNull byte[] data);

        /**
         * Called when the match has completed.
         */
        void onMatchCompleted();

        /**
         * Listener for when this device's current player leaves a match.
         */
        void onCurrentPlayerHasLeftMatch();
    }

    /**
     * Single process-wide delegate; each registration replaces the previous one, and null is
     * accepted and logged as "null".
     */
    private static SyncDelegate syncDelegate;

    /**
     * A synchronization delegate meant to be used by game engines integrated with Unity.
     * <p>
     * Received data is passed as a {@link UnitySyncDataWrapper} rather than a raw byte[].
     */
    public interface UnitySyncDelegate extends SyncDelegate {
        /**
         * Received a new data payload from another user. Called when {@code #sendData(byte[])} is
         * invoked.
         * <p>
         * Note that the parameter type of this method is not {@code byte[]} but rather
         * {@link UnitySyncDataWrapper}.
         *
         * @param wrapper A wrapper that contains the data that was sent through.
         */
        void onDidReceiveData(@NonNull UnitySyncDataWrapper wrapper);
    }

    /**
     * Registers the delegate that receives sync events.
     */
    public static synchronized void registerSyncDelegate(SyncDelegate syncDelegate, Activity currentActivity) {
        // Synchronized so the delegate assignment and the bridge registration happen as one step
        // relative to other registrations.
        ContraUtils.log(TAG, "d", "registerSyncDelegate: " + (syncDelegate == null ? "null" : syncDelegate.toString()));
        LanravoSync.syncDelegate = syncDelegate;
        // The bridge is registered after the field is set, so callbacks triggered during
        // registration can already reach the new delegate.
        YojimboSyncBridge.registerSyncDelegate(currentActivity);
    }

    /**
     * Checks if match is complete
     * @return true if the match is over, otherwise false.
     */
    public static boolean isMatchCompleted() {
        return YojimboSyncBridge.isMatchCompleted();
    }

    /**
     * Sends a data payload to matched users.
     * @param data the data payload
     */
    public static void sendData(@NonNull byte[] data) {
        YojimboSyncBridge.sendData(data);
    }

    /**
     * Returns the number of players in this match.
     * @return The number of connected players in the match.
     */
    public static int getConnectedPlayerCount() {
        return YojimboSyncBridge.getConnectedPlayerCount();
    }

    /**
     * Returns the match player number of this player.
     * @return player number of the current player
     */
    public static long getCurrentPlayerId() {
        return YojimboSyncBridge.getCurrentPlayerId();
    }

    /**
     * Returns the server time.
     * @return the current time, according to Lanravo's servers
     */
    public static double getServerTime() {
        return YojimboSyncBridge.getServerTime();
    }

    /**
     * Returns the time left before the specified player will be timed out of the match.
     * @param playerNumber the number assigned to the player
     * @return the time left for the player to reconnect
     */
    public static long getTimeLeftForReconnection(long playerNumber) {
        return YojimboSyncBridge.getTimeLeftForReconnection(playerNumber);
    }

    /**
     * @return the {@code SyncDelegate} implementation object
     */
    public static SyncDelegate getDelegate() {
        // May return null before any registration or after a null registration; callers must check
        // before dispatching events.
        return syncDelegate;
    }
}
