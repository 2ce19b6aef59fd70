package com.pellezo.hamrohospital.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registers and removes the medicine alarms with the AlarmManager. A fired alarm opens
 * AlarmActivity with its alarm_id.
 */
public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // FLAG_ACTIVITY_NEW_TASK is needed because a receiver's context is not an activity.
        Intent alarm_activity = new Intent(context.getApplicationContext(), AlarmActivity.class);
        alarm_activity.putExtra("alarm_id", intent.getExtras().getInt("alarm_id"));
        alarm_activity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(alarm_activity);
    }

    /**
     * start_time is in epoch milliseconds and interval in milliseconds; interval is used only when
     * repeating is true.
     */
    public static void setAlarm(Context context, long start_time, long interval, int id, boolean repeating) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtra("alarm_id", id);
        // The alarm id is the request code, so each alarm has its own PendingIntent and a new
        // registration under the same id replaces the old one.
        PendingIntent pi = PendingIntent.getBroadcast(context, id, intent, 0);
        if (repeating) {
            am.setRepeating(AlarmManager.RTC_WAKEUP, start_time, interval, pi);
        } else {
            am.set(AlarmManager.RTC_WAKEUP, start_time, pi);
        }
    }

    /**
     * Matches the PendingIntent of setAlarm by target class and id; extras do not count.
     */
    public static void cancelAlarm(Context context, int id) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        PendingIntent sender = PendingIntent.getBroadcast(context, id, intent, 0);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(sender);
    }
}
