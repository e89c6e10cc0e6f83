/*
 * Tests what becomes of a Firebase push: PushListenerService drops it, broadcasts it to other
 * apps, or starts PushRoutingService, and the routing service then posts a system notification,
 * shows an in-app banner on the home screen, or holds the push while another activity is resumed.
 * Each test builds a push with push(), runs it through receive() or deliver(), and advances the
 * main looper with elapse() so that delayed banners and events run. Banner taps reach JS through
 * the ReactApplicationContext that js() installs on the home screen, and the tests read its
 * emitted events. Static state of the routing service outlives a test in the same JVM, so setUp
 * resets it first.
 */
package com.lanravo.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.google.firebase.messaging.RemoteMessage;
import com.lanravo.R;
import com.lanravo.activity.HomeActivity;
import com.lanravo.android.shellgame.example.ExampleGameActivity;
import com.lanravo.android.shellgame.example.GameHost;
import com.lanravo.fragment.FriendsFragment;
import com.lanravo.react.LanravoModule;
import com.lanravo.util.LanravoPreferences;
import com.squareup.otto.Bus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PushRoutingTest {

    private GameHost host;
    private Application app;

    @Before
    public void setUp() throws Exception {
        host = GameHost.start();
        app = RuntimeEnvironment.getApplication();
        // The routing service's state is process-wide: a new process counts no resumed activity,
        // and no home screen of an earlier test listens on its bus.
        for (String name : new String[]{"sActiveCount", "sActiveHome"}) {
            // Monitor is reached by its binary name, PushRoutingService$Monitor. Renaming that
            // class or its fields breaks this reflection at run time with ClassNotFoundException
            // or NoSuchFieldException, not at compile time.
            Field field = Class.forName(PushRoutingService.class.getName() + "$Monitor").getDeclaredField(name);
            field.setAccessible(true);
            // The fields are static, so the target is null. The count gets a boxed Integer 0 and
            // the flag a boxed Boolean false.
            field.set(null, name.equals("sActiveCount") ? (Object) 0 : false);
        }
        // handlersByType is the map in Otto's Bus that holds the subscribers. Clearing it on the
        // shared PUSH_MESSAGE_BUS drops every handler registered by an earlier test's home screen,
        // so none of them can take this test's push.
        Field handlers = Bus.class.getDeclaredField("handlersByType");
        handlers.setAccessible(true);
        ((Map<?, ?>) handlers.get(PushRoutingService.PUSH_MESSAGE_BUS)).clear();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** What the push server sends for this game. */
    private Map<String, String> push(String title, String deepLink) {
        // gameId is read from preferences, so the push matches the current game;
        // listenerKeepsOnlyThisGamesPushes overwrites it to test a mismatch. The badge "3" is the
        // value the closed-app test expects as badge_count and as the server's notification count.
        Map<String, String> data = new HashMap<>();
        data.put("sender", "lanravo-notifications");
        data.put("gameId", LanravoPreferences.instance(app).getGameId());
        data.put("title", title);
        data.put("message", "Tap to see more");
        data.put("deepLinkUrl", deepLink);
        data.put("badge", "3");
        return data;
    }

    /** Hands the push to the listener service as Firebase would; returns the services it started. */
    private List<Intent> receive(Map<String, String> data) {
        // The empty body drains services started before the push, such as push registration, so
        // the list built below holds only what onMessageReceived started.
        while (shadowOf(app).getNextStartedService() != null) {
            // services started before the push (push registration)
        }
        // Building the service through Robolectric runs its onCreate before the message is handed
        // over.
        Robolectric.buildService(PushListenerService.class).create().get()
                .onMessageReceived(new RemoteMessage("1234567890", data));
        // The services are collected in start order. An empty list means the listener dropped the
        // push or passed it on as a broadcast.
        List<Intent> started = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            started.add(intent);
        }
        return started;
    }

    /** Receives the push and runs the routing service it starts. */
    private void deliver(Map<String, String> data) {
        List<Intent> started = receive(data);
        // get(0) throws when nothing was started, so deliver suits only pushes the listener keeps,
        // and the first service it starts must be the routing service.
        assertEquals(PushRoutingService.class.getName(), started.get(0).getComponent().getClassName());
        // handleIntent runs the IntentService's work synchronously on the test thread, so its
        // effects are in place when deliver returns.
        Robolectric.buildIntentService(PushRoutingService.class, started.get(0)).create().handleIntent();
    }

    private static ReactApplicationContext js(HomeActivity home) {
        // The context is resumed with the home activity and set on its ReactInstanceManager, so
        // events the SDK emits to JS are recorded and can be read back with getEmittedEvents.
        ReactApplicationContext js = new ReactApplicationContext(home.getApplication());
        js.onHostResume(home);
        home.getReactInstanceManager().setupReactContext(js);
        return js;
    }

    private static void elapse(int seconds) {
        // idleFor moves the main looper's clock forward by the given number of seconds and runs
        // the tasks that become due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        GameHost.settle();
    }

    private static HomeActivity launchHome(GameHost host) throws Exception {
        // A new player "ann" signs in and taps Play. The cast fails with ClassCastException if
        // Play opens anything other than HomeActivity.
        ExampleGameActivity game = host.openGame();
        host.newPlayer(game, "ann");
        GameHost.click(game, "Play");
        return (HomeActivity) host.follow(game);
    }

    /** Taps the in-app banner. */
    private static void tapBanner(HomeActivity home) {
        // findViewById returns null when no banner is showing, and the touch dispatch below then
        // throws.
        View banner = home.findViewById(R.id.skz_notification_root);
        // Both events share the down time now, with UP 50 ms later at the same point (10, 10), so
        // the view's click handling sees a short tap.
        long now = SystemClock.uptimeMillis();
        banner.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        banner.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        GameHost.settle();
    }

    /**
     * The app is closed: the push becomes a system notification, the launcher badge and the
     * server's notification count take its badge number, and a tap opens the Leagues tab.
     */
    @Test
    public void pushToTheClosedAppNotifiesAndItsTapOpensTheLeaguesTab() throws Exception {
        // The game is set up, then paused and stopped, so no activity is resumed when the push
        // arrives; this is the closed-app case.
        ActivityController<ExampleGameActivity> game = Robolectric.buildActivity(ExampleGameActivity.class).setup();
        host.newPlayer(game.get(), "ann");
        game.pause().stop();
        // the device's launcher takes badge counts
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "some.launcher";
        launcher.activityInfo.name = "some.launcher.BadgeReceiver";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("android.intent.action.BADGE_COUNT_UPDATE"), launcher);

        deliver(push("The Weekly League is open", "lanravo://showLeaderboards"));
        GameHost.settle();

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // get(0) presumes the routing service posted at least one notification.
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("The Weekly League is open", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Tap to see more", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent badge = null;
        // Only the first BADGE_COUNT_UPDATE broadcast is kept; later ones are ignored.
        for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
            if (badge == null && broadcast.getAction().equals("android.intent.action.BADGE_COUNT_UPDATE")) {
                badge = broadcast;
            }
        }
        assertEquals(3, badge.getIntExtra("badge_count", -1));
        assertEquals(Integer.valueOf(3), host.server.notificationCount(host.server.user("ann").get("id").getAsString()));

        // The notification's PendingIntent is opened the way a tap would open it, and the cast
        // checks that it targets HomeActivity.
        HomeActivity home = (HomeActivity) host.open(shadowOf(notification.contentIntent).getSavedIntent());
        ReactApplicationContext js = js(home);
        // The JS home screen is marked mounted, and one second elapses, before the test looks for
        // the switchToTab event.
        LanravoModule.setHomeScreenMounted(true);
        elapse(1);
        assertTrue(js.getEmittedEvents().contains(new Pair<String, Object>("switchToTab", "LEAGUES")));
    }

    /** The home screen shows: the push is a banner on it; a tap on an invite banner opens Friends. */
    @Test
    public void pushOnTheHomeScreenIsABannerWhoseTapOpensFriends() throws Exception {
        HomeActivity home = launchHome(host);

        deliver(push("Invite your friends", "lanravo://showInviteFriend"));
        // Two seconds pass on the main looper's clock before the test checks for the banner text.
        elapse(2);
        assertTrue(GameHost.texts(home).contains("Invite your friends"));

        tapBanner(home);
        // The invite banner's tap puts a FriendsFragment into contents_container.
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.contents_container) instanceof FriendsFragment);
        assertTrue(GameHost.texts(home).contains("Invite Friends"));
    }

    /** Another screen (the game) shows: the push waits until the home screen is back, then shows as a banner. */
    @Test
    public void pushWhileTheGameShowsWaitsForTheHomeScreen() throws Exception {
        // Activity controllers are used instead of host.follow so the test drives each lifecycle
        // itself: home is set up and then paused, and the game is resumed, which leaves the game
        // as the resumed screen.
        ActivityController<ExampleGameActivity> game = Robolectric.buildActivity(ExampleGameActivity.class).setup();
        host.newPlayer(game.get(), "ann");
        GameHost.click(game.get(), "Play");
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class,
                shadowOf(game.get()).getNextStartedActivity()).setup();
        GameHost.settle();
        home.pause();
        game.resume();

        deliver(push("Your match results are in", "lanravo://matchSelect"));
        elapse(3);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Three seconds pass and nothing is posted as a system notification while the game is
        // showing.
        assertEquals(0, shadowOf(notifications).size());

        game.pause();
        // Only after home resumes, and one more second passes, does the held push show as a
        // banner.
        home.resume();
        elapse(1);
        assertTrue(GameHost.texts(home.get()).contains("Your match results are in"));
    }

    /**
     * Chat and promo banners: a chat push for the room the player has open shows nothing; one for
     * another room shows the chat banner and its tap opens that room; a promo banner's tap hands
     * its code to JS.
     */
    @Test
    public void chatAndPromoBannersRouteToJs() throws Exception {
        HomeActivity home = launchHome(host);
        ReactApplicationContext js = js(home);
        // With "lobby" as the open room, a chat push whose deep link carries roomName=lobby
        // matches it.
        LanravoModule.setCurrentChatRoomName("lobby");

        deliver(push("bob: anyone up for a rematch?", "lanravo://showChat?roomName=lobby"));
        elapse(3);
        // A missing banner root means nothing was shown for the open room.
        assertNull(home.findViewById(R.id.skz_notification_root));

        deliver(push("cat: new tips posted", "lanravo://showChat?roomName=tips"));
        elapse(3);
        // A chat push for another room inflates the chat header instead of the plain banner.
        assertNotNull(home.findViewById(R.id.skz_chat_notification_header));
        tapBanner(home);
        ReadableMap chat = null;
        // The loop keeps the last SHOW_CHAT_MENU event, which is the one from the tap just made.
        for (Pair<String, Object> event : js.getEmittedEvents()) {
            if (event.first.equals(HomeActivity.SHOW_CHAT_MENU)) {
                chat = (ReadableMap) event.second;
            }
        }
        assertEquals("tips", chat.getString(HomeActivity.CHAT_ROOM_NAME));
        assertTrue(chat.getBoolean(HomeActivity.IS_NOTIFICATION));

        // The promo code comes from the deep link's code query parameter and is expected in a
        // REDEEM_PROMO_CODE event once the banner is tapped.
        deliver(push("A gift for you", "lanravo://redeemPromoCode?code=WELCOME5"));
        elapse(3);
        tapBanner(home);
        assertTrue(js.getEmittedEvents().contains(new Pair<String, Object>(HomeActivity.REDEEM_PROMO_CODE, "WELCOME5")));
    }

    /**
     * The listener's rules: no signed-in player, another game's push, or a push with neither title
     * nor message is dropped; a message alone becomes the title; another sender's push is passed
     * on to other apps.
     */
    @Test
    public void listenerKeepsOnlyThisGamesPushes() throws Exception {
        ExampleGameActivity game = host.openGame();
        // Before any player signs in, the listener starts no service.
        assertTrue(receive(push("Before sign-in", "lanravo://showStore")).isEmpty());
        host.newPlayer(game, "ann");

        Map<String, String> otherGame = push("Other game", "lanravo://showStore");
        // "999" differs from the game id in preferences, so this push belongs to another game.
        otherGame.put("gameId", "999");
        assertTrue(receive(otherGame).isEmpty());

        // push(null, ...) stores a null title, and both keys are then removed, so the push has
        // neither a title nor a message.
        Map<String, String> empty = push(null, "lanravo://showStore");
        empty.remove("title");
        empty.remove("message");
        assertTrue(receive(empty).isEmpty());

        Map<String, String> messageOnly = push(null, "lanravo://showStore");
        messageOnly.remove("title");
        // With no title, the message "Tap to see more" becomes the title, the message falls back
        // to the default string resource, and the showStore deep link parses to Navigation.STORE.
        PushMessage routed = receive(messageOnly).get(0).getParcelableExtra(PushRoutingService.EXTRA_PUSH_MSG);
        assertEquals("Tap to see more", routed.title);
        assertEquals(app.getString(R.string.skz_notification_default_text), routed.message);
        assertEquals(PushMessage.Navigation.STORE, routed.navigation);

        // A push from another sender starts no service. It is rebroadcast as
        // com.lanravo.sdk.PUSH_MESSAGE with its raw deepLinkUrl and no parsed PushMessage.
        Map<String, String> foreign = push("From the game's own server", "mygame://level/3");
        foreign.put("sender", "mygame-backend");
        assertTrue(receive(foreign).isEmpty());
        // The most recent broadcast is taken as the one passed on.
        Intent passedOn = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("com.lanravo.sdk.PUSH_MESSAGE", passedOn.getAction());
        assertEquals("mygame://level/3", passedOn.getStringExtra("deepLinkUrl"));
        assertFalse(passedOn.hasExtra(PushRoutingService.EXTRA_PUSH_MSG));
    }
}
