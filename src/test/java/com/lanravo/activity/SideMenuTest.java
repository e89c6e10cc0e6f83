/*
 * Checks the side menu's rows: each one swaps its screen in for the last, the Legal row asks
 * before opening a browser, the rows shown follow the game settings and the manifest, and badges
 * show counts kept by JS. tapRow, also used by ExitToGameTest, opens the menu the way JS does and
 * asserts that it opened before clicking a row. launchHomeWithSettings opens the home screen a
 * second time in a new process, so the menu is built from settings fetched on the first launch.
 * The server's settings and the manifest meta-data are changed before that launch.
 */
package com.lanravo.activity;

import static com.lanravo.activity.HomeScreenTest.launchHome;
import static com.lanravo.activity.HomeScreenTest.shown;
import static com.lanravo.activity.HomeScreenTest.sideMenuOpen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.lanravo.R;
import com.lanravo.android.shellgame.example.GameHost;
import com.lanravo.fragment.AchievementsFragment;
import com.lanravo.fragment.FriendsFragment;
import com.lanravo.fragment.HelpFragment;
import com.lanravo.fragment.MyAccountFragment.MyAccountFragment;
import com.lanravo.fragment.ProfileFragment;
import com.lanravo.react.LanravoModule;
import com.lanravo.react.SettingsModule;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The side menu (MenuDrawerFragment) and its rows. */
@RunWith(RobolectricTestRunner.class)
public class SideMenuTest {

    /**
     * The example game host and its server, made in setUp and stopped in tearDown.
     */
    private GameHost host;

    @Before
    public void setUp() throws Exception {
        host = GameHost.start();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** Opens the side menu as JS does, and taps the row. */
    static void tapRow(HomeActivity home, LanravoModule module, int rowId) {
        module.toggleSideMenuDrawer("open");
        // Asserting the menu opened first keeps a tap on a closed menu from passing unnoticed.
        assertTrue(sideMenuOpen(home));
        home.findViewById(rowId).performClick();
        // Lets the fragment transaction or dialog that the tap started finish before the caller
        // checks.
        GameHost.settle();
    }

    @Test
    public void eachRowOpensItsScreenInPlaceOfTheLastOne() throws Exception {
        HomeActivity home = launchHome(host);
        LanravoModule module = JsHost.start(home).module(LanravoModule.class);

        tapRow(home, module, R.id.menu_profile);
        // Tapping a row also closes the menu.
        assertFalse(sideMenuOpen(home));
        assertTrue(shown(home, R.id.contents_container) instanceof ProfileFragment);
        assertTrue(GameHost.texts(home).contains("ann"));

        int[] rows = {R.id.menu_achievements, R.id.menu_account, R.id.menu_help, R.id.menu_friends};
        Class<?>[] screens = {AchievementsFragment.class, MyAccountFragment.class, HelpFragment.class, FriendsFragment.class};
        for (int i = 0; i < rows.length; i++) {
            tapRow(home, module, rows[i]);
            assertTrue(screens[i].isInstance(shown(home, R.id.contents_container)));
            // The back stack stays at one entry, so each row replaces the screen before it instead
            // of stacking on it.
            assertEquals(1, home.getSupportFragmentManager().getBackStackEntryCount());
        }

        // The row of the screen already shown leaves it as it is.
        Fragment friends = shown(home, R.id.contents_container);
        tapRow(home, module, R.id.menu_friends);
        // Tapping the row of the screen already shown keeps that same fragment instance.
        assertSame(friends, shown(home, R.id.contents_container));
    }

    @Test
    public void theLegalRowAsksBeforeOpeningTheTermsInTheBrowser() throws Exception {
        HomeActivity home = launchHome(host);
        LanravoModule module = JsHost.start(home).module(LanravoModule.class);

        tapRow(home, module, R.id.menu_legal);
        GameHost.click(home, "Cancel");
        // Cancel starts no activity.
        assertEquals(null, shadowOf(home).getNextStartedActivity());

        tapRow(home, module, R.id.menu_legal);
        assertTrue(GameHost.texts(home).contains("Read the terms of service and privacy policy in your browser?"));
        GameHost.click(home, "Open");
        Intent browser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // Open starts an ACTION_VIEW intent for the legal page.
        assertEquals("https://www.lanravo.com/legal", browser.getDataString());
    }

    /** A returning player's second launch, so the menu is built with the game's current settings. */
    static HomeActivity launchHomeWithSettings(GameHost host) throws Exception {
        // The first launch, which fetches the game settings, is finished before the new process.
        launchHome(host).finish();
        GameHost.freshProcess();
        return (HomeActivity) host.open(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
    }

    @Test
    public void rowsFollowTheGameSettingsAndTheManifest() throws Exception {
        // A virtual-currency-only game with chat, which doesn't let the player exit (the example
        // game's menu has Invite Friends and Exit, and no Chat).
        host.server.setSetting("virtual_currency_only", "true");
        // The value "TRUE" in capitals still turns chat on.
        host.server.setSetting("playerChat.enabled", "TRUE");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName())
                .applicationInfo.metaData.putString("lanravo_allow_exit", "false");
        HomeActivity home = launchHomeWithSettings(host);
        // With these settings Invite Friends and Exit are hidden and Chat is shown, the reverse of
        // the example game's menu.
        assertEquals(View.GONE, home.findViewById(R.id.menu_friends).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.menu_exit_frame).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.menu_chat).getVisibility());
    }

    @Test
    public void badgesShowTheCountsJsKeepsForTrophiesAndSupport() throws Exception {
        HomeActivity home = launchHome(host);
        SettingsModule settings = JsHost.start(home).module(SettingsModule.class);
        TextView trophies = (TextView) home.findViewById(R.id.achievements_badge_text);
        TextView help = (TextView) home.findViewById(R.id.help_badge_text);
        // Before JS sets any count, the trophy badge is hidden.
        assertEquals(View.INVISIBLE, trophies.getVisibility());

        WritableMap counts = Arguments.createMap();
        counts.putInt("trophiesAwardedAmountSKZ", 12);
        counts.putInt("unreadSupportMessagesCountSKZ", 2);
        // setValues updates the badges: 12 trophies above 9 show "9+", and 2 support messages show
        // "2".
        settings.setValues(counts);
        GameHost.settle();
        assertEquals(View.VISIBLE, trophies.getVisibility());
        assertEquals("9+", trophies.getText().toString());
        assertEquals("2", help.getText().toString());

        WritableMap read = Arguments.createMap();
        read.putInt("unreadSupportMessagesCountSKZ", 0);
        settings.setValues(read);
        GameHost.settle();
        // A count of 0 hides the help badge, while the trophy badge, absent from this map, stays
        // as it was.
        assertEquals(View.INVISIBLE, help.getVisibility());
        assertEquals(View.VISIBLE, trophies.getVisibility());
    }
}
