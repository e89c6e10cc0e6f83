package com.lanravo.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.activity.HomeActivity;
import com.lanravo.activity.WelcomeActivity;
import com.lanravo.android.shellgame.example.ExampleGameActivity;
import com.lanravo.android.shellgame.example.GameHost;
import com.lanravo.fragment.SignInScreen;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LanravoUserPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

/**
 * Stored accounts (sso/*, util/CryptoUtil as written) and switching accounts. CryptoUtil's AES key
 * is the literal "AES_KEY_PLACEHOLDER", which does not decode as base64, so every encryption
 * throws: no account is ever written to the device, the count stays 0, and neither the automatic
 * sign-in of one stored account nor the picker of several is reached. Switching accounts then
 * goes through the sign-in screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StoredAccountsTest {

    private GameHost host;
    private ExampleGameActivity game;

    @Before
    public void setUp() throws Exception {
        host = GameHost.start();
        game = host.openGame();
        SignInScreen.signUp(host, game, "ann");
        SignInScreen.signUp(host, game, "bob");
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** Launches without a grant (as after a refused refresh) and signs in from onboarding. */
    private void signInAfterLaunch(String username) {
        LanravoPreferences.instance(game).clearGrant();
        GameHost.click(game, "Play");
        Activity welcome = host.follow(game);
        assertTrue(welcome instanceof WelcomeActivity);
        GameHost.click(welcome, "Sign In");
        SignInScreen.signIn(username, GameHost.PASSWORD);
        assertTrue(host.follow(welcome) instanceof HomeActivity);
    }

    @Test
    public void signedInAccountsAreNotStoredSoALaunchWithoutGrantStartsANewPlayer() {
        File cache = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), ".lanravo_cache");
        signInAfterLaunch("ann");
        assertEquals(0, AccountAuthController.getInstance(game).getAccountCount());
        signInAfterLaunch("bob");
        assertEquals(0, AccountAuthController.getInstance(game).getAccountCount());
        assertEquals(0, cache.listFiles().length);

        // Neither ann nor bob is signed in again, nor offered in the picker: onboarding makes a new player.
        LanravoPreferences.instance(game).clearGrant();
        GameHost.click(game, "Play");
        Activity welcome = host.follow(game);
        assertFalse(GameHost.texts(welcome).contains("Use Saved Account?"));
        String username = LanravoUserPreferences.instance(game).getUser().getUsername();
        assertNotEquals("bob", username);
        assertTrue(username.startsWith("Player"));
    }

    @Test
    public void switchAccountsSignsInAnotherPlayerThroughTheSignInScreen() throws Exception {
        host.newPlayer(game, "ann");
        GameHost.click(game, "Play");
        Activity home = host.follow(game);
        home.findViewById(R.id.menu_account).performClick();
        GameHost.settle();
        tapAccountRow(home, home.getString(R.string.skz_my_account_switch));

        List<String> texts = GameHost.texts(home);
        assertTrue(texts.contains(home.getString(R.string.skz_switch_accounts_title)));
        assertFalse(texts.contains(home.getString(R.string.skz_switch_accounts_saved)));
        GameHost.click(home, home.getString(R.string.skz_switch_accounts_sign_in));
        SignInScreen.signIn("bob", GameHost.PASSWORD);

        assertEquals("bob", LanravoUserPreferences.instance(game).getUser().getUsername());
        assertTrue(host.follow(home) instanceof HomeActivity);
    }

    /** Taps the My Account row with that label, as a finger would. */
    private static void tapAccountRow(Activity home, String label) {
        RecyclerView list = (RecyclerView) home.findViewById(R.id.account_menu_recycler);
        for (int position = 0; position < list.getAdapter().getItemCount(); position++) {
            list.scrollToPosition(position);
            GameHost.settle();
            View row = list.getLayoutManager().findViewByPosition(position);
            if (row != null && label.contentEquals(((TextView) row.findViewById(R.id.account_menu_button_text)).getText())) {
                float x = row.getLeft() + row.getWidth() / 2f;
                float y = row.getTop() + row.getHeight() / 2f;
                long now = SystemClock.uptimeMillis();
                list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
                list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
                GameHost.settle();
                return;
            }
        }
        throw new AssertionError("no row " + label);
    }
}
