/*
 * Shows the signed-in user's profile and appointment list from shared preferences, and schedules
 * reminder alarms for upcoming approved appointments. When the options menu is created, the list
 * comes from the cached JSON string under "appointment_list". If the "new_appointment" flag is
 * set, it comes instead from a fresh POST by the GetAppointment task, whose success path caches
 * the response and hands it to loadListView. Parsing sends each approved appointment to setAlarm,
 * which schedules an AlarmReceiverDoctor alarm two hours before the start and posts a notification
 * whose time text setDateTime builds. The Calendar field cal and the hour, minute and day fields
 * are overwritten by both setAlarm and setDateTime, so they only hold the last value written.
 */
package com.pellezo.hamrohospital;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pellezo.hamrohospital.activity.Constants;
import com.pellezo.hamrohospital.activity.DateTimeConversion;
import com.pellezo.hamrohospital.adapter.AppointmentAdapter;
import com.pellezo.hamrohospital.alarm.AlarmReceiverDoctor;
import com.pellezo.hamrohospital.model.Appointment;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserProfile extends AppCompatActivity implements View.OnClickListener {
    private Button btnSubmit;
    /**
     * Filled by loadListView and handed to each new adapter; it is cleared and refilled on a
     * successful parse, so the same list instance stays in use.
     */
    public static ArrayList<Appointment> appointments =new ArrayList<>();
    private TextView btnChangePass,btnLogout;
    /**
     * Written by GetAppointment on its background thread and read in onPostExecute on the UI
     * thread; error stays null when the request succeeded.
     */
    private String response,error;
    public static TextView uName,noAppointment;
    private TextView email;
    private SharedPreferences SP;
    private FloatingActionButton btnEdit;
    public static ImageView profilePic;
    private RecyclerView appointmentList;
    public static AppointmentAdapter adapter;
    private ProgressDialog progressDialog;
    public static CoordinatorLayout mainLayout;
    private LinearLayoutManager linearLayoutManager;

    /**
     * Set when the list was refreshed because of a new appointment; back and home navigation then
     * open MainActivity instead of only closing this screen.
     */
    private boolean check_notification = false;
    private FirebaseAnalytics firebaseAnalytics;

    private Calendar cal;
    /**
     * Scratch values shared by setAlarm and setDateTime, plus the *_check date captured once in
     * onCreate for the today and tomorrow labels.
     */
    private int day_x,hour_x,minute_x,day_check,month_check,year_check;
    private AlarmReceiverDoctor alarmReceiverDoctor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Facebook SDK is initialised before any layout work, because logout may call
        // LoginManager.
        FacebookSdk.sdkInitialize(getApplicationContext());
        setContentView(R.layout.profile_activity);

        getSupportActionBar().setTitle(R.string.title_my_appointment);
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        firebaseAnalytics.setAnalyticsCollectionEnabled(true);
        // The minimum session duration is in milliseconds, so 10000 is ten seconds.
        firebaseAnalytics.setMinimumSessionDuration(10000);

        cal = Calendar.getInstance();

        SP = this.getSharedPreferences(Constants.myFile, MODE_PRIVATE);
        mainLayout = (CoordinatorLayout)findViewById(R.id.main_layout);
        uName = (TextView) findViewById(R.id.name);
        email = (TextView) findViewById(R.id.email);
        btnChangePass = (TextView) findViewById(R.id.btn_chng_pass);
        btnLogout = (TextView) findViewById(R.id.logout);
        noAppointment = (TextView) findViewById(R.id.no_appointment);
        btnEdit = (FloatingActionButton) findViewById(R.id.edit_profile);
        profilePic = (ImageView) findViewById(R.id.profile_pic);
        appointmentList = (RecyclerView) findViewById(R.id.appointment_list);
        alarmReceiverDoctor = new AlarmReceiverDoctor();

        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getResources().getString(R.string.loading_data));

        linearLayoutManager = new LinearLayoutManager(this);
        appointmentList.setLayoutManager(linearLayoutManager);
        appointmentList.setHasFixedSize(true);

        btnEdit.bringToFront();
        uName.setText(SP.getString("name", ""));
        email.setText(SP.getString("email", ""));
        // Picasso loads a picture only when a URL is stored; with an empty string the image view
        // keeps whatever the layout gives it.
        if(!SP.getString("profile_pic", "").equals("")){
            Picasso.with(getApplicationContext()).load(SP.getString("profile_pic", "")).into(profilePic);
        }

        // For accounts signed in through Facebook ("fb_log_in" equals "1"), the edit button and
        // the change-password control are hidden.
        if(SP.getString("fb_log_in", "").equals("1")){
            btnEdit.setVisibility(View.GONE);
            btnChangePass.setVisibility(View.GONE);
        }

        // Today's date, read from cal before setAlarm starts reusing cal for appointment times.
        day_check = cal.get(Calendar.DAY_OF_MONTH);
        month_check = cal.get(Calendar.MONTH);
        year_check = cal.get(Calendar.YEAR);

        btnChangePass.setOnClickListener(this);
        btnLogout.setOnClickListener(this);
        btnEdit.setOnClickListener(this);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_no_item, menu);
        // The list is loaded here rather than in onCreate. The flag is cleared with a synchronous
        // commit before the fetch starts, so a later menu creation reads the cached list instead.
        if(SP.getBoolean("new_appointment", false)){
            SharedPreferences.Editor editit = SP.edit();
            editit.putBoolean("new_appointment", false);
            editit.commit();

            check_notification = true;
            startRefresh();
        }else {
            // With an empty or malformed cached string, the JSON parse in loadListView throws and
            // is caught, so the list and adapter stay as they were.
            loadListView(SP.getString("appointment_list", ""));
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = true;
        if (item.getItemId() == android.R.id.home){
            // After a notification-driven refresh, MainActivity is started first so the user lands
            // on it rather than leaving the app.
            if(check_notification){
                startActivity(new Intent(getApplicationContext(), MainActivity.class));
                finish();
            }else {
                finish();
            }
        } else {
            retVal = super.onOptionsItemSelected(item);
        }

        return retVal;
    }

    @Override
    public void onBackPressed() {
        if(check_notification){
            startActivity(new Intent(getApplicationContext(), MainActivity.class));
            finish();
        }else {
            finish();
        }
        finish();
    }

    @Override
    protected void onResume() {
        // Each Constants flag is reset before its snackbar is shown, so a message appears once for
        // each time the flag is set.
        if(Constants.check_passChanged){
            Constants.check_passChanged = false;
            Snackbar snackbar = Snackbar.make(mainLayout, R.string.pass_chng_msg, Snackbar.LENGTH_LONG);
            View sbView = snackbar.getView();
            TextView textView = (TextView) sbView.findViewById(android.support.design.R.id.snackbar_text);
            textView.setTextColor(Color.YELLOW);
            snackbar.show();
        }
        if(Constants.check_updateUser){
            Constants.check_updateUser = false;
            Snackbar snackbar = Snackbar.make(mainLayout, R.string.user_updt_msg, Snackbar.LENGTH_LONG);
            View sbView = snackbar.getView();
            TextView textView = (TextView) sbView.findViewById(android.support.design.R.id.snackbar_text);
            textView.setTextColor(Color.YELLOW);
            snackbar.show();
        }
        super.onResume();
    }

    private void startRefresh(){
        // The URL is appointment_detail_url + the stored user id (0 if none) + "&" + the security
        // code; for example, user id 42 gives "...42&" followed by the code.
        new GetAppointment().execute(Constants.appointment_detail_url+SP.getInt("user_id", 0)+"&"+Constants.security_code);
    }

    @Override
    public void onClick(View v) {
        Bundle bundle;
        String btnName = null;
        Intent chgpass;
        Intent edit;

        bundle = new Bundle();
        // The clicked view's id goes under "ButtonId" in the bundle logged to analytics at the end
        // of this method.
        bundle.putInt("ButtonId", v.getId());

        switch (v.getId()) {
            case R.id.btn_chng_pass:
                chgpass = new Intent(getApplicationContext(), ChangePassword.class);
                startActivityForResult(chgpass, 0);
                break;
            case R.id.logout:
                btnName = "logout";
                (new AlertDialog.Builder(this))
                        .setMessage(R.string.action_logout)
                        .setPositiveButton(R.string.action_yes,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // Only the listed keys are reset. "logged_in" becomes "0"
                                        // only if it was "1", and the Facebook session is logged
                                        // out only for Facebook accounts.
                                        SharedPreferences.Editor editit = SP.edit();
                                        if(SP.getString("logged_in", "").equals("1")){
                                            editit.putString("logged_in","0");
                                        }
                                        if (SP.getString("fb_log_in", "0").equals("1")){
                                            LoginManager.getInstance().logOut();
                                            editit.putString("fb_log_in", "0");
                                        }

                                        editit.putString("appointment_list", "");
                                        editit.putString("title", "");
                                        editit.putString("email", "");
                                        // The edits are committed synchronously before the
                                        // activities change, so BeforeLogin reads the cleared
                                        // values.
                                        editit.commit();
                                        Constants.isLogged = false;
                                        Constants.check_logout = true;
                                        // MainActivity is closed through its static reference, so
                                        // it is not left on the back stack behind BeforeLogin.
                                        MainActivity.mainActivity.finish();
                                        startActivity(new Intent(getApplicationContext(), BeforeLogin.class));
                                        finish();
                                    }
                                })
                        .setNegativeButton(R.string.action_no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {}
                        }).show();
                break;
            case R.id.edit_profile:
                edit = new Intent(getApplicationContext(), UserProfileEdit.class);
                // Both child screens are started with request code 0; their outcome is shown
                // through the Constants flags checked in onResume.
                startActivityForResult(edit, 0);
                break;
        }
        firebaseAnalytics.logEvent(btnName, bundle);
    }

    private void loadListView(String result){
        try {
            JSONObject jsonObjectChild;
            // The array is read before the list is cleared, so a bad top-level object keeps the
            // previous appointments. A missing field inside the loop stops with the list partly
            // refilled and the adapter not replaced.
            JSONArray jsonArray = new JSONObject(result).getJSONArray("appointments");

            appointments.clear();
            // The "no appointment" label is hidden once at least one entry is present.
            if(jsonArray.length()!=0){
                noAppointment.setVisibility(View.GONE);
            }

            for (int i = 0; i < jsonArray.length(); i++) {
                jsonObjectChild = jsonArray.getJSONObject(i);

                // The status comparison is case-insensitive. Only approved appointments get
                // alarms, and other statuses cancel any alarm still set under their id.
                if(jsonObjectChild.getString("status").toLowerCase().equals("approved")) {
                    setAlarm(jsonObjectChild.getInt("id"), jsonObjectChild.getString("date"), jsonObjectChild.getString("start_time"));
                } else {
                    alarmReceiverDoctor.cancelAlarm(this.getApplicationContext(), jsonObjectChild.getInt("id"));
                }

                // Every entry is listed whatever its status; the last constructor argument is
                // passed as an empty string.
                appointments.add(new Appointment(jsonObjectChild.getInt("id"),
                        jsonObjectChild.getString("date"), jsonObjectChild.getString("start_time"),
                        jsonObjectChild.getString("end_time"), jsonObjectChild.getString("status"),
                        jsonObjectChild.getString("details"), jsonObjectChild.getString("hospital_name"),
                        jsonObjectChild.getString("doctor_name"), ""));
            }

            // A new adapter is created on each successful load and kept in the static field.
            adapter = new AppointmentAdapter(getApplicationContext(), appointments);
            appointmentList.setAdapter(adapter);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The date is split on spaces into day, month token and year, and the month token goes through
     * DateTimeConversion.getMonthInt. The time is "h:mm" then a space and a lowercase "am" or
     * "pm".
     */
    private void setAlarm(int id, String date, String time){
        String[] tempDate = date.split(" ");
        String amPm = time.split(" ")[1];
        String[] tempTime = time.split(" ")[0].split(":");
        // Worked example: "2:15 pm" gives hour 14 and "12:30 am" gives hour 0; any other suffix
        // leaves the hour as written.
        hour_x = Integer.parseInt(tempTime[0]);
        // convert 12-hour clock to 24-hour clock
        if(amPm.equals("pm") && hour_x != 12){
            hour_x += 12;
        } else if (amPm.equals("am") && hour_x == 12) {
            hour_x = 0;
        }

        // The reminder is set two hours before the start. Calendar is lenient, so a 1:00 am start
        // gives hour -1, which rolls back to 11:00 pm on the previous day.
        cal.set(Integer.parseInt(tempDate[2]), DateTimeConversion.getMonthInt(tempDate[1]), Integer.parseInt(tempDate[0]),
                hour_x-2, Integer.parseInt(tempTime[1]), 0);
        // Only reminders still in the future are scheduled. Past ones are cancelled by appointment
        // id, so parsing again leaves no alarm for a reminder time already passed.
        if (cal.getTimeInMillis() > System.currentTimeMillis()) {
            //start the alarm
            alarmReceiverDoctor.setAlarm(this.getApplicationContext(), cal.getTimeInMillis(), id);
            //show the notification
            showNotification(id, cal.getTimeInMillis());
        } else {
            //cancel the alarm
            alarmReceiverDoctor.cancelAlarm(this.getApplicationContext(), id);
        }
    }

    /**
     * The appointment id is the notification id, so posting again for the same appointment
     * replaces its notification. Every notification uses request code 0 with FLAG_UPDATE_CURRENT,
     * so they share one PendingIntent that opens MainActivity.
     */
    private void showNotification(int alarm_id, long next_alarm) {
        Intent intent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationManager notify = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Resources res = getResources();
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_appointment_notification)
                .setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.ic_appointment_notification))
                .setWhen(System.currentTimeMillis())
                .setContentTitle(res.getString(R.string.docalarm_notify_title))
                .setContentIntent(pendingIntent)
                .setContentText(res.getString(R.string.alarm_notify_msg) + setDateTime(next_alarm));
        notify.notify(alarm_id, mBuilder.build());
    }

    /**
     * Turns an alarm time in milliseconds into a label such as "today 3:05 pm". It resets the
     * shared cal to that instant; in setAlarm this is the value cal already holds.
     */
    private String setDateTime(long start_time){
        String alarmText, hours, minutes, timeSet = "";
        cal.setTimeInMillis(start_time);
        hour_x = cal.get(Calendar.HOUR_OF_DAY);
        minute_x = cal.get(Calendar.MINUTE);
        day_x = cal.get(Calendar.DAY_OF_WEEK);

        //Getting the day for user-friendly messages
        int days = cal.get(Calendar.DAY_OF_MONTH);

        if (hour_x < 10) {
            hours = "0" + hour_x;
        } else {
            hours = "" + hour_x;
        }

        // Converts to a 12-hour display: 0 gives "12" am, 12 gives "12" pm, and 15 gives "3" pm.
        // The hour is not zero-padded, while minutes are, so 15:05 gives "3:05 pm".
        if (hour_x == 0) {
            hours = "12";
            timeSet = "am";
        }else if (hour_x == 12) {
            hours = "12";
            timeSet = "pm";
        }else if (hour_x > 12) {
            hours = "" + (hour_x-12);
            timeSet = "pm";
        } else if (hour_x < 12) {
            hours = "" + hour_x;
            timeSet = "am";
        }

        if (minute_x < 10) {
            minutes = "0" + minute_x;
        } else {
            minutes = "" + minute_x;
        }

        // This compares the whole date with the day captured in onCreate and the day after it, so
        // a month boundary, for example the 31st to the 1st, still gives "tomorrow".
        Calendar next = Calendar.getInstance();
        next.set(year_check, month_check, day_check + 1);
        if(days == day_check && cal.get(Calendar.MONTH) == month_check && cal.get(Calendar.YEAR) == year_check){
            alarmText = getResources().getString(R.string.today) + " ";
        }else if(days == next.get(Calendar.DAY_OF_MONTH) && cal.get(Calendar.MONTH) == next.get(Calendar.MONTH) && cal.get(Calendar.YEAR) == next.get(Calendar.YEAR)){
            alarmText = getResources().getString(R.string.tomorrow) + " ";
        }else {
            // Dates other than today and tomorrow show only the weekday name for cal's
            // DAY_OF_WEEK, as given by DateTimeConversion.getDayName.
            alarmText = DateTimeConversion.getDayName(getApplicationContext(), day_x);
        }

        return alarmText + hours + ":" + minutes + " " + timeSet;
    }

    /**
     * onPreExecute and onPostExecute run on the UI thread, and doInBackground runs on a worker.
     * The result travels through the outer fields response and error rather than the task's return
     * value.
     */
    private class GetAppointment extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
            progressDialog.show();
            // Reset on each run, so an earlier failure does not mark this request as failed.
            error = null;
        }

        @Override
        protected Void doInBackground(String... urls) {
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(urls[0]);

            try {
                ResponseHandler<String> responseHandler = new BasicResponseHandler();
                // BasicResponseHandler returns the body as a String for a successful status. A
                // status of 300 or above throws HttpResponseException, a ClientProtocolException
                // subclass, so it is recorded in error as well.
                response = httpclient.execute(httppost, responseHandler);

            } catch (ClientProtocolException e) {
                error = e.toString();

            } catch (IOException e) {
                error = e.toString();
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void unused) {
            progressDialog.dismiss();
            if (error == null){
                SharedPreferences.Editor editit =SP.edit();
                // The response is cached with apply, which writes asynchronously, and is parsed
                // right away from memory.
                editit.putString("appointment_list", response);
                editit.apply();

                loadListView(response);
            }else {
                // On failure, any cached list is shown instead; the retry dialog appears only when
                // nothing is cached.
                if(SP.getString("appointment_list", "").equals("")) {

                    final Dialog dialog = new Dialog(UserProfile.this);

                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.no_internet_dialog);

                    TextView cancel, tryAgain;

                    cancel = (TextView) dialog.findViewById(R.id.btn_cancel);
                    tryAgain = (TextView) dialog.findViewById(R.id.btn_try_again);

                    tryAgain.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Try again starts a new GetAppointment task, which shows the progress
                            // dialog again while it runs.
                            startRefresh();
                            dialog.dismiss();
                        }
                    });

                    cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });

                    dialog.show();
                }else {
                    loadListView(SP.getString("appointment_list", ""));
                }
            }
        }
    }
}
