/*
 * Checks what the game reads about a match against the server's own record of it, and what the SDK
 * tracks for the metadata the game adds. Each test starts a host and signs in "ann". Where a test
 * needs a match, it plays tournament 101 through Lobby, which joins on the server and hands the
 * match over. Expected values come from Lobby.match and Lobby.serverPlayer, both read back from
 * the server's JSON. Metadata is checked by switching logging on, then reading the tracker's lines
 * from Robolectric's ShadowLog and cutting each line down to its attributes.
 */
package com.lanravo.match;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lanravo.Lanravo;
import com.lanravo.LanravoPlayer;
import com.lanravo.android.shellgame.example.ExampleGameActivity;
import com.lanravo.android.shellgame.example.GameHost;
import com.lanravo.model.MatchInfo;
import com.lanravo.util.LanravoPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

/**
 * What the game reads about its match (Lanravo.getMatchInfo, getMatchRules, getRandom, player...)
 * and the metadata it adds to it (Lanravo.addMetadataForMatchInProgress).
 */
@RunWith(RobolectricTestRunner.class)
public class MatchContextTest {

    private GameHost host;
    private Lobby lobby;

    @Before
    public void setUp() throws Exception {
        host = GameHost.start();
        lobby = new Lobby(host);
        // Signing in sets lobby.home, which Lobby.join and the preference calls below use as their
        // context.
        lobby.signIn("ann");
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void gameReadsTheMatchTheServerGave() {
        ExampleGameActivity game = lobby.play("101");
        JsonObject match = lobby.match;
        JsonObject player = lobby.serverPlayer();

        assertTrue(Lanravo.isMatchInProgress());
        // Turns the server's rules array into a name-to-value map; if a name appears twice, its
        // last value wins.
        Map<String, String> serverRules = new HashMap<>();
        for (JsonElement rule : match.getAsJsonArray("rules")) {
            serverRules.put(rule.getAsJsonObject().get("name").getAsString(), rule.getAsJsonObject().get("value").getAsString());
        }
        assertEquals(serverRules, Lanravo.getMatchRules());

        MatchInfo info = Lanravo.getMatchInfo(game);
        assertEquals(match.get("id").getAsString(), info.getId());
        assertEquals("101", info.getTemplateId());
        assertEquals("Practice", info.getName());
        assertEquals("Free practice against the clock", info.getMatchDescription());
        assertFalse(info.isCash());
        assertFalse(info.isSynchronous());
        assertEquals(serverRules.get("lanravo_difficulty"), info.getLanravoDifficulty());
        // The match holds one player, the signed-in one, so index 0 of the server's players is the
        // current player.
        assertEquals(1, info.getPlayers().size());
        assertEquals(player.get("id").getAsString(), info.getPlayers().get(0).getPlayerMatchId());
        assertTrue(info.getPlayers().get(0).isCurrentPlayer());

        assertEquals(player.get("id").getAsString(), Lanravo.player(game).getId());
        LanravoPlayer details = Lanravo.getPlayerDetails(game);
        assertEquals(player.get("user_id").getAsString(), details.getUserId());
        assertEquals("ann", details.getUserName());
        assertEquals("ann", Lanravo.currentUserDisplayName(game));
        assertEquals("19.0.9.11", Lanravo.SDKVersionShort());

        // Seeded with the match's seed, so every device of the match draws these numbers.
        Random sameSeed = new Random(match.get("random_number_seed").getAsLong());
        for (int i = 0; i < 5; i++) {
            assertEquals(sameSeed.nextInt(1000), Lanravo.getRandom().nextInt(1000));
        }

        // Reporting the score ends the match at once: nothing is in progress afterwards and the
        // player lookup gives null.
        GameHost.click(game, "Report score");
        assertFalse(Lanravo.isMatchInProgress());
        assertNull(Lanravo.player(game));
    }

    /** The attributes of the publisher metadata events tracked so far. */
    private static List<String> trackedMetadata() {
        List<String> events = new ArrayList<>();
        // Each call reads the whole log again, so a second call returns the same list plus
        // anything tracked since.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CognitoTrackManager")) {
            if (item.msg.startsWith("Event " + Lanravo.SKZ_PUBLISHER_ANALYTICS_EVENT + " ")) {
                // The attributes sit between " attributes " and " metrics ". The first marker is
                // 12 characters long, so the cut starts just past it: "... attributes {level=7}
                // metrics ..." gives "{level=7}".
                events.add(item.msg.substring(item.msg.indexOf(" attributes ") + 12, item.msg.indexOf(" metrics ")));
            }
        }
        return events;
    }

    @Test
    public void gameMetadataIsTrackedAsPublisherEvent() {
        lobby.play("101");
        // The tracker's events show in the SDK's log once logging is on (the debug menu's toggle).
        LanravoPreferences.instance(lobby.home).toggleLoggingStatus();
        HashMap<String, String> metadata = new HashMap<>();
        metadata.put("level", "7");
        Lanravo.addMetadataForMatchInProgress(metadata, false);

        assertEquals(1, trackedMetadata().size());
        assertEquals("{level=7}", trackedMetadata().get(0));
    }

    @Test
    public void metadataKeepsTenStringPairsOfAHashMap() throws Exception {
        // No match is played in this test, yet each accepted map still yields an event.
        LanravoPreferences.instance(lobby.home).toggleLoggingStatus();
        // Fourteen entries go in: one Integer value, one Integer key and twelve string pairs. The
        // regex below shows that only string pairs survive, ten of the twelve, and which ten
        // depends on HashMap order.
        HashMap<Object, Object> metadata = new HashMap<>();
        metadata.put("score", 12);
        metadata.put(3, "three");
        for (int i = 0; i < 12; i++) {
            metadata.put("key" + i, "value" + i);
        }
        Lanravo.addMetadataForMatchInProgress(metadata, false);
        // A TreeMap is not a HashMap, so this call tracks nothing.
        Map<String, String> other = new TreeMap<>();
        other.put("level", "7");
        Lanravo.addMetadataForMatchInProgress(other, false);
        Lanravo.addMetadataForMatchInProgress(new LinkedHashMap<String, String>(), false);
        // Unity hands a JSON object; its values become strings.
        Lanravo.addMetadataForUnityMatchInProgress("{\"level\": 7, \"boss\": true}", false);

        List<String> events = trackedMetadata();
        // Only HashMaps are taken (a LinkedHashMap is one); other maps send no event.
        assertEquals(3, events.size());
        String kept = events.get(0);
        assertEquals(10, kept.split(", ").length);
        assertTrue(kept.matches("\\{(key\\d+=value\\d+(, )?)+\\}"));
        assertEquals("{}", events.get(1));
        // The order of the Unity map's entries is not fixed, so either order passes.
        assertTrue(events.get(2).equals("{level=7, boss=true}") || events.get(2).equals("{boss=true, level=7}"));
    }
}
