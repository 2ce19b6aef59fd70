/*
 * Shows the app's settings rows, switches the app language, and sends row taps to other screens,
 * the store, or a logout flow. Choosing a language saves "lang" in the private preferences file
 * and changes the default Locale and the base resources configuration. It then finishes this
 * activity and relaunches its own intent, so the views inflate again in the new locale. Logout
 * runs only after a confirmation dialog. It clears the login-related preference keys, resets the
 * shared login flags in Constants, closes the main activity through its static field and opens the
 * login screen. Each row tap is also logged to Firebase Analytics along with the tapped view's id.
 */
package com.pellezo.hamrohospital;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.pellezo.hamrohospital.activity.Constants;
import com.facebook.login.LoginManager;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Locale;

public class Settings extends AppCompatActivity implements View.OnClickListener {
    /**
     * Holds the device's default ringtone URI, fetched once in onCreate.
     */
    private Uri uriRingtone;
    private LinearLayout btnTour, btnRate, login, logout, btnCity;
    private RelativeLayout mainLayout;
    private FirebaseAnalytics firebaseAnalytics;
    private RadioGroup radioLang;
    private RadioButton langEng, langNep;
    /**
     * Preferences file named by Constants.myFile, read and written with MODE_PRIVATE for language
     * and login state.
     */
    private SharedPreferences SP;
    /**
     * Request code that onActivityResult compares against.
     */
    static final int RQS_RINGTONEPICKER = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting);
        getSupportActionBar().setTitle(R.string.title_setting);
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        firebaseAnalytics.setAnalyticsCollectionEnabled(true);
        // Analytics counts a session only after 10000 ms, which is 10 seconds of activity.
        firebaseAnalytics.setMinimumSessionDuration(10000);
        SP = getSharedPreferences(Constants.myFile, MODE_PRIVATE);
        mainLayout = (RelativeLayout) findViewById(R.id.main_layout);
        btnTour = (LinearLayout) findViewById(R.id.setting_tour);
        btnRate = (LinearLayout) findViewById(R.id.setting_rate);
        login = (LinearLayout) findViewById(R.id.setting_login);
        logout = (LinearLayout) findViewById(R.id.setting_logout);
        btnCity = (LinearLayout) findViewById(R.id.setting_city);
        uriRingtone = RingtoneManager
                .getDefaultUri(RingtoneManager.TYPE_RINGTONE);

        radioLang = (RadioGroup) findViewById(R.id.settingLang);
        langEng = (RadioButton) findViewById(R.id.lang_eng);
        langNep = (RadioButton) findViewById(R.id.lang_nep);
        // Exactly one of the login and logout rows is visible, chosen from Constants.isLogged when
        // the screen is created; onResume does not check it again.
        if (Constants.isLogged) {
            login.setVisibility(View.GONE);
            logout.setVisibility(View.VISIBLE);
        } else {
            login.setVisibility(View.VISIBLE);
            logout.setVisibility(View.GONE);
        }
        // Only the stored values "en" and "ne" preselect a button; a missing or other value leaves
        // both unchecked. The listener is attached afterwards, so restoring the saved choice does
        // not trigger the restart below.
        if(SP.getString("lang", "").equals("en")){
            langEng.setChecked(true);
        }
        if(SP.getString("lang", "").equals("ne")){
            langNep.setChecked(true);
        }
        radioLang.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The editor collects the new "lang" value, which is committed at the end of this
                // callback.
                SharedPreferences.Editor editit = SP.edit();
                switch (checkedId){
                    case R.id.lang_eng:

                        editit.putString("lang","en");
                        Locale locale_english = new Locale("en");
                        Locale.setDefault(locale_english);
                        Configuration configEn = new Configuration();
                        configEn.locale = locale_english;
                        // Updating the base context's resources makes strings loaded after the
                        // restart come from the chosen locale's resources.
                        getBaseContext().getResources().updateConfiguration(configEn, getBaseContext().getResources().getDisplayMetrics());
                        break;
                    case R.id.lang_nep:

                        editit.putString("lang","ne");
                        Locale locale_nepali = new Locale("ne");
                        Locale.setDefault(locale_nepali);
                        Configuration config__nepali = new Configuration();
                        config__nepali.locale = locale_nepali;
                        getBaseContext().getResources().updateConfiguration(config__nepali, getBaseContext().getResources().getDisplayMetrics());
                        break;
                }
                // Sets a shared static flag recording that the language was changed here.
                Constants.check_language = true;
                // Finishing and then starting the same intent recreates this screen, so every view
                // inflates again with the new configuration.
                finish();
                startActivity(getIntent());

                editit.commit();

            }
        });

        btnTour.setOnClickListener(this);
        btnRate.setOnClickListener(this);
        login.setOnClickListener(this);
        logout.setOnClickListener(this);
        btnCity.setOnClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_no_item, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rtn;
        // The action bar's up arrow simply closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            rtn = true;
        } else {
            rtn = super.onOptionsItemSelected(item);
        }
        return rtn;
    }

    @Override
    protected void onResume() {
        // Replaces the title set in onCreate with R.string.setting_title each time the screen
        // resumes.
        getSupportActionBar().setTitle(R.string.setting_title);

        super.onResume();
    }

    @Override
    public void onClick(View v) {
        Intent in;
        // Only the rate and logout rows set an event name; the tour, login and city rows leave it
        // null.
        String btnName = null;
        Bundle bundle = new Bundle();
        // The tapped view's id goes into the analytics event parameters for every row.
        bundle.putInt("ButtonId", v.getId());
        switch (v.getId()) {
            case R.id.setting_tour:
                // Sets a shared flag before AppInformation opens from this screen.
                Constants.setting = true;
                in = new Intent(getApplication(), AppInformation.class);
                startActivity(in);
                break;

            case R.id.setting_rate:
                btnName = "rate_app";
                try {
                    // Tries the store app through a market URI first. If no activity can handle
                    // it, ActivityNotFoundException is thrown and the store's web page opens
                    // instead.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
                            + getPackageName())));
                } catch (android.content.ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri
                            .parse("https://play.google.com/store/apps/details?id="
                                    + getPackageName())));
                }
                break;

            case R.id.setting_login:
                in = new Intent(getApplication(), BeforeLogin.class);
                startActivity(in);
                break;

            case R.id.setting_city:
                in = new Intent(getApplication(), Cities.class);
                startActivity(in);
                break;

            case R.id.setting_logout:
                btnName = "logout";
                // show() returns at once, so the analytics event at the end of onClick is logged
                // before the user answers the dialog.
                new AlertDialog.Builder(this)
                        .setMessage(R.string.action_logout)
                        .setPositiveButton(R.string.action_yes,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        SharedPreferences.Editor editit = SP.edit();
                                        // Each login flag is reset only if it was "1". A Facebook
                                        // session is also ended through LoginManager before its
                                        // flag is cleared.
                                        if(SP.getString("logged_in", "0").equals("1")){
                                            editit.putString("logged_in", "0");
                                        }
                                        if(SP.getString("fb_log_in", "0").equals("1")){
                                            LoginManager.getInstance().logOut();
                                            editit.putString("fb_log_in", "0");
                                        }
                                        // The stored appointment list, title and email are
                                        // overwritten with empty strings. commit writes them
                                        // synchronously before the screens change.
                                        editit.putString("appointment_list", "");
                                        editit.putString("title", "");
                                        editit.putString("email", "");
                                        editit.commit();
                                        Constants.isLogged = false;
                                        Constants.check_logout = true;
                                        // The main activity is finished through its static
                                        // reference, so only the login screen remains after this
                                        // screen closes too.
                                        MainActivity.mainActivity.finish();
                                        startActivity(new Intent(getApplicationContext(), BeforeLogin.class));
                                        finish();


                                    }

                                }).setNegativeButton(R.string.action_no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).show();
                break;
        }
        firebaseAnalytics.logEvent(btnName, bundle);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RQS_RINGTONEPICKER && resultCode == RESULT_OK) {
            Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
        }
    }

}
