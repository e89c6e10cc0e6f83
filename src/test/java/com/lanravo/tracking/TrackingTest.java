package com.lanravo.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableNativeMap;
import com.lanravo.activity.HomeActivity;
import com.lanravo.android.shellgame.example.ExampleGameActivity;
import com.lanravo.android.shellgame.example.GameHost;
import com.lanravo.react.LanravoModule;
import com.lanravo.react.ReactUserManagerModule;
import com.lanravo.util.LanravoPreferences;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Attribution and analytics: the sign-in links the install to the player; the SDK's and JS's
 * events are tracked with their attributes (on the device: the SDK's log, switched on as its debug
 * menu does). AWS can't be reached here, which must not stop either.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

    private GameHost host;

    @Before
    public void setUp() throws Exception {
        host = GameHost.start();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void signInLinksThePlayerAndJsEventsAreTrackedWithTheirAttributes() throws Exception {
        HomeActivity home = openHome();
        assertTrue(TrackManager.getIsKochavaInitialized());
        // The linked id is the server's id for ann, not her username.
        assertEquals(host.server.user("ann").get("id").getAsString(), TrackManager.getLastLinkedId());

        ReactApplicationContext context = new ReactApplicationContext(home);
        // The amount is passed as a string and shows up as the event's value attribute. The name
        // "deposit" is logged upper-cased.
        new LanravoModule(context).trackEvent("deposit", "10.00");
        WritableNativeMap attributes = new WritableNativeMap();
        attributes.putString("tournament", "Cash Duel");
        WritableNativeMap metrics = new WritableNativeMap();
        metrics.putDouble("fee", 1.0);
        // Attributes and metrics are logged apart, each as its own map.
        new ReactUserManagerModule(context).trackEventForUser("MATCH_JOIN", attributes, metrics);

        List<String> events = events();
        // The two JS events are the last two logged, in the order they were sent. The part in
        // parentheses (session and identity) is matched loosely.
        assertTrue(events.toString(), events.get(events.size() - 2).matches(
                "Event DEPOSIT \\(.*\\) attributes \\{value=10.00\\} metrics null"));
        assertTrue(events.toString(), events.get(events.size() - 1).matches(
                "Event MATCH_JOIN \\(.*\\) attributes \\{tournament=Cash Duel\\} metrics \\{fee=1.0\\}"));
    }

    /**
     * With a Cognito identity pool in the settings (which the home screen connects to), AWS
     * unreachable here: events are still tracked, without an identity, and the home screen runs on.
     */
    @Test
    public void eventsAreTrackedWhenAwsCantBeReached() throws Exception {
        // The home screen reads this setting and tries to connect to the pool, which can't be
        // reached here.
        host.server.setSetting("cognito_pool_id", "us-east-1:00000000-0000-0000-0000-000000000000");
        HomeActivity home = openHome();
        assertEquals("us-east-1:00000000-0000-0000-0000-000000000000",
                LanravoPreferences.instance(home).getSetting(com.lanravo.util.GameSetting.COGNITO_POOL_ID));

        new LanravoModule(new ReactApplicationContext(home)).trackEvent("virtual_purchase", "500");
        // Lets queued work run, so the event and any failure from AWS have happened before the log
        // is read.
        GameHost.settle();
        List<String> events = events();
        // "identity null" shows the event was logged without an identity.
        assertTrue(events.toString(), events.get(events.size() - 1).matches(
                "Event VIRTUAL_PURCHASE \\(session .*, identity null\\) attributes \\{value=500\\} metrics null"));
        assertFalse(home.isFinishing());
    }

    /** A returning player opens the home screen; the SDK's log is switched on. */
    private HomeActivity openHome() throws Exception {
        ExampleGameActivity game = host.openGame();
        host.newPlayer(game, "ann");
        GameHost.click(game, "Play");
        HomeActivity home = (HomeActivity) host.follow(game);
        // Switches on the SDK's log that events() reads. It is called once for each home screen
        // opened.
        LanravoPreferences.instance(home).toggleLoggingStatus();
        return home;
    }

    private static List<String> events() {
        List<String> events = new ArrayList<>();
        // Only lines of this tag that start with "Event " count. Other lines from the same tag are
        // skipped.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CognitoTrackManager")) {
            if (item.msg.startsWith("Event ")) {
                events.add(item.msg);
            }
        }
        return events;
    }
}
