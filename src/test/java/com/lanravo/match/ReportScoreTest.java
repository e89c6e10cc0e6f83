/*
 * Plays a match to its end through the example game's buttons and checks both sides of the result:
 * the player record the server now holds, and the DisplayMatchResults events the home screen
 * emitted to JS. Each test signs in "ann", plays tournament 101 or 201 through Lobby, clicks
 * buttons, then follows the game to the activity it opened. One test makes the server fail a score
 * request once to check that a retry is offered. Another starts a fresh process mid-match to check
 * that the leftover match gets aborted.
 */
package com.lanravo.match;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanravo.Lanravo;
import com.lanravo.activity.HomeActivity;
import com.lanravo.android.shellgame.example.ExampleGameActivity;
import com.lanravo.android.shellgame.example.GameHost;
import com.lanravo.api.MatchManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * The game ends its match with its own buttons, "Report score" (Lanravo.reportScore) or "Abort
 * match" (Lanravo.abortMatch); the home screen that opens then sends the result to the server and
 * hands the server's answer to JS.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportScoreTest {

    private GameHost host;
    private Lobby lobby;

    @Before
    public void setUp() throws Exception {
        host = GameHost.start();
        lobby = new Lobby(host);
        lobby.signIn("ann");
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** The match results handed to JS (DisplayMatchResults): the server's answer and the score sent. */
    private List<JsonObject> matchResults() {
        // Each event's data is a JSON string, and parsing turns it into the object the assertions
        // read.
        List<JsonObject> results = new ArrayList<>();
        for (Object result : lobby.jsEvents(HomeActivity.DISPLAY_MATCH_RESULTS)) {
            results.add(new JsonParser().parse((String) result).getAsJsonObject());
        }
        return results;
    }

    @Test
    public void reportedScoreIsTheScoreTheServerHolds() {
        ExampleGameActivity game = lobby.play("101");
        // Three taps make the score 3, which both the server's player record and the JS result
        // show.
        GameHost.click(game, "Tap");
        GameHost.click(game, "Tap");
        GameHost.click(game, "Tap");
        GameHost.click(game, "Report score");
        Activity home = host.follow(game);

        assertTrue(home instanceof HomeActivity);
        // serverPlayer reads the server again on each call, so these checks see the state after
        // the report.
        assertEquals("FINISHED", lobby.serverPlayer().get("state").getAsString());
        assertEquals(3, lobby.serverPlayer().get("score").getAsInt());
        assertFalse(Lanravo.isMatchInProgress());
        List<JsonObject> results = matchResults();
        assertEquals(1, results.size());
        assertEquals(lobby.match.get("id").getAsString(), results.get(0).get("id").getAsString());
        assertEquals("COMPLETED", results.get(0).get("category").getAsString());
        assertEquals(3, results.get(0).getAsJsonArray("players").get(0).getAsJsonObject().get("score").getAsInt());
        assertEquals(3, results.get(0).get("lastScoreString").getAsInt());
    }

    @Test
    public void abortedMatchIsAbortedOnTheServerAndWinsNothing() {
        ExampleGameActivity game = lobby.play("201");
        GameHost.click(game, "Tap");
        GameHost.click(game, "Abort match");
        Activity home = host.follow(game);

        assertTrue(home instanceof HomeActivity);
        assertEquals("ABORTED", lobby.serverPlayer().get("state").getAsString());
        // An aborted player keeps no score field, and the JS result's lastScoreString is JSON
        // null.
        assertFalse(lobby.serverPlayer().has("score"));
        assertFalse(Lanravo.isMatchInProgress());
        List<JsonObject> results = matchResults();
        assertEquals(1, results.size());
        assertEquals("ABORTED", results.get(0).getAsJsonArray("players").get(0).getAsJsonObject().get("state").getAsString());
        assertTrue(results.get(0).get("lastScoreString").isJsonNull());
        // The entry fee is gone, and the only player, who aborted, wins no prize.
        assertEquals(new BigDecimal("24.00"), host.server.user("ann").get("cash_balance").getAsBigDecimal());
    }

    @Test
    public void scoreTheServerMissedIsOfferedAgain() {
        ExampleGameActivity game = lobby.play("101");
        // Fails only the first PATCH of this player's record, whose path is built from the
        // server's user, match and player ids. So the report fails once and the retry succeeds.
        host.server.failRequests("PATCH /v1/users/" + lobby.serverPlayer().get("user_id").getAsString() + "/matches/"
                + lobby.match.get("id").getAsString() + "/players/" + lobby.serverPlayer().get("id").getAsString(), 1);
        GameHost.click(game, "Tap");
        GameHost.click(game, "Report score");
        Activity home = host.follow(game);

        // After the failed report the player is still STARTED, and JS has received no result.
        assertTrue(GameHost.texts(home).contains("Connection problem"));
        assertEquals("STARTED", lobby.serverPlayer().get("state").getAsString());
        assertTrue(matchResults().isEmpty());
        // Still posting for JS (LanravoModule.isShowingNativeDialog), which shows no error of its own.
        assertTrue(MatchManager.isPostingMatchScore());

        // OK retries the report. With the one failure used up, the single tap's score of 1 reaches
        // the server and the posting flag clears.
        GameHost.click(home, "OK");
        assertEquals("FINISHED", lobby.serverPlayer().get("state").getAsString());
        assertEquals(1, lobby.serverPlayer().get("score").getAsInt());
        assertFalse(MatchManager.isPostingMatchScore());
        assertEquals(1, matchResults().size());
    }

    @Test
    public void matchTheGameLeftUnfinishedIsAbortedAtTheNextLaunch() {
        lobby.play("101");
        // The game dies mid-match; started again, it opens the SDK.
        GameHost.freshProcess();
        ExampleGameActivity game = host.openGame();
        GameHost.click(game, "Play");

        // The first match was neither reported nor aborted before the restart, so the ABORTED
        // state is set after the new launch's Play.
        assertEquals("ABORTED", lobby.serverPlayer().get("state").getAsString());
    }
}
