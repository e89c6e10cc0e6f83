package com.lanravo.match;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;

import com.lanravo.android.shellgame.example.ExampleGameActivity;
import com.lanravo.android.shellgame.example.GameHost;
import com.lanravo.context.LanravoContext;
import com.lanravo.fragment.GameTutorialFragment;
import com.lanravo.util.GameActivityDelegate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * The lobby (JS) hands a joined match to the game through the versus module; the SDK shows the
 * game's or tournament's tutorial once, and its OK opens the game activity with the match.
 */
@RunWith(RobolectricTestRunner.class)
public class LobbyHandOffTest {

    private GameHost host;
    private Lobby lobby;

    @Before
    public void setUp() throws Exception {
        host = GameHost.start();
        lobby = new Lobby(host);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** Hands a match of the tournament over; true when a tutorial showed first (and was OK'd). */
    private boolean handOverThroughTutorial(String tournamentId) {
        lobby.handOver(tournamentId, lobby.join(tournamentId));
        // Lets the hand-off run, so a tutorial fragment is already added when it is looked up by
        // tag.
        GameHost.settle();
        boolean tutorial = ((FragmentActivity) lobby.home).getSupportFragmentManager()
                .findFragmentByTag("TUTORIAL_FRAGMENT") instanceof GameTutorialFragment;
        if (tutorial) {
            // The game waits for the tutorial's OK.
            assertNull(shadowOf(lobby.home).peekNextStartedActivity());
            // OK starts the game activity. The caller follows it from lobby.home.
            GameHost.click(lobby.home, "OK");
        }
        return tutorial;
    }

    /** Plays the match that the SDK opened the game for to its end, back to the home screen. */
    private void finishMatch() {
        // Valid only after a hand-off whose game activity has not yet been followed.
        ExampleGameActivity game = (ExampleGameActivity) host.follow(lobby.home);
        GameHost.click(game, "Report score");
        lobby.home = host.follow(game);
    }

    @Test
    public void handOffOpensTheGameWithTheMatchAfterTheTutorial() throws Exception {
        lobby.signIn("ann");
        assertTrue(handOverThroughTutorial("102"));
        Activity home = lobby.home;
        Activity game = host.follow(home);

        assertTrue(game instanceof ExampleGameActivity);
        assertTrue(game.getIntent().getBooleanExtra(GameActivityDelegate.START_MATCH_INTENT_EXTRA, false));
        assertTrue(GameHost.texts(game).containsAll(Arrays.asList("Tap", "Report score", "Abort match")));
        // Opening the game finishes the home screen. A later follow of the game yields a new one.
        assertTrue(home.isFinishing());
        assertEquals(lobby.match.get("id").getAsString(), LanravoContext.getCurrentMatch().getId());
        assertEquals("102", LanravoContext.getCurrentTournament().getId());
    }

    @Test
    public void gameTutorialComesFirstAndEachTutorialShowsOnce() throws Exception {
        // This setting gives the game a tutorial of its own. The order is then the game's
        // tutorial, the tournament's, then none.
        host.server.setSetting("tutorial_image_url", host.server.url() + "/images/example-game-tutorial.png");
        lobby.signIn("ann");
        // The game's tutorial, then the tournament's, then none.
        assertTrue(handOverThroughTutorial("102"));
        finishMatch();
        assertTrue(handOverThroughTutorial("102"));
        finishMatch();
        assertFalse(handOverThroughTutorial("102"));
        // With no tutorial left, the hand-off opens the game straight away.
        assertTrue(host.follow(lobby.home) instanceof ExampleGameActivity);
    }
}
