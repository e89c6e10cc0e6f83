/*
 * Schedules one wake-up alarm that broadcasts to LocalNotificationReceiver after a delay in
 * seconds. The PendingIntent is built once in the constructor with request code LOCAL_ALARM, so
 * each call to AlarmManager.set with it replaces any pending alarm instead of adding a second one.
 */
package com.lanravo.push.local;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.lanravo.util.LanravoPreferences;

import java.util.Calendar;

public class LocalNotificationService {

    public static final int LOCAL_ALARM = 10001;
    public static final String LOCAL_NOTIF_TIME_ABORT = "local.notification.abort.time.remaining";

    private PendingIntent mAlarmSender;
    private Context mContext;

    public LocalNotificationService(Context context) {
        this.mContext = context;
        mAlarmSender = PendingIntent.getBroadcast(mContext, LOCAL_ALARM, new Intent(
                this.mContext, LocalNotificationReceiver.class), 0);
    }


    public void scheduleUnfinishedGameNotification(int seconds) {
        LanravoPreferences.instance(mContext);
        Calendar calendar = Calendar.getInstance();

        // The delay is added to the current wall-clock time; a zero or negative delay gives a time
        // that has already passed, which AlarmManager fires at once.
        calendar.add(Calendar.SECOND, seconds);

        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), mAlarmSender);
    }

}
