package com.lanravo.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.google.gson.JsonObject;
import com.lanravo.activity.HomeActivity;
import com.lanravo.android.shellgame.example.ExampleGameActivity;
import com.lanravo.android.shellgame.example.GameHost;
import com.lanravo.react.LanravoModule;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The connection ping that JS runs before real-time play: a HEAD of {game server}/status/available,
 * timed.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionPingTest {

    private GameHost host;
    private LanravoModule module;

    @Before
    public void setUp() throws Exception {
        host = GameHost.start();
        ExampleGameActivity game = host.openGame();
        host.newPlayer(game, "ann");
        GameHost.click(game, "Play");
        HomeActivity home = (HomeActivity) host.follow(game);
        ReactApplicationContext context = new ReactApplicationContext(home);
        // The module is built on a context resumed with home, so it runs with a current activity,
        // as it would in the app.
        context.onHostResume(home);
        module = new LanravoModule(context);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void pingTimesTheServersStatusCall() {
        ReadableMap result = ping();
        // A real ping must lie in [0, MAX_LATENCY_TIME_MILLIS); the upper bound keeps it apart
        // from the disconnect value.
        assertTrue(result.getInt("ping") >= 0 && result.getInt("ping") < NetworkConnectivityManager.MAX_LATENCY_TIME_MILLIS);
        // The server records each request as JSON; taking the last entry assumes the ping was the
        // most recent call made.
        JsonObject request = host.server.requests().get(host.server.requests().size() - 1).getAsJsonObject();
        assertEquals("HEAD", request.get("method").getAsString());
        assertEquals("/status/available", request.get("path").getAsString());
        assertEquals(200, request.get("status").getAsInt());
    }

    /** With the server down the ping reports the disconnect value, far above any real ping. */
    @Test
    public void failedPingReportsADisconnect() {
        host.stop();
        ReadableMap result = ping();
        // The expected value is the limit multiplied by itself, so it can never fall inside the
        // range a real ping passes in the other test.
        assertEquals(NetworkConnectivityManager.MAX_LATENCY_TIME_MILLIS * NetworkConnectivityManager.MAX_LATENCY_TIME_MILLIS,
                result.getInt("ping"));
    }

    private ReadableMap ping() {
        // A one-element array lets the anonymous Callback, which can only capture final locals,
        // hand its result back.
        final ReadableMap[] result = new ReadableMap[1];
        module.pingTSOnceWithCallback(new Callback() {
            @Override
            public void invoke(Object... args) {
                result[0] = (ReadableMap) args[0];
            }
        });
        // The callback can arrive after pingTSOnceWithCallback returns, so the test polls until
        // result[0] is set instead of reading it at once.
        GameHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return result[0] != null;
            }
        });
        return result[0];
    }
}
