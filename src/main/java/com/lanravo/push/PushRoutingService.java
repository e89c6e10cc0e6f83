package com.lanravo.push;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.lanravo.activity.HomeActivity;
import com.lanravo.util.ApplicationBadgeManager;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.LanravoPreferences;
import com.squareup.otto.Bus;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * This class uses {@link android.os.Handler} and Otto's {@link Bus}  in order to
 * route the push messages to the HomeActivity and react accordly.
 * <p>
 * This class also watches for activity events like <code>onPause</code>, <code>onResume</code>
 * and reacts like:
 * - if the HomeActivity is in the foreground, the push message is posted on the bus.
 * - if another activity is in the foreground, the push message is saved in preferences.
 * - if no activity is foreground, any push message will trigger a notification and badge numbers.
 *
 */

public class PushRoutingService extends IntentService {

    public static final String EXTRA_PUSH_MSG = "pushMessage";
    public static final Monitor LIFECYCLE_MONITOR = new Monitor();
    public static final Bus PUSH_MESSAGE_BUS = new Bus();

    /**
     * This is incremented after each notification so every PendingIntent gets its own request
     * code. With FLAG_UPDATE_CURRENT, a shared code would make older notifications open with the
     * newest push's extras.
     */
    public static int UNIQUE_REQUEST_CODE = 0;

    /**
     * Each notification gets a new id, so a new push adds a notification instead of replacing the
     * previous one.
     */
    private static final AtomicInteger IDS = new AtomicInteger(0);

    private LanravoPreferences mPrefs;

    public PushRoutingService() {
        super(PushRoutingService.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mPrefs = LanravoPreferences.instance(this);
    }


    /**
     * Unregistering first keeps the shared monitor from being added twice when this is called
     * again. A double registration would double every resume and pause count.
     */
    public static void registerLifeCycleMonitor(Context context) {
        try {
            ((Application) context.getApplicationContext()).unregisterActivityLifecycleCallbacks(LIFECYCLE_MONITOR);
        } catch (Exception e) {
            ContraUtils.log("PushRoutingService", "e", e, "Failed to unregister lifecycle callbacks!");
        }
        try {
            ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(LIFECYCLE_MONITOR);
        } catch (Exception e) {
            ContraUtils.log("PushRoutingService", "e", e, "Failed to register lifecycle callbacks!");
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        final PushMessage msg = intent.getParcelableExtra(EXTRA_PUSH_MSG);

        // Message going to drop if null is inbound
        if (msg == null) {
            return;
        }

        // if there is no activity running the app has been killed or closed..
        if (0 == LIFECYCLE_MONITOR.getActiveActivityCount()) {
            updateHomeScreenBadge(msg);
            systemNotification(msg);
        }

        // home is not visible but some other activity
        // save the push in preferences
        else if (!LIFECYCLE_MONITOR.isHomeActive()) {
            // Another activity is in front, so the push is stored in preferences instead of being
            // shown.
            mPrefs.savePushMessage(msg);
        }

        // Fire the event to the bus (send event to the view)
        else {
            // Otto's default Bus only accepts posts on the main thread, while onHandleIntent runs
            // on a worker thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    PUSH_MESSAGE_BUS.post(msg);
                }
            });
        }
    }


    /**
     * Update Home screen badge
     * @param push
     */
    private void updateHomeScreenBadge(PushMessage push) {
        // -1 means the payload had no badge. Zero and above are applied, including 0.
        if (push.badgeCount >= 0) {
            ApplicationBadgeManager.setAppBadgeCount(getApplicationContext(), push.badgeCount);
        }
    }

    /**
     * Push notification.
     * @param push
     */
    private void systemNotification(PushMessage push) {
        // Construct the notification
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setContentTitle(push.title)
                .setContentText(push.message)
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), push.icon))
                .setSmallIcon(push.smallIcon)
                .setAutoCancel(true);

        // Texts of 45 characters or more get the expanded big-text style so they are not cut to a
        // single line.
        if (push.message != null && push.message.length() >= 45) { // If text is too long
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(push.message));
        }

        ContraUtils.log(PushRoutingService.this.getClass().getSimpleName(), "d",
                String.format("Icon: %s", push.icon));
        ContraUtils.log(PushRoutingService.this.getClass().getSimpleName(), "d",
                String.format("Small Icon: %s", push.smallIcon));
        ContraUtils.log(PushRoutingService.this.getClass().getSimpleName(), "d",
                String.format("Title: %s", push.title));
        ContraUtils.log(PushRoutingService.this.getClass().getSimpleName(), "d",
                String.format("Text: %s", push.message));


        final Intent home = new Intent(this, HomeActivity.class);
        home.putExtra(EXTRA_PUSH_MSG, push);
        // NEW_TASK lets the activity start from outside an activity context. SINGLE_TOP reuses a
        // HomeActivity already on top instead of stacking a second one.
        home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        final PendingIntent pendingAtHome = PendingIntent.getActivity(this,
                UNIQUE_REQUEST_CODE, home, PendingIntent.FLAG_UPDATE_CURRENT);
        UNIQUE_REQUEST_CODE++;
        builder.setContentIntent(pendingAtHome);

        final NotificationManagerCompat nm = NotificationManagerCompat.from(this);
        nm.notify(IDS.getAndIncrement(), builder.build());
    }

    /**
     * Activity Lifecycle Callback implementation.
     */
    private static class Monitor implements Application.ActivityLifecycleCallbacks {

        private static final Object LOCK = new Object();

        /**
         * This state is static and so shared by every Monitor instance. Only LIFECYCLE_MONITOR is
         * created here.
         */
        private static int sActiveCount = 0;
        private static boolean sActiveHome = false;

        int getActiveActivityCount() {
            synchronized (LOCK) {
                return sActiveCount;
            }
        }

        boolean isHomeActive() {
            return sActiveHome;
        }


        @Override
        public void onActivityResumed(Activity activity) {
            ContraUtils.log(PushRoutingService.Monitor.this.getClass().getSimpleName(), "d",
                    String.format("Resumed: %s", activity.getClass().getSimpleName()));

            synchronized (LOCK) {
                sActiveCount++;
            }
            // This tracks only the most recently resumed activity. Pausing does not reset it, so
            // it can stay true while the count is 0; onHandleIntent checks the count first.
            sActiveHome = activity instanceof HomeActivity;
        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityStopped(Activity activity) {

        }

        @Override
        public void onActivityPaused(Activity activity) {
            ContraUtils.log(PushRoutingService.Monitor.this.getClass().getSimpleName(), "d",
                    String.format("Paused: %s", activity.getClass().getSimpleName()));

            synchronized (LOCK) {
                sActiveCount--;
                // The count is clamped at zero so that a pause without a counted resume, e.g. when
                // registration happened while an activity was already resumed, cannot drive it
                // negative.
                if (sActiveCount < 0) sActiveCount = 0;
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    }


}
