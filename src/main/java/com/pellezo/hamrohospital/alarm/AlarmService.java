/*
 * Reloads every saved alarm from the "saved_alarms" preference each time it is started, and asks
 * AlarmReceiver to schedule each enabled one. Alarms whose repeat period has ended are disabled
 * and cancelled, and the list is written back after each such change. AlarmBroadcastReceiver
 * starts it; it cannot be bound. START_STICKY asks the system to restart it after it is killed,
 * and since intent is never read, a restart with a null intent still works.
 */
package com.pellezo.hamrohospital.alarm;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.pellezo.hamrohospital.activity.Constants;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlarmService extends Service {
    List<Alarm> alarms;
    Gson gson;
    JsonArray asJsonArray;
    SharedPreferences SP;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        alarms = new ArrayList<>();
        SP = getSharedPreferences(Constants.myFile, MODE_PRIVATE);
        String saved_alarms = SP.getString("saved_alarms", "");
        // A missing preference yields "" and any parse error is swallowed. Entries parsed before
        // an error stay in alarms, so with nothing saved the loop below does nothing.
        try {
            JSONArray jsonArray=new JSONArray(saved_alarms);
            for (int i=0;i<jsonArray.length();i++){
                JSONObject jsonObject=jsonArray.getJSONObject(i);
                alarms.add(new Alarm(
                        jsonObject.getInt("id"),
                        jsonObject.getString("title"),
                        jsonObject.getLong("startTime"),
                        jsonObject.getInt("isRepeating"),
                        jsonObject.getInt("repeatFor"),
                        jsonObject.getLong("interval"),
                        jsonObject.getInt("refillRequest"),
                        jsonObject.getInt("isEnabled"),
                        jsonObject.getInt("instructionNumber")
                ));
            }
        } catch (JSONException e) {
        }

        // Re-schedule enabled alarms and disable the ones whose period has ended
        AlarmReceiver alarmReceiver = new AlarmReceiver();
        for (Alarm alarm : alarms) {
            boolean alarm_repeating = false;
            if (alarm.isEnabled == 1) {
                // isRepeating 1 becomes the boolean that AlarmReceiver.setAlarm takes along with
                // interval.
                if (alarm.isRepeating == 1) {
                    alarm_repeating = true;
                }
                alarmReceiver.setAlarm(getApplicationContext(), alarm.startTime, alarm.interval, alarm.getId(), alarm_repeating);
            }
            // This check runs for every alarm, enabled or not, including non-repeating ones; with
            // repeatFor 0, any past startTime qualifies. An enabled alarm that qualifies was just
            // scheduled above and is cancelled here.
            if ((alarm.startTime + (alarm.repeatFor * 24 * 60 * 60 * 1000L)) < System.currentTimeMillis()) {
                alarm.isEnabled = 0;
                // Writes the whole list each time an alarm is disabled, so the saved JSON holds
                // every change made so far in the loop.
                updateAlarm();
                alarmReceiver = new AlarmReceiver();
                alarmReceiver.cancelAlarm(getApplicationContext(), alarm.getId());
            }
        }

        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    void updateAlarm() {
        SharedPreferences.Editor editit = SP.edit();
        gson = new GsonBuilder().create();
        asJsonArray = gson.toJsonTree(alarms).getAsJsonArray();
        editit.putString("saved_alarms", asJsonArray.toString());
        editit.commit();
    }
}
