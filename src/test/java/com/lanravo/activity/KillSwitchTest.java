/*
 * Checks what the home screen shows when its calls to the server fail. A PERMISSION_DENIED answer
 * brings up the blocking AppDisabledFragment with no general error, and going back from its dialog
 * kills the process. Another failure, a single 503, shows the GeneralAlertDialog and no blocking
 * screen. launchHomeWhile applies the server change after the player is created and before Play.
 */
package com.lanravo.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Process;
import android.support.v4.app.Fragment;

import com.lanravo.android.shellgame.example.ExampleGameActivity;
import com.lanravo.android.shellgame.example.GameHost;
import com.lanravo.fragment.AppDisabledFragment;
import com.lanravo.fragment.dialog.GeneralAlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

/** The server's kill switch, a 403 PERMISSION_DENIED answer to any LanravoCallback call. */
@RunWith(RobolectricTestRunner.class)
public class KillSwitchTest {

    /**
     * The example game host and its server, made in setUp and stopped in tearDown.
     */
    private GameHost host;

    @Before
    public void setUp() throws Exception {
        host = GameHost.start();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private HomeActivity launchHomeWhile(Runnable serverChange) throws Exception {
        ExampleGameActivity game = host.openGame();
        host.newPlayer(game, "ann");
        // Runs after the player is created and before Play, so only the calls made from Play
        // onward meet the change.
        serverChange.run();
        GameHost.click(game, "Play");
        return (HomeActivity) host.follow(game);
    }

    private static boolean hasGeneralError(HomeActivity home) {
        // Scans every fragment, since the test does not look the general error up by a tag.
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof GeneralAlertDialog) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aDisabledGameShowsTheBlockingScreenAndItsDismissalEndsTheApp() throws Exception {
        HomeActivity home = launchHomeWhile(() -> host.server.setPermissionDenied(true));

        AppDisabledFragment blocked = (AppDisabledFragment) home.getSupportFragmentManager()
                .findFragmentByTag("appDisabledFragment");
        assertTrue(blocked.getDialog().isShowing());
        assertTrue(GameHost.texts(home).contains(
                "This version of the game is no longer available. Tap here to get the latest one."));
        // The kill switch shows only the blocking screen, never the general error as well.
        assertFalse(hasGeneralError(home));
        // ShadowProcess only records the kill, so the test can check it both before and after the
        // dismissal.
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));

        // Going back from the dialog is the dismissal that ends the app.
        blocked.getDialog().onBackPressed();
        GameHost.settle();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void otherFailuresShowTheGeneralErrorInstead() throws Exception {
        // The home screen's ad-unit call fails once, with 503.
        HomeActivity home = launchHomeWhile(() -> host.server.failRequests("GET /v1/ads/mopub", 1));

        // A failure other than the kill switch never brings up the blocking screen.
        assertNull(home.getSupportFragmentManager().findFragmentByTag("appDisabledFragment"));
        assertTrue(hasGeneralError(home));
        assertTrue(GameHost.texts(home).contains("Try again later"));
    }
}
