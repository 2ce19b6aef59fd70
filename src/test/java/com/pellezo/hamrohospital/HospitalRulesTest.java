/*
 * Drives the hospital and clinic screens under Robolectric against ReplacementServer to check
 * paging, search and clearing, sorting, the distance formula, and the fallback to answers kept in
 * shared preferences when the server is stopped. Each test begins with HospitalTest's setUp, which
 * resets the static Constants fields the screens read and write. tearDown calls
 * TestSupport.startServer, so a test that stopped ReplacementServer does not leave it stopped for
 * the next test. Screens are inspected through HospitalTest's static helpers, which read adapter
 * counts, freshly bound rows and the preferences file directly. Constants fields are set before an
 * activity is built, because the screens read them when they start.
 */
package com.pellezo.hamrohospital;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.pellezo.hamrohospital.activity.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import stubserver.ReplacementServer;

import static com.pellezo.hamrohospital.HospitalTest.BAGMATI;
import static com.pellezo.hamrohospital.HospitalTest.choose;
import static com.pellezo.hamrohospital.HospitalTest.click;
import static com.pellezo.hamrohospital.HospitalTest.count;
import static com.pellezo.hamrohospital.HospitalTest.kept;
import static com.pellezo.hamrohospital.HospitalTest.row;
import static com.pellezo.hamrohospital.HospitalTest.search;
import static com.pellezo.hamrohospital.HospitalTest.shown;
import static com.pellezo.hamrohospital.HospitalTest.shows;
import static com.pellezo.hamrohospital.HospitalTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the hospital screens rest on: paging, search and clear, sorting, distance, offline copies. */
@RunWith(RobolectricTestRunner.class)
public class HospitalRulesTest {

    /**
     * Reuses HospitalTest's setUp, so both classes start from the same selected hospital,
     * specialization and cleared flags.
     */
    @Before
    public void setUp() {
        new HospitalTest().setUp();
    }

    @After
    public void tearDown() {
        TestSupport.startServer();
    }

    /**
     * Builds and resumes the hospitals screen. It returns only after the list has rows and the
     * menu button is visible, so callers start from a loaded first page.
     */
    private static HospitalMain hospitals() {
        HospitalMain screen = Robolectric.buildActivity(HospitalMain.class).setup().get();
        TestSupport.waitFor(() -> count(screen, R.id.hosp_list) > 0 && shown(screen, R.id.btn_menu));
        return screen;
    }

    /**
     * Scrolls far past any content so that the last row comes into view. The paging tests rely on
     * this to make the screen ask for the next page.
     */
    private static void scrollToEnd(HospitalMain screen) {
        ((RecyclerView) screen.findViewById(R.id.hosp_list)).scrollBy(0, 100000);
    }

    /** A server that answers every request with answer[0] and keeps its query in answer[1]. */
    static HttpServer answering(String[] answer) throws Exception {
        // Port 0 lets the system pick a free port on the loopback address, and callers read it
        // back through getAddress. The array is shared with the caller, and answer[0] is read
        // again on every request, so a test can change the reply between requests.
        HttpServer fake = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        fake.createContext("/", exchange -> {
            // Keeps the raw, still-encoded query of the latest request. Each request overwrites
            // it.
            answer[1] = exchange.getRequestURI().getRawQuery();
            byte[] page = answer[0].getBytes(StandardCharsets.UTF_8);
            // The length passed is the byte count of the UTF-8 body, not the string length, so a
            // reply with non-ASCII text still declares the right body size.
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        // No executor is set, so the server's default executor handles exchanges off the test
        // thread.
        fake.start();
        return fake;
    }

    /**
     * Reads the name in row i by binding that row afresh, so the row need not be laid out on
     * screen.
     */
    private static String name(HospitalMain screen, int i) {
        return text(row(screen, R.id.hosp_list, i), R.id.hosp_name);
    }

    /**
     * The server's pages come as 10, 10 and then 5 rows. The short third page must end paging.
     */
    @Test
    public void pagingStopsOnAShortPage() {
        HospitalMain screen = hospitals();
        assertEquals(10, count(screen, R.id.hosp_list));
        scrollToEnd(screen);
        TestSupport.waitFor(() -> count(screen, R.id.hosp_list) == 20);
        scrollToEnd(screen);
        TestSupport.waitFor(() -> count(screen, R.id.hosp_list) == 25);
        assertEquals("Baneshwor Heart Centre", name(screen, 24));
        // The page of 5 ended paging: a further scroll asks for nothing.
        scrollToEnd(screen);
        // No progress indicator after the extra scroll means no further request was started.
        assertFalse(shown(screen, R.id.search_progress));
        // The condition is true at once. It is used only to give waitFor one pass before the count
        // is checked again.
        TestSupport.waitFor(() -> true);
        assertEquals(25, count(screen, R.id.hosp_list));
        // Refresh starts again from the first page.
        shadowOf(screen).clickMenuItem(R.id.action_refresh);
        // Refresh drops the 25 rows and goes back to a single page of 10.
        TestSupport.waitFor(() -> count(screen, R.id.hosp_list) == 10);
    }

    /**
     * Clearing a search must bring back every browsed row, including pages already loaded, not
     * only the first page.
     */
    @Test
    public void searchAndClearRestoreTheBrowsedList() {
        HospitalMain screen = hospitals();
        // Text typed and deleted with no search run leaves the list.
        ((android.widget.SearchView) screen.findViewById(R.id.search_bar)).setQuery("x", false);
        // An empty submitted query that follows unsubmitted text must leave the first page of 10
        // untouched.
        search(screen, "");
        assertEquals(10, count(screen, R.id.hosp_list));
        scrollToEnd(screen);
        // Two pages, 20 rows, are loaded before any search, so the restore further down must bring
        // back 20.
        TestSupport.waitFor(() -> count(screen, R.id.hosp_list) == 20);
        // A search submitted while the one before still runs shows only its own rows.
        TestSupport.searchTwice(screen.findViewById(R.id.search_bar), "a", "pokhara");
        // Only the second query's two results remain. Rows from the first query's answer must not
        // be mixed in.
        TestSupport.waitFor(() -> count(screen, R.id.hosp_list) == 2);
        assertEquals("Phewa Lake Hospital", name(screen, 0));
        ((android.widget.SearchView) screen.findViewById(R.id.search_bar)).setQuery("no such hospital", false);
        // The search button submits the query that was set without submitting, a second path
        // besides the keyboard's submit.
        screen.findViewById(R.id.btn_search).performClick();
        TestSupport.waitFor(() -> shown(screen, R.id.no_search_data));
        assertEquals(0, count(screen, R.id.hosp_list));

        search(screen, "");
        // Clearing restores all 20 browsed rows in browse order, with the hospital chosen in setUp
        // first, and hides the no-results view.
        assertEquals(20, count(screen, R.id.hosp_list));
        assertEquals(BAGMATI, name(screen, 0));
        assertFalse(shown(screen, R.id.no_search_data));
        // A search cleared while it still loads leaves the restored list.
        TestSupport.searchTwice(screen.findViewById(R.id.search_bar), "pokhara", "");
        assertEquals(20, count(screen, R.id.hosp_list));
        // The restored list pages on.
        scrollToEnd(screen);
        // Paging goes on from the restored 20 to the final 25, so the restore keeps the page
        // position.
        TestSupport.waitFor(() -> count(screen, R.id.hosp_list) == 25);
    }

    @Test
    public void sortsTheKeptListNearestMostViewedAndFeaturedFirst() {
        HospitalMain screen = hospitals();
        // The hospitals list must already be kept in preferences; the 25-row sorted lists below
        // depend on it.
        assertFalse(kept(screen, "hospital").isEmpty());
        // Stores the user's position as strings under latitude and longitude. commit writes
        // synchronously, so the sort that follows sees the values.
        screen.getSharedPreferences(Constants.myFile, Context.MODE_PRIVATE).edit()
                .putString("latitude", "27.7172").putString("longitude", "85.3240").commit();

        screen.findViewById(R.id.btn_sort_near).performClick();
        // The sort covers the whole kept list of 25, not just the 10 rows shown before it.
        assertEquals(25, count(screen, R.id.hosp_list));
        View nearest = row(screen, R.id.hosp_list, 0);
        assertEquals("Thamel Family Hospital", text(nearest, R.id.hosp_name));
        // Distances are shown in kilometres with two decimals, so the nearest row reads 1.17 Km.
        assertEquals("1.17 Km", text(nearest, R.id.hospital_distance));
        assertEquals("2.27 Km", text(row(screen, R.id.hosp_list, 1), R.id.hospital_distance));
        // The farthest hospital ends the list.
        assertEquals("Mahendranagar Western Hospital", name(screen, 24));

        screen.findViewById(R.id.btn_sort_viewed).performClick();
        // The sort by views puts the most viewed hospital first, so the nearest one moves to
        // second place.
        assertEquals("Himal Care Hospital", name(screen, 0));
        assertEquals("Thamel Family Hospital", name(screen, 1));

        screen.findViewById(R.id.btn_sort_featured).performClick();
        String label = screen.getString(R.string.appoint_available);
        // The featured sort puts the 8 featured hospitals first, each with the appointment label;
        // the other 17 rows show an empty label.
        for (int i = 0; i < 25; i++) {
            assertEquals(i < 8 ? label : "", text(row(screen, R.id.hosp_list, i), R.id.available));
        }
    }

    /**
     * getDistance takes the two latitudes, then the two longitudes, and returns metres. One degree
     * of longitude on the equator, 6371 km × π/180 ≈ 111194.9 m, is computed with a second
     * latitude of 0.0001 instead of 0, because a zero second latitude yields 0, as the last
     * assertion checks.
     */
    @Test
    public void haversineDistanceInMetres() {
        // One degree of longitude on the equator.
        assertEquals(111194.9, HospitalMain.getDistance(0, 0.0001, 0, 1), 1);
        // Kathmandu to Pokhara.
        assertEquals(144854.2, HospitalMain.getDistance(27.7172, 28.2096, 85.3240, 83.9585), 1);
        // A second latitude of 0 gives exactly 0 whatever the longitudes, hence the zero
        // tolerance.
        assertEquals(0.0, HospitalMain.getDistance(27.7172, 0, 85.3240, 83.9585), 0);
    }

    @Test
    public void hospitalsAndClinicsFallBackToTheirKeptLists() {
        // Stops the server before anything is kept. The screen shows the retry dialog and an empty
        // list.
        ReplacementServer.stop();
        HospitalMain none = Robolectric.buildActivity(HospitalMain.class).setup().get();
        // A dialog holding btn_try_again marks the no-connection dialog as opposed to a loading
        // dialog.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.btn_try_again) != null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, count(none, R.id.hosp_list));
        // Restarts the server and loads both screens online, which keeps the hospitals and clinics
        // lists for the offline half of the test.
        TestSupport.startServer();
        hospitals();
        ClinicMain clinicsOnline = Robolectric.buildActivity(ClinicMain.class).setup().get();
        TestSupport.waitFor(() -> !kept(clinicsOnline, "clinic").isEmpty());

        ReplacementServer.stop();
        HospitalMain screen = Robolectric.buildActivity(HospitalMain.class).setup().get();
        // Offline, the screen shows all 25 kept hospitals at once instead of a first page of 10.
        TestSupport.waitFor(() -> count(screen, R.id.hosp_list) == 25);
        // Offline search runs over the kept list. The three queries that follow match on the name,
        // the address and the phone number in turn.
        search(screen, "valley");
        TestSupport.waitFor(() -> count(screen, R.id.hosp_list) == 2);
        assertEquals("Hetauda Valley Hospital", name(screen, 1));
        search(screen, "lalitpur");
        TestSupport.waitFor(() -> count(screen, R.id.hosp_list) == 2 && name(screen, 0).equals("Patan City Hospital"));
        search(screen, "061-");
        TestSupport.waitFor(() -> count(screen, R.id.hosp_list) == 2 && name(screen, 0).equals("Phewa Lake Hospital"));
        search(screen, "no such hospital");
        TestSupport.waitFor(() -> shown(screen, R.id.no_search_data));

        ClinicMain clinics = Robolectric.buildActivity(ClinicMain.class).setup().get();
        // Clinics fall back to their 12 kept entries in the same way.
        TestSupport.waitFor(() -> count(clinics, R.id.hosp_list) == 12);
        search(clinics, "pokhara");
        TestSupport.waitFor(() -> count(clinics, R.id.hosp_list) == 3);
    }

    @Test
    public void hospitalScreensFallBackToTheirKeptAnswers() {
        // Each detail screen keeps its answer under the hospital name, with the specialization or
        // _alldoc appended for the doctor lists. This test fills all three keys online and then
        // reads them offline.
        Constants.specialization = "Orthopedics";
        HospSpecialization detailOnline = Robolectric.buildActivity(HospSpecialization.class).setup().get();
        HospDoctor doctorsOnline = Robolectric.buildActivity(HospDoctor.class).setup().get();
        HospAllDoctors allOnline = Robolectric.buildActivity(HospAllDoctors.class).setup().get();
        TestSupport.waitFor(() -> !kept(detailOnline, BAGMATI).isEmpty() && !kept(doctorsOnline, BAGMATI + "Orthopedics").isEmpty()
                && !kept(allOnline, BAGMATI + "_alldoc").isEmpty());

        ReplacementServer.stop();
        HospSpecialization detail = Robolectric.buildActivity(HospSpecialization.class).setup().get();
        TestSupport.waitFor(() -> count(detail, R.id.spec_list) == 5);
        // The bed count comes from the kept answer, since the server is stopped.
        assertEquals("300", text(detail, R.id.general_count));
        ActivityController<HospDoctor> doctors = Robolectric.buildActivity(HospDoctor.class).setup();
        TestSupport.waitFor(() -> count(doctors.get(), R.id.dr_list) == 1);
        assertEquals("Dr. Bikash Thapa", text(row(doctors.get(), R.id.dr_list, 0), R.id.name));
        HospAllDoctors all = Robolectric.buildActivity(HospAllDoctors.class).setup().get();
        TestSupport.waitFor(() -> count(all, R.id.dr_list) == 4);
        // Searching all doctors offline filters the kept list by specialization.
        search(all, "pediatrics");
        TestSupport.waitFor(() -> count(all, R.id.dr_list) == 1);
        assertEquals("Dr. Sarita Basnet", text(row(all, R.id.dr_list, 0), R.id.name));

        // A timetable that cannot load closes, and the doctors list shows a notice for 2 seconds.
        row(doctors.get(), R.id.dr_list, 0).findViewById(R.id.btn_click).performClick();
        ActivityController<HospDrTimeTable> timetable = Robolectric.buildActivity(HospDrTimeTable.class).setup();
        TestSupport.waitFor(() -> timetable.get().isFinishing());
        // Pausing and resuming the doctors screen is what brings up the notice after the timetable
        // has closed.
        doctors.pause().resume();
        Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        // Unlike the no-connection dialog, the notice has no visible retry button.
        assertFalse(notice.findViewById(R.id.btn_try_again).isShown());
        // Advances the main looper's clock by 2 seconds so that the delayed dismissal runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(notice.isShowing());
    }

    @Test
    public void hospitalDetailWithoutInformationServicesOrPackages() {
        // Selects a non-featured hospital whose answer has no ICU or emergency beds, no
        // information, no services and no packages.
        choose("Bheri Riverside Hospital", "Dhamboji, Nepalgunj", "081-522111", 0);
        ActivityController<HospSpecialization> controller = Robolectric.buildActivity(HospSpecialization.class).setup();
        HospSpecialization screen = controller.get();
        TestSupport.waitFor(() -> count(screen, R.id.spec_list) > 0);
        assertEquals("100", text(screen, R.id.general_count));
        // Missing bed counts show as empty text, not as 0.
        assertEquals("", text(screen, R.id.icu_count));
        assertEquals("", text(screen, R.id.emergency_count));

        screen.findViewById(R.id.btn_health_check).performClick();
        // No activity is started. The package screen is skipped and a message is shown in its
        // place.
        assertNull(shadowOf(screen).getNextStartedActivity());
        TestSupport.waitFor(() -> shows(screen.getWindow().getDecorView(), screen.getString(R.string.no_package_msg)));

        // Each pair holds a button id and the id of the message string expected after coming back
        // from that button.
        for (int[] page : new int[][]{{R.id.btn_info, R.string.no_information_msg}, {R.id.btn_services, R.string.no_service_msg}}) {
            HospInformation information = Robolectric.buildActivity(HospInformation.class,
                    click(screen, screen.findViewById(page[0]))).setup().get();
            // The information screen finishes at once because it has nothing to show.
            assertTrue(information.isFinishing());
            // Resuming the detail screen is when the message appears.
            controller.pause().resume();
            TestSupport.waitFor(() -> shows(screen.getWindow().getDecorView(), screen.getString(page[1])));
        }
    }

    @Test
    public void timetableShowsBothSessionsOnTheirNextDates() {
        // Sets the doctor the timetable reads from Constants; an empty image string stands for no
        // picture.
        Constants.specialization = "Orthopedics";
        Constants.doctor_id = 3;
        Constants.doctor_name = "Dr. Bikash Thapa";
        Constants.doctor_image = "";
        HospDrTimeTable screen = Robolectric.buildActivity(HospDrTimeTable.class).setup().get();
        // Two rows, one of them Monday with both sessions.
        TestSupport.waitFor(() -> count(screen, R.id.time_list) == 2);
        // Finds the first Monday strictly after today. Starting from tomorrow means that on a
        // Monday the test expects next week's Monday; from a Wednesday, for example, the loop adds
        // 5 days in all.
        LocalDate monday = LocalDate.now().plusDays(1);
        while (monday.getDayOfWeek() != java.time.DayOfWeek.MONDAY) {
            monday = monday.plusDays(1);
        }
        // The expected date has no leading zero on the day and an English three-letter month.
        String date = DateTimeFormatter.ofPattern("d MMM yyyy", Locale.ENGLISH).format(monday);
        View day = null;
        // The Monday row may be either of the two. If neither starts with Monday, day stays null
        // and the next text call throws.
        for (int i = 0; i < 2; i++) {
            if (text(row(screen, R.id.time_list, i), R.id.date1).startsWith("Monday")) {
                day = row(screen, R.id.time_list, i);
            }
        }
        assertEquals("Monday\n" + date, text(day, R.id.date1));
        assertEquals("9:30 am - 12:30 pm", text(day, R.id.time1));
        // Both sessions of that day share one row, so the second button is visible.
        assertEquals(View.VISIBLE, day.findViewById(R.id.btn_time2).getVisibility());
        assertEquals("Monday\n" + date, text(day, R.id.date2));
        assertEquals("3:00 pm - 5:00 pm", text(day, R.id.time2));
    }

    @Test
    public void unreadableRepliesAreNotKeptAndCloseTheTimetable() throws Exception {
        HospDoctor doctors = Robolectric.buildActivity(HospDoctor.class).setup().get();
        // Waits until the cardiology answer is kept, then copies it so the test can show that a
        // bad reply does not replace it.
        TestSupport.waitFor(() -> !kept(doctors, BAGMATI + "Cardiology").isEmpty());
        String good = kept(doctors, BAGMATI + "Cardiology");
        // answer[0] is the reply served; answer[1] receives the query of each request.
        String[] answer = {"[{\"Idhospdoc\": 1, \"doctor\": \"Dr. Ram Prasad Sharma\"}]", null};
        HttpServer fake = answering(answer);
        // Saved so that the finally block restores both endpoints for later tests even when an
        // assertion fails.
        String doctorUrl = Constants.hospital_doctor, timetableUrl = Constants.doctor_timetable;
        try {
            String address = "http://127.0.0.1:" + fake.getAddress().getPort();
            // Only the doctors endpoint is redirected. The URL ends at the parameter name, so the
            // screen's hospital name is appended to it.
            Constants.hospital_doctor = address + "/api/hospital_doctors?hospital_name=";
            shadowOf(doctors).clickMenuItem(R.id.action_refresh);
            // The latest dialog right after the refresh is the loading dialog.
            Dialog loading = ShadowDialog.getLatestDialog();
            TestSupport.waitFor(() -> !loading.isShowing());
            // A doctor row without its fields keeps the kept answer, which is shown again.
            assertEquals(good, kept(doctors, BAGMATI + "Cardiology"));
            // The list still shows the doctor, read again from the kept answer.
            assertEquals("Dr. Ram Prasad Sharma", text(row(doctors, R.id.dr_list, 0), R.id.name));

            // A timetable entry without its times closes the timetable with the notice.
            answer[0] = "{\"gender\": \"Male\", \"drinfo\": \"MBBS\", \"clinic\": \"N/A\", \"daytime\": [{\"day\": \"Monday\"}]}";
            Constants.doctor_timetable = address + "/api/doctor_timetable?doctor_name=";
            Constants.doctor_name = "Dr. Ram Prasad Sharma";
            HospDrTimeTable timetable = Robolectric.buildActivity(HospDrTimeTable.class).setup().get();
            TestSupport.waitFor(timetable::isFinishing);
            // The closed timetable leaves check_doctorDetails set; setUp clears it before each
            // test.
            assertTrue(Constants.check_doctorDetails);
        } finally {
            // A delay of 0 stops the server without waiting for open exchanges.
            fake.stop(0);
            Constants.hospital_doctor = doctorUrl;
            Constants.doctor_timetable = timetableUrl;
        }
    }
}
