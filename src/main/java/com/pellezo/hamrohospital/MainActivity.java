/*
 * Runs the main screen: a two-page pager for first aid and home, a navigation drawer that opens
 * the other screens, and a greeting that changes with the hour. onCreate stores the activity, its
 * layout, the preferences and a progress dialog in public static fields. The static GetFirstAid
 * task reads them, so they must be set before any fetch starts. Static flags in Constants are each
 * cleared when read and drive one-time work at start or resume: fetching first-aid data,
 * recreating after a language change, and showing appointment or feedback status. Fetched
 * first-aid text is cached in preferences and reused when a later fetch fails.
 */
package com.pellezo.hamrohospital;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.util.AQUtility;
import com.pellezo.hamrohospital.activity.Constants;
import com.pellezo.hamrohospital.activity.GPSTracker;
import com.pellezo.hamrohospital.alarm.BrowseAlarm;
import com.pellezo.hamrohospital.fragments.FirstAidFragment;
import com.pellezo.hamrohospital.fragments.FragmentDrawer;
import com.pellezo.hamrohospital.fragments.HomeFragment;
import com.pellezo.hamrohospital.video.VideoMain;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

public class MainActivity extends AppCompatActivity {
    /**
     * Read only by onBackPressed; while false, back presses on this screen do nothing, because
     * super.onBackPressed is never called.
     */
    public static boolean isHomepage = true;
    /**
     * Set by the first back press and cleared by a Handler 2000 ms later; a second press while it
     * is still true leaves for the home screen.
     */
    private Boolean doubleBackToExitPressedOnce = false;
    private float lastTranslate = 0.0f;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private TextView greetingText;
    private ImageView greetingImage;
    /**
     * Static so snackbars can anchor to it from code that holds no reference to this activity.
     */
    public static LinearLayout mainLayout;
    /**
     * Context for the no-internet dialog built inside the static GetFirstAid task; assigned at the
     * top of onCreate.
     */
    public static Activity mainActivity;
    public static FragmentManager fragmentManager;
    private FragmentDrawer drawerFragment;
    private Toolbar toolbar;
    /**
     * Shared with GetFirstAid, whose onPreExecute shows it and onPostExecute dismisses it; one
     * dialog exists per onCreate call.
     */
    public static ProgressDialog progressDialog;
    /**
     * Written by GetFirstAid on its background thread and read in onPostExecute; error is reset
     * before each fetch, but response keeps the last successful body.
     */
    public static String error, response;
    /**
     * The app's main preference file; it holds the language, location, text size, pending message
     * and cached first-aid data.
     */
    public static SharedPreferences SP;
    private DrawerLayout drawerLayout;
    private GPSTracker gps;
    private FirebaseAnalytics firebaseAnalytics;
    /**
     * Always holds the newest timer, because each onFinish starts a replacement, so onDestroy
     * cancels the one that is running.
     */
    private CountDownTimer greetingTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Assigned before anything that may start GetFirstAid, since that task's dialog needs a
        // live activity.
        mainActivity = this;
        // PharmacyMain and EmergencyBloodBank colour their error snackbar through AQUtility's context.
        AQUtility.setContext(getApplication());

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.app_name);
        getSupportActionBar().setDisplayShowHomeEnabled(false);

        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        firebaseAnalytics.setAnalyticsCollectionEnabled(true);
        // Firebase takes this value in milliseconds, so a session counts after 10 seconds in the
        // foreground.
        firebaseAnalytics.setMinimumSessionDuration(10000);

        // Must be opened before the locale, location and first-aid steps below, and before
        // onResume, all of which read it.
        SP = getSharedPreferences(Constants.myFile, MODE_PRIVATE);

        mainLayout = (LinearLayout) findViewById(R.id.main_layout);

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        greetingImage = (ImageView) findViewById(R.id.greeting_img);
        greetingText = (TextView) findViewById(R.id.greeting_text);

        // The adapter must be set before setupWithViewPager so the tabs take their titles from
        // getPageTitle.
        setupViewPager(viewPager);
        tabLayout.setupWithViewPager(viewPager);
        // Index 1 is HomeFragment, because setupViewPager adds it second, so both the tab strip
        // and the pager open on Home rather than First Aid.
        tabLayout.setScrollPosition(1, 0f, true);
        viewPager.setCurrentItem(1);

        // Created before restartAid below, because GetFirstAid.onPreExecute shows this dialog at
        // once.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getResources().getString(R.string.loading_firstaid));

        //set navigation drawer
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        fragmentManager = getSupportFragmentManager();
        drawerFragment = (FragmentDrawer) getSupportFragmentManager().findFragmentById(R.id.nav_drawer);
        // The drawer fragment is declared in the layout under nav_drawer and wires itself to the
        // drawer layout and toolbar here.
        drawerFragment.setUp(R.id.nav_drawer, drawerLayout, toolbar);

        setGreeting();

        if (Constants.check_load_firstaid) {
            // The flag is cleared before the fetch so the download runs once per request and not
            // on every later onCreate.
            Constants.check_load_firstaid = false;
            restartAid();
        }


        //Set Language
        Locale locale_lang = new Locale(MainActivity.SP.getString("lang", ""));
        Locale.setDefault(locale_lang);
        Configuration configLang = new Configuration();
        configLang.locale = locale_lang;
        getBaseContext().getResources().updateConfiguration(configLang, getBaseContext().getResources().getDisplayMetrics());

        //Set Latitude and Longitude
        final Activity activity = this;
        // Constants.location_request is static, so the location lookup below runs at most once
        // while the process lives.
        boolean location_request = Constants.location_request;
        try {
            if (!location_request) {
                Constants.location_request = true;

                gps = new GPSTracker(activity);
                // check if GPS enabled
                if (gps.canGetLocation()) {
                    // Coordinates are saved as strings; the "" + value concatenation turns each
                    // double into its text form.
                    SharedPreferences.Editor editit = SP.edit();
                    editit.putString("latitude", "" + gps.getLatitude());
                    editit.putString("longitude", "" + gps.getLongitude());
                    editit.commit();
                } else {
                    //First time to run the application
                    SharedPreferences firstRunPreference = getSharedPreferences("main_activity_first", MODE_PRIVATE);
                    // A separate preference file tracks the first run, so clearing the main file
                    // does not bring back the settings prompt.
                    Boolean isFirstRun = firstRunPreference.getBoolean("mainActivityFirstTime", true);
                    if (isFirstRun) {
                        progressDialog.setCancelable(false);
                        //show the alert when the application first run and the gps location is off.
                        SharedPreferences.Editor editit = firstRunPreference.edit();
                        // Marked false before the prompt is shown, so later launches with location
                        // still off get the snackbar instead.
                        editit.putBoolean("mainActivityFirstTime", false);
                        editit.commit();

                        // can't get location
                        // GPS or Network is not enabled
                        // Ask user to enable GPS/network in settings
                        gps.showSettingsAlert();
                        onCreate(null);
                    } else {
                        //unable to get the location and show snackbar
                        progressDialog.setCancelable(true);
                        // Shown on later launches when location is unavailable; the text is
                        // recoloured yellow by finding the snackbar's built-in text view.
                        Snackbar snackbar = Snackbar.make(mainLayout, R.string.location_service, Snackbar.LENGTH_LONG);
                        View snackbarView = snackbar.getView();
                        TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
                        textView.setTextColor(Color.YELLOW);
                        snackbar.show();
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates a menu resource for the toolbar; item handling is left to the superclass.
        getMenuInflater().inflate(R.menu.menu_no_item, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Static so both onCreate and the retry button inside the static GetFirstAid can start a fresh
     * fetch; each call runs a new task because an AsyncTask can execute only once.
     */
    private static void restartAid() {
        new GetFirstAid().execute(new String[]{Constants.first_aid});
    }

    @Override
    protected void onResume() {
        super.onResume();

        //Show a pending message once
        if (!SP.getString("message", "").equals("")) {
            String message = SP.getString("message", "");
            SharedPreferences.Editor editit = SP.edit();
            editit.putString("message", "");
            editit.commit();

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle(R.string.app_name);
            alertDialog.setMessage(message);
            alertDialog.setIcon(R.drawable.ic_notification);
            alertDialog.setPositiveButton(R.string.action_ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            alertDialog.show();
        }

        // Finishes and restarts with the same intent so a fresh onCreate applies the newly saved
        // "lang" locale.
        if (Constants.check_language) {
            Constants.check_language = false;
            finish();
            startActivity(getIntent());
        }
        // Each status flag is cleared as it is read, so Constants.status_info is shown in one
        // dialog per flag that was set.
        if (Constants.check_appointment_submit) {
            Constants.check_appointment_submit = false;
            new AlertDialog.Builder(this)
                    .setMessage(Constants.status_info)
                    .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .show();
        }

        if (Constants.check_feedback) {
            Constants.check_feedback = false;
            new AlertDialog.Builder(this)
                    .setMessage(Constants.status_info)
                    .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .show();
        }
    }

    /**
     * Both the countdown and the interval are refresh_greeting_time, so each timer ticks once at
     * start. onFinish then starts a new timer, which refreshes the greeting every period until
     * onDestroy cancels the current one.
     */
    private void setGreeting() {
        greetingTimer = new CountDownTimer(Constants.refresh_greeting_time, Constants.refresh_greeting_time) {

            // Picks the greeting from the hour of day. Hours 3 to 11 give morning, 12 to 16
            // afternoon, 17 to 19 evening, and 20 to 2 night. For example, 17:30 has hour 17 and
            // shows evening, and 02:10 has hour 2 and falls in the last branch.
            public void onTick(long millisUntilFinished) {
                Calendar c = Calendar.getInstance();
                int timeOfDay = c.get(Calendar.HOUR_OF_DAY);

                if (timeOfDay >= 3 && timeOfDay < 12) {
                    greetingImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_morning));
                    greetingText.setText(getResources().getString(R.string.good_morning));
                } else if (timeOfDay >= 12 && timeOfDay < 17) {
                    greetingImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_afternoon));
                    greetingText.setText(getResources().getString(R.string.good_afternoon));
                } else if (timeOfDay >= 17 && timeOfDay < 20) {
                    greetingImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_evening));
                    greetingText.setText(getResources().getString(R.string.good_evening));
                } else if (timeOfDay >= 20 || timeOfDay < 3) {
                    greetingImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_night));
                    greetingText.setText(getResources().getString(R.string.good_night));
                }
            }

            public void onFinish() {
                // Starts a new timer, so the greeting refreshes once per period until onDestroy
                // cancels it.
                setGreeting();
            }
        }.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Back exits only from the home page. The first press warns with a yellow snackbar. A
        // second press within 2000 ms opens the launcher home screen with ACTION_MAIN and
        // CATEGORY_HOME, so this activity goes to the background and is not finished.
        if (isHomepage) {
            if (doubleBackToExitPressedOnce) {
                Intent startMain = new Intent(Intent.ACTION_MAIN);
                startMain.addCategory(Intent.CATEGORY_HOME);
                startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(startMain);
            }
            this.doubleBackToExitPressedOnce = true;

            Snackbar snackbar = Snackbar.make(mainLayout, R.string.press_again_exit, Snackbar.LENGTH_LONG);
            View snackbarView = snackbar.getView();
            TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
            textView.setTextColor(Color.YELLOW);
            snackbar.show();

            // Each press posts its own reset, so the window is measured from the most recent
            // press.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    doubleBackToExitPressedOnce = false;
                }
            }, 2000);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without this cancel, onFinish would keep creating timers that update the views of a
        // destroyed activity.
        greetingTimer.cancel();
    }

    public void navButtonClick(View view) {
        // The drawer is closed first so it is already shut when the user returns from the opened
        // screen.
        drawerLayout.closeDrawer(Gravity.LEFT);
        String btnName;
        Bundle bundle = new Bundle();
        // The clicked view's id goes into every logged Firebase event; the event name comes from
        // btnName.
        bundle.putInt("ButtonId", view.getId());
        switch (view.getId()) {
            case R.id.nav_news:
                btnName = "nav_news";
                firebaseAnalytics.logEvent(btnName, bundle);
                startActivity(new Intent(getApplicationContext(), NewsMain.class));
                break;
            case R.id.nav_video:
                btnName = "nav_video";
                firebaseAnalytics.logEvent(btnName, bundle);
                startActivity(new Intent(getApplicationContext(), VideoMain.class));
                break;
            case R.id.nav_login:
                // Login, settings and about open without a Firebase event; login also sets
                // Constants.check_logged before starting BeforeLogin.
                Constants.check_logged = true;
                startActivity(new Intent(getApplicationContext(), BeforeLogin.class));
                break;
            case R.id.nav_profile:
                btnName = "profile";
                firebaseAnalytics.logEvent(btnName, bundle);
                startActivity(new Intent(getApplicationContext(), UserProfile.class));
                break;
            case R.id.nav_hospital:
                btnName = "nav_hospital";
                firebaseAnalytics.logEvent(btnName, bundle);
                startActivity(new Intent(getApplicationContext(), HospitalMain.class));
                break;
            case R.id.nav_clinic:
                btnName = "clinic";
                firebaseAnalytics.logEvent(btnName, bundle);
                startActivity(new Intent(getApplicationContext(), ClinicMain.class));
                break;
            case R.id.nav_doctor:
                btnName = "nav_doctor";
                firebaseAnalytics.logEvent(btnName, bundle);
                startActivity(new Intent(getApplicationContext(), DoctorMain.class));
                break;
            case R.id.nav_specialization:
                btnName = "specialization";
                firebaseAnalytics.logEvent(btnName, bundle);
                startActivity(new Intent(getApplicationContext(), SpecializationMain.class));
                break;
            case R.id.nav_pharmacy:
                btnName = "pharmacy";
                firebaseAnalytics.logEvent(btnName, bundle);
                startActivity(new Intent(getApplicationContext(), PharmacyMain.class));
                break;
            case R.id.nav_reminder:
                btnName = "nav_alarm";
                firebaseAnalytics.logEvent(btnName, bundle);
                startActivity(new Intent(getApplicationContext(), BrowseAlarm.class));
                break;
            case R.id.nav_bmi:
                btnName = "body_mass_index";
                firebaseAnalytics.logEvent(btnName, bundle);
                startActivity(new Intent(getApplicationContext(), BodyMassIndex.class));
                break;
            case R.id.nav_ambulance:
                btnName = "ambulance";
                firebaseAnalytics.logEvent(btnName, bundle);
                startActivity(new Intent(getApplicationContext(), EmergencyAmbulance.class));
                break;
            case R.id.nav_funeral_vehicle:
                btnName = "funeral_vehicle";
                firebaseAnalytics.logEvent(btnName, bundle);
                startActivity(new Intent(getApplicationContext(), EmergencyFuneralVehicle.class));
                break;
            case R.id.nav_blood_bank:
                btnName = "blood_bank";
                firebaseAnalytics.logEvent(btnName, bundle);
                startActivity(new Intent(getApplicationContext(), EmergencyBloodBank.class));
                break;
            case R.id.nav_feedback:
                btnName = "nav_feedback";
                firebaseAnalytics.logEvent(btnName, bundle);
                // Started for a result with request code 0, but this class does not override
                // onActivityResult; onResume reads Constants.check_feedback to show the feedback
                // status.
                startActivityForResult(new Intent(getApplicationContext(), Feedback.class), 0);
                break;
            case R.id.nav_setting:
                startActivity(new Intent(getApplicationContext(), Settings.class));
                break;
            case R.id.nav_about:
                startActivity(new Intent(getApplicationContext(), About.class));
                break;
        }
    }

    /**
     * Page positions follow the order of the addFragment calls, so First Aid is page 0 and Home is
     * page 1, which onCreate depends on.
     */
    private void setupViewPager(ViewPager viewPager) {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());

        adapter.addFragment(new FirstAidFragment(), getResources().getString(R.string.title_first_aid));
        adapter.addFragment(new HomeFragment(), getResources().getString(R.string.title_home));

        viewPager.setAdapter(adapter);
    }


    /**
     * Keeps fragments and titles in two parallel lists; addFragment appends to both, so index i in
     * each list describes page i.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }

    /**
     * Downloads first-aid data with an HTTP POST to the single URL passed in, then fills
     * FirstAidFragment. A successful body is loaded and cached under "first_aid". On failure it
     * falls back to the cached copy, or, if there is none, shows a retry dialog.
     */
    public static class GetFirstAid extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {
            error = null;
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(String... urls) {
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(urls[0]);

            // Create a response handler
            try {
                ResponseHandler<String> responseHandler = new BasicResponseHandler();
                // BasicResponseHandler returns the body as a string and throws
                // HttpResponseException, a ClientProtocolException, for any status of 300 or more,
                // so HTTP errors also set error.
                response = httpclient.execute(httppost, responseHandler);
            } catch (ClientProtocolException e) {
                error = e.toString();
            } catch (IOException e) {
                error = e.toString();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            progressDialog.dismiss();

            // error is the only success test; it was reset in onPreExecute and is set only by the
            // catch blocks.
            if (error == null) {
                FirstAidFragment.loadListView(response);

                //save first aid into sharedPreference
                SharedPreferences.Editor editit = SP.edit();
                editit.putString("first_aid", response);
                editit.commit();
            } else if (SP.getString("first_aid", "").equals("")) {
                final Dialog dialog = new Dialog(mainActivity);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.no_internet_dialog);

                TextView cancel = (TextView) dialog.findViewById(R.id.btn_cancel);
                TextView tryAgain = (TextView) dialog.findViewById(R.id.btn_try_again);

                tryAgain.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Starts a new task, which shows the progress dialog again, before this
                        // dialog is dismissed.
                        restartAid();
                        dialog.dismiss();
                    }
                });
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            } else {
                // With a cached copy, the fetch failure is silent and the old data is shown
                // instead.
                FirstAidFragment.loadListView(MainActivity.SP.getString("first_aid", ""));
            }
        }
    }
}
