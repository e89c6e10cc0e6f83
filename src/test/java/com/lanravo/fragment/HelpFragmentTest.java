/*
 * Checks the help menu of the home screen: its five rows in order, Reset Tutorials clearing the
 * seen flags with a notice, and Game Tutorial showing a dialog fragment carrying the server's
 * tutorial_image_url. The setting is put on the server before the player signs in and launches,
 * and the dialog's arguments are then compared with it.
 */
package com.lanravo.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;

import com.lanravo.R;
import com.lanravo.android.shellgame.example.GameHost;
import com.lanravo.util.LanravoUserPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class HelpFragmentTest {

    private GameHost host;

    @Before
    public void setUp() throws Exception {
        host = GameHost.start();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void helpMenuResetsTheTutorialsAndShowsTheGameTutorial() throws Exception {
        String image = host.server.url() + "/images/game-tutorial.png";
        host.server.setSetting("tutorial_image_url", image);
        PlayerScreens player = new PlayerScreens(host);
        player.savedPlayer("ann", "ann@example.com");
        FragmentActivity home = player.launch();
        LanravoUserPreferences prefs = LanravoUserPreferences.instance(home);
        // Trophies are marked seen first, so the reset has a flag to clear.
        prefs.setSeenTrophies(true);
        player.menu(R.id.menu_help);

        assertTrue(player.content() instanceof HelpFragment);
        assertEquals(Arrays.asList("Reset Tutorials", "Game Tutorial", "FAQ", "Contact Us", "Support Messages"),
                HelpScreens.rows(home));

        HelpScreens.tap(home, "Reset Tutorials");
        assertFalse(prefs.hasSeenTrophies());
        assertTrue(PlayerScreens.shows(home, "The tutorials will show again."));
        GameHost.click(home, "OK");

        HelpScreens.tap(home, "Game Tutorial");
        // The tutorial dialog is found by HelpFragment.IMAGE_GAME_TAG, the tag it is shown with.
        GameTutorialFragment tutorial = (GameTutorialFragment) home.getSupportFragmentManager()
                .findFragmentByTag(HelpFragment.IMAGE_GAME_TAG);
        assertTrue(tutorial.getDialog().isShowing());
        assertEquals(image, tutorial.getArguments().getString(GameTutorialFragment.PREGAME_TUTORIAL_IMAGE_URL));
        GameHost.click(home, home.getString(R.string.skz_ok));
        // OK dismisses the dialog, which removes the fragment.
        assertFalse(tutorial.isAdded());
    }
}
