/*
 * Each test starts a host, opens the example game and signs "ann" up on the server with
 * GameHost.PASSWORD. It then reaches onboarding's Sign In through openSignIn. The success test
 * checks several things: the stored user, a check-in request among the server's recorded requests,
 * that the welcome screen is finishing, and the HomeActivity intent with USER_DID_LOGIN set. The
 * failure test checks three things. A wrong password shows the error text, starts nothing and
 * leaves the screen open. The error's forget button then leads to a dialog whose first field takes
 * the username. Send leaves exactly one reset on the server for ann's id.
 */
package com.lanravo.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.lanravo.R;
import com.lanravo.activity.HomeActivity;
import com.lanravo.activity.WelcomeActivity;
import com.lanravo.android.shellgame.example.ExampleGameActivity;
import com.lanravo.android.shellgame.example.GameHost;
import com.lanravo.util.LanravoUserPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Signing in to an existing account from onboarding's Sign In button (SignInFragment), the sign-in
 * error on a wrong password, and forgot-password (ForgotLoginDialog, POST /v1/users/password_resets).
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private GameHost host;
    private ExampleGameActivity game;

    @Before
    public void setUp() throws Exception {
        host = GameHost.start();
        game = host.openGame();
        // signUp always uses GameHost.PASSWORD, so the success test must sign in with that same
        // password.
        SignInScreen.signUp(host, game, "ann");
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** From the game to onboarding, and its Sign In button. */
    private Activity openSignIn() {
        GameHost.click(game, "Play");
        Activity welcome = host.follow(game);
        // Play must lead to WelcomeActivity; any other activity would make the Sign In click
        // meaningless.
        assertTrue(welcome instanceof WelcomeActivity);
        GameHost.click(welcome, "Sign In");
        return welcome;
    }

    @Test
    public void signingInOpensHomeAsThatPlayer() {
        Activity welcome = openSignIn();
        SignInScreen.signIn("ann", GameHost.PASSWORD);

        assertEquals("ann", LanravoUserPreferences.instance(game).getUser().getUsername());
        String annId = host.server.user("ann").get("id").getAsString();
        // Set if any recorded request hit the check-in path; for an id of 7 the path looked for is
        // /v1/users/7/checkin.
        boolean checkedIn = false;
        for (JsonElement request : host.server.requests()) {
            checkedIn |= ("/v1/users/" + annId + "/checkin").equals(request.getAsJsonObject().get("path").getAsString());
        }
        assertTrue(checkedIn);
        assertTrue(welcome.isFinishing());
        // peek leaves the intent queued; a null here would fail the test with a
        // NullPointerException on the next line.
        Intent home = shadowOf(welcome).peekNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // Defaults to false, so an intent without the extra fails the test.
        assertTrue(home.getBooleanExtra(HomeActivity.USER_DID_LOGIN, false));
    }

    @Test
    public void aWrongPasswordShowsTheSignInErrorWhoseForgotPasswordSendsAReset() {
        Activity welcome = openSignIn();
        SignInScreen.signIn("ann", "wrong-password");

        assertTrue(GameHost.texts(welcome).contains(welcome.getString(R.string.skz_sign_in_error_message)));
        assertFalse(welcome.isFinishing());
        // Null means the failed sign-in started no activity.
        assertNull(shadowOf(welcome).peekNextStartedActivity());

        GameHost.click(welcome, welcome.getString(R.string.skz_sign_in_error_forget));
        // Types into the first EditText found in the latest dialog, the forgot-password field.
        SignInScreen.type("ann");
        GameHost.click(welcome, "Send");

        JsonArray resets = host.server.passwordResets();
        assertEquals(1, resets.size());
        // Compares the JSON elements themselves, so the reset's user_id must match ann's id in
        // both value and JSON type.
        assertEquals(host.server.user("ann").get("id"), resets.get(0).getAsJsonObject().get("user_id"));
        assertTrue(GameHost.texts(welcome).contains(welcome.getString(R.string.skz_password_reset_sent)));
    }
}
