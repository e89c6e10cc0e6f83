/*
 * Builds and posts a notification when its broadcast arrives, telling the user how many minutes
 * remain to finish a match. The minutes are read from stored settings under the key that
 * LocalNotificationService defines. Tapping the notification opens HomeActivity, and the
 * notification then cancels itself. Each broadcast takes a fresh id from a static counter, so
 * within one process a new notification never replaces an earlier one.
 */
package com.lanravo.push.local;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.lanravo.activity.HomeActivity;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.ViewUtils;

import java.util.concurrent.atomic.AtomicInteger;

public class LocalNotificationReceiver extends BroadcastReceiver {

    /**
     * Starts at 0 each time the class is loaded, so ids begin again from 0 after the process
     * restarts.
     */
    private final static AtomicInteger IDS = new AtomicInteger(0);

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // fill in the remaining minutes stored in the settings
        final String title = String.format("You have %s minutes left to complete your match", LanravoPreferences.instance(context).getSettings().get(LocalNotificationService.LOCAL_NOTIF_TIME_ABORT));
        final Bitmap bitmap = ViewUtils.toBitmap(context.getPackageManager().getApplicationIcon(context.getApplicationInfo()));
        // Request code 7 with FLAG_UPDATE_CURRENT means every notification shares one
        // PendingIntent, which is updated in place rather than created anew.
        final PendingIntent lockScreenIntent = PendingIntent.getActivity(context, 7,
                new Intent(context, HomeActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);

        final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                .setContentTitle(title)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(title))
                .setLargeIcon(bitmap)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setAutoCancel(true)
                .setContentIntent(lockScreenIntent);

        final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

        // send notification to user.
        notificationManager.notify(IDS.getAndIncrement(), notificationBuilder.build());
    }
}
