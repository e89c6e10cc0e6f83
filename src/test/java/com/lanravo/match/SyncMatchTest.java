package com.lanravo.match;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.support.annotation.NonNull;

import com.lanravo.LanravoSync;
import com.lanravo.activity.HomeActivity;
import com.lanravo.android.shellgame.example.ExampleGameActivity;
import com.lanravo.android.shellgame.example.GameHost;
import com.lanravo.context.LanravoContext;
import com.lanravo.model.Tournament;
import com.lanravo.sync.YojimboSyncBridge;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * A real-time match ("Live Versus", synchronous): the hand-off connects the sync client (the
 * native stand-in plays a local match alone) and opens the game once connected; the game talks
 * through LanravoSync, and its score or abort waits until the sync client has completed the match.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncMatchTest {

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
        // The sync client lasts as long as the process: a match left running is shut down.
        YojimboSyncBridge.disconnectClient();
    }

    /** A game's sync delegate that notes what it is told. */
    private static class Delegate implements LanravoSync.SyncDelegate {
        /**
         * Records callback names in order. An empty list means no callback fired.
         */
        final List<String> events = new ArrayList<>();

        @Override
        public void onCurrentPlayerHasLostConnection() {
            events.add("lost connection");
        }

        @Override
        public void onCurrentPlayerHasReconnected() {
            events.add("reconnected");
        }

        @Override
        public void onOpponentHasLeftMatch(long playerNumber) {
            events.add("opponent left");
        }

        @Override
        public void onOpponentHasLostConnection(long playerNumber) {
            events.add("opponent lost connection");
        }

        @Override
        public void onOpponentHasReconnected(long playerNumber) {
            events.add("opponent reconnected");
        }

        @Override
        public void onDidReceiveData(@NonNull byte[] data) {
            events.add("data");
        }

        @Override
        public void onMatchCompleted() {
            events.add("completed");
        }

        @Override
        public void onCurrentPlayerHasLeftMatch() {
            events.add("left");
        }
    }

    @Test
    public void realTimeMatchReportsItsScoreOnceSyncCompletes() {
        ExampleGameActivity game = lobby.play("202");
        Delegate delegate = new Delegate();
        LanravoSync.registerSyncDelegate(delegate, game);
        // Sent before the checks. The lone local player receives nothing back, as the empty event
        // list at the end shows.
        LanravoSync.sendData("move 1".getBytes());

        // One connected player: the local match is played alone.
        assertEquals(1, LanravoSync.getConnectedPlayerCount());
        assertEquals(lobby.serverPlayer().get("id").getAsLong(), LanravoSync.getCurrentPlayerId());
        // Server time is in seconds and must lie within 60 s of the device clock.
        assertEquals(System.currentTimeMillis() / 1000.0, LanravoSync.getServerTime(), 60);
        assertFalse(LanravoSync.isMatchCompleted());

        GameHost.click(game, "Tap");
        GameHost.click(game, "Report score");
        Activity home = host.follow(game);

        assertTrue(home instanceof HomeActivity);
        assertTrue(LanravoSync.isMatchCompleted());
        assertEquals("FINISHED", lobby.serverPlayer().get("state").getAsString());
        assertEquals(1, lobby.serverPlayer().get("score").getAsInt());
        // The matchmaker id the join returned is unchanged after the match is finished.
        assertEquals(lobby.match.get("matchmaker_match_id").getAsString(),
                lobby.serverMatch(lobby.match.get("id").getAsString()).get("matchmaker_match_id").getAsString());
        // The sync client is shut down with the match.
        assertEquals(0, LanravoSync.getConnectedPlayerCount());
        // With the client shut down, the delegate is cleared too.
        assertNull(LanravoSync.getDelegate());
        assertTrue(delegate.events.isEmpty());
    }

    @Test
    public void abortWaitsForSyncCompletionAndDataIsLimited() {
        ExampleGameActivity game = lobby.play("202");
        Delegate delegate = new Delegate();
        LanravoSync.registerSyncDelegate(delegate, game);
        // The settings' sync_max_message_size (2048) bounds a payload.
        LanravoSync.sendData(new byte[2048]);
        // 2048 bytes are accepted and 2049 throw, so the limit is inclusive.
        try {
            LanravoSync.sendData(new byte[2049]);
            fail("a payload over the limit was sent");
        } catch (IllegalArgumentException expected) {
        }
        // Kept before the abort so its sync state can be read after the match ends.
        Tournament tournament = LanravoContext.getCurrentTournament();
        assertFalse(tournament.isSyncCompleted());

        GameHost.click(game, "Abort match");
        lobby.home = host.follow(game);

        assertTrue(tournament.isSyncCompleted());
        assertEquals("ABORTED", lobby.serverPlayer().get("state").getAsString());

        // The next real-time match keeps its connection past the 60 s safety disconnect that the
        // completion of the last one cancelled.
        ExampleGameActivity next = lobby.play("202");
        // Idling the main looper for 61 s passes the 60 s disconnect on the looper's clock, not in
        // real time. The same delegate and one connected player show that it never fired.
        Delegate nextDelegate = new Delegate();
        LanravoSync.registerSyncDelegate(nextDelegate, next);
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        assertSame(nextDelegate, LanravoSync.getDelegate());
        assertEquals(1, LanravoSync.getConnectedPlayerCount());
    }
}
