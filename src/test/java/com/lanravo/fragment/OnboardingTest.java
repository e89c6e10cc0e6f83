/*
 * Each test starts a GameHost, opens the example game, clicks Play and follows to the activity it
 * started. Timed slides are driven by advancing the paused main looper with idle. The first test
 * reads the home screen's launch options from the React root view found in its window; the second
 * renames the player on the avatar screen and checks both the server and the account stored on the
 * device.
 */
package com.lanravo.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.facebook.react.ReactRootView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanravo.R;
import com.lanravo.activity.HomeActivity;
import com.lanravo.activity.WelcomeActivity;
import com.lanravo.android.shellgame.example.ExampleGameActivity;
import com.lanravo.android.shellgame.example.GameHost;
import com.lanravo.mopub.mobileads.MoPubInterstitial;
import com.lanravo.sso.AccountAuthController;
import com.lanravo.sso.LanravoAccount.LanravoAccount;
import com.lanravo.util.LanravoUserPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

/**
 * New-player onboarding from the game's Play button: an anonymous account, the intro (with no ad
 * filled, the three slides for the server's intro.video.length), the name and avatar screen, and
 * the first match in the cheapest Z tournament, handed to the home screen's JS.
 */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

    private GameHost host;
    private Activity welcome;

    @Before
    public void setUp() throws Exception {
        host = GameHost.start();
        ExampleGameActivity game = host.openGame();
        GameHost.click(game, "Play");
        // follow returns the activity the game started; the first test checks that it is the
        // welcome screen.
        welcome = host.follow(game);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * Advances the paused main looper by the given seconds so timed slides move on, then settles
     * the work that follows.
     */
    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        GameHost.settle();
    }

    @Test
    public void aNewPlayerGoesThroughTheSlidesAndAvatarToAFirstPracticeMatch() {
        assertTrue(welcome instanceof WelcomeActivity);
        String username = LanravoUserPreferences.instance(welcome).getUser().getUsername();
        assertNotNull(host.server.user(username));
        // The intro asked for this interstitial; with none filled, the slides are shown instead.
        assertTrue(MoPubInterstitial.requestedAdUnits().contains("ftue-video-phone"));
        List<String> texts = GameHost.texts(welcome);
        assertTrue(texts.contains(welcome.getString(R.string.skz_slide_title_1).toUpperCase()));
        assertTrue(texts.contains(welcome.getString(R.string.skz_slide_title_2).toUpperCase()));

        // The server's intro.video.length is 30 seconds; each of the three slides takes a third.
        idle(22);
        assertTrue(GameHost.texts(welcome).contains(welcome.getString(R.string.skz_slide_title_3).toUpperCase()));
        // Ten more seconds, 32 in all, pass the intro's 30 s end and leave the name and avatar
        // screen.
        idle(10);
        texts = GameHost.texts(welcome);
        assertTrue(texts.contains("Pick your name and avatar"));
        // The anonymous username is offered as the name to keep or change.
        assertTrue(texts.contains(username));

        GameHost.click(welcome, "Play");
        // The welcome screen finishes as it starts the home screen.
        assertTrue(welcome.isFinishing());
        Activity home = host.follow(welcome);
        assertTrue(home instanceof HomeActivity);
        // The options handed to JS are the React root view's app properties, found by searching
        // the window's view tree.
        Bundle launchOptions = reactRootView(home.getWindow().getDecorView()).getAppProperties();
        assertTrue(launchOptions.getBoolean("shouldLaunchFTUE"));
        // ftueTournament is a JSON object in a string; the test expects tournament 101 with no Z
        // fee.
        JsonObject tournament = new JsonParser().parse(launchOptions.getString("ftueTournament")).getAsJsonObject();
        assertEquals("101", tournament.get("id").getAsString());
        assertEquals(0, tournament.get("z_fee").getAsInt());
    }

    @Test
    public void aNewNameOnTheAvatarScreenReachesTheServerAndTheStoredAccount() {
        // The intro runs its course: the server's intro.video.length is 30 seconds.
        idle(32);
        ((EditText) welcome.findViewById(R.id.skz_username)).setText("annie");
        GameHost.click(welcome, "Play");
        assertNotNull(host.server.user("annie"));
        // The account stored when the anonymous player was made now goes by the new name.
        List<LanravoAccount> accounts = AccountAuthController.getInstance(welcome).getLanravoAccounts();
        // Renaming changes the one stored account rather than adding a second.
        assertEquals(1, accounts.size());
        assertEquals("annie", accounts.get(0).getName());
        assertTrue(host.follow(welcome) instanceof HomeActivity);
    }

    /**
     * Depth-first search of the view tree for the first ReactRootView; returns null when there is
     * none.
     */
    private static ReactRootView reactRootView(View view) {
        if (view instanceof ReactRootView) {
            return (ReactRootView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ReactRootView found = reactRootView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
