/*
 * Stores a match parsed from server-shaped JSON through the database helper, then reads it back
 * through MatchManager. It saves the match again as seen and finally deletes it through ApiClient,
 * checking the match row and its player rows at each step.
 */
package com.lanravo.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lanravo.Lanravo;
import com.lanravo.android.shellgame.example.GameHost;
import com.lanravo.api.ApiClient;
import com.lanravo.api.MatchManager;
import com.lanravo.model.Match;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LanravoDBHelperTest {

    @Test
    public void storedMatchIsFoundWithItsPlayersUntilDeleted() {
        GameHost.freshProcess();
        Context context = RuntimeEnvironment.getApplication();
        // A match as the server sends it; loading Lanravo also registers Match and Player.
        Match match = Lanravo.GSON.fromJson("{\"id\":\"42\",\"name\":\"Duel\",\"category\":\"PENDING\","
                + "\"tournament_id\":7,\"random_number_seeds\":[3,4],\"rules\":[{\"name\":\"time\",\"value\":\"60\"}],"
                + "\"players\":[{\"id\":\"101\",\"user_id\":\"5\",\"name\":\"ann\",\"score\":12.5},"
                + "{\"id\":\"102\",\"user_id\":\"6\",\"name\":\"bob\"}]}", Match.class);
        // Stores the match along with its two players.
        LanravoDBHelper.getInstance(context).save(match);

        MatchManager manager = new MatchManager(context);
        // Only unseen matches in the given category come back, keyed by match id, as the later
        // check after setSeen shows.
        Map<String, Match> newMatches = manager.getNewMatches("PENDING");
        assertEquals(1, newMatches.size());
        Match found = newMatches.get("42");
        assertEquals(7, found.getTournamentId());
        assertEquals("60", found.getRules().get(0).getValue());
        assertEquals(4, found.getRandomNumberSeeds()[1]);
        assertEquals(2, found.getPlayers().size());
        assertEquals("ann", found.getPlayers().get(0).getName());
        // A delta of 0 means the stored score must come back as exactly 12.5.
        assertEquals(12.5, found.getPlayers().get(0).getScore(), 0);
        // The argument is the match id already wrapped in single quotes, and both players' results
        // are returned.
        assertEquals(2, manager.getMyResults("'42'").size());

        // Saved again once seen, the match replaces its row and is no longer new.
        found.setSeen();
        LanravoDBHelper.getInstance(context).save(found);
        assertTrue(manager.getNewMatches("PENDING").isEmpty());
        // Still one row, so the second save replaced the first instead of adding another.
        assertEquals(1, LanravoDBHelper.getInstance(context).query(Match.class).list().size());

        // Deleting removes the match row and its player results together.
        ApiClient.getInstance(context).deleteMatch("42");
        assertTrue(LanravoDBHelper.getInstance(context).query(Match.class).list().isEmpty());
        assertTrue(manager.getMyResults("'42'").isEmpty());
    }
}
