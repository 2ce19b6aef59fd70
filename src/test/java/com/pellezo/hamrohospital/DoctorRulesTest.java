/*
 * Robolectric tests for the rules behind the doctor search, timetable and booking screens, using
 * helpers shared with DoctorTest and the replacement server. setUp resets the static login and
 * timetable flags and selects one doctor and one hospital that takes bookings, and each test then
 * changes only the fields it needs. The tests check that spinner contents depend on the earlier
 * choices, that a slot can be booked only once, that signed-out users and hospitals without
 * booking are turned away, that timetable and specialization data load and are kept for offline
 * use, and that a hospital name containing an ampersand reaches the server whole. One test swaps
 * the static request URLs for a local fake server and restores them afterwards.
 */
package com.pellezo.hamrohospital;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.pellezo.hamrohospital.activity.Constants;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.sun.net.httpserver.HttpServer;

import java.net.URLDecoder;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import stubserver.ReplacementServer;

import static com.pellezo.hamrohospital.DoctorTest.choose;
import static com.pellezo.hamrohospital.DoctorTest.chooseSharma;
import static com.pellezo.hamrohospital.DoctorTest.follow;
import static com.pellezo.hamrohospital.DoctorTest.pref;
import static com.pellezo.hamrohospital.DoctorTest.rows;
import static com.pellezo.hamrohospital.DoctorTest.snackbar;
import static com.pellezo.hamrohospital.DoctorTest.start;
import static com.pellezo.hamrohospital.DoctorTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the doctor and booking screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class DoctorRulesTest {

    @Before
    public void setUp() {
        // Stops and then starts the server, so each test begins with the server's state as a fresh
        // start leaves it, including any bookings made by an earlier test.
        ReplacementServer.stop();
        TestSupport.startServer();
        // Every test starts signed out, with no login or timetable redirect pending.
        Constants.isLogged = false;
        Constants.check_logged = false;
        Constants.check_timetable = false;
        // The tour was seen on the first start.
        Constants.appInfoFirstRun = false;
        chooseSharma();
        // Baneshwor Heart Centre takes bookings; Dr. Sharma sees patients there Monday and Wednesday.
        Constants.hospital_id = 25;
        Constants.hospital_name = "Baneshwor Heart Centre";
        Constants.hospital_image = Constants.server + "/media/images/hospital.png";
        Constants.hospital_feature = 1;
    }

    @After
    public void tearDown() {
        TestSupport.startServer();
    }

    /**
     * Copies every spinner entry, in order, as a String so the whole list can be compared with one
     * assertion.
     */
    private static List<String> items(Spinner spinner) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) {
            out.add((String) spinner.getItemAtPosition(i));
        }
        return out;
    }

    @Test
    public void eachSpinnerHoldsOnlyWhatTheEarlierChoiceAllows() {
        DirectAppointment screen = start(DirectAppointment.class, new Intent());
        Spinner hospital = screen.findViewById(R.id.select_hospital);
        Spinner spec = screen.findViewById(R.id.select_specialization);
        Spinner doctor = screen.findViewById(R.id.select_doctor);
        TestSupport.waitFor(() -> hospital.getAdapter() != null);

        // Choosing a hospital limits the specializations to that hospital's, and choosing a
        // specialization limits the doctors to those in it.
        choose(hospital, "Himal Care Hospital");
        assertEquals(Arrays.asList("Cardiology", "Dermatology", "Neurology", "ENT"), items(spec));
        choose(spec, "Neurology");
        assertEquals(Arrays.asList("Dr. Kamala Poudel"), items(doctor));

        // After a new hospital is chosen, the specialization list and the doctor list both follow
        // it without any further choice by the test.
        choose(hospital, "Phewa Lake Hospital");
        assertEquals(Arrays.asList("General Medicine", "Cardiology", "Pediatrics", "Dermatology"), items(spec));
        assertEquals(Arrays.asList("Dr. Hari Bahadur Gurung"), items(doctor));
    }

    @Test
    public void aBookedSlotIsNoLongerOfferedAndALateBookingIsRefused() {
        Constants.isLogged = true;
        // Starts from tomorrow, so the date is always a Monday still to come: if today is a
        // Monday, the date falls seven days ahead.
        String monday = LocalDate.now().plusDays(1).with(java.time.temporal.TemporalAdjusters.nextOrSame(DayOfWeek.MONDAY))
                .format(DateTimeFormatter.ofPattern("d MMM yyyy", Locale.ENGLISH));
        Intent session = new Intent().putExtra("day", "Monday").putExtra("date", monday)
                .putExtra("starttime", "8:00 am").putExtra("endtime", "11:00 am");
        // Both screens are opened for the same session before either books, so both are offered
        // the same first slot.
        SubmitAppointment first = start(SubmitAppointment.class, session);
        SubmitAppointment late = start(SubmitAppointment.class, session);
        // The user id is set after both screens have started but before either submits.
        first.getSharedPreferences(Constants.myFile, Context.MODE_PRIVATE).edit().putInt("user_id", 1).commit();
        TestSupport.waitFor(() -> ((ListView) late.findViewById(R.id.slot_list)).getAdapter() != null);
        // An 8:00 to 11:00 am session split into 20-minute slots gives 180 / 20 = 9 slots.
        assertEquals(9, ((ListView) first.findViewById(R.id.slot_list)).getAdapter().getCount());

        for (SubmitAppointment screen : new SubmitAppointment[]{first, late}) {
            ((ListView) screen.findViewById(R.id.slot_list)).performItemClick(null, 0, 0);
            ((EditText) screen.findViewById(R.id.patient_details)).setText("Check-up");
            screen.findViewById(R.id.btn_submit).performClick();
        }
        // The first submit wins and closes its screen; the second submit for the same slot is
        // refused with a snackbar and its screen stays open.
        TestSupport.waitFor(first::isFinishing);
        assertTrue(snackbar(late).contains("already booked"));
        assertFalse(late.isFinishing());

        SubmitAppointment again = start(SubmitAppointment.class, session);
        ListView slots = again.findViewById(R.id.slot_list);
        TestSupport.waitFor(() -> slots.getAdapter() != null);
        // After the booking only 8 slots remain, and the list now begins at 8:20 am because the
        // 8:00 slot is taken.
        assertEquals(8, slots.getAdapter().getCount());
        assertEquals("8:20 am", ((com.pellezo.hamrohospital.model.Time) slots.getAdapter().getItem(0)).getStartTime());
    }

    @Test
    public void signedOutIsAskedToSignInAndHospitalsWithoutBookingsSaySo() {
        DocTimeTable table = start(DocTimeTable.class, new Intent());
        TestSupport.waitFor(() -> rows(table, R.id.doctor_time_list) == 2);
        // Tapping the first time button while signed out shows the login-needed snackbar instead
        // of starting a booking.
        tapRow(table, R.id.doctor_time_list, 0, R.id.btn_time1);
        assertEquals(table.getString(R.string.login_need), snackbar(table));
        // The snackbar action sets the login redirect flag and opens the sign-in screen.
        table.getWindow().getDecorView().findViewById(R.id.snackbar_action).performClick();
        assertTrue(Constants.check_logged);
        assertEquals(BeforeLogin.class.getName(), shadowOf(table).getNextStartedActivity().getComponent().getClassName());

        Constants.isLogged = true;
        // Signed in, but with booking off for the hospital: the tap only gives the not-available
        // snackbar and starts no screen.
        Constants.hospital_feature = 0;
        DocTimeTable closed = start(DocTimeTable.class, new Intent());
        TestSupport.waitFor(() -> rows(closed, R.id.doctor_time_list) == 2);
        tapRow(closed, R.id.doctor_time_list, 0, R.id.btn_time1);
        assertEquals(closed.getString(R.string.appoint_not_avail), snackbar(closed));
        assertNull(shadowOf(closed).getNextStartedActivity());
    }

    @Test
    public void timetableShowsGenderAndSpecializationListIsKeptWhole() throws Exception {
        DocHospital doctor = start(DocHospital.class, new Intent());
        // The doctor's hospital list is loaded first, and the timetable screen opened afterwards
        // shows the doctor's gender at once, without any wait.
        TestSupport.waitFor(() -> rows(doctor, R.id.hosp_time_list) == 3);
        DocTimeTable table = start(DocTimeTable.class, new Intent());
        assertEquals("(male)", ((TextView) table.findViewById(R.id.doctor_gender)).getText().toString());

        Constants.specialization = "General Medicine";
        SpecializationDoctor online = start(SpecializationDoctor.class, new Intent());
        // The online load keeps the doctor list in preferences under the specialization's name, as
        // a JSON array of all 5 doctors.
        TestSupport.waitFor(() -> !pref(online, "General Medicine").isEmpty() && rows(online, R.id.dr_list) == 5);
        assertEquals(5, new JSONArray(pref(online, "General Medicine")).length());
        ReplacementServer.stop();
        // With the server stopped, a new screen still lists all 5 doctors, which it can only take
        // from the kept copy.
        SpecializationDoctor offline = start(SpecializationDoctor.class, new Intent());
        TestSupport.waitFor(() -> rows(offline, R.id.dr_list) == 5);
    }

    @Test
    public void directAppointmentSendsAHospitalNameWithAnAmpersandWhole() throws Exception {
        // answer[0] is the body the fake server returns and answer[1] starts as null; the test
        // later reads answer[1] as the text of the last request.
        String[] answer = {"[{\"hospital_id\": 40, \"hospital_name\": \"Om Hospital & Research Centre\", \"hospital_image\": \"\","
                + " \"address\": \"Chabahil\", \"doctor_id\": 41, \"doctor_name\": \"Dr. Anil K.C.\", \"doctor_image\": \"\","
                + " \"specialization\": \"Cardiology\"}]", null};
        HttpServer fake = HospitalRulesTest.answering(answer);
        // These URLs are static, so they are saved here and put back in finally; without that the
        // next tests would go to the stopped fake server.
        String rowsUrl = Constants.hosp_doc_spec, timetableUrl = Constants.doctor_timetable;
        try {
            String address = "http://127.0.0.1:" + fake.getAddress().getPort();
            Constants.hosp_doc_spec = address + "/api/hospital_specialization_doctors?" + Constants.security_code;
            Constants.doctor_timetable = address + "/api/doctor_timetable?doctor_name=";
            DirectAppointment screen = start(DirectAppointment.class, new Intent());
            TestSupport.waitFor(() -> ((Spinner) screen.findViewById(R.id.select_doctor)).getAdapter() != null);
            // The next request, for the timetable, is answered with an empty day list.
            answer[0] = "{\"daytime\": []}";
            screen.findViewById(R.id.btn_load).performClick();
            // Waits until the recorded request carries the doctor id, so it is the timetable
            // request and not the earlier one.
            TestSupport.waitFor(() -> answer[1] != null && answer[1].contains("docId"));
            // The name is cut at the next ampersand: if the name's own ampersand were sent
            // unencoded, the cut would keep only the part before it and the decoded value would
            // not match.
            String hospital = answer[1].split("&hospital_name=")[1].split("&")[0];
            assertEquals("Om Hospital & Research Centre", URLDecoder.decode(hospital, "UTF-8"));
        } finally {
            // Stops the fake server with no delay before the URLs are restored.
            fake.stop(0);
            Constants.hosp_doc_spec = rowsUrl;
            Constants.doctor_timetable = timetableUrl;
        }
    }
}
