/*
 * Starts a versus match chosen in JavaScript by recording it in shared static state and then
 * handing control to either a sync client or the game. passControlToPublisherForJoin stores the
 * tournament and match in LanravoContext before anything else runs. After that, synchronous
 * tournaments connect through YojimboSyncBridge, while other tournaments may first show a one-time
 * tutorial. The static start runnable reads the tournament back from LanravoContext, so it only
 * works after that state has been set. The module also seeds LanravoRandomUtils from a match and
 * starts location updates.
 */
package com.lanravo.react;

import android.support.v4.app.Fragment;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.lanravo.activity.HomeActivity;
import com.lanravo.context.LanravoContext;
import com.lanravo.fragment.GameTutorialFragment;
import com.lanravo.model.Match;
import com.lanravo.model.Tournament;
import com.lanravo.sync.YojimboSyncBridge;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.GameUtils;
import com.lanravo.util.LocationUtils;
import com.lanravo.util.ReportScoreUtils;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LanravoRandomUtils;

public class ReactVersusManagerModule extends ReactContextBaseJavaModule {

    /**
     * Reassigned on each call to displayGameTutorial and read only there.
     */
    private LanravoPreferences mPrefs;

    public static final String TAG = "ReactVersusManagerModule";
    public static final String SYNCHRONOUS = "synchronous";

    /**
     * Shared by all instances. It reads the current tournament when it runs rather than when it is
     * created, so it acts on whatever passControlToPublisherForJoin stored last. It starts the
     * game only for non-synchronous tournaments and does nothing for synchronous ones.
     */
    private static Runnable mGameStartRunnable = new Runnable() {
        @Override
        public void run() {
            final Tournament currentTournament = LanravoContext.getCurrentTournament();

            // With no current tournament, it logs an error and returns without starting anything.
            if (currentTournament == null) {
                ContraUtils.log(TAG, "e", "mGameStartRunnable failed to executed: Tournament Not Found!");
                return;
            }

            boolean isSynchronous = currentTournament.isSynchronous();
            if (!isSynchronous) {
                GameUtils.startGame(HomeActivity.getHomeActivity());
            }
        }
    };

    /**
     * Package-private, so it is constructed from within this package, for example by
     * LanravoReactPackage.
     */
    ReactVersusManagerModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void disableBackButton(Callback callback) {}

    @ReactMethod
    public void setEnableNavBarGesture(boolean enabled, Callback callback) {}

    /**
     * Builds a Match from the map and passes it to LanravoRandomUtils.getInstance; the returned
     * instance is not kept.
     */
    @ReactMethod
    public void seedRandomForJoin(final ReadableMap matchMap) {
        final Match match = Match.createFromReadableMap(matchMap);
        LanravoRandomUtils.getInstance(match);
    }

    /**
     * Chat is disconnected first, so this still happens when a null tournament or match then
     * causes IllegalArgumentException.
     */
    @ReactMethod
    public void passControlToPublisherForJoin(ReadableMap tournamentMap, final ReadableMap matchMap) {
        LanravoModule.disconnectChat();
        final Tournament tournament = Tournament.createFromReadableMap(tournamentMap);
        final Match match = Match.createFromReadableMap(matchMap);

        if (tournament == null) {
            throw new IllegalArgumentException("ReactVersusManagerModule: setCurrentMatch failed: Received null tournament object");
        }

        if (match == null) {
            throw new IllegalArgumentException("ReactVersusManagerModule: setCurrentMatch failed: Received null match object");
        }

        // The current match must be set before the pending match is recorded and before the game
        // or sync client starts, since those read it from LanravoContext.
        LanravoContext.setCurrentMatch(tournament, match);
        // Runs after setCurrentMatch, so the pending match it records is the one just stored.
        ReportScoreUtils.setPendingMatch(HomeActivity.getHomeActivity());

        // For example, a synchronous tournament connects the sync client and shows no tutorial,
        // while a non-synchronous one goes through displayGameTutorial.
        final boolean isSynchronous = tournament.isSynchronous();

        if (isSynchronous) {
            YojimboSyncBridge.connectClient(match, tournament);
        } else {
            displayGameTutorial(tournament);
        }
    }

    /**
     * Calls the callback with no arguments when LocationUtils reports completion; a null callback
     * is skipped.
     */
    @ReactMethod
    public void startLocationManager(ReadableMap mapProps, Callback callback) {
        (new LocationUtils(getReactApplicationContext())).startLocationUpdates(() -> {
            if (callback != null) {
                callback.invoke();
            }
        });
    }

    /**
     * Adds the fragment under the tag TUTORIAL_FRAGMENT without a container view. The transaction
     * is committed asynchronously on the HomeActivity fragment manager.
     */
    private void launchTutorialFragment(Fragment fragment) {
        HomeActivity
                .getHomeActivity()
                .getHomeFragmentManager()
                .beginTransaction()
                .add(fragment, "TUTORIAL_FRAGMENT")
                .commit();
    }

    /**
     * Checks in this order: the general game tutorial, if HomeActivity reports one that has not
     * been viewed; then the tournament's own tutorial, if its image URL is non-empty and it has
     * not been viewed for this tournament id; otherwise the game starts at once. Each tutorial is
     * marked viewed when it is shown, so it appears at most once. When a tutorial is shown, this
     * method does not start the game.
     */
    private void displayGameTutorial(Tournament tournament) {
        mPrefs =  LanravoPreferences.instance(getCurrentActivity());

        if(HomeActivity.getHomeActivity().isTutorialExists() && !mPrefs.isGameTutorialViewed()) {
            GameTutorialFragment fragment = GameTutorialFragment.newInstance(true);
            mPrefs.setGameTutorialViewed(true);
            launchTutorialFragment(fragment);
        } else if (tournament.getTutorialImageUrl() != null && !tournament.getTutorialImageUrl().equals("")
                && !mPrefs.isTournamentTutorialViewed(tournament.getId())) {
            GameTutorialFragment fragment = GameTutorialFragment.newInstance(true, tournament.getTutorialImageUrl());
            launchTutorialFragment(fragment);
            mPrefs.setTournamentTutorialViewed(tournament.getId(), true);
        } else {
            executeGameStartRunnable();
        }
    }

    /**
     * Runs the shared runnable synchronously on the calling thread. It is static, so it can be
     * called without a module instance.
     */
    public static void executeGameStartRunnable() {
        if (mGameStartRunnable == null) {
            ContraUtils.log(TAG, "e", "executeGameStartRunnable failed: Runnable Not Found!");
            return;
        }

        mGameStartRunnable.run();
    }

    /**
     * JavaScript reaches this module under this name.
     */
    @Override
    public String getName() {
        return "SKZReactVersusManager";
    }
}
