/*
 * Covers the app shell using ShellTest's static helpers and its setUp and tearDown. The areas
 * checked are the time-of-day greeting on the home screen, the launcher's choice between tour,
 * home and staying put, and sign-in validation and server replies. It also covers the first aid
 * list when offline and the location check. Server-down cases stop the replacement server and
 * start it again before pressing retry, so the same screen then meets a working server. Tests
 * change static Constants flags and preferences, and the greeting test restores the default time
 * zone in a finally block.
 */
package com.pellezo.hamrohospital;

import android.app.AlertDialog;
import android.content.Context;
import android.location.*;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.*;

import com.pellezo.hamrohospital.activity.Constants;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import stubserver.ReplacementServer;

import static android.location.LocationManager.*;
import static com.pellezo.hamrohospital.ShellTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Greeting bands, launcher and sign-in branches, first aid offline, location. */
@RunWith(RobolectricTestRunner.class)
public class ShellRulesTest {
    private static final long HOUR = 3600000L, DAY = 24 * HOUR;
    /**
     * Kept only to run ShellTest's setUp and tearDown around these tests.
     */
    private final ShellTest shell = new ShellTest();

    @Before
    public void setUp() {
        shell.setUp();
    }

    @After
    public void tearDown() {
        shell.tearDown();
    }

    @Test
    public void greetingFollowsHourBands() {
        MainActivity home = start(MainActivity.class);
        TextView text = home.findViewById(R.id.greeting_text);
        ImageView image = home.findViewById(R.id.greeting_img);
        TimeZone zone = TimeZone.getDefault();
        try {
            // Each entry is "hour name": the local hour to simulate and the greeting band expected
            // at that hour.
            for (String band : "2 night,3 morning,11 morning,12 afternoon,16 afternoon,17 evening,19 evening,20 night".split(",")) {
                // A zone whose local time is now the band's hour and a half; the next refresh reads it.
                long hour = Long.parseLong(band.split(" ")[0]) * HOUR + HOUR / 2;
                // Offset that makes local time equal hour: the target minus the current UTC time
                // of day, wrapped into 0..DAY. For example, a target of 2:30 with UTC at 20:00
                // gives (2.5 − 20) mod 24 = 6.5 h.
                long offset = ((hour - System.currentTimeMillis() % DAY) % DAY + DAY) % DAY;
                // Offsets over half a day are moved down by a full day to keep them within ±12
                // hours; the local time of day is the same.
                TimeZone.setDefault(new SimpleTimeZone((int) (offset > DAY / 2 ? offset - DAY : offset), "band"));
                // Advancing the looper by one refresh period lets the screen's periodic greeting
                // update run under the new zone.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Constants.refresh_greeting_time));
                String name = band.split(" ")[1], pkg = home.getPackageName();
                // Drawables are compared by constant state, since each getDrawable call returns a
                // new object.
                assertSame(band, home.getDrawable(home.getResources().getIdentifier("ic_" + name, "drawable", pkg))
                        .getConstantState(), image.getDrawable().getConstantState());
                int greeting = home.getResources().getIdentifier("good_" + name, "string", pkg);
                // Only bands with a good_<name> string check the text; getIdentifier returns 0
                // when there is none.
                if (greeting != 0) {
                    assertEquals(band, home.getString(greeting), text.getText().toString());
                }
            }
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void greetingStopsWithTheScreen() {
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        ImageView image = home.get().findViewById(R.id.greeting_img);
        // After the screen is destroyed, the image is cleared and two refresh periods pass. The
        // image staying null shows that no greeting update is still scheduled.
        home.pause().stop().destroy();
        image.setImageDrawable(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2 * Constants.refresh_greeting_time));
        assertNull(image.getDrawable());
    }

    @Test
    public void launcherGoesToTourHomeOrStaysAfterLogout() {
        Constants.appInfoFirstRun = true;
        BeforeLogin first = start(BeforeLogin.class);
        // On first run the launcher opens the tour and finishes itself.
        assertEquals("AppInformation", next(first));
        assertTrue(first.isFinishing());

        // A stored login with Nepali chosen opens the home screen in Nepali.
        prefs().edit().putString("logged_in", "1").putString("lang", "ne").commit();
        BeforeLogin signedIn = start(BeforeLogin.class);
        assertEquals("MainActivity", next(signedIn));
        assertTrue(Constants.isLogged);
        assertEquals("हाम्रो अस्पताल", start(MainActivity.class).getSupportActionBar().getTitle().toString());

        // After a logout the launcher stays put and shows the logged-out snackbar. A second launch
        // shows no snackbar.
        Constants.isLogged = false;
        Constants.check_logout = true;
        prefs().edit().putString("logged_in", "0").putString("lang", "en").commit();
        BeforeLogin loggedOut = start(BeforeLogin.class);
        assertEquals(loggedOut.getString(R.string.signin_logged_out), snackbar(loggedOut));
        assertNull(next(loggedOut));
        BeforeLogin again = start(BeforeLogin.class);
        assertNull(snackbar(again));

        // Skip goes home without signing in.
        click(again, R.id.btn_skip);
        assertEquals("MainActivity", next(again));
        // Pressing back on the logged-out launcher sets check_before_login.
        loggedOut.onBackPressed();
        assertTrue(Constants.check_before_login);
    }

    @Test
    public void signInRejectsBadFieldsAndShowsTheServersAnswer() {
        prefs().edit().putString("lang", "en").commit();
        BeforeLogin screen = start(BeforeLogin.class);
        TextInputLayout email = screen.findViewById(R.id.input_email);
        TextInputLayout password = screen.findViewById(R.id.input_password);

        // Empty fields fail on the email and leave no password error. "user@" fails the same way,
        // and a valid email with a five-character password fails on the password.
        signIn(screen, "", "");
        assertEquals(screen.getString(R.string.signin_err_email), String.valueOf(email.getError()));
        assertNull(password.getError());
        signIn(screen, "user@", "secret1");
        assertEquals(screen.getString(R.string.signin_err_email), String.valueOf(email.getError()));
        signIn(screen, "user@example.com", "12345");
        assertNull(email.getError());
        assertEquals(screen.getString(R.string.err_msg_password), String.valueOf(password.getError()));
        TestSupport.waitFor(() -> true);
        // No dialog is expected after attempts the form itself rejects.
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());

        // A password the replacement server refuses: its message is shown, the screen stays open
        // and no login is stored.
        signIn(screen, "user@example.com", "secret2");
        TestSupport.waitFor(() -> snackbar(screen) != null);
        assertEquals("The email or password is not correct.", snackbar(screen));
        assertFalse(screen.isFinishing());
        assertFalse(Constants.isLogged);
        assertFalse(prefs().contains("logged_in"));
    }

    @Test
    public void signInWithServerDownOffersRetryAndReturnsToTheAskingScreen() {
        prefs().edit().putString("lang", "en").commit();
        BeforeLogin screen = start(BeforeLogin.class);
        // The server is stopped after the screen has been built, so only the sign-in request
        // fails.
        ReplacementServer.stop();
        signIn(screen, "user@example.com", "secret1");
        android.view.View tryAgain = retryButton();
        assertFalse(prefs().contains("logged_in"));

        TestSupport.startServer();
        // check_logged set as another screen asking for sign-in would leave it. After the retry
        // succeeds, the screen finishes without starting anything, clears the flag and stores the
        // login.
        Constants.check_logged = true;
        tryAgain.performClick();
        TestSupport.waitFor(screen::isFinishing);
        assertNull(next(screen));
        assertFalse(Constants.check_logged);
        assertEquals("1", prefs().getString("logged_in", ""));
    }

    @Test
    public void firstAidOfflineShowsKeptListElseRetry() {
        String kept = "[{\"id\":9,\"title\":\"Kept topic\",\"steps\":\"Stay calm.\"}]";
        prefs().edit().putString("first_aid", kept).commit();
        ReplacementServer.stop();
        Constants.check_load_firstaid = true;
        MainActivity home = start(MainActivity.class);
        // The kept list is shown unchanged once the loading dialog closes, and exactly one dialog
        // was shown.
        TestSupport.waitFor(() -> !MainActivity.progressDialog.isShowing());
        RecyclerView list = home.findViewById(R.id.aid_list);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Kept topic", ((TextView) row(list, 0).findViewById(R.id.title)).getText().toString());
        assertEquals(kept, prefs().getString("first_aid", ""));
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        // With nothing kept, a retry is offered. Once the server is back, the list fills with six
        // topics and is stored.
        prefs().edit().remove("first_aid").commit();
        Constants.check_load_firstaid = true;
        MainActivity empty = start(MainActivity.class);
        android.view.View tryAgain = retryButton();
        TestSupport.startServer();
        tryAgain.performClick();
        RecyclerView list2 = empty.findViewById(R.id.aid_list);
        TestSupport.waitFor(() -> list2.getAdapter().getItemCount() == 6);
        assertTrue(prefs().getString("first_aid", "").contains("Burns"));
    }

    @Test
    public void locationIsStoredOrTheSettingsAlertShowsOnFirstRunOnly() {
        ShadowLocationManager manager = shadowOf((LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE));
        manager.setProviderEnabled(GPS_PROVIDER, true);
        Location fix = new Location(GPS_PROVIDER);
        fix.setLatitude(27.7);
        fix.setLongitude(85.3);
        manager.setLastKnownLocation(GPS_PROVIDER, fix);
        // Reset before each start so that the home screen runs its location check each time.
        Constants.location_request = false;
        start(MainActivity.class);
        // With GPS on, the last known fix is stored as latitude and longitude strings.
        assertEquals("27.7 85.3", prefs().getString("latitude", "") + " " + prefs().getString("longitude", ""));

        // With both providers off, the settings alert appears; the tab count checks that the home
        // screen was still built.
        manager.setProviderEnabled(GPS_PROVIDER, false);
        manager.setProviderEnabled(NETWORK_PROVIDER, false);
        Constants.location_request = false;
        MainActivity firstRun = start(MainActivity.class);
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(firstRun.getString(R.string.location_service), shadowOf(alert).getMessage());
        assertEquals(2, ((TabLayout) firstRun.findViewById(R.id.tabs)).getTabCount());

        Constants.location_request = false;
        MainActivity later = start(MainActivity.class);
        // A later start shows no new alert, since the latest dialog is still the first one, but
        // shows the same message as a snackbar.
        assertSame(alert, ShadowDialog.getLatestDialog());
        assertEquals(later.getString(R.string.location_service), snackbar(later));
    }
}
