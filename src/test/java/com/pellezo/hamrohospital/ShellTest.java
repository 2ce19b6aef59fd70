/*
 * Robolectric tests that drive the app's entry screens against the server TestSupport starts:
 * sign-in, the first-run tour, the home screen with its tabs, dialogs and drawer, first aid,
 * settings, the city list and the about screen. setUp resets the static flags in Constants and
 * MainActivity.isHomepage before each test, so every test starts from the same state whatever an
 * earlier one set. Those flags decide which dialogs and redirects the screens take. tearDown
 * restores the default locale saved in setUp in case a screen changed it. The static helpers start
 * screens, click views by id, name the next started screen and lay out list rows so they can be
 * clicked.
 */
package com.pellezo.hamrohospital;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.*;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.*;

import com.pellezo.hamrohospital.activity.Constants;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.time.Duration;
import java.util.Locale;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Start and sign-in, tour, home, drawer, home tab, first aid, settings, cities, about. */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {
    private Locale locale;

    @Before
    public void setUp() {
        // Called in every setUp and tearDown; TestSupport swallows the exception when the port is
        // already held, so repeated starts are harmless.
        TestSupport.startServer();
        locale = Locale.getDefault();
        // Sign-in, first-run and screen-state flags all start false, so a dialog or redirect
        // appears only where a test sets its flag.
        Constants.isLogged = Constants.appInfoFirstRun = Constants.check_load_firstaid = Constants.check_logged = false;
        Constants.check_logout = Constants.check_before_login = Constants.check_language = Constants.setting = false;
        Constants.check_appointment_submit = Constants.check_feedback = false;
        Constants.location_request = true;
        Constants.city_name = null;
        MainActivity.isHomepage = true;
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
        TestSupport.startServer();
    }

    /**
     * The app's own preferences file opened in private mode (0), so tests can seed what screens
     * read and inspect what they write.
     */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(Constants.myFile, 0);
    }

    /**
     * setup runs create, start, resume and visible before the instance is returned.
     */
    static <T extends Activity> T start(Class<T> type) {
        return Robolectric.buildActivity(type).setup().get();
    }

    /**
     * Consumes one started intent per call and keeps only the text after the last dot of its class
     * name, e.g. a.b.MainActivity gives MainActivity; null means nothing more was started.
     */
    static String next(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName().replaceAll(".*\\.", "");
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /**
     * A click that starts nothing adds the word null, so expected strings also show which clicks
     * open no screen.
     */
    static String clicks(Activity activity, int... ids) {
        String opened = "";
        for (int id : ids) {
            click(activity, id);
            opened += next(activity) + " ";
        }
        return opened.trim();
    }

    static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * The condition is already true, so this only idles the looper once, letting a snackbar posted
     * by the last action attach before its text view is looked up; null when none is showing.
     */
    static String snackbar(Activity activity) {
        TestSupport.waitFor(() -> true);
        TextView text = activity.findViewById(R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Only fills the fields and clicks; the request runs in the background, so callers must wait
     * for its result.
     */
    static void signIn(BeforeLogin screen, String email, String password) {
        ((EditText) screen.findViewById(R.id.email)).setText(email);
        ((EditText) screen.findViewById(R.id.password)).setText(password);
        click(screen, R.id.btn_sign_in);
    }

    /**
     * Waits up to TestSupport's ten-second limit for the latest dialog to contain a try-again
     * button, then returns that button.
     */
    static View retryButton() {
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.btn_try_again) != null);
        return ShadowDialog.getLatestDialog().findViewById(R.id.btn_try_again);
    }

    /**
     * which is one of the AlertDialog BUTTON_ constants; the looper is idled afterwards so work
     * posted by the click runs before the caller checks.
     */
    static void clickDialog(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        TestSupport.waitFor(() -> true);
    }

    /**
     * Measures and lays out the list at a fixed 480 by 4000 pixels so the row at that position is
     * bound; an unbound position makes the lookup return null and the call fail with a
     * NullPointerException.
     */
    static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void signInStoresUserAndOpensHome() {
        // Presets the language so the screen opens in English.
        prefs().edit().putString("lang", "en").commit();
        BeforeLogin screen = start(BeforeLogin.class);
        signIn(screen, "user@example.com", "secret1");
        // The screen finishing marks that the background sign-in response has been handled.
        TestSupport.waitFor(screen::isFinishing);

        assertEquals("MainActivity", next(screen));
        assertTrue(Constants.isLogged);
        // The server's answer for this account carries user id 1; 0 would mean the key was never
        // written.
        assertEquals(1, prefs().getInt("user_id", 0));
        String stored = "";
        // Ten keys read in a fixed order, with "?" for a missing one, so the single comparison
        // below catches both wrong and absent values.
        for (String key : "name lName email phone dob blood_group height_feet height_inch profile_pic logged_in".split(" ")) {
            stored += prefs().getString(key, "?") + " ";
        }
        // Heights and the signed-in marker are stored as strings, and the picture as a full
        // address built on Constants.server.
        assertEquals("Sita Gurung user@example.com 9841000001 1992-04-15 B+ 5 4 " + Constants.server + "/media/profile/user_1.jpg 1 ", stored);
    }

    /**
     * Sends down, move and up at 0, 20 and 40 ms, with x going from fromX through the midpoint to
     * toX at y 300; e.g. 400 to 100 gives 400, 250, 100, a right-to-left swipe.
     */
    private static void fling(Activity activity, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 3; i++) {
            activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, actions[i], fromX + (toX - fromX) * i / 2, 300, 0));
        }
    }

    @Test
    public void tourAsksLanguageMovesByFlingsAndOpensSignIn() {
        // The first-run flag makes the tour open with the language question.
        Constants.appInfoFirstRun = true;
        AppInformation first = start(AppInformation.class);
        // The negative button picks Nepali, stored as "ne"; the tour then restarts itself through
        // a new intent and finishes.
        clickDialog(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("ne", prefs().getString("lang", ""));
        Intent restart = shadowOf(first).getNextStartedActivity();
        assertTrue(first.isFinishing());

        // Built from the restart intent; the shown-dialog count staying at 1 proves the restarted
        // tour doesn't ask again, and the skip label is now in the chosen language.
        AppInformation tour = Robolectric.buildActivity(AppInformation.class, restart).setup().get();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals("छोड्नुहोस्", text(tour, R.id.btn_skip));
        RadioGroup indicator = tour.findViewById(R.id.indicator);
        ViewFlipper pages = tour.findViewById(R.id.flipper);
        // Three right-to-left flings move from the first page to the fourth, index 3, and the
        // radio indicator follows.
        for (int i = 0; i < 3; i++) {
            fling(tour, 400, 100);
        }
        assertEquals(3, pages.getDisplayedChild());
        assertEquals(R.id.fourth, indicator.getCheckedRadioButtonId());
        // A left-to-right fling goes back one page.
        fling(tour, 100, 400);
        assertEquals(R.id.third, indicator.getCheckedRadioButtonId());
        // Going back opens nothing; two forward flings from the third page reach the last page and
        // then pass it, which opens sign-in.
        assertNull(next(tour));
        fling(tour, 400, 100);
        fling(tour, 400, 100);
        assertEquals("BeforeLogin", next(tour));

        // Skip opens sign-in on the first run, but with Constants.setting set it only finishes the
        // tour.
        click(tour, R.id.btn_skip);
        assertEquals("BeforeLogin", next(tour));
        Constants.setting = true;
        click(tour, R.id.btn_skip);
        assertNull(next(tour));
        assertTrue(tour.isFinishing());
    }

    @Test
    public void homeShowsTabsDialogsOnceAndLeavesOnDoubleBack() {
        // The stored message and the submitted appointment each make home show a dialog, message
        // first and status second.
        prefs().edit().putString("message", "Welcome back").commit();
        Constants.check_appointment_submit = true;
        Constants.status_info = "Booked";
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity home = controller.get();

        TabLayout tabs = home.findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        // Home opens on the second of its two tabs, index 1, and the pager agrees.
        assertEquals(1, tabs.getSelectedTabPosition());
        assertEquals(1, ((ViewPager) home.findViewById(R.id.viewpager)).getCurrentItem());
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        assertEquals("Welcome back", shadowOf((AlertDialog) ShadowDialog.getShownDialogs().get(0)).getMessage());
        assertEquals("Booked", shadowOf((AlertDialog) ShadowDialog.getShownDialogs().get(1)).getMessage());
        // Pausing and resuming must not show either dialog again, so the count stays at 2.
        controller.pause().resume();
        assertEquals(2, ShadowDialog.getShownDialogs().size());

        // The first press only warns; a second press soon after leaves to the launcher through an
        // intent with the HOME category.
        home.onBackPressed();
        assertEquals(home.getString(R.string.press_again_exit), snackbar(home));
        assertNull(shadowOf(home).getNextStartedActivity());
        home.onBackPressed();
        assertTrue(shadowOf(home).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        // After 2500 ms of looper time the earlier press no longer counts, so this press only
        // warns again and starts nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        home.onBackPressed();
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    /** Runs the drawer's slide (the host draws no frames, so computeScroll is driven here). */
    private static void settle(DrawerLayout drawer) {
        // Twenty steps of 50 ms give one second of looper time, with the drawer's scroll advanced
        // after each step.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            drawer.computeScroll();
        }
    }

    @Test
    public void drawerButtonsOpenTheirScreens() {
        // Clearing the log first makes the event count below cover only this test's clicks.
        ShadowLog.clear();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity home = controller.get();
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        Toolbar toolbar = home.findViewById(R.id.toolbar);
        // The navigation button is found by type rather than by id, and clicking it opens the
        // drawer.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        // Signed out, the drawer offers login and hides the profile item.
        assertTrue(shown(home, R.id.nav_login) && !shown(home, R.id.nav_profile));

        // Sixteen items, each expected to start exactly one screen, in this order.
        assertEquals("BeforeLogin HospitalMain ClinicMain DoctorMain SpecializationMain PharmacyMain EmergencyAmbulance "
                + "EmergencyFuneralVehicle EmergencyBloodBank BrowseAlarm BodyMassIndex NewsMain VideoMain Feedback Settings About",
                clicks(home, R.id.nav_login, R.id.nav_hospital, R.id.nav_clinic, R.id.nav_doctor, R.id.nav_specialization,
                        R.id.nav_pharmacy, R.id.nav_ambulance, R.id.nav_funeral_vehicle, R.id.nav_blood_bank,
                        R.id.nav_reminder, R.id.nav_bmi, R.id.nav_news, R.id.nav_video, R.id.nav_feedback,
                        R.id.nav_setting, R.id.nav_about));
        // The drawer is closed after the clicks, and check_logged is left set.
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertTrue(Constants.check_logged);
        // Login, settings and about log no event.
        assertEquals(13, ShadowLog.getLogsForTag("FirebaseAnalytics").size());

        // Profile replaces login only after resume, so the drawer's items are rebuilt from
        // Constants.isLogged on resume.
        Constants.isLogged = true;
        controller.pause().resume();
        assertTrue(!shown(home, R.id.nav_login) && shown(home, R.id.nav_profile));
        click(home, R.id.nav_profile);
        assertEquals("UserProfile", next(home));
    }

    @Test
    public void homeTabShowsTipOnceAndOpensFiveScreens() {
        // The stored tip is shown once: home clears the key after showing it, so a second home
        // screen shows a different, non-empty tip.
        prefs().edit().putString("tips", "Drink clean water.").commit();
        MainActivity home = start(MainActivity.class);
        assertEquals("Drink clean water.", text(home, R.id.tip_msg));
        assertEquals("", prefs().getString("tips", ""));
        // Each of the five home-tab buttons starts its own screen.
        assertEquals("DirectAppointment HospitalMain ClinicMain DoctorMain BrowseAlarm", clicks(home,
                R.id.btn_appointment, R.id.btn_hospital, R.id.btn_clinic, R.id.btn_doctor, R.id.btn_med_remind));
        String tip = text(start(MainActivity.class), R.id.tip_msg);
        assertFalse(tip.isEmpty() || tip.equals("Drink clean water."));
    }

    @Test
    public void firstAidLoadsKeepsRefreshesAndOpensATopic() {
        // With check_load_firstaid set, the first-aid list downloads; the server returns six
        // topics and the response is cached under first_aid.
        Constants.check_load_firstaid = true;
        MainActivity home = start(MainActivity.class);
        RecyclerView list = home.findViewById(R.id.aid_list);
        TestSupport.waitFor(() -> list.getAdapter().getItemCount() == 6);
        assertTrue(prefs().getString("first_aid", "").contains("Snake bite"));

        // Removing the cache before refreshing proves refresh downloads again instead of reusing
        // the stored copy.
        prefs().edit().remove("first_aid").commit();
        ((TabLayout) home.findViewById(R.id.tabs)).getTabAt(0).select();
        TestSupport.waitFor(() -> true);
        assertTrue(shadowOf(home).clickMenuItem(R.id.action_refresh));
        TestSupport.waitFor(() -> prefs().contains("first_aid"));
        assertEquals(6, list.getAdapter().getItemCount());

        // Row 0 is Burns; its click starts the detail screen, which is then built from that same
        // intent.
        row(list, 0).performClick();
        Intent topic = shadowOf(home).getNextStartedActivity();
        FirstAidDetail detail = Robolectric.buildActivity(FirstAidDetail.class, topic).setup().get();
        assertEquals("Burns", text(detail, R.id.name));
        assertTrue(text(detail, R.id.steps).startsWith("1. Cool the burn"));
        // Close only hides the note and keeps the screen; OK finishes it.
        click(detail, R.id.btn_close);
        assertEquals(View.GONE, detail.findViewById(R.id.note).getVisibility());
        assertFalse(detail.isFinishing());
        click(detail, R.id.btn_ok);
        assertTrue(detail.isFinishing());
    }

    /**
     * Package and activity names are both the given word, which is enough for the package manager
     * to report a handler for an intent.
     */
    private static ResolveInfo handler(String name) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = info.activityInfo.name = name;
        return info;
    }

    @Test
    public void settingsRowsLanguageTourRateAndCity() {
        Settings settings = start(Settings.class);
        // Signed out, settings shows the login row and hides logout.
        assertTrue(shown(settings, R.id.setting_login) && !shown(settings, R.id.setting_logout));
        assertEquals("BeforeLogin AppInformation Cities",
                clicks(settings, R.id.setting_login, R.id.setting_tour, R.id.setting_city));
        // Opening these rows from settings sets Constants.setting, which the tour reads to finish
        // instead of opening sign-in.
        assertTrue(Constants.setting);

        // Rate: the web link when no market app handles market://, else the market link.
        String web = "https://play.google.com/store/apps/details?id=" + settings.getPackageName();
        String market = "market://details?id=" + settings.getPackageName();
        ShadowPackageManager packages = shadowOf(settings.getPackageManager());
        // With activity checking on, starting an intent that nothing resolves throws
        // ActivityNotFoundException, so the handlers added below decide which link the rate row
        // opens.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        packages.addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), handler("browser"));
        click(settings, R.id.setting_rate);
        assertEquals(web, shadowOf(settings).getNextStartedActivity().getDataString());
        packages.addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(market)), handler("market"));
        click(settings, R.id.setting_rate);
        assertEquals(market, shadowOf(settings).getNextStartedActivity().getDataString());
        // Turned off again so later clicks start activities without a resolution check.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

        ((RadioGroup) settings.findViewById(R.id.settingLang)).check(R.id.lang_eng);
        // Checking English stores "en", flags the change and restarts settings, which finishes and
        // starts itself again.
        assertEquals("en", prefs().getString("lang", ""));
        assertTrue(Constants.check_language);
        assertTrue(settings.isFinishing());
        assertEquals("Settings", next(settings));
    }

    @Test
    public void citiesLoadAndSaveTheTappedCity() {
        Cities cities = start(Cities.class);
        RecyclerView list = cities.findViewById(R.id.city_list);
        // The adapter is set only after the download; the server lists eight cities.
        TestSupport.waitFor(() -> list.getAdapter() != null);
        assertEquals(8, list.getAdapter().getItemCount());
        // Refresh downloads the list again in place of the first.
        RecyclerView.Adapter first = list.getAdapter();
        shadowOf(cities).clickMenuItem(R.id.action_refresh);
        // Waits for a new adapter object, since the item count is the same before and after.
        TestSupport.waitFor(() -> list.getAdapter() != first);
        assertEquals(8, list.getAdapter().getItemCount());
        // Position 3 is Pokhara; tapping selects it, and submit stores it under pref_city and
        // closes the screen.
        View pokhara = row(list, 3);
        assertEquals("Pokhara", ((TextView) pokhara.findViewById(R.id.title)).getText().toString());
        pokhara.performClick();
        click(cities, R.id.btn_submit);
        assertEquals("Pokhara", prefs().getString("pref_city", ""));
        assertTrue(cities.isFinishing());
    }

    @Test
    public void aboutShowsVersionAndOpensItsLinks() {
        About about = start(About.class);
        assertEquals("Version: 1.0", text(about, R.id.version_name));
        String opened = "";
        // Each link must start a VIEW intent with its own address; the collected string checks all
        // three in order.
        for (int link : new int[]{R.id.web_hamro_hospital, R.id.web_pellezo, R.id.web_nepdat}) {
            click(about, link);
            Intent intent = shadowOf(about).getNextStartedActivity();
            opened += intent.getAction() + " " + intent.getDataString() + " ";
        }
        assertEquals("android.intent.action.VIEW http://www.clinic-portal.example android.intent.action.VIEW "
                + "http://www.dev-studio.example/ android.intent.action.VIEW http://partner-site.example/ ", opened);
    }
}
