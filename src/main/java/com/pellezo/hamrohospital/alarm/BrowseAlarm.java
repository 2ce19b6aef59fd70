/*
 * Shows the user's saved medicine reminders, read as a JSON array from shared preferences, and
 * works out the soonest upcoming occurrence among the enabled alarms. Each resume first shows any
 * one-shot "created" or "updated" snackbar flagged in Constants, then calls refreshView.
 * refreshView rebuilds the static alarm list and adapter, fills the next-alarm header with a
 * readable date and the days, hours and minutes left, and posts or cancels a notification.
 * setNextDate formats timestamps against the date captured in onCreate. The add button opens
 * CreateAlarm for a new alarm.
 */
package com.pellezo.hamrohospital.alarm;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pellezo.hamrohospital.R;
import com.pellezo.hamrohospital.activity.Constants;
import com.pellezo.hamrohospital.activity.DateTimeConversion;
import com.pellezo.hamrohospital.adapter.AlarmAdapter;
import com.google.gson.Gson;
import com.google.gson.JsonArray;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BrowseAlarm extends AppCompatActivity implements View.OnClickListener {
    /**
     * Millisecond units; refreshView uses DAYS, HOURS and MINUTES to split the time left before
     * the next alarm.
     */
    private static final int SECONDS = 1000;
    private static final int MINUTES = 60 * 1000;
    private static final int HOURS = 60 * 60 * 1000;
    private static final int DAYS = 24 * 60 * 60 * 1000;
    private static final int MONTHS = 720 * 60 * 60 * 1000;
    /**
     * Shared by onCreate and setNextDate: each setNextDate call overwrites its time, so it stops
     * holding the creation time after the first format.
     */
    private Calendar cal;
    private FloatingActionButton btnAddAlarm;
    private RecyclerView alarmList;
    public static RelativeLayout mainLayout;
    private TextView nxtAlarm;
    private TextView timeRem;
    private ImageView icNxtAlarm;
    /**
     * Static so other classes can reach the list and adapter; refreshView clears and refills this
     * same list object on every resume.
     */
    public static ArrayList<Alarm> alarms = new ArrayList<>();
    public static AlarmAdapter adapter;
    /**
     * Set in onCreate; reloadActivity and the month and day name lookups in setNextDate go through
     * it.
     */
    public static Activity thisActivity;


    public static Gson gson;
    // One notification id for the next-alarm notice (alarm ids start at 1), so a later refresh
    // replaces or cancels it whichever alarm is last.
    private int alarm_id = 0;
    /**
     * Scratch value that refreshView advances, one alarm at a time, to that alarm's next
     * occurrence.
     */
    private long startTime;
    public static JsonArray asJsonArray;
    /**
     * Hour, minute and day of week of the timestamp last formatted by setNextDate.
     */
    private int hour_x;
    private int minute_x;
    private int day_x;


    /**
     * Today's date as of onCreate; setNextDate compares against it to pick the "today" and
     * "tomorrow" labels, and it is not updated while the activity stays alive.
     */
    private int day_check;
    private int month_check;
    private int year_check;

    private SharedPreferences SP;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.browse_alarms);
        getSupportActionBar().setTitle(R.string.title_medicine_reminder);

        thisActivity = this;
        SP = getSharedPreferences(Constants.myFile, MODE_PRIVATE);
        cal = Calendar.getInstance();

        mainLayout = (RelativeLayout) findViewById(R.id.main_layout);
        alarmList = (RecyclerView) findViewById(R.id.appointment_list);
        icNxtAlarm = (ImageView) findViewById(R.id.ic_next_alarm);
        nxtAlarm = (TextView) findViewById(R.id.next_alarm);
        timeRem = (TextView) findViewById(R.id.time_rem);
        btnAddAlarm = (FloatingActionButton) findViewById(R.id.btn_add_alarm);

        alarmList.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        day_check = cal.get(Calendar.DAY_OF_MONTH);
        month_check = cal.get(Calendar.MONTH);
        year_check = cal.get(Calendar.YEAR);

        btnAddAlarm.setOnClickListener(this);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_no_item, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean flag = true;
        if (item.getItemId() == android.R.id.home) {
            finish();
            flag = true;
        } else {
            flag = super.onOptionsItemSelected(item);
        }
        return flag;
    }

    @Override
    protected void onResume() {
        // The flags are reset as soon as they are read, so each snackbar appears only once after a
        // save or an update.
        if (Constants.check_alarm_save) {
            Constants.check_alarm_save = false;
            Snackbar snackbar = Snackbar.make(mainLayout, R.string.alarm_created, Snackbar.LENGTH_SHORT);
            snackbar.getView().setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white_color));
            TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
            textView.setTextColor(getResources().getColor(R.color.colorPrimary));
            snackbar.show();
        }
        if (Constants.check_alarm_updated) {
            Constants.check_alarm_updated = false;
            Snackbar snackbar = Snackbar.make(mainLayout, R.string.alarm_updated, Snackbar.LENGTH_SHORT);
            snackbar.getView().setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white_color));
            TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
            textView.setTextColor(getResources().getColor(R.color.colorPrimary));
            snackbar.show();
        }
        // Runs on every resume, so returning from CreateAlarm reloads the list and the next-alarm
        // header.
        refreshView();

        super.onResume();
    }

    /**
     * Restarts the activity with its launch intent; onCreate must already have set thisActivity.
     */
    public static void reloadActivity() {
        thisActivity.finish();
        thisActivity.startActivity(thisActivity.getIntent());
    }

    @TargetApi(Build.VERSION_CODES.M)
    void refreshView() {
        alarms.clear();
        // When nothing is saved the rest is skipped: the list is emptied, but the adapter, header
        // and notification keep their current state.
        if (!SP.getString("saved_alarms", "").equals("")) {
            String saved_alarms = SP.getString("saved_alarms", "");

            // Zero means no upcoming alarm has been found yet.
            long upcoming_alarm = 0;
            try {
                JSONArray jsonArray_saved_alarms = new JSONArray(saved_alarms);
                // Every entry needs all nine keys. A missing key throws JSONException, which stops
                // loading at that entry and skips installing the new adapter, but the header below
                // still uses any alarm found before it.
                for (int i = 0; i < jsonArray_saved_alarms.length(); i++) {
                    JSONObject jsonObject_saved_alarm = jsonArray_saved_alarms.getJSONObject(i);
                    alarms.add(new Alarm(
                            jsonObject_saved_alarm.getInt("id"),
                            jsonObject_saved_alarm.getString("title"),
                            jsonObject_saved_alarm.getLong("startTime"),
                            jsonObject_saved_alarm.getInt("isRepeating"),
                            jsonObject_saved_alarm.getInt("repeatFor"),
                            jsonObject_saved_alarm.getLong("interval"),
                            jsonObject_saved_alarm.getInt("refillRequest"),
                            jsonObject_saved_alarm.getInt("isEnabled"),
                            jsonObject_saved_alarm.getInt("instructionNumber")
                    ));
                    // A past alarm without an interval has no next occurrence (the loop below would never end).
                    if (jsonObject_saved_alarm.getInt("isEnabled") == 1 && (jsonObject_saved_alarm.getLong("interval") > 0 || jsonObject_saved_alarm.getLong("startTime") >= System.currentTimeMillis())) {
                        startTime = jsonObject_saved_alarm.getLong("startTime");
                        // Steps forward by whole intervals until the time is not in the past. For
                        // example, a start of 08:00 yesterday, a 12-hour interval and a current
                        // time of 09:00 give 20:00 yesterday, then 08:00 today, then 20:00 today.
                        while (startTime < System.currentTimeMillis()) {
                            startTime = startTime + jsonObject_saved_alarm.getLong("interval");
                        }
                        // Keeps the smallest next occurrence over all the alarms that qualify.
                        if (upcoming_alarm == 0 || upcoming_alarm > startTime) {
                            upcoming_alarm = startTime;
                        }
                    }
                }

                adapter = new AlarmAdapter(getApplicationContext(), alarms);
                alarmList.setAdapter(adapter);
            } catch (JSONException e) {
                // malformed saved alarms are ignored
            }

            if (upcoming_alarm != 0) {
                icNxtAlarm.setImageDrawable(getResources().getDrawable(R.drawable.ic_alarm));
                nxtAlarm.setTextColor(getResources().getColor(R.color.alarm_title));
                nxtAlarm.setTextSize(17);
                timeRem.setVisibility(View.VISIBLE);
                // The same difference is split three ways. For 90,061,000 ms it gives 1 day, then
                // 3,661,000 ms left over, which is 1 hour, then 61,000 ms left over, which is 1
                // minute.
                timeRem.setText(getResources().getString(R.string.alarm_time_left, (upcoming_alarm - System.currentTimeMillis()) / DAYS, (upcoming_alarm - System.currentTimeMillis()) % DAYS / HOURS, (upcoming_alarm - System.currentTimeMillis()) % HOURS / MINUTES));
                nxtAlarm.setText(getResources().getString(R.string.next_alarm) + setNextDate(upcoming_alarm));
                // The notification always mirrors the header: it is posted with the same date text
                // when there is a next alarm and cancelled when there is none.
                setNotification(true, upcoming_alarm);
            } else {
                icNxtAlarm.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_alarm));
                nxtAlarm.setTextColor(getResources().getColor(R.color.textDim));
                nxtAlarm.setTextSize(15);
                timeRem.setVisibility(View.GONE);
                nxtAlarm.setText(getResources().getString(R.string.alarm_no_alarm));
                setNotification(false, 0);
            }
        }
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_add_alarm:
                Constants.check_alarm_edit = false;
                Intent intent = new Intent(getApplicationContext(), CreateAlarm.class);
                // Passes alarm_id -1 and clears the edit flag before opening CreateAlarm with
                // request code 0.
                intent.putExtra("alarm_id", -1);
                startActivityForResult(intent, 0);
                break;
            default:
                break;
        }
    }

    private void setNotification(boolean condition, long next_alarm) {
        Intent should_open_activity = new Intent(this, BrowseAlarm.class);
        // With a fixed request code and FLAG_UPDATE_CURRENT, each call reuses and updates one
        // PendingIntent, and tapping the notification reopens this list.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 1, should_open_activity, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationManager notify = (NotificationManager)
                getSystemService(NOTIFICATION_SERVICE);
        Resources res = getResources();
        if (condition) {
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this)
                            .setSmallIcon(R.drawable.ic_med_notification)
                            .setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.ic_med_notification))
                            .setWhen(System.currentTimeMillis())
                            .setContentTitle(res.getString(R.string.medalarm_notify_title))
                            .setColor(res.getColor(R.color.colorAccent))
                            .setContentIntent(contentIntent)
                            .setContentText(res.getString(R.string.alarm_notify_msg) + setNextDate(next_alarm));

            // Posting again under the same id replaces the earlier notice instead of adding a
            // second one.
            notify.notify(alarm_id, mBuilder.build());
        } else
            notify.cancel(alarm_id);
    }

    /**
     * Builds a day label plus a 12-hour time for the given timestamp. It moves cal and sets the
     * hour, minute and weekday fields as it does so.
     */
    private String setNextDate(long start_time) {
        String time = "";
        cal.setTimeInMillis(start_time);
        hour_x = cal.get(Calendar.HOUR_OF_DAY);
        minute_x = cal.get(Calendar.MINUTE);
        day_x = cal.get(Calendar.DAY_OF_WEEK);
        // This local holds the day of the month and hides the field of the same name; the weekday
        // lookup below reads the field through this.day_x.
        int day_x = cal.get(Calendar.DAY_OF_MONTH);
        int month_x = cal.get(Calendar.MONTH);
        int year_x = cal.get(Calendar.YEAR);

        String hr = hour_x < 10 ? "0" + hour_x : String.valueOf(hour_x);
        String time_extender = "";
        // Converts to 12-hour form: 0 becomes "12" am, 12 becomes "12" pm, 13 becomes "1" pm and 9
        // stays "9" am. Every branch replaces the zero-padded value set just above.
        if (hour_x == 0) {
            hr = "12";
            time_extender = "am";
        } else if (hour_x == 12) {
            hr = "12";
            time_extender = "pm";
        } else if (hour_x > 12) {
            hr = String.valueOf(hour_x - 12);
            time_extender = "pm";
        } else {
            hr = String.valueOf(hour_x);
            time_extender = "am";
        }

        String min = minute_x < 10 ? "0" + minute_x : String.valueOf(minute_x);
        if (year_x == year_check) {
            if (month_x == month_check) {
                // "Tomorrow" matches only within the same month, so on the 31st an alarm on the
                // 1st takes the date-and-month branch instead.
                if (day_x == day_check)
                    time = getResources().getString(R.string.today) + " ";
                else if (day_x == day_check + 1)
                    time = getResources().getString(R.string.tomorrow) + " ";
                else
                    time = DateTimeConversion.getDayName(thisActivity, this.day_x);
            } else
                time = (day_x < 10 ? "0" + day_x : String.valueOf(day_x)) + " " + DateTimeConversion.getMonthName(thisActivity, month_x);
            time += hr + ":" + min + " " + time_extender;
        } else
            time = (day_x < 10 ? "0" + day_x : String.valueOf(day_x)) + " " + DateTimeConversion.getMonthName(thisActivity, month_x) + hr + ":" + min + " " + time_extender + ", " + year_x;
        return time;
    }

}
