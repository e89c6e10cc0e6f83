package com.lanravo.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stored accounts (sso/*, util/CryptoUtil): each account made or signed in on the device is kept
 * with its encrypted password; at a launch without grant one kept account signs in by itself and
 * several are offered in the picker, which My Account's "Switch Accounts" opens too.
 */
@RunWith(RobolectricTestRunner.class)
public class StoredAccountsTest {

    private GameHost host;
    private ExampleGameActivity game;

    @Before
    public void setUp() throws Exception {
        host = GameHost.start();
        game = host.openGame();
        // Ann exists on the server before each test, so she can sign in from onboarding later.
        SignInScreen.signUp(host, game, "ann");
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** The anonymous player that onboarding made. */
    private String anonymous;

    /**
     * Launches without a grant: onboarding makes an anonymous player, whose account is kept; then
     * signs in as the given player from onboarding and returns the home screen.
     */
    private Activity signInAfterLaunch(String username) {
        // Without a grant, Play opens onboarding (WelcomeActivity) instead of the home screen.
        LanravoPreferences.instance(game).clearGrant();
        GameHost.click(game, "Play");
        Activity welcome = host.follow(game);
        assertTrue(welcome instanceof WelcomeActivity);
        // This is read before signing in, while the onboarding player is still the current user.
        anonymous = LanravoUserPreferences.instance(game).getUser().getUsername();
        GameHost.click(welcome, "Sign In");
        SignInScreen.signIn(username, GameHost.PASSWORD);
        Activity home = host.follow(welcome);
        assertTrue(home instanceof HomeActivity);
        return home;
    }

    /** In the picker on top, taps the row of that account, then Select. */
    private static void pick(Activity activity, String username) {
        ArrayList<View> found = new ArrayList<>();
        // The matching text sits inside a row. The first match's parent is the row whose click
        // selects the account.
        GameHost.screen(activity).findViewsWithText(found, username, View.FIND_VIEWS_WITH_TEXT);
        ((View) found.get(0).getParent()).performClick();
        GameHost.click(activity, "Select");
    }

    @Test
    public void keptAccountsAreOfferedInThePickerAtALaunchWithoutGrant() throws Exception {
        // The kept accounts are written to this hidden file in the public Documents folder.
        File cache = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), ".lanravo_cache");
        signInAfterLaunch("ann");
        // There are two accounts: the anonymous one from onboarding, and ann.
        assertEquals(2, AccountAuthController.getInstance(game).getAccountCount());
        assertEquals(GameHost.PASSWORD, AccountAuthController.getInstance(game).getUserCredential("ann"));
        // The file on shared storage holds the password encrypted only.
        File[] files = cache.listFiles();
        // Both accounts share one file.
        assertEquals(1, files.length);
        assertFalse(new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8).contains(GameHost.PASSWORD));

        // Dropping the grant again makes the next Play launch show the picker, since accounts are
        // kept.
        LanravoPreferences.instance(game).clearGrant();
        GameHost.click(game, "Play");
        Activity welcome = host.follow(game);
        List<String> texts = GameHost.texts(welcome);
        assertTrue(texts.containsAll(Arrays.asList("Use Saved Account?", anonymous, "ann")));
        pick(welcome, "ann");
        assertTrue(host.follow(welcome) instanceof HomeActivity);
        assertEquals("ann", LanravoUserPreferences.instance(game).getUser().getUsername());
    }

    @Test
    public void switchAccountsSignsInAKeptAccount() {
        Activity home = signInAfterLaunch("ann");
        home.findViewById(R.id.menu_account).performClick();
        // Lets the My Account screen open before its list is searched.
        GameHost.settle();
        tapAccountRow(home, home.getString(R.string.skz_my_account_switch));

        List<String> texts = GameHost.texts(home);
        assertTrue(texts.containsAll(Arrays.asList("Use Saved Account?", anonymous, "ann")));
        pick(home, anonymous);
        assertEquals(anonymous, LanravoUserPreferences.instance(game).getUser().getUsername());
        assertTrue(host.follow(home) instanceof HomeActivity);
    }

    /** Taps the My Account row with that label, as a finger would. */
    private static void tapAccountRow(Activity home, String label) {
        RecyclerView list = (RecyclerView) home.findViewById(R.id.account_menu_recycler);
        for (int position = 0; position < list.getAdapter().getItemCount(); position++) {
            // The list may hold no view for a row that is off screen, so each position is scrolled
            // into view first. findViewByPosition can still return null, which moves on to the
            // next position.
            list.scrollToPosition(position);
            GameHost.settle();
            View row = list.getLayoutManager().findViewByPosition(position);
            if (row != null && label.contentEquals(((TextView) row.findViewById(R.id.account_menu_button_text)).getText())) {
                float x = row.getLeft() + row.getWidth() / 2f;
                float y = row.getTop() + row.getHeight() / 2f;
                long now = SystemClock.uptimeMillis();
                // A down and an up at the same point, 50 ms apart, make a tap rather than a long
                // press.
                list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
                list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
                GameHost.settle();
                return;
            }
        }
        // This is reached only when no row carries the label.
        throw new AssertionError("no row " + label);
    }
}
