/*
 * Robolectric tests that drive the doctor screens against the stub server: the paged doctor list
 * with its search, a doctor's hospitals and timetable, the specialization grid, direct appointment
 * and booking a session. The checks cover row counts, kept copies in SharedPreferences, offline
 * fallback and the static Constants fields the screens set for one another. The helpers are static
 * and not private, so other test classes in the package can reuse them. They start an activity,
 * follow the intent the previous screen started, lay out a RecyclerView so a row's button can be
 * clicked, and gather visible text. Constants is shared process-wide state, so each test depends
 * on setUp clearing it first.
 */
package com.pellezo.hamrohospital;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import com.pellezo.hamrohospital.activity.Constants;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import stubserver.ReplacementServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Doctors, a doctor's hospitals, specializations, direct appointment, booking. */
@RunWith(RobolectricTestRunner.class)
public class DoctorTest {

    @Before
    public void setUp() {
        // Stopping before starting gives each test a server started anew, whatever an earlier test
        // did to it.
        ReplacementServer.stop();
        TestSupport.startServer();
        // These static flags and the status text outlive a test in the same JVM; left set, a login
        // or submit flag from one test would change which path the next one takes.
        Constants.isLogged = false;
        Constants.check_logged = false;
        Constants.check_timetable = false;
        Constants.check_doctorDetails = false;
        Constants.check_appointment_submit = false;
        Constants.status_info = null;
        Constants.hospital_feature = 0;
    }

    @After
    public void tearDown() {
        // Offline cases stop the server partway through, so it is started again for whatever runs
        // next.
        TestSupport.startServer();
    }

    // ---------------------------------------------------------------- helpers (DoctorRulesTest too)

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume. The wait's condition is
        // already true, so it returns on its first check.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        TestSupport.waitFor(() -> true);
        return activity;
    }

    static <T extends Activity> T follow(Activity from, Class<T> type) {
        // getNextStartedActivity removes the intent it returns, so a second call on the same
        // activity sees the next started screen, or null.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from.getClass().getSimpleName(), next);
        // Comparing class names makes a mismatch fail with both names in the message.
        assertEquals(type.getName(), next.getComponent().getClassName());
        return start(type, next);
    }

    static int rows(Activity activity, int listId) {
        RecyclerView.Adapter<?> adapter = ((RecyclerView) activity.findViewById(listId)).getAdapter();
        // A missing adapter counts as zero rows, so a wait can poll before the screen has loaded
        // anything.
        return adapter == null ? 0 : adapter.getItemCount();
    }

    /** Clicks the view with that id inside the row at that position of a RecyclerView. */
    static void tapRow(Activity activity, int listId, int position, int buttonId) {
        RecyclerView list = activity.findViewById(listId);
        // Measuring and laying out the list at 480 by 4000 pixels binds view holders for every row
        // that fits in that height. A row outside it has no holder, and the lookup below returns
        // null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(buttonId).performClick();
    }

    /** Every visible text under the view, one a line. */
    static String texts(View view) {
        StringBuilder out = new StringBuilder();
        // INVISIBLE and GONE views are both skipped with their whole subtree, so hidden text never
        // counts. Subclasses of TextView, such as buttons and edit fields, are included.
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView) {
                out.append(((TextView) view).getText()).append('\n');
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    out.append(texts(((ViewGroup) view).getChildAt(i)));
                }
            }
        }
        return out.toString();
    }

    static String snackbar(Activity activity) {
        // The snackbar text view may be added after the call that shows it, so the read waits
        // until the view exists.
        TestSupport.waitFor(() -> activity.getWindow().getDecorView().findViewById(R.id.snackbar_text) != null);
        return ((TextView) activity.getWindow().getDecorView().findViewById(R.id.snackbar_text)).getText().toString();
    }

    static String get(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("POST");
        // The "\A" delimiter makes the Scanner return the whole body as one token. An empty body
        // yields "".
        try (InputStream in = conn.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return s.hasNext() ? s.next() : "";
        }
    }

    static String pref(Activity activity, String key) {
        // A missing key reads as "", which callers treat as nothing kept.
        return activity.getSharedPreferences(Constants.myFile, Context.MODE_PRIVATE).getString(key, "");
    }

    /** The doctor list's tap, as DoctorAdapter leaves it, for Dr. Ram Prasad Sharma. */
    static void chooseSharma() {
        // Filling the same static fields a list tap would lets DocHospital open directly, without
        // going through the doctor list.
        Constants.doctor_id = 1;
        Constants.doctor_name = "Dr. Ram Prasad Sharma";
        Constants.doctor_gender = "male";
        Constants.doctor_spec = "Cardiology";
        Constants.doctor_info = "Heart specialist";
        Constants.doctor_image = Constants.server + "/media/images/doctor.png";
    }

    /** A doctor's timetable at a hospital, reached from DocHospital's hospital list. */
    static DocTimeTable timetable(int hospitalRow) {
        chooseSharma();
        DocHospital hospitals = start(DocHospital.class, new Intent());
        // The doctor has three hospital rows, so hospitalRow must be 0, 1 or 2.
        TestSupport.waitFor(() -> rows(hospitals, R.id.hosp_time_list) == 3);
        tapRow(hospitals, R.id.hosp_time_list, hospitalRow, R.id.btn_click);
        DocTimeTable table = follow(hospitals, DocTimeTable.class);
        // The wait only asks for at least one row, because the session count depends on the
        // hospital chosen.
        TestSupport.waitFor(() -> rows(table, R.id.doctor_time_list) > 0);
        return table;
    }

    // ---------------------------------------------------------------- tests

    @Test
    public void doctorsPageSearchClearOfflineAndOpen() {
        DoctorMain screen = start(DoctorMain.class, new Intent());
        // The test also waits for the kept "doctors" copy, because the offline search further down
        // is answered from it.
        TestSupport.waitFor(() -> rows(screen, R.id.dr_list) == 10 && !pref(screen, "doctors").isEmpty());
        RecyclerView list = screen.findViewById(R.id.dr_list);
        // Scrolling by far more than the list's height reaches its end, which loads the next page.
        // The pages grow 10 to 20, then 20 to 25, since the third page holds only 5 rows.
        list.scrollBy(0, 100000);
        TestSupport.waitFor(() -> rows(screen, R.id.dr_list) == 20);
        list.scrollBy(0, 100000);
        TestSupport.waitFor(() -> rows(screen, R.id.dr_list) == 25);
        // Refresh starts again from the first page.
        shadowOf(screen).clickMenuItem(R.id.action_refresh);
        TestSupport.waitFor(() -> rows(screen, R.id.dr_list) == 10);

        SearchView search = screen.findViewById(R.id.search_bar);
        search.setQuery("koirala", true);
        TestSupport.waitFor(() -> rows(screen, R.id.dr_list) == 1);
        search.setQuery("", false);
        // The count is checked with no wait, so clearing the query brings back the browsing rows
        // at once.
        assertEquals(10, rows(screen, R.id.dr_list));
        search.setQuery("nobody", true);
        TestSupport.waitFor(() -> screen.findViewById(R.id.no_search_data).getVisibility() == View.VISIBLE);

        // Offline, the kept full list is searched by specialization on the device.
        ReplacementServer.stop();
        // With the server down, this search still finds 3 rows, all taken from the kept copy.
        search.setQuery("pediatrics", true);
        TestSupport.waitFor(() -> rows(screen, R.id.dr_list) == 3);
        TestSupport.startServer();

        // Row 0 of the offline result is tapped. Its doctor's name lands in Constants, and
        // DocHospital is expected next.
        tapRow(screen, R.id.dr_list, 0, R.id.btn_click);
        assertEquals("Dr. Anjana Shrestha", Constants.doctor_name);
        follow(screen, DocHospital.class);
    }

    @Test
    public void doctorsSearchClearedEarlyOrWhileLoadingKeepsTheBrowsingList() {
        DoctorMain screen = start(DoctorMain.class, new Intent());
        TestSupport.waitFor(() -> rows(screen, R.id.dr_list) == 10);
        RecyclerView list = screen.findViewById(R.id.dr_list);
        SearchView search = screen.findViewById(R.id.search_bar);
        // A letter typed and deleted before any search ran.
        search.setQuery("k", false);
        // Setting the text without submitting and then clearing it must leave the 10 rows
        // untouched.
        search.setQuery("", false);
        assertEquals(10, rows(screen, R.id.dr_list));

        // Answers held back: a search sent while the next page loads shows only its own rows,
        // and one cleared while it loads leaves the browsing list as it was.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        // Runs every held background task, with a wait on each side, so queued main-thread work
        // and the tasks' results are delivered.
        Runnable answer = () -> {
            TestSupport.waitFor(() -> true);
            background.runAll();
            TestSupport.waitFor(() -> true);
        };
        list.scrollBy(0, 100000);
        // The next page's background part runs before the search is sent. The search result still
        // shows exactly 1 row, so the page's answer was not added to it.
        background.runAll();
        search.setQuery("koirala", true);
        answer.run();
        assertEquals(1, rows(screen, R.id.dr_list));
        search.setQuery("gurung", true);
        // The search is cleared before its answer is released. Once released, the answer must not
        // replace the 10 browsing rows.
        search.setQuery("", false);
        answer.run();
        assertEquals(10, rows(screen, R.id.dr_list));
        ShadowPausedAsyncTask.overrideExecutor(null);

        // After a short search is cleared, scrolling still loads the next page.
        list.scrollBy(0, 100000);
        TestSupport.waitFor(() -> rows(screen, R.id.dr_list) == 20);
        // A quoted name goes to the server whole.
        search.setQuery("\"koirala\"", true);
        // With its quotes kept, the query matches nobody, and the empty-result view shows.
        TestSupport.waitFor(() -> screen.findViewById(R.id.no_search_data).getVisibility() == View.VISIBLE);
    }

    @Test
    public void doctorHospitalsShownKeptAndOpenTimetable() {
        chooseSharma();
        // The controller is kept so this screen can later be paused and resumed around the
        // timetable's failure.
        ActivityController<DocHospital> controller = Robolectric.buildActivity(DocHospital.class).setup();
        DocHospital screen = controller.get();
        TestSupport.waitFor(() -> rows(screen, R.id.hosp_time_list) == 3);
        String shown = texts(screen.getWindow().getDecorView());
        for (String text : new String[]{"Dr. Ram Prasad Sharma", "Cardiology", "(male)", "Heart specialist",
                "Sharma Heart Clinic", "Bagmati Valley Hospital"}) {
            assertTrue(text + " in " + shown, shown.contains(text));
        }
        // The kept copy is stored under the doctor's name as its key.
        assertTrue(pref(screen, "Dr. Ram Prasad Sharma").contains("Himal Care Hospital"));

        tapRow(screen, R.id.hosp_time_list, 0, R.id.btn_click);
        // Tapping the first hospital row leaves that hospital's id, 1, in Constants.
        assertEquals(1, Constants.hospital_id);
        controller.pause();
        DocTimeTable table = follow(screen, DocTimeTable.class);
        TestSupport.waitFor(() -> rows(table, R.id.doctor_time_list) == 3);

        // A failed timetable load closes it, and the doctor's screen gives the notice.
        ReplacementServer.stop();
        // Built with no intent while the server is down, the timetable fails to load and finishes
        // itself.
        DocTimeTable failed = Robolectric.buildActivity(DocTimeTable.class).setup().get();
        TestSupport.waitFor(failed::isFinishing);
        controller.resume();
        Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        // The notice after a failed timetable offers no try-again button.
        assertEquals(View.GONE, notice.findViewById(R.id.btn_try_again).getVisibility());
    }

    @Test
    public void specializationsGridKeptAndOpenDoctors() {
        SpecializationMain screen = start(SpecializationMain.class, new Intent());
        TestSupport.waitFor(() -> rows(screen, R.id.spec_list) == 8);
        // The grid uses three columns.
        assertEquals(3, ((android.support.v7.widget.GridLayoutManager)
                ((RecyclerView) screen.findViewById(R.id.spec_list)).getLayoutManager()).getSpanCount());

        ReplacementServer.stop();
        // A second screen opened offline still shows all 8 specializations, taken from the kept
        // copy.
        SpecializationMain offline = start(SpecializationMain.class, new Intent());
        TestSupport.waitFor(() -> rows(offline, R.id.spec_list) == 8);
        // The server is back up before the tap, so the doctors of the chosen specialization load
        // online.
        TestSupport.startServer();

        // Position 6 is the seventh cell. Tapping it stores its name in Constants.specialization,
        // which the next screen reads.
        tapRow(offline, R.id.spec_list, 6, R.id.btn_click);
        assertEquals("ENT", Constants.specialization);
        SpecializationDoctor doctors = follow(offline, SpecializationDoctor.class);
        TestSupport.waitFor(() -> rows(doctors, R.id.dr_list) == 2);
    }

    @Test
    public void doctorsOfSpecializationSearchAndClear() {
        // Set directly, in place of a tap on the specialization grid.
        Constants.specialization = "General Medicine";
        SpecializationDoctor screen = start(SpecializationDoctor.class, new Intent());
        TestSupport.waitFor(() -> rows(screen, R.id.dr_list) == 5);
        assertTrue(texts(screen.getWindow().getDecorView()).contains("General Medicine"));

        SearchView search = screen.findViewById(R.id.search_bar);
        search.setQuery("g", false);
        search.setQuery("", false);
        // Five rows must stay after the typed letter is removed without a search.
        assertEquals(5, rows(screen, R.id.dr_list));
        search.setQuery("gurung", true);
        TestSupport.waitFor(() -> rows(screen, R.id.dr_list) == 1);
        search.setQuery("nobody", true);
        TestSupport.waitFor(() -> screen.findViewById(R.id.no_search_data).getVisibility() == View.VISIBLE);
        search.setQuery("", false);
        assertEquals(5, rows(screen, R.id.dr_list));
        // Cleared while it loads, a search leaves the list; a quoted name goes to the server whole.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        search.setQuery("gurung", true);
        // Sent and then cleared before the paused executor runs it, the search must leave all 5
        // rows when its answer arrives.
        search.setQuery("", false);
        background.runAll();
        TestSupport.waitFor(() -> true);
        assertEquals(5, rows(screen, R.id.dr_list));
        ShadowPausedAsyncTask.overrideExecutor(null);
        search.setQuery("\"gurung\"", true);
        TestSupport.waitFor(() -> screen.findViewById(R.id.no_search_data).getVisibility() == View.VISIBLE);
    }

    @Test
    public void directAppointmentLoadsChosenDoctorsSessions() {
        DirectAppointment screen = start(DirectAppointment.class, new Intent());
        Spinner hospital = screen.findViewById(R.id.select_hospital);
        // The hospital spinner has no adapter until its data has loaded.
        TestSupport.waitFor(() -> hospital.getAdapter() != null);
        // Each choose waits after its selection, so loading the selection starts can finish before
        // the next spinner is searched.
        choose(hospital, "Himal Care Hospital");
        choose((Spinner) screen.findViewById(R.id.select_specialization), "Neurology");
        choose((Spinner) screen.findViewById(R.id.select_doctor), "Dr. Kamala Poudel");

        screen.findViewById(R.id.btn_load).performClick();
        TestSupport.waitFor(() -> rows(screen, R.id.doctor_time_list) == 2);
        // Pressing load puts the chosen doctor's and hospital's ids into Constants, here 8 and 2.
        assertEquals(8, Constants.doctor_id);
        assertEquals(2, Constants.hospital_id);
    }

    /**
     * Scans the spinner's items in order and selects the first one equal to the given text, so the
     * items must compare equal to Strings. If none matches, the test fails with an AssertionError
     * naming the item.
     */
    static void choose(Spinner spinner, String item) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).equals(item)) {
                spinner.setSelection(i);
                TestSupport.waitFor(() -> true);
                return;
            }
        }
        throw new AssertionError(item + " not offered");
    }

    @Test
    public void bookingASessionIsStoredAndShownOnHome() throws Exception {
        // The user is marked logged in through the shared flag. user_id 1 is then stored, the same
        // id the appointment lookup at the end asks for.
        Constants.isLogged = true;
        // Row 1 is the doctor's second hospital.
        DocTimeTable table = timetable(1);
        table.getSharedPreferences(Constants.myFile, Context.MODE_PRIVATE).edit().putInt("user_id", 1).commit();
        tapRow(table, R.id.doctor_time_list, 0, R.id.btn_time1);
        Intent open = shadowOf(table).peekNextStartedActivity();
        assertEquals("8:00 am", open.getStringExtra("starttime"));
        assertEquals("11:00 am", open.getStringExtra("endtime"));
        // The date is read from the intent and not computed, so the checks do not depend on the
        // day the test runs.
        String date = open.getStringExtra("date");

        SubmitAppointment screen = follow(table, SubmitAppointment.class);
        ListView slots = screen.findViewById(R.id.slot_list);
        TestSupport.waitFor(() -> slots.getAdapter() != null);
        String shown = texts(screen.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Baneshwor Heart Centre") && shown.contains("Cardiology")
                && shown.contains(date) && shown.contains("8:00 am - 11:00 am"));
        // The session runs from 8:00 to 11:00. That is 180 minutes in 9 slots, 20 minutes each, so
        // slot 1 starts at 8:20 am, the start time checked in the stored appointment.
        assertEquals(9, slots.getAdapter().getCount());

        slots.performItemClick(null, 1, 1);
        // Submitting with no details must leave an error on the details field and send nothing.
        screen.findViewById(R.id.btn_submit).performClick();
        assertNotNull(((TextInputLayout) screen.findViewById(R.id.input_details)).getError());
        ((EditText) screen.findViewById(R.id.patient_details)).setText("Short of breath");
        screen.findViewById(R.id.btn_submit).performClick();
        // A successful submit closes the screen.
        TestSupport.waitFor(screen::isFinishing);

        assertTrue(Constants.check_appointment_submit);
        assertTrue(Constants.status_info.contains("Dr. Ram Prasad Sharma"));
        assertTrue(screen.getSharedPreferences(Constants.myFile, Context.MODE_PRIVATE).getBoolean("new_appointment", false));
        // The home screen opened next shows status_info in an alert.
        follow(screen, MainActivity.class);
        assertEquals(Constants.status_info, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // The lookup uses user id 1 from above and goes through get, which sends a POST.
        JSONArray mine = new JSONObject(get(Constants.appointment_detail_url + "1&" + Constants.security_code))
                .getJSONArray("appointments");
        boolean stored = false;
        // The results are ORed over every returned appointment, so the test passes if any one of
        // them matches date, start time, status and details.
        for (int i = 0; i < mine.length(); i++) {
            stored |= mine.getJSONObject(i).getString("date").equals(date)
                    && mine.getJSONObject(i).getString("start_time").equals("8:20 am")
                    && mine.getJSONObject(i).getString("status").equals("pending")
                    && mine.getJSONObject(i).getString("details").equals("Short of breath");
        }
        assertTrue(mine.toString(), stored);
    }
}
