/*
 * Schedules a repeating wake-up broadcast to AlarmBroadcastReceiver through the system alarm
 * service.
 */
package com.brilaro.twicall.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.brilaro.twicall.receiver.AlarmBroadcastReceiver;

public class AlarmManagerUtil {

    public static void setNextAlarm(Context context, long intervalMilis) {
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent broadcastReceiverintent = new Intent(context, AlarmBroadcastReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, broadcastReceiverintent, 0);
        // The first alarm fires at once, then every intervalMilis; ELAPSED_REALTIME_WAKEUP counts
        // time since boot and wakes the device. Because request code 0 and the same intent are
        // reused, a later call replaces the earlier schedule instead of adding a second one.
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), intervalMilis, pendingIntent);
    }
}
