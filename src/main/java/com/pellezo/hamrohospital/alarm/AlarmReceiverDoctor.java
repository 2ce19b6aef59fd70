/*
 * One-shot doctor alarms: setAlarm registers a wake-up broadcast back to this receiver carrying
 * the id, onReceive opens DoctorAlarmActivity with that id, and cancelAlarm removes the schedule
 * for the same id.
 */
package com.pellezo.hamrohospital.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReceiverDoctor extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent alarm_activity = new Intent(context.getApplicationContext(), DoctorAlarmActivity.class);
        alarm_activity.putExtra("alarm_id", intent.getExtras().getInt("alarm_id"));
        // Required because the activity is started from a receiver's context rather than from an
        // activity.
        alarm_activity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(alarm_activity);
    }

    public void setAlarm(Context context, long start_time, int id) {
        AlarmManager am=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent intent=new Intent(context, AlarmReceiverDoctor.class);
        intent.putExtra("alarm_id",id);
        // Using the id as the request code gives each alarm its own PendingIntent. cancelAlarm
        // matches it by the same id and target class, since extras are ignored in that matching.
        PendingIntent pi= PendingIntent.getBroadcast(context,id,intent, 0);
        am.set(AlarmManager.RTC_WAKEUP, start_time, pi);
    }

    public void cancelAlarm(Context context, int id) {
        Intent intent=new Intent(context, AlarmReceiverDoctor.class);
        PendingIntent sender= PendingIntent.getBroadcast(context, id, intent, 0);

        AlarmManager am=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(sender);
    }
}
