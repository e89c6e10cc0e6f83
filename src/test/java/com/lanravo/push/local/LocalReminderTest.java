/*
 * Tests two local reminders driven from JS through LanravoModule. The first is an unfinished-match
 * alarm set with AlarmManager; when it fires it posts a notification that opens HomeActivity, and
 * launching the SDK again cancels a pending alarm. The second is a matchmaking notification whose
 * text JS sets, posted when the home screen stops while the game is already stopped. Each test
 * first installs a React context with js() on the home screen, then uses
 * LanravoModule.getInstance. tearDown clears the matchmaking text, because it outlives the test.
 */
package com.lanravo.push.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.util.Pair;

import com.facebook.react.bridge.ReactApplicationContext;
import com.lanravo.activity.HomeActivity;
import com.lanravo.android.shellgame.example.ExampleGameActivity;
import com.lanravo.android.shellgame.example.GameHost;
import com.lanravo.react.LanravoModule;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class LocalReminderTest {

    private GameHost host;
    private Application app;

    @Before
    public void setUp() throws Exception {
        host = GameHost.start();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // the sync reminder's text is process-wide; JS clears it when matchmaking ends
        LanravoModule module = LanravoModule.getInstance();
        // getInstance may be null when a test failed before the React context was installed.
        if (module != null) {
            module.setLocalNotificationListener(null, null);
        }
        host.stop();
    }

    /** JS on the home screen: its React context made current, as the bundle's load does. */
    private static ReactApplicationContext js(HomeActivity home) {
        ReactApplicationContext js = new ReactApplicationContext(home.getApplication());
        js.onHostResume(home);
        home.getReactInstanceManager().setupReactContext(js);
        return js;
    }

    /** The player went back to the game: the reminder fires, and launching the SDK again cancels it. */
    @Test
    public void unfinishedMatchReminderFiresAndLaunchCancelsIt() throws Exception {
        ExampleGameActivity game = host.openGame();
        host.newPlayer(game, "ann");
        GameHost.click(game, "Play");
        js((HomeActivity) host.follow(game));
        LanravoModule js = LanravoModule.getInstance();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

        long before = System.currentTimeMillis();
        // 300 seconds becomes 300000 ms. The trigger time is checked against before + 300000 and
        // now + 300000, since the exact moment of scheduling lies between those two clock reads.
        js.scheduleUnfinishedGameNotification(300);
        // Robolectric's getNextScheduledAlarm removes the alarm it returns, so the queue is empty
        // again after this call.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertTrue(alarm.getTriggerAtMs() >= before + 300000 && alarm.getTriggerAtMs() <= System.currentTimeMillis() + 300000);

        // Sending the PendingIntent does what the alarm would do when it fires; the notification
        // is read after the host settles.
        alarm.operation.send();
        GameHost.settle();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification reminder = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("You have 10 minutes left to complete your match", reminder.extras.getString(Notification.EXTRA_TITLE));
        // The saved intent is the one a tap on the reminder would start, and it targets
        // HomeActivity.
        Intent tap = shadowOf(reminder.contentIntent).getSavedIntent();
        assertEquals(HomeActivity.class.getName(), tap.getComponent().getClassName());

        // A new alarm is scheduled, then Play launches the SDK again; because the first alarm was
        // already taken off the queue, a null here shows the launch cancelled the new one.
        js.scheduleUnfinishedGameNotification(300);
        GameHost.click(game, "Play");
        assertNull(alarms.getNextScheduledAlarm());
    }

    /** JS is matchmaking a live match when the player leaves the app: a notification calls them back to the Play tab. */
    @Test
    public void syncMatchmakingReminderWhenTheAppGoesToTheBackground() throws Exception {
        // The game is paused and stopped before JS runs, so home is the only started activity, and
        // stopping home below sends the app to the background.
        ActivityController<ExampleGameActivity> game = Robolectric.buildActivity(ExampleGameActivity.class).setup();
        host.newPlayer(game.get(), "ann");
        GameHost.click(game.get(), "Play");
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class,
                shadowOf(game.get()).getNextStartedActivity()).setup();
        GameHost.settle();
        game.pause().stop();
        ReactApplicationContext js = js(home.get());

        LanravoModule.getInstance().setLocalNotificationListener("Opponent found", "Come back to play your match");
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Setting the text while home is showing posts nothing yet.
        assertEquals(0, shadowOf(notifications).size());
        home.pause().stop();

        // The notification appears only after home is paused and stopped.
        Notification reminder = shadowOf(notifications).getNotification(0);
        assertEquals("Opponent found", reminder.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come back to play your match", reminder.extras.getString(Notification.EXTRA_TEXT));
        // Earlier events are cleared, so only events from reopening through the notification count
        // toward the SWITCH_TO_TAB check.
        js.getEmittedEvents().clear();
        host.open(shadowOf(reminder.contentIntent).getSavedIntent());
        assertTrue(js.getEmittedEvents().contains(new Pair<String, Object>(HomeActivity.SWITCH_TO_TAB, HomeActivity.PLAY)));
    }
}
