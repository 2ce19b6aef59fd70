/*
 * Starts AlarmService on every broadcast it receives, so the saved alarms are reloaded and
 * rescheduled.
 */
package com.pellezo.hamrohospital.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent startService = new Intent(context, AlarmService.class);
        context.startService(startService);
    }
}
