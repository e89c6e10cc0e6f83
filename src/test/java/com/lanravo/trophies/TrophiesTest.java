/*
 * Exercises the trophy case and the Achievements menu under Robolectric against GameHost's server:
 * ann's own trophies, bob's trophies seen from his profile, and the Ticketz button. Each test gets
 * a fresh host with ann signed up and the screens launched, and tearDown stops it. The helpers
 * find a shown row by name, a server trophy by id and the count of TROPHY_PRIZE transactions, so
 * assertions compare the screen, the server and the stored preferences. Claiming trophy 401,
 * "First Game", pays 100 Z and takes the balance from 1000 to 1100.
 */
package com.lanravo.trophies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableNativeMap;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lanravo.R;
import com.lanravo.android.shellgame.example.GameHost;
import com.lanravo.fragment.AchievementsFragment;
import com.lanravo.fragment.GeneralTrophiesFragment;
import com.lanravo.fragment.PlayerScreens;
import com.lanravo.fragment.ProfileFragment;
import com.lanravo.fragment.TrophyHomeFragment;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.fragment.dialog.TrophyClaimedDialog;
import com.lanravo.fragment.dialog.TrophyTutorialDialog;
import com.lanravo.react.LanravoReactPackage;
import com.lanravo.util.LanravoUserPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Trophies and achievements, from the side menu and from a profile, and the Ticketz entry. */
@RunWith(RobolectricTestRunner.class)
public class TrophiesTest {

    private GameHost host;
    private PlayerScreens screens;
    /**
     * Ann's server id; trophy lookups and other-device patch paths are built from it.
     */
    private String annId;

    @Before
    public void setUp() throws Exception {
        host = GameHost.start();
        screens = new PlayerScreens(host);
        host.newPlayer(screens.game, "ann");
        annId = host.server.user("ann").get("id").getAsString();
        screens.launch();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** A finger's tap on the view (the Achievements buttons act on a touch that stayed on them). */
    private static void touch(View view) {
        long t = SystemClock.uptimeMillis();
        // Both events hit the view's centre, e.g. (50, 24) for a 100×48 view, and share down time
        // t, with the up 50 ms later, so the gesture stays inside the view.
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        GameHost.settle();
    }

    /** Side menu Achievements, then its Trophies button. */
    private void openTrophies() {
        screens.menu(R.id.menu_achievements);
        assertTrue(screens.content() instanceof AchievementsFragment);
        touch(screens.home.findViewById(R.id.achievements_menu_trophies_button));
        assertTrue(screens.content() instanceof TrophyHomeFragment);
    }

    /** The shown trophy row with that name. */
    private View row(String name) {
        // Only attached children are searched, and each is expected to carry an item name view;
        // null is returned when no row matches, which the bob test relies on.
        RecyclerView list = (RecyclerView) screens.content().getView().findViewById(R.id.skz_trophy_recyclerview);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.contentEquals(((TextView) row.findViewById(R.id.skz_trophy_item_name)).getText())) {
                return row;
            }
        }
        return null;
    }

    private JsonObject trophy(String userId, String id) {
        // Returns the first trophy with that id from the given user's list, or fails the test.
        for (JsonElement t : host.server.trophies(userId)) {
            if (id.equals(t.getAsJsonObject().get("id").getAsString())) {
                return t.getAsJsonObject();
            }
        }
        throw new AssertionError("no trophy " + id);
    }

    private int prizes() {
        int count = 0;
        for (JsonElement tx : host.server.transactions()) {
            // Counts prize transactions across the whole server, not per user.
            count += "TROPHY_PRIZE".equals(tx.getAsJsonObject().get("type").getAsString()) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void anAwardedTrophysPrizeIsClaimedFromTheTrophyCase() {
        openTrophies();
        // An awarded, unclaimed trophy shows the gift, and one not awarded does not.
        assertEquals(View.VISIBLE, row("First Game").findViewById(R.id.skz_trophy_gift_image).getVisibility());
        assertEquals(View.GONE, row("Hat Trick").findViewById(R.id.skz_trophy_gift_image).getVisibility());

        // The first time, the tutorial points at the gift; tapping it opens the claim.
        touch(screens.dialog(TrophyTutorialDialog.class).findViewById(R.id.skz_trophy_tutorial_button));
        // Tapping the tutorial button stores the seen flag, which the next test sets up front to
        // skip the tutorial.
        assertTrue(LanravoUserPreferences.instance(screens.home).hasSeenTrophies());
        // Name, description, prize and button, in the order dialogTexts returns them.
        assertEquals(Arrays.asList("First Game", "Play your first match", "100", "Claim"),
                screens.dialogTexts(TrophyClaimedDialog.class));
        GameHost.click(screens.home, "Claim");

        assertEquals("CLAIMED", trophy(annId, "401").get("state").getAsString());
        assertEquals(1100, host.server.user("ann").get("z_balance").getAsInt());
        // The locally stored user is updated as well as the server.
        assertEquals(1100, LanravoUserPreferences.instance(screens.home).getUser().getZBalance());
        assertEquals(View.GONE, row("First Game").findViewById(R.id.skz_trophy_gift_image).getVisibility());
    }

    @Test
    public void aTrophyAlreadyClaimedIsNotPaidAgain() throws Exception {
        // Seen before: no tutorial; the gift itself opens the claim.
        LanravoUserPreferences.instance(screens.home).setSeenTrophies(true);
        openTrophies();
        // dialog returns null when no dialog of that class is showing.
        assertNull(screens.dialog(TrophyTutorialDialog.class));

        // Meanwhile the player claims it on another device.
        OtherDevice.patch(screens, "/v1/users/" + annId + "/trophies/401", screens.bearer(), "{\"state\":\"CLAIMED\"}");
        // The gift is still shown, because the screen loaded before the other device's claim; the
        // server refuses the second claim.
        row("First Game").findViewById(R.id.skz_trophy_gift_image).performClick();
        GameHost.settle();
        GameHost.click(screens.home, "Claim");

        assertTrue(screens.dialogTexts(GeneralAlertDialog.class).contains("This trophy can't be claimed"));
        assertEquals(1100, host.server.user("ann").get("z_balance").getAsInt());
        // 1100 and a single prize mean only the other device's claim was paid and the refused
        // Claim added nothing.
        assertEquals(1, prizes());
    }

    @Test
    public void anotherPlayersTrophiesFromTheirProfileMarkTheOnesBothClaimed() throws Exception {
        // The returned value is used where screens.bearer() is used for ann, so it authorises
        // bob's patch below.
        String bob = OtherDevice.signUp(screens, "bob");
        String bobId = host.server.user("bob").get("id").getAsString();
        OtherDevice.patch(screens, "/v1/users/" + bobId + "/trophies/401", bob, "{\"state\":\"CLAIMED\"}");

        // Bob's profile, opened by JS (e.g. from a leaderboard row), then his trophies.
        WritableNativeMap args = new WritableNativeMap();
        args.putString("user_id", bobId);
        // The same call the JS side makes, with the profile's user passed as user_id.
        screens.module().gotoDestination("Profile", null, args);
        GameHost.settle();
        assertTrue(screens.content() instanceof ProfileFragment);
        screens.content().getView().findViewById(R.id.skz_profile_view_trophies_btn).performClick();
        GameHost.settle();

        assertTrue(screens.content() instanceof GeneralTrophiesFragment);
        // Only the trophies he claimed; Ann hasn't claimed hers yet.
        assertTrue(GameHost.texts(screens.home).containsAll(Arrays.asList("bob", "1 / 2", "First Game")));
        assertNull(row("Hat Trick"));
        // The shared marker stays hidden while ann has not claimed First Game herself.
        assertEquals(View.GONE, row("First Game").findViewById(R.id.skz_trophy_item_shared).getVisibility());
        // Turned, the screen still shows his trophies and his name.
        screens.rotate();
        // After rotation the fragment is expected to be recreated showing the same user.
        assertTrue(screens.content() instanceof GeneralTrophiesFragment);
        assertTrue(GameHost.texts(screens.home).containsAll(Arrays.asList("bob", "1 / 2", "First Game")));

        // Once Ann has claimed it too, it is marked as one they share.
        OtherDevice.patch(screens, "/v1/users/" + annId + "/trophies/401", screens.bearer(), "{\"state\":\"CLAIMED\"}");
        // Going back to bob's profile and reopening his trophies loads the list again, picking up
        // ann's new claim.
        screens.home.onBackPressed();
        GameHost.settle();
        screens.content().getView().findViewById(R.id.skz_profile_view_trophies_btn).performClick();
        GameHost.settle();
        assertEquals(View.VISIBLE, row("First Game").findViewById(R.id.skz_trophy_item_shared).getVisibility());
    }

    @Test
    public void ticketzFromAchievementsAsksJsForTheTicketzScreen() {
        // The JS host's modules, as the home screen's React package makes them.
        ReactApplicationContext js = new ReactApplicationContext(screens.home.getApplication());
        // Resuming with the home activity gives the context a current activity for the modules
        // created next.
        js.onHostResume(screens.home);
        // The created modules are not kept; the test reads only the events emitted on js.
        new LanravoReactPackage().createNativeModules(js);
        screens.menu(R.id.menu_achievements);
        touch(screens.home.findViewById(R.id.achievements_menu_ticketz_button));

        // Exactly one event, DisplayTicketz with an empty string as its data.
        assertEquals(Arrays.asList(new Pair<String, Object>("DisplayTicketz", "")), js.getEmittedEvents());
        // The menu's screens are closed, back to the React home.
        assertEquals(0, screens.home.getSupportFragmentManager().getBackStackEntryCount());
        assertNull(screens.content());
    }
}
