/*
 * Shows a full-screen reminder for a doctor's appointment. onCreate wakes and unlocks the screen,
 * plays the default notification sound once and vibrates briefly. It shows fixed title texts and a
 * time label. The single visible button cancels the notification whose id came in the alarm_id
 * extra and closes the screen, and the MediaPlayer made in onCreate is released in onDestroy.
 */
package com.pellezo.hamrohospital.alarm;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.pellezo.hamrohospital.R;

import java.util.Calendar;

public class DoctorAlarmActivity extends Activity implements View.OnClickListener{
    private Button btnStop, btnSkip;
    private TextView time, title, alarmTitle;
    private Calendar cal;
    private int hour_x, minute_x;
    private int alarm_id;
    private MediaPlayer player;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must be called before setContentView, and the window flags let the
        // screen show over the lock screen and turn the display on.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.alarm_notification);


        // Initialize views
        title = findViewById(R.id.title);
        alarmTitle = findViewById(R.id.alarm_text);
        time = findViewById(R.id.time);
        btnStop = findViewById(R.id.btn_stop);
        btnSkip = findViewById(R.id.btn_skip);

        // Get notifications for alarm
        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        player = MediaPlayer.create(this, notification);
        // Plays once rather than looping, so the sound ends by itself.
        player.setLooping(false);
        player.start();

        //Vibrate the mobile phone
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // A single vibration of 500 milliseconds.
        vibrator.vibrate(500);

        // Initialize alarm reference
        alarm_id=getIntent().getExtras().getInt("alarm_id");

        // Initialize values
        title.setText(getResources().getString(R.string.doctor_appoint_title));
        alarmTitle.setText(getResources().getString(R.string.alarm_doc_appoint_title));
        showTimeDate();
        // The skip button is hidden and the stop button is relabelled, so closing is the only
        // action.
        btnSkip.setVisibility(View.GONE);
        btnStop.setText(getResources().getString(R.string.action_close));
        btnStop.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // alarm_id also serves as the id of the notification to remove.
            case R.id.btn_stop:
                ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(alarm_id);
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the player made in onCreate, even if the sound is still playing.
        player.release();
        super.onDestroy();
    }

    public void showTimeDate() {
        cal = Calendar.getInstance();
        // Time two hours from now, wrapped to a 24 hour clock
        hour_x = (cal.get(Calendar.HOUR_OF_DAY) + 2) % 24;
        minute_x = cal.get(Calendar.MINUTE);
        String timeSet = "";
        String hours="";
        // Uses the 12-hour conversion: at 14:05 the hour becomes 16 and shows as "4:05 PM", while
        // 22:30 wraps to 0 and shows as "12:30 AM".
        if (hour_x == 0) {
            hours = "12";
            timeSet = "AM";
        } else if (hour_x == 12){
            timeSet = "PM";
            hours = "12";
        }else if (hour_x > 12) {
            timeSet = "PM";
            hours = String.valueOf(hour_x - 12);
        } else if (hour_x < 12) {
            timeSet = "AM";
            hours = String.valueOf(hour_x);// No need to convert 24 hour format to 12 hour
        }
        String minutes;
        if (minute_x < 10)
            minutes = "0" + minute_x;
        else
            minutes = String.valueOf(minute_x);
        time.setText(hours + ":" + minutes + " " + timeSet);
    }
}
