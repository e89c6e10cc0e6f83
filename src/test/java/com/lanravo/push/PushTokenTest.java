/*
 * Tests that push tokens reach the server through PushRegistrationService, and only for a
 * signed-in player. The tokens covered are one the game hands to Lanravo.registerPushToken, the
 * device's Firebase token registered once the home screen opens, and a fresh token after Firebase
 * reports a refresh. Robolectric only records started services, so runRegistrations drains that
 * queue and runs each registration synchronously. Tests call it after every step that may start
 * one, then read the newest entry of the server's pushTokens list.
 */
package com.lanravo.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lanravo.Lanravo;
import com.lanravo.android.shellgame.example.ExampleGameActivity;
import com.lanravo.android.shellgame.example.GameHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTokenTest {

    private GameHost host;
    private Application app;

    @Before
    public void setUp() throws Exception {
        host = GameHost.start();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** Runs each push registration the app started, as Android would run the IntentService. */
    private void runRegistrations() {
        Intent intent;
        // Started services of other classes are taken off the queue and discarded, so a single
        // call empties it.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(PushRegistrationService.class.getName())) {
                // handleIntent runs the registration on the test thread, so the server has the
                // token when this returns.
                Robolectric.buildIntentService(PushRegistrationService.class, intent).create().handleIntent();
            }
        }
    }

    private String userId(String username) {
        return host.server.user(username).get("id").getAsString();
    }

    /** The game hands its push token to the SDK: the server keeps it for the signed-in player. */
    @Test
    public void gameRegistersItsPushToken() throws Exception {
        ExampleGameActivity game = host.openGame();
        host.newPlayer(game, "ann");
        // This drains the registrations started by sign-in, so the game's own token is handled by
        // the next call.
        runRegistrations();

        Lanravo.registerPushToken(game, "token-from-the-game");
        runRegistrations();

        JsonArray tokens = host.server.pushTokens();
        // The last entry is the newest, since earlier registrations may also be stored.
        JsonObject token = tokens.get(tokens.size() - 1).getAsJsonObject();
        assertEquals("token-from-the-game", token.get("token").getAsString());
        assertEquals(userId("ann"), token.get("user_id").getAsString());
    }

    /**
     * The device's own token: nothing is registered before a player signs in; the home screen
     * registers it, and a refreshed token is registered when Firebase reports it.
     */
    @Test
    public void deviceTokenIsRegisteredByHomeAndOnRefresh() throws Exception {
        ExampleGameActivity game = host.openGame();
        Lanravo.registerPushToken(game, "token-before-sign-in");
        runRegistrations();
        // A token registered before sign-in stores nothing, so the server's list stays empty.
        assertEquals(0, host.server.pushTokens().size());

        host.newPlayer(game, "ann");
        GameHost.click(game, "Play");
        host.follow(game);
        runRegistrations();
        // The expected value is Firebase's current token for this device.
        String deviceToken = FirebaseInstanceId.getInstance().getToken();
        JsonArray tokens = host.server.pushTokens();
        assertEquals(deviceToken, tokens.get(tokens.size() - 1).getAsJsonObject().get("token").getAsString());

        // Deleting the instance id makes getToken return a different token, as the assertNotEquals
        // below checks. onTokenRefresh is then called directly, the way Firebase would report the
        // change.
        FirebaseInstanceId.getInstance().deleteInstanceId();
        Robolectric.buildService(PushIDListenerService.class).create().get().onTokenRefresh();
        runRegistrations();
        tokens = host.server.pushTokens();
        JsonObject refreshed = tokens.get(tokens.size() - 1).getAsJsonObject();
        assertNotEquals(deviceToken, refreshed.get("token").getAsString());
        assertEquals(FirebaseInstanceId.getInstance().getToken(), refreshed.get("token").getAsString());
        assertEquals(userId("ann"), refreshed.get("user_id").getAsString());
    }
}
