package com.lanravo.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lanravo.model.Match;
import com.lanravo.model.Player;

import io.vokal.soong.CursorObjectIterator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LanravoDBHelperTest {

    // The API client reads matches with this naming policy (Lanravo.GSON).
    private static final Gson GSON = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();

    @Test
    public void storedMatchIsFoundWithItsPlayersUntilDeleted() {
        // As Lanravo's static block does.
        LanravoDBHelper.register(Match.class, Player.class);
        Context context = RuntimeEnvironment.getApplication();
        LanravoDBHelper db = LanravoDBHelper.getInstance(context);
        Match match = GSON.fromJson("{\"id\":\"42\",\"name\":\"Duel\",\"category\":\"PENDING\",\"tournament_id\":7,"
                + "\"random_number_seeds\":[3,4],\"rules\":[{\"name\":\"time\",\"value\":\"60\"}],"
                + "\"players\":[{\"id\":\"101\",\"user_id\":\"5\",\"name\":\"ann\",\"score\":12.5},"
                + "{\"id\":\"102\",\"user_id\":\"6\",\"name\":\"bob\"}]}", Match.class);
        db.save(match);

        // The queries of MatchManager.getNewMatches and getMyResults.
        CursorObjectIterator<Match> cursor = db.query(Match.class).where("category = ?", "PENDING")
                .and("seen <> 'true' OR seen is NULL").iterable();
        assertTrue(cursor.hasNext());
        Match found = cursor.next();
        assertFalse(cursor.hasNext());
        cursor.close();
        assertEquals("42", found.getId());
        assertEquals(7, found.getTournamentId());
        assertEquals("60", found.getRules().get(0).getValue());
        assertEquals(4, found.getRandomNumberSeeds()[1]);
        assertEquals(2, found.getPlayers().size());
        assertEquals("ann", found.getPlayers().get(0).getName());
        assertEquals(12.5, found.getPlayers().get(0).getScore(), 0);
        List<Player> results = db.query(Player.class).where("matchRemoteId IN (?)", "42").list();
        assertEquals(2, results.size());

        // Saved again once seen, the same match replaces its row and is no longer new.
        found.setSeen();
        db.save(found);
        assertEquals(0, db.query(Match.class).where("category = ?", "PENDING")
                .and("seen <> 'true' OR seen is NULL").list().size());
        assertEquals(1, db.query(Match.class).list().size());

        db.deleteMatch("42");
        assertEquals(0, db.query(Match.class).list().size());
        assertEquals(0, db.query(Player.class).where("matchRemoteId IN (?)", "42").list().size());
    }
}
