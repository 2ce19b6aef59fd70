/*
 * Full-screen alarm screen shown when a medication alarm fires. It wakes the device, plays the
 * default notification tone once, vibrates, shows the current time, and finds the firing alarm by
 * the "alarm_id" extra in the saved JSON list. Depending on that alarm's repeat settings, it
 * either disables the alarm (rewriting the list and cancelling the schedule through AlarmReceiver)
 * or may show a refill reminder. Both buttons dismiss the notification posted under the same id.
 * The Calendar cal is created by showTimeDate and later moved by setNextDate, so today's date is
 * copied into the *_check fields first.
 */
package com.pellezo.hamrohospital.alarm;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.pellezo.hamrohospital.R;
import com.pellezo.hamrohospital.activity.Constants;
import com.pellezo.hamrohospital.activity.DateTimeConversion;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlarmActivity extends Activity implements View.OnClickListener {

    private TextView title, alarmTitle, time, refillMsg;
    private Button btnStop, btnSkip;
    private int alarm_id;
    private Calendar cal;
    private int day_x, hour_x, minute_x;
    private int day_check, month_check, year_check;
    private String alarm_text = "";
    private AlarmReceiver alarmReceiver;
    private SharedPreferences SP;
    private List<Alarm> alarms = new ArrayList<>();
    private Gson gson;
    private JsonArray asJsonArray;
    /**
     * Index in alarms of the entry whose id equals alarm_id; it is set while parsing in onCreate
     * and used by disableAlarm and the checks after parsing.
     */
    private int position;
    private MediaPlayer mp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // These flags let the screen turn on and appear above the lock screen when the alarm fires
        // on a sleeping device, and keep it lit while shown.
        this.getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.alarm_notification);

        title = (TextView) findViewById(R.id.title);
        alarmTitle = (TextView) findViewById(R.id.alarm_text);
        time = (TextView) findViewById(R.id.time);
        refillMsg = (TextView) findViewById(R.id.refill_msg);

        btnStop = (Button) findViewById(R.id.btn_stop);
        btnSkip = (Button) findViewById(R.id.btn_skip);

        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Plays the default notification tone once, without looping; the player is released in
        // onDestroy.
        mp = MediaPlayer.create(this, notification);
        mp.setLooping(false);
        mp.start();

        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(500);

        // showTimeDate must run before these reads because it creates cal; the date is copied now
        // because setNextDate later moves cal to another time.
        showTimeDate();
        day_check = cal.get(Calendar.DATE);
        month_check = cal.get(Calendar.MONTH);
        year_check = cal.get(Calendar.YEAR);

        // The id picks which saved alarm fired and is also the notification id and schedule id
        // used below.
        alarm_id = getIntent().getExtras().getInt("alarm_id");

        SP = getSharedPreferences(Constants.myFile, Context.MODE_PRIVATE);
        // If nothing is saved, the empty default makes the JSONArray constructor throw. The
        // exception is swallowed, so alarms stays empty and the screen closes below.
        String saved_alarms = SP.getString("saved_alarms", "");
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

                // Only the matching entry sets position and alarm_text, but every entry is added
                // so updateAlarm can write the whole list back.
                if (jsonObject.getInt("id") == alarm_id) {
                    position = i;
                    alarm_text = jsonObject.getString("title");
                }
            }
        } catch (JSONException e) {
        }
        if (alarms.isEmpty()) {
            finish();
            return;
        }

        // Non-repeating alarms are disabled after one firing, and repeating ones once startTime
        // plus repeatFor days has passed. Otherwise, if a refill was requested, the refill message
        // appears during the final day. Example: with repeatFor 7, the message shows from 6 days
        // after startTime until the 7-day mark, when the alarm is disabled instead.
        if (alarms.get(position).isRepeating == 0) {
            disableAlarm();
        } else if ((alarms.get(position).startTime + (alarms.get(position).repeatFor * 24 * 60 * 60 * 1000L)) < System.currentTimeMillis()) {
            disableAlarm();
        } else if (alarms.get(position).refillRequest == 1) {
            //refillRequest
            if ((alarms.get(position).startTime + ((alarms.get(position).repeatFor - 1) * 24 * 60 * 60 * 1000L)) < System.currentTimeMillis()) {
                refillMsg.setVisibility(View.VISIBLE);
            }
        }

        title.setText(getResources().getString(R.string.medication_title));

        // English puts the title after the label and adds a space in the refill text; Nepali puts
        // the title first; any other lang value leaves the layout's own text.
        if (SP.getString("lang", "").equals("en")) {
            alarmTitle.setText(getResources().getString(R.string.alarm_med_title) + alarm_text);
            refillMsg.setText(getResources().getString(R.string.alarm_refill_msg)+" "+alarm_text);
        } else if (SP.getString("lang", "").equals("ne")) {
            alarmTitle.setText(alarm_text + getResources().getString(R.string.alarm_med_title));
            refillMsg.setText(alarm_text + getResources().getString(R.string.alarm_refill_msg));
        }

        btnStop.setOnClickListener(this);
        btnSkip.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        mp.release();
        super.onDestroy();
    }

    /**
     * Turns the current entry off, persists the whole list, then asks AlarmReceiver to cancel the
     * schedule registered under alarm_id.
     */
    void disableAlarm() {
        alarms.get(position).isEnabled = 0;
        updateAlarm();
        alarmReceiver=new AlarmReceiver();
        alarmReceiver.cancelAlarm(getApplicationContext(),alarm_id);
    }

    /**
     * Serializes the whole list with Gson, whose field names become the keys that onCreate and
     * AlarmService parse, and replaces saved_alarms; commit writes before returning.
     */
    void updateAlarm() {
        SharedPreferences.Editor editit = SP.edit();
        gson = new GsonBuilder().create();
        asJsonArray = gson.toJsonTree(alarms).getAsJsonArray();
        editit.putString("saved_alarms", asJsonArray.toString());
        editit.commit();
    }

    @Override
    public void onClick(View v) {
        // Stop and Skip act the same here: each removes the notification under alarm_id and closes
        // the screen without changing the saved alarm.
        switch (v.getId()) {
            case R.id.btn_stop:
                NotificationManager notify = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notify.cancel(alarm_id);
                finish();
                break;
            case R.id.btn_skip:
                NotificationManager notifys = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notifys.cancel(alarm_id);
                finish();
                break;
        }
    }

    /**
     * Posts under alarm_id, so it replaces any earlier notification for the same alarm, and the
     * buttons' cancel(alarm_id) removes it. Tapping it opens BrowseAlarm. Request code 1 with
     * FLAG_UPDATE_CURRENT makes all such notifications share one PendingIntent.
     */
    private void setNotification(long next_alarm) {
        Intent intent = new Intent(this, BrowseAlarm.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationManager notify = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Resources res = this.getResources();
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_med_notification)
                .setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.ic_med_notification))
                .setWhen(System.currentTimeMillis())
                .setContentTitle(res.getString(R.string.medalarm_notify_title))
                .setColor(res.getColor(R.color.colorAccent))
                .setContentIntent(pendingIntent)
                .setContentText(res.getString(R.string.alarm_notify_msg) + " " + setNextDate(next_alarm));
        notify.notify(alarm_id, mBuilder.build());
    }

    /**
     * Sets cal to now and shows the time as hh:mm AM/PM; for example, 00:05 gives "12:05 AM" and
     * 15:30 gives "03:30 PM".
     */
    public void showTimeDate() {
        cal = Calendar.getInstance();
        hour_x = cal.get(Calendar.HOUR_OF_DAY);
        minute_x = cal.get(Calendar.MINUTE);

        String amPm = "";
        String hours = "";
        if (hour_x == 0) { //For midnight (0)000Hr
            hours = String.valueOf(12);
            amPm = "AM";
        } else if (hour_x == 12) { //For noon 1200Hr
            hours = String.valueOf(12);
            amPm = "PM";
        } else if (hour_x > 12) {  //from 1pm to 11pm
            hours = String.valueOf(hour_x - 12);
            amPm = "PM";
        } else if (hour_x < 12) { //upto 11am
            hours = String.valueOf(hour_x);
            amPm = "AM";
        }

        // Padding comes after the 12-hour conversion, so hour 15 becomes "03" while midnight and
        // noon stay "12".
        if (Integer.parseInt(hours) < 10) {
            hours = "0" + hours;
        }

        String minutes = "";
        if (minute_x < 10) {
            minutes = "0" + minute_x;
        } else {
            minutes = String.valueOf(minute_x);
        }
        time.setText(hours + ":" + minutes + " " + amPm);
    }

    /**
     * Formats start_time against the date saved in onCreate. The same date gives the "today"
     * string and the next date number gives "tomorrow". Another date in the same month gives the
     * weekday name, another month gives a zero-padded day with the month name, and another year
     * also appends ", year". This moves the shared cal to start_time.
     */
    private String setNextDate(long start_time) {
        cal.setTimeInMillis(start_time);

        hour_x = cal.get(Calendar.HOUR_OF_DAY);
        minute_x = cal.get(Calendar.MINUTE);
        day_x = cal.get(Calendar.DAY_OF_WEEK);

        int days = cal.get(Calendar.DATE);
        int month = cal.get(Calendar.MONTH);
        int year = cal.get(Calendar.YEAR);

        String alarmText = "";
        String timeSet = "";
        String tempDay = "";
        String hours = "";
        if (hour_x < 10) {
            hours = "0" + hour_x;
        } else {
            hours = String.valueOf(hour_x);
        }

        if (hour_x == 0) { //For midnight (0)000Hr
            hours = String.valueOf(12);
            timeSet = "AM";
        } else if (hour_x == 12) { //For noon 1200Hr
            hours = String.valueOf(12);
            timeSet = "PM";
        } else if (hour_x > 12) {  //from 1pm to 11pm
            hours = String.valueOf(hour_x - 12);
            timeSet = "PM";
        } else if (hour_x < 12) { //upto 11am
            hours = String.valueOf(hour_x);
            timeSet = "AM";
        }

        String minutes = "";
        if (minute_x < 10) {
            minutes = "0" + minute_x;
        } else {
            minutes = String.valueOf(minute_x);
        }
        if (year == year_check) {//year check
            if (month == month_check) {//month check
                if (days == day_check) {//date check
                    //same day
                    alarmText = getResources().getString(R.string.today) + " ";
                } else if (days == day_check + 1) {//date check
                    //tomorrow
                    alarmText = getResources().getString(R.string.tomorrow) + " ";

                } else {
                    //next date of month
                    alarmText = getDayName(day_x);
                }
            } else {
                //next month
                if (days < 10) {
                    tempDay = "0" + days;
                } else {
                    tempDay = String.valueOf(days);
                }
                alarmText = tempDay + " " + getMonthName(month);
            }

            alarmText += hours + ":" + minutes + " " + timeSet;
        } else {
            if (days < 10) {
                tempDay = "0" + days;
            } else {
                tempDay = String.valueOf(days);
            }

            alarmText = tempDay + " " + getMonthName(month) + hours + ":" + minutes + " " + timeSet + ", " + year;
        }

        return alarmText;
    }

    public String getDayName(int day) {
        return DateTimeConversion.getDayName(this, day);
    }

    public String getMonthName(int month) {
        return DateTimeConversion.getMonthName(this, month);
    }
}
