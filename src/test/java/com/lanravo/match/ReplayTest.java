/*
 * Follows the replay recorder through the local broadcasts sent to the game's delegate, and checks
 * the screen-capture permission the home screen asks for. Before each test "ann" signs in and a
 * receiver is registered for the new-surface and stop actions; it collects each intent in order.
 * tearDown unregisters the receiver and clears the stored permission. Tournament 201 should send a
 * surface at the hand-off and a stop when the score is reported, while 101 sends nothing. The
 * permission test runs the blocking ask on a second thread while the test thread drives the main
 * looper and answers the request.
 */
package com.lanravo.match;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Surface;

import com.lanravo.activity.HomeActivity;
import com.lanravo.android.shellgame.example.ExampleGameActivity;
import com.lanravo.android.shellgame.example.GameHost;
import com.lanravo.context.LanravoContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Replays: a match the server marks with record_replay ("Cash Duel") is recorded while the game
 * runs; the SDK hands the game activity's delegate the recorder's surface by local broadcast and
 * stops it when the match ends. The home screen can also ask for the screen-capture permission.
 */
@RunWith(RobolectricTestRunner.class)
public class ReplayTest {

    /**
     * These action names must equal the ones the SDK broadcasts, or the receiver hears nothing and
     * the tests below see an empty list.
     */
    private static final String NEW_SURFACE = "com.lanravo.replay.recording.new_recording_surface";
    private static final String STOP = "com.lanravo.replay.recording.stop_recording_service";

    private GameHost host;
    private Lobby lobby;
    /** The replay broadcasts the game activity's delegate receives. */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        host = GameHost.start();
        lobby = new Lobby(host);
        lobby.signIn("ann");
        IntentFilter filter = new IntentFilter(NEW_SURFACE);
        filter.addAction(STOP);
        // LocalBroadcastManager keeps one instance per application, so the receiver must be
        // removed in tearDown or it stays registered.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(receiver);
        host.stop();
        // The permission lives as long as the process.
        LanravoContext.setReplayPermissions(0, null);
    }

    @Test
    public void matchMarkedForReplayIsRecordedUntilItsScoreIsReported() {
        ExampleGameActivity game = lobby.play("201");

        // Once the game is open, only the surface has been sent; its extras carry the Surface and
        // its size.
        assertEquals(1, broadcasts.size());
        assertEquals(NEW_SURFACE, broadcasts.get(0).getAction());
        assertTrue(broadcasts.get(0).getParcelableExtra("surface") instanceof Surface);
        assertEquals(720, ((Point) broadcasts.get(0).getParcelableExtra("surface_size")).x);

        GameHost.click(game, "Report score");
        // The stop follows the report and comes after the surface, making two broadcasts.
        assertEquals(2, broadcasts.size());
        assertEquals(STOP, broadcasts.get(1).getAction());
    }

    @Test
    public void matchNotMarkedIsNotRecorded() {
        ExampleGameActivity game = lobby.play("101");
        GameHost.click(game, "Report score");
        assertTrue(broadcasts.isEmpty());
    }

    /** Asks from another thread, as the method must be (it waits for the answer); returns the request. */
    private ShadowActivity.IntentForResult ask(final HomeActivity home, Thread asking) {
        // Polls: each pass runs the main looper's pending work and takes the next request started
        // for a result, skipping other request codes, until code 17 appears. It never returns if
        // none comes.
        asking.start();
        ShadowActivity.IntentForResult request;
        do {
            GameHost.settle();
            request = shadowOf(home).getNextStartedActivityForResult();
        } while (request == null || request.requestCode != 17);
        return request;
    }

    @Test
    public void screenCapturePermissionIsAskedUntilGranted() throws Exception {
        final HomeActivity home = (HomeActivity) lobby.home;
        Thread asking = new Thread(home::checkScreenRecordPermission);
        ShadowActivity.IntentForResult request = ask(home, asking);
        assertEquals("com.android.systemui", request.intent.getComponent().getPackageName());
        // Denied: the caller goes on, with nothing stored.
        shadowOf(home).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        // The join is bounded at five seconds; isAlive then shows the ask returned rather than the
        // join timing out.
        asking.join(5000);
        assertFalse(asking.isAlive());
        assertNull(LanravoContext.getReplayResultData());

        asking = new Thread(home::checkScreenRecordPermission);
        request = ask(home, asking);
        Intent grant = new Intent("granted");
        shadowOf(home).receiveResult(request.intent, Activity.RESULT_OK, grant);
        asking.join(5000);
        assertFalse(asking.isAlive());
        // assertSame shows the SDK keeps the very intent handed back, not a copy.
        assertSame(grant, LanravoContext.getReplayResultData());
        assertEquals(Activity.RESULT_OK, LanravoContext.getReplayResultCode());

        // Granted once, it is not asked again.
        home.checkScreenRecordPermission();
        GameHost.settle();
        // Drains every request started for a result; none may carry code 17.
        for (ShadowActivity.IntentForResult started; (started = shadowOf(home).getNextStartedActivityForResult()) != null; ) {
            assertFalse(started.requestCode == 17);
        }
    }
}
