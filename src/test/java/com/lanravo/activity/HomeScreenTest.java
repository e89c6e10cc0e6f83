/*
 * Checks the home screen activity that hosts the React root: its launch from the game, the
 * once-per-process welcome back, launch options, stored deep links, launch flags that switch tabs,
 * and the JS router behind gotoDestination. It also provides the static helpers that the other
 * test classes import: launchHome, idleFor, sideMenuOpen and shown. Tests reach the screen through
 * GameHost, read what reached JS through JsHost's emitted events and callbacks, and check
 * fragments in the support fragment manager. Some tests call GameHost.freshProcess before opening
 * another home screen, so behaviour tied to the process, such as the welcome back, starts over.
 */
package com.lanravo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.PixelUtil;
import com.lanravo.R;
import com.lanravo.android.shellgame.example.ExampleGameActivity;
import com.lanravo.android.shellgame.example.GameHost;
import com.lanravo.fragment.ContactUsFragment;
import com.lanravo.fragment.FriendsFragment;
import com.lanravo.fragment.HelpFragment;
import com.lanravo.fragment.LeaderboardFragment;
import com.lanravo.fragment.ProfileFragment;
import com.lanravo.fragment.VerifyEmailDialog;
import com.lanravo.react.LanravoModule;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LoginUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** The home screen that hosts the React root, its launch options, deep links and router. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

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

    /** A returning player taps the example game's Play button and reaches the home screen. */
    public static HomeActivity launchHome(GameHost host) throws Exception {
        ExampleGameActivity game = host.openGame();
        // The player is created on the game before Play, so Play signs an existing account in
        // instead of starting onboarding.
        host.newPlayer(game, "ann");
        GameHost.click(game, "Play");
        // follow returns the activity that the game started; the cast fails if Play leads anywhere
        // but the home screen.
        return (HomeActivity) host.follow(game);
    }

    /** Runs the main looper for the given time (delayed posts, drawer animations). */
    public static void idleFor(long millis) {
        // Moves the main looper's clock forward, running every post due within the time, then lets
        // GameHost settle the work those posts started; idleFor(300), for example, runs the Exit
        // row's delayed finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        GameHost.settle();
    }

    /**
     * Runs a second of display frames on the side menu's drawer (its slide animation steps on each
     * frame's drawing) and says whether the menu is then open.
     */
    public static boolean sideMenuOpen(HomeActivity home) {
        DrawerLayout drawer = (DrawerLayout) home.findViewById(R.id.drawer_layout);
        // 60 frames of 16 ms make 960 ms, close to a second at 60 frames per second; computeScroll
        // is called on each frame because nothing draws the drawer here.
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
        GameHost.settle();
        // The side menu is the drawer on the end edge.
        return drawer.isDrawerOpen(Gravity.END);
    }

    static ReactRootView reactRoot(HomeActivity home) {
        // The React root is the first child of the react_container view.
        return (ReactRootView) ((ViewGroup) home.findViewById(R.id.react_container)).getChildAt(0);
    }

    /** The fragment shown in the container, or null. */
    public static Fragment shown(HomeActivity home, int containerId) {
        Fragment fragment = home.getSupportFragmentManager().findFragmentById(containerId);
        // findFragmentById can still return a fragment that is no longer added; that case counts
        // as nothing shown.
        return fragment != null && fragment.isAdded() ? fragment : null;
    }

    @Test
    public void launchFromTheGameReachesTheHomeScreenWithItsSideMenu() throws Exception {
        HomeActivity home = launchHome(host);

        ReactRootView root = reactRoot(home);
        assertEquals("LanravoSDK", root.getJSModuleName());
        // The root shares the home screen's instance manager, and a plain launch gives it no
        // launch options.
        assertSame(home.getReactInstanceManager(), root.getReactInstanceManager());
        assertNull(root.getAppProperties());
        // The replay settings are fetched on creation, the game settings on resume.
        assertNotNull(LanravoPreferences.instance(home).getReplaySettings());
        assertEquals("false", LanravoPreferences.instance(home).getSettings().get("virtual_currency_only"));

        // The menu starts closed and opens only when JS asks through toggleSideMenuDrawer.
        assertFalse(sideMenuOpen(home));
        JsHost.start(home).module(LanravoModule.class).toggleSideMenuDrawer("open");
        assertTrue(sideMenuOpen(home));
        List<String> texts = GameHost.texts(home);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList(
                "Profile", "Achievements", "Invite Friends", "My Account", "Help", "Legal", "Exit")));
        // With the example game's default settings the Chat row is left out.
        assertFalse(texts.contains("Chat"));
    }

    @Test
    public void jsStartingSendsTheWelcomeBackEventOncePerProcessAndNotAfterAMatch() throws Exception {
        HomeActivity home = launchHome(host);
        JsHost js = JsHost.start(home);

        List<Object> welcomes = js.events(HomeActivity.DISPLAY_WELCOME_BACK);
        // Exactly one welcome back, carrying the server's id for the player who signed in.
        assertEquals(1, welcomes.size());
        assertEquals(host.server.user("ann").get("id").getAsString(),
                ((ReadableMap) welcomes.get(0)).getString("userId"));

        // A second home screen in the same process does not welcome again.
        HomeActivity second = (HomeActivity) host.open(new Intent(home, HomeActivity.class));
        assertTrue(JsHost.start(second).events(HomeActivity.DISPLAY_WELCOME_BACK).isEmpty());

        // Back from a match (the plow extras), there is no welcome back.
        GameHost.freshProcess();
        // PLOW_TYPE marks a return from a match; even in a new process it keeps the welcome back
        // from being sent.
        HomeActivity fromMatch = (HomeActivity) host.open(new Intent(home, HomeActivity.class)
                .putExtra(HomeActivity.PLOW_TYPE, HomeActivity.CANCEL_MATCH));
        assertTrue(JsHost.start(fromMatch).events(HomeActivity.DISPLAY_WELCOME_BACK).isEmpty());
    }

    @Test
    public void launchOptionsReachANewReactRootOnce() throws Exception {
        HomeActivity home = launchHome(host);
        ReactRootView first = reactRoot(home);

        // Switching accounts signs the other account in and starts the home screen anew, with the
        // SSO welcome for JS in a new React root.
        LoginUtil.launchHomeAfterSignInNoFtue(home, false, true, true);
        // Signing in again starts a new home screen, and follow returns that new activity.
        HomeActivity switched = (HomeActivity) host.follow(home);
        assertTrue(switched != home);
        ReactRootView root = reactRoot(switched);
        assertTrue(root != first);
        // The first root no longer reports a JS module name once the new one is in use.
        assertNull(first.getJSModuleName());
        assertTrue(root.getAppProperties().getBoolean("shouldWelcomeSSOUser"));
        // The SSO extra is taken off the intent and getLaunchOptions is null afterwards, so the
        // options reach only the one new root and are not handed to a later one.
        assertFalse(switched.getIntent().hasExtra(HomeActivity.LAUNCH_SSO));
        assertNull(switched.getLaunchOptions());

        // The end of the onboarding starts the FTUE match with its tournament, in a new process.
        GameHost.freshProcess();
        // The tournament travels as a JSON string and arrives unchanged as the ftueTournament
        // option.
        HomeActivity ftue = (HomeActivity) host.open(new Intent(home, HomeActivity.class)
                .putExtra(HomeActivity.BEGIN_FTUE_MATCH, true)
                .putExtra(HomeActivity.FTUE_TOURNAMENT, "{\"id\":\"42\"}"));
        Bundle options = reactRoot(ftue).getAppProperties();
        assertTrue(options.getBoolean("shouldLaunchFTUE"));
        assertEquals("{\"id\":\"42\"}", options.getString("ftueTournament"));
        assertNull(ftue.getLaunchOptions());
    }

    @Test
    public void storedDeepLinksAreHandedToJsOnce() throws Exception {
        HomeActivity first = launchHome(host);

        HomeActivity home = (HomeActivity) host.open(new Intent(first, HomeActivity.class)
                .putExtra(HomeActivity.EXTRA_DEEP_LINK, "lanravo://showStore"));
        JsHost js = JsHost.start(home);
        LanravoModule module = js.module(LanravoModule.class);
        JsHost.Answer answer = new JsHost.Answer();
        module.handleStoredDeepLink(answer);
        // The callback gets the link without its scheme, and the store link also switches JS to
        // the STORE tab.
        assertEquals("showStore", answer.args()[0]);
        assertEquals(Arrays.<Object>asList("STORE"), js.events(HomeActivity.SWITCH_TO_TAB));
        JsHost.Answer again = new JsHost.Answer();
        module.handleStoredDeepLink(again);
        // The link is used up: a second ask answers once, with null.
        assertNull(again.args()[0]);

        // A chat link waits until the home screen is mounted and the chat client connected.
        HomeActivity chat = (HomeActivity) host.open(new Intent(first, HomeActivity.class)
                .putExtra(HomeActivity.EXTRA_DEEP_LINK, "lanravo://showChat"));
        JsHost.Answer chatAnswer = new JsHost.Answer();
        // The module of the first JsHost still answers for the newest home screen, which
        // getHomeActivity returns at the end.
        module.handleStoredDeepLink(chatAnswer);
        idleFor(2000);
        // For 2 s, while neither flag is set, the callback is not called at all.
        assertTrue(chatAnswer.calls.isEmpty());
        LanravoModule.setHomeScreenMounted(true);
        LanravoModule.setChatClientConnected(true);
        // With both flags set, the answer arrives within a second.
        idleFor(1000);
        assertEquals("showChat", chatAnswer.args()[0]);
        assertSame(chat, HomeActivity.getHomeActivity());
    }

    @Test
    public void launchFlagsAndTheSyncReminderSwitchTabs() throws Exception {
        HomeActivity first = launchHome(host);
        JsHost js = JsHost.start(first);

        // Each flag opens a new home screen over the first; the events are read from the one JS
        // context set up on the first.
        host.open(new Intent(first, HomeActivity.class).putExtra(HomeActivity.IS_LAUNCH_STORE, true));
        host.open(new Intent(first, HomeActivity.class).putExtra("tag_balance", "z"));
        assertEquals(Arrays.<Object>asList("STORE", "STORE"), js.events(HomeActivity.SWITCH_TO_TAB));
        // tag_balance "z" gave a second STORE switch, while "ticketz" sends DisplayTicketz and no
        // tab switch, as the list at the end shows.
        host.open(new Intent(first, HomeActivity.class).putExtra("tag_balance", "ticketz"));
        assertEquals(1, js.events("DisplayTicketz").size());

        // The sync matchmaking reminder's notification opens the Play tab.
        HomeActivity.getHomeActivity().sendLocalNotification("Match found", "Your opponent is ready");
        NotificationManager notifications = (NotificationManager) first.getSystemService(Activity.NOTIFICATION_SERVICE);
        // The notification's PendingIntent shadow returns the intent it wraps; opening that intent
        // plays the user's tap.
        Intent tap = shadowOf(shadowOf(notifications).getNotification(0).contentIntent).getSavedIntent();
        host.open(tap);
        assertEquals(Arrays.<Object>asList("STORE", "STORE", HomeActivity.PLAY), js.events(HomeActivity.SWITCH_TO_TAB));
    }

    /**
     * Builds the frame map (x, y, width, height, in dp) that the router takes as its second
     * argument for Leagues.
     */
    private static WritableMap frame(double x, double y, double width, double height) {
        WritableMap frame = Arguments.createMap();
        frame.putDouble("x", x);
        frame.putDouble("y", y);
        frame.putDouble("width", width);
        frame.putDouble("height", height);
        return frame;
    }

    @Test
    public void theRouterOpensEachNativeScreen() throws Exception {
        ExampleGameActivity game = host.openGame();
        // A second player is registered before launchHome so that another user's profile can be
        // opened by its id.
        host.newPlayer(game, "bob");
        String bobId = host.server.user("bob").get("id").getAsString();
        HomeActivity home = launchHome(host);
        LanravoModule module = JsHost.start(home).module(LanravoModule.class);

        // With no arguments, Profile shows the signed-in player.
        module.gotoDestination("Profile", null, null);
        GameHost.settle();
        assertTrue(GameHost.texts(home).contains("ann"));
        WritableMap byId = Arguments.createMap();
        byId.putString("user_id", bobId);
        module.gotoDestination("Profile", null, byId);
        GameHost.settle();
        assertTrue(GameHost.texts(home).contains("bob"));
        WritableMap byNumber = Arguments.createMap();
        // The id as a JS number works too and is stored as the string argument ".userID".
        byNumber.putInt("user_id", Integer.parseInt(bobId));
        module.gotoDestination("Profile", null, byNumber);
        GameHost.settle();
        assertEquals(bobId, shown(home, R.id.contents_container).getArguments().getString(".userID"));
        int stacked = home.getSupportFragmentManager().getBackStackEntryCount();
        WritableMap badId = Arguments.createMap();
        badId.putBoolean("user_id", true);
        // A boolean id is refused: the back stack keeps the same count.
        module.gotoDestination("Profile", null, badId);
        GameHost.settle();
        assertEquals(stacked, home.getSupportFragmentManager().getBackStackEntryCount());

        WritableMap ticket = Arguments.createMap();
        ticket.putString("initialText", "My score was lost");
        module.gotoDestination("ContactUs", null, ticket);
        GameHost.settle();
        assertTrue(shown(home, R.id.contents_container) instanceof ContactUsFragment);
        // The ContactUs arguments reach the fragment as a HashMap under SUPPORT_TICKET_MAPPING.
        assertEquals("My score was lost", ((HashMap<?, ?>) shown(home, R.id.contents_container).getArguments()
                .getSerializable(ContactUsFragment.SUPPORT_TICKET_MAPPING)).get("initialText"));

        module.gotoDestination("Friends", null, null);
        GameHost.settle();
        assertTrue(shown(home, R.id.contents_container) instanceof FriendsFragment);

        module.gotoDestination("EmailVerification", null, null);
        GameHost.settle();
        assertTrue(shown(home, R.id.contents_container) instanceof VerifyEmailDialog);

        WritableMap args = Arguments.createMap();
        args.putInt("page", 2);
        args.putString("title", "Help");
        // A full class name makes that fragment with the map as its arguments; the int 2 is read
        // back as the float 2f.
        module.gotoDestination(HelpFragment.class.getName(), null, args);
        GameHost.settle();
        Fragment help = shown(home, R.id.contents_container);
        assertTrue(help instanceof HelpFragment);
        assertEquals(2f, help.getArguments().getFloat("page"), 0);
        assertEquals("Help", help.getArguments().getString("title"));
        // Only the SDK's own classes are made by name.
        stacked = home.getSupportFragmentManager().getBackStackEntryCount();
        // A class name outside the SDK adds nothing to the back stack.
        module.gotoDestination("android.support.v4.app.Fragment", null, null);
        GameHost.settle();
        assertEquals(stacked, home.getSupportFragmentManager().getBackStackEntryCount());

        module.gotoDestination("SignIn", null, null);
        GameHost.settle();
        // SignIn opens the sign-in screen, recognised by its "Forgot password?" text.
        assertTrue(GameHost.texts(home).contains("Forgot password?"));
    }

    @Test
    public void theRouterSwitchesTabsOpensLeaguesAndTheSideMenuAndGoesHome() throws Exception {
        HomeActivity home = launchHome(host);
        JsHost js = JsHost.start(home);
        LanravoModule module = js.module(LanravoModule.class);

        module.gotoDestination("Store", null, null);
        // Store and Ticketz open nothing native and only send events to JS.
        assertEquals(Arrays.<Object>asList("STORE"), js.events(HomeActivity.SWITCH_TO_TAB));
        module.gotoDestination("Ticketz", null, null);
        assertEquals(1, js.events("DisplayTicketz").size());

        // Leagues first pops JS's main navigator to its root, then adds a LeaderboardFragment
        // tagged "LEAGUES", placed by the frame.
        module.gotoDestination("Leagues", frame(10, 20, 300, 400), null);
        GameHost.settle();
        assertEquals(1, js.events("PopMainNavigatorToRoot").size());
        assertTrue(home.getSupportFragmentManager().findFragmentByTag("LEAGUES") instanceof LeaderboardFragment);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) home.findViewById(R.id.inner_fragment_content).getLayoutParams();
        // Width 300 dp and y 20 dp become pixels through PixelUtil: the width and the top margin
        // of inner_fragment_content.
        assertEquals((int) PixelUtil.toPixelFromDIP(300), params.width);
        assertEquals((int) PixelUtil.toPixelFromDIP(20), params.topMargin);

        module.gotoDestination("Profile", null, null);
        GameHost.settle();
        module.gotoDestination("Stream", null, null);
        GameHost.settle();
        // Stream removes the Leagues fragment and also replaces the Profile screen that was shown.
        assertNull(home.getSupportFragmentManager().findFragmentByTag("LEAGUES"));
        assertFalse(shown(home, R.id.contents_container) instanceof ProfileFragment);

        module.gotoDestination("Friends", null, null);
        GameHost.settle();
        module.gotoHome();
        GameHost.settle();
        // gotoHome leaves the contents container empty.
        assertNull(shown(home, R.id.contents_container));

        module.gotoDestination("SideMenu", null, null);
        // SideMenu opens the drawer just as toggleSideMenuDrawer does.
        assertTrue(sideMenuOpen(home));
    }
}
