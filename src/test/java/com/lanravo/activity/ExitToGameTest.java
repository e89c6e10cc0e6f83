/*
 * Checks how the player leaves the SDK's screens for the game: the side menu's Exit row, back from
 * the home screen's root, the welcome screen's startup error dialog, and the welcome screen
 * passing the home screen's result on. Each test gets a new GameHost in setUp, launches the
 * example game and follows its Play button to the screen under test, and stops the host in
 * tearDown. Leaving is seen in three ways: events emitted to JS (read through JsHost), isFinishing
 * after the main looper has idled, and the activities Robolectric's shadow records as started. Two
 * tests change the app's manifest meta-data before launching, so the screens read the changed
 * values.
 */
package com.lanravo.activity;

import static com.lanravo.activity.HomeScreenTest.idleFor;
import static com.lanravo.activity.HomeScreenTest.launchHome;
import static com.lanravo.activity.SideMenuTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lanravo.R;
import com.lanravo.android.shellgame.example.ExampleGameActivity;
import com.lanravo.android.shellgame.example.GameHost;
import com.lanravo.react.LanravoModule;
import com.lanravo.util.LoginUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Leaving the SDK for the game (util/GameUtils.exitLanravo). */
@RunWith(RobolectricTestRunner.class)
public class ExitToGameTest {

    /**
     * The example game host and its server, made in setUp and stopped in tearDown, so each test
     * starts from a new host.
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

    /**
     * Returns the package info's own meta-data Bundle held by Robolectric's package manager
     * shadow, so a put or remove on it changes what the code under test reads from the manifest
     * for the rest of the test.
     */
    private static Bundle manifestMetaData() {
        return shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName())
                .applicationInfo.metaData;
    }

    @Test
    public void theExitRowClosesTheChatAndReturnsToTheGame() throws Exception {
        HomeActivity home = launchHome(host);
        JsHost js = JsHost.start(home);

        tapRow(home, js.module(LanravoModule.class), R.id.menu_exit);
        // The chat disconnect and the matchmaking cancel reach JS at the moment of the tap, before
        // anything is finished.
        assertEquals(1, js.events(LanravoModule.DISCONNECT_CHAT).size());
        assertEquals(1, js.events("CancelMatchmaking").size());
        // The finish comes only after a delay: right after the tap the activity is still alive,
        // and only after the looper has run 300 ms is it finishing.
        assertFalse(home.isFinishing());
        idleFor(300);
        assertTrue(home.isFinishing());
        // With no exit activity named in the meta-data, leaving starts no activity.
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void theGamesExitActivityIsOpenedOnTheWayOut() throws Exception {
        // The meta-data names the activity with a leading dot, relative to the package; the
        // started intent carries ExampleGameActivity's full class name.
        manifestMetaData().putString("lanravo_exit_activity", ".ExampleGameActivity");
        HomeActivity home = launchHome(host);
        LanravoModule module = JsHost.start(home).module(LanravoModule.class);

        tapRow(home, module, R.id.menu_exit);
        idleFor(300);
        assertTrue(home.isFinishing());
        Intent exit = shadowOf(home).getNextStartedActivity();
        assertEquals(ExampleGameActivity.class.getName(), exit.getComponent().getClassName());
        // The exit intent lacks the start-match extra, so the game is reopened without starting a
        // match.
        assertFalse(exit.getBooleanExtra(ExampleGameActivity.START_MATCH_INTENT_EXTRA, false));
    }

    @Test
    public void backLeavesOnlyFromTheHomeScreensRoot() throws Exception {
        HomeActivity home = launchHome(host);
        JsHost js = JsHost.start(home);
        // Help pushes a fragment onto the back stack, so the first back below pops it instead of
        // leaving.
        tapRow(home, js.module(LanravoModule.class), R.id.menu_help);

        home.onBackPressed();
        idleFor(300);
        assertFalse(home.isFinishing());
        assertEquals(0, home.getSupportFragmentManager().getBackStackEntryCount());
        // Popping back to the root tells JS the home screen appeared again, once.
        assertEquals(1, js.events(HomeActivity.HOME_SCREEN_DID_APPEAR).size());

        home.onBackPressed();
        // The second back, at the root with an empty back stack, takes the Exit row's path:
        // disconnect at once, finish after the delay.
        assertEquals(1, js.events(LanravoModule.DISCONNECT_CHAT).size());
        idleFor(300);
        assertTrue(home.isFinishing());
    }

    @Test
    public void theStartupErrorDialogLeavesForTheGame() throws Exception {
        // With the production flag removed from the meta-data, Play leads to the welcome screen,
        // and the OK button of its dialog finishes it.
        manifestMetaData().remove("lanravo_production");
        ExampleGameActivity game = host.openGame();
        GameHost.click(game, "Play");
        Activity welcome = host.follow(game);
        assertEquals(WelcomeActivity.class, welcome.getClass());

        GameHost.click(welcome, "OK");
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void theWelcomeScreenHandsTheHomeScreensResultBackToTheGame() throws Exception {
        ExampleGameActivity game = host.openGame();
        GameHost.click(game, "Play");
        Activity welcome = host.follow(game);
        assertEquals(WelcomeActivity.class, welcome.getClass());
        // Each call takes one recorded start off the queue, so the loop ends once it is empty.
        while (shadowOf(welcome).getNextStartedActivityForResult() != null) {
            // Only the welcome screen's own starts are read below.
        }

        // As after a sign-in on the welcome screen: it starts the home screen for a result.
        LoginUtil.launchHomeAfterSignInNoFtue(welcome, false, false, false);
        ShadowActivity.IntentForResult started = shadowOf(welcome).getNextStartedActivityForResult();
        assertEquals(HomeActivity.class.getName(), started.intent.getComponent().getClassName());
        // receiveResult below finds this start by its intent and answers it with this request
        // code.
        assertEquals(2455, started.requestCode);
        assertTrue(started.intent.getBooleanExtra(HomeActivity.USER_DID_LOGIN, false));

        Intent data = new Intent().putExtra("left", "home");
        // Delivering RESULT_OK with data makes the welcome screen finish with the same code and
        // the same extras, which is what the game receives.
        shadowOf(welcome).receiveResult(started.intent, Activity.RESULT_OK, data);
        assertTrue(welcome.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(welcome).getResultCode());
        assertEquals("home", shadowOf(welcome).getResultIntent().getStringExtra("left"));
    }
}
