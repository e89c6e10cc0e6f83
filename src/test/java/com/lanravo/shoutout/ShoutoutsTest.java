/*
 * Drives the shoutout screen of the player's own profile under Robolectric, against the server
 * held by GameHost, and checks both what the screen shows and what the server recorded. Each test
 * gets a fresh host with ann signed up and the screens launched, and tearDown stops that host. The
 * helpers read the screen (shown, tap) and the server (held, purchasesOf, zBalance), so each
 * purchase is checked from both sides. The Z figures chain from a starting balance of 1000: "Too
 * easy." costs 200, shoutout 503 costs 150 and "Bow to the champion." (504) costs 900.
 */
package com.lanravo.shoutout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lanravo.R;
import com.lanravo.android.shellgame.example.GameHost;
import com.lanravo.fragment.PlayerScreens;
import com.lanravo.fragment.ProfileFragment;
import com.lanravo.fragment.ShoutoutsFragment;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.fragment.dialog.ProgressModalDialog;
import com.lanravo.fragment.dialog.ShoutoutPurchaseDialog;
import com.lanravo.trophies.OtherDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Shoutouts, from one's own profile: buying one with Z and setting it. */
@RunWith(RobolectricTestRunner.class)
public class ShoutoutsTest {

    private GameHost host;
    private PlayerScreens screens;
    /**
     * Server id of ann, read once in setUp; shoutout lookups and the request paths counted by
     * purchasesOf are built from it.
     */
    private String annId;

    @Before
    public void setUp() throws Exception {
        host = GameHost.start();
        screens = new PlayerScreens(host);
        host.newPlayer(screens.game, "ann");
        // Read after newPlayer, because the server's record for ann is looked up by that name.
        annId = host.server.user("ann").get("id").getAsString();
        screens.launch();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** Side menu Profile, then the shoutout bar of one's own profile. */
    private void openShoutouts() {
        screens.menu(R.id.menu_profile);
        assertTrue(screens.content() instanceof ProfileFragment);
        screens.content().getView().findViewById(R.id.skz_profile_taunt_bar).performClick();
        // Settled before the type check, so the screen change started by the click has been
        // carried out.
        GameHost.settle();
        assertTrue(screens.content() instanceof ShoutoutsFragment);
    }

    /** Taps the shoutout row with that text. */
    private void tap(String text) {
        // Only rows currently attached as children of the list are searched, so a shoutout outside
        // the shown rows fails with the AssertionError below.
        RecyclerView list = (RecyclerView) screens.content().getView().findViewById(R.id.shoutout_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView row = (TextView) list.getChildAt(i).findViewById(R.id.shoutout_item_text);
            // Children without the item text view are skipped; contentEquals compares against the
            // CharSequence that getText returns.
            if (row != null && text.contentEquals(row.getText())) {
                list.getChildAt(i).performClick();
                GameHost.settle();
                return;
            }
        }
        throw new AssertionError("no shoutout " + text);
    }

    private String shown(int id) {
        // Throws ClassCastException if the view with that id in the current content fragment is
        // not a TextView.
        return ((TextView) screens.content().getView().findViewById(id)).getText().toString();
    }

    /** The server's shoutout of that id: owned, active. */
    private JsonObject held(String id) {
        // Returns the first entry of ann's server-side list whose id matches; callers read its
        // owned and active flags.
        for (JsonElement s : host.server.shoutouts(annId)) {
            if (id.equals(s.getAsJsonObject().get("id").getAsString())) {
                return s.getAsJsonObject();
            }
        }
        throw new AssertionError("no shoutout " + id);
    }

    /** The requests that set or bought the shoutout of that id. */
    private int purchasesOf(String id) {
        int count = 0;
        for (JsonElement r : host.server.requests()) {
            // Counts only exact path matches, so buying and setting the same shoutout both add
            // one; for example, the refused buy of 504 counts 1, and a later tap answered by the
            // screen alone sends nothing and leaves it at 1.
            count += ("/v1/users/" + annId + "/shoutouts/" + id).equals(r.getAsJsonObject().get("path").getAsString()) ? 1 : 0;
        }
        return count;
    }

    private int zBalance() {
        // Read from the server, not from the screen, so it shows what was actually charged.
        return host.server.user("ann").get("z_balance").getAsInt();
    }

    @Test
    public void aShoutoutBoughtWithZBecomesTheProfilesShoutout() {
        openShoutouts();
        assertEquals("Good game!", shown(R.id.skz_shoutout_taunt_text));
        // A new player owns one shoutout (501) of the four; buying 502 raises this to 2 on the
        // later check.
        assertEquals("1 of 4 collected", shown(R.id.skz_shoutout_collected));

        tap("Too easy.");
        assertTrue(screens.dialogTexts(ShoutoutPurchaseDialog.class).contains("Buy \"Too easy.\" for 200 Z?"));
        GameHost.click(screens.home, "Buy");
        assertTrue(held("502").get("owned").getAsBoolean());
        assertTrue(held("502").get("active").getAsBoolean());
        // 1000 − 200 = 800.
        assertEquals(800, zBalance());
        assertEquals("Too easy.", shown(R.id.skz_shoutout_taunt_text));
        assertEquals("2 of 4 collected", shown(R.id.skz_shoutout_collected));

        // Owned ones are set without a purchase.
        tap("Good game!");
        assertTrue(held("501").get("active").getAsBoolean());
        assertEquals("Good game!", shown(R.id.skz_shoutout_taunt_text));
        tap("Too easy.");
        assertTrue(held("502").get("active").getAsBoolean());
        // Still 800, so setting the already owned 502 again was not charged.
        assertEquals(800, zBalance());

        // Back on the profile, the shoutout set is shown.
        screens.home.onBackPressed();
        GameHost.settle();
        // The profile shows the shoutout through its own text view, not the shoutout screen's.
        assertEquals("Too easy.", shown(R.id.skz_profile_taunt_text));
    }

    @Test
    public void shoutoutsAboveTheZBalanceAreNotBought() throws Exception {
        openShoutouts();
        // On another device the player spends 150 Z; this screen still knows the balance as 1000.
        OtherDevice.patch(screens, "/v1/users/" + annId + "/shoutouts/503", screens.bearer(), "{\"active\":true}");
        // 1000 − 150 = 850 on the server, while the screen still allows a 900 Z buy, so the
        // request is sent and refused by the server.
        assertEquals(850, zBalance());
        tap("Bow to the champion.");
        GameHost.click(screens.home, "Buy");
        // The server refuses 900 Z from a balance of 850.
        assertEquals(1, purchasesOf("504"));
        assertTrue(screens.dialogTexts(GeneralAlertDialog.class).contains("Not enough funds"));
        GameHost.click(screens.home, "OK");
        assertTrue(!held("504").get("owned").getAsBoolean());
        assertEquals(850, zBalance());

        // After a purchase the screen knows the balance (650), and doesn't offer 900 Z shoutouts.
        tap("Too easy.");
        GameHost.click(screens.home, "Buy");
        // 850 − 200 = 650; the screen now knows this balance, so the 900 Z shoutout is refused on
        // the device.
        assertEquals(650, zBalance());
        tap("Bow to the champion.");
        assertEquals(Arrays.asList("Not enough Z", "Play more matches to earn Z.", "OK"),
                screens.dialogTexts(GeneralAlertDialog.class));
        // Only the refused purchase was asked for.
        assertEquals(1, purchasesOf("504"));
        assertTrue(!held("504").get("owned").getAsBoolean());
    }

    @Test
    public void turnedWhileItLoadsTheScreenLoadsOnceMore() {
        screens.menu(R.id.menu_profile);
        // Both requests are still with the server when the device turns.
        synchronized (host.server) {
            screens.content().getView().findViewById(R.id.skz_profile_taunt_bar).performClick();
            GameHost.settle();
            screens.rotate();
        }
        GameHost.settle();
        assertEquals("Good game!", shown(R.id.skz_shoutout_taunt_text));
        assertEquals("1 of 4 collected", shown(R.id.skz_shoutout_collected));
        // The load's progress dialog must not be left over after the reload.
        assertNull(screens.home.getSupportFragmentManager().findFragmentByTag(ProgressModalDialog.class.getCanonicalName()));
    }
}
