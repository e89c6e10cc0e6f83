/*
 * Tests the heartbeats that carry a match's running score to the server. Each test starts a
 * GameHost and a Lobby, signs a player in and plays a tournament. It then reports scores through
 * score(), which settles so that any send has finished, and reads host.server.heartbeats(). The
 * server settings "heartbeat_seconds" and "heartbeat_status" limit how often beats are sent and in
 * which tournaments. A setting changed mid-test only takes effect after endMatch returns home and
 * the settings are read again.
 */
package com.lanravo.match;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lanravo.Lanravo;
import com.lanravo.android.shellgame.example.ExampleGameActivity;
import com.lanravo.android.shellgame.example.GameHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;

/**
 * During a match the game hands its running score to Lanravo.updatePlayersCurrentScore (every frame
 * if it likes); the SDK sends it to the server as a heartbeat, as the server's heartbeat settings
 * allow.
 */
@RunWith(RobolectricTestRunner.class)
public class HeartbeatTest {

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

    private static void score(ExampleGameActivity game, int score) {
        Lanravo.updatePlayersCurrentScore(game, new BigDecimal(score));
        // Settling lets any heartbeat request reach the server before the tests count beats.
        GameHost.settle();
    }

    /** Ends the match and returns to the home screen, which rereads the server's settings. */
    private void endMatch(ExampleGameActivity game) {
        GameHost.click(game, "Report score");
        // The lobby keeps the new home screen so that the next play starts from it.
        lobby.home = host.follow(game);
    }

    @Test
    public void runningScoreReachesTheServer() throws Exception {
        lobby.signIn("ann");
        ExampleGameActivity game = lobby.play("101");
        score(game, 4);

        JsonArray beats = host.server.heartbeats();
        assertEquals(1, beats.size());
        JsonObject beat = beats.get(0).getAsJsonObject();
        assertEquals(lobby.match.get("id").getAsString(), beat.get("match_id").getAsString());
        assertEquals(lobby.serverPlayer().get("id").getAsString(), beat.get("player_id").getAsString());
        assertEquals(4, beat.get("score").getAsInt());
        assertNotNull(beat.get("reported_at"));
    }

    @Test
    public void atMostOneHeartbeatPerInterval() throws Exception {
        // With a one-second interval, the three quick scores fall inside it, so only the first,
        // score 1, is sent.
        host.server.setSetting("heartbeat_seconds", "1");
        lobby.signIn("ann");
        ExampleGameActivity game = lobby.play("101");
        score(game, 1);
        score(game, 2);
        score(game, 3);
        assertEquals(1, host.server.heartbeats().size());

        // A full interval of real time passes, so score 4 starts a new interval and is sent.
        Thread.sleep(1000);
        score(game, 4);
        JsonArray beats = host.server.heartbeats();
        assertEquals(2, beats.size());
        assertEquals(1, beats.get(0).getAsJsonObject().get("score").getAsInt());
        assertEquals(4, beats.get(1).getAsJsonObject().get("score").getAsInt());
    }

    @Test
    public void statusOffSendsNoneAndCashOnlyInCashTournaments() throws Exception {
        // Under OFF, tournament 201 sends nothing. Under CASH, 201 gets its beat while 101 does
        // not, so 201 is the cash tournament here.
        host.server.setSetting("heartbeat_status", "OFF");
        lobby.signIn("ann");
        ExampleGameActivity game = lobby.play("201");
        score(game, 1);
        assertEquals(0, host.server.heartbeats().size());

        // The CASH status applies from the next match, once endMatch has reread the settings.
        host.server.setSetting("heartbeat_status", "CASH");
        endMatch(game);
        game = lobby.play("101");
        score(game, 2);
        assertEquals(0, host.server.heartbeats().size());

        endMatch(game);
        game = lobby.play("201");
        score(game, 3);
        assertEquals(1, host.server.heartbeats().size());
        // The only beat comes from the third match, the cash one.
        assertEquals(3, host.server.heartbeats().get(0).getAsJsonObject().get("score").getAsInt());
    }
}
