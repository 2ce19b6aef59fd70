/*
 * Covers the main paths of the hospital and clinic screens under Robolectric with
 * ReplacementServer running, and provides the static helpers that HospitalRulesTest imports. setUp
 * starts the server and resets the static Constants fields the screens read and write: the chosen
 * hospital, specialization, login and the check flags. Without that reset, values would carry over
 * between tests. The helpers read state directly: item counts and freshly bound rows from a
 * RecyclerView adapter, text and visibility of views, the intent a click started, and entries kept
 * in the shared preferences file. Each test builds an activity, waits for its list to fill, then
 * clicks rows and buttons and checks the next started activity.
 */
package com.pellezo.hamrohospital;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;
import android.widget.TextView;

import com.pellezo.hamrohospital.activity.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Hospitals, a hospital's detail, its doctors by specialization, all its doctors, clinics. */
@RunWith(RobolectricTestRunner.class)
public class HospitalTest {
    /**
     * The hospital chosen in setUp. Kept answers for its screens are stored under keys that begin
     * with this name.
     */
    static final String BAGMATI = "Bagmati Valley Hospital";

    @Before
    public void setUp() {
        TestSupport.startServer();
        // Chooses the hospital as featured, so its row carries the appointment label.
        choose(BAGMATI, "Maharajgunj, Kathmandu", "01-4412001", 1);
        Constants.specialization = "Cardiology";
        Constants.isLogged = false;
        Constants.hospital_package = 0;
        Constants.check_doctorDetails = false;
        Constants.check_hosp_info = false;
        Constants.check_hosp_service = false;
    }

    @After
    public void tearDown() {
        // Starts the server again in case a test stopped it.
        TestSupport.startServer();
    }

    /**
     * Sets the selected hospital in Constants, giving featured and special the same value. The
     * image path points into the server's media folder.
     */
    static void choose(String name, String address, String phone, int featured) {
        Constants.hospital_name = name;
        Constants.hospital_address = address;
        Constants.hospital_contact = phone;
        Constants.hospital_image = Constants.server + "/media/images/none.jpg";
        Constants.hospital_feature = featured;
        Constants.hospital_special = featured;
    }

    static int count(Activity screen, int list) {
        RecyclerView.Adapter<?> adapter = ((RecyclerView) screen.findViewById(list)).getAdapter();
        // Returns 0 while no adapter is set yet, so a waitFor condition can be checked before the
        // first answer arrives.
        return adapter == null ? 0 : adapter.getItemCount();
    }

    /** Row i of the list as the screen's adapter binds it. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static View row(Activity screen, int list, int i) {
        // Creates and binds a fresh holder outside layout, so any position works, including one
        // never scrolled into view. Clicks on the returned view run the listeners the adapter
        // bound.
        RecyclerView view = screen.findViewById(list);
        RecyclerView.Adapter adapter = view.getAdapter();
        // Asks for the item view type of that position, so a list with several layouts gets the
        // right holder.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(view, adapter.getItemViewType(i));
        adapter.bindViewHolder(holder, i);
        return holder.itemView;
    }

    static String text(View parent, int id) {
        // Throws if the id is missing or the view is not a TextView.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static String text(Activity screen, int id) {
        // Searches from the decor view, so views anywhere in the window can be found.
        return text(screen.getWindow().getDecorView(), id);
    }

    static boolean shown(Activity screen, int id) {
        // Checks only the view's own visibility, not that of its ancestors.
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Whether a visible text of the window (a snackbar's too) reads so. */
    static boolean shows(View view, String text) {
        // A view that is not visible hides its whole subtree, so the search stops there. Only a
        // text equal to the whole string counts as a match.
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    static Intent click(Activity screen, View button) {
        button.performClick();
        // Returns null when the click started nothing. Each started intent is handed out once,
        // since getNextStartedActivity removes it.
        return shadowOf(screen).getNextStartedActivity();
    }

    static String started(Intent intent) {
        // An explicit intent gives its class name; an implicit one, such as a dial intent, gives
        // its action.
        return intent.getComponent() == null ? intent.getAction() : intent.getComponent().getClassName();
    }

    static String kept(Activity screen, String key) {
        // Returns "" when the key is absent, so an empty result means nothing is kept.
        return screen.getSharedPreferences(Constants.myFile, Context.MODE_PRIVATE).getString(key, "");
    }

    /**
     * Passing true submits the query, as the keyboard's search key would.
     */
    static void search(Activity screen, String query) {
        ((SearchView) screen.findViewById(R.id.search_bar)).setQuery(query, true);
    }

    @Test
    public void hospitalsShowTheFirstPageAndOpenAHospital() {
        HospitalMain screen = Robolectric.buildActivity(HospitalMain.class).setup().get();
        // The first page holds 10 hospitals.
        TestSupport.waitFor(() -> count(screen, R.id.hosp_list) == 10);
        View first = row(screen, R.id.hosp_list, 0);
        assertEquals(BAGMATI, text(first, R.id.hosp_name));
        assertEquals("Maharajgunj, Kathmandu", text(first, R.id.hosp_address));
        assertEquals("01-4412001", text(first, R.id.hospital_contact));
        // The featured first row shows the appointment label; the third row shows empty text.
        assertEquals(screen.getString(R.string.appoint_available), text(first, R.id.available));
        assertEquals("", text(row(screen, R.id.hosp_list, 2), R.id.available));

        // Cleared so the assertion below proves the row click sets it again.
        Constants.hospital_name = null;
        Intent next = click(screen, first.findViewById(R.id.btn_click));
        assertEquals(HospSpecialization.class.getName(), started(next));
        assertEquals(BAGMATI, Constants.hospital_name);
        assertEquals(1, Constants.hospital_feature);
    }

    @Test
    public void hospitalDetailShowsBedsSpecializationsAndItsLinks() {
        HospSpecialization screen = Robolectric.buildActivity(HospSpecialization.class).setup().get();
        TestSupport.waitFor(() -> count(screen, R.id.spec_list) > 0);
        // The detail title shows the name in upper case.
        assertEquals("BAGMATI VALLEY HOSPITAL", text(screen, R.id.hosp_name));
        assertEquals("300", text(screen, R.id.general_count));
        assertEquals("24", text(screen, R.id.icu_count));
        assertEquals("40", text(screen, R.id.emergency_count));
        // Its own General Medicine and its doctors' four, in the order of the specialization list.
        assertEquals(5, count(screen, R.id.spec_list));
        View cardiology = row(screen, R.id.spec_list, 0);
        // Compares the drawable resource the specialization icon was created from.
        assertEquals(R.drawable.ic_cardiology, shadowOf(((android.widget.ImageView) cardiology.findViewById(R.id.spec_image)).getDrawable()).getCreatedFromResId());
        assertEquals(HospDoctor.class.getName(), started(click(screen, cardiology.findViewById(R.id.btn_click))));
        assertEquals("Cardiology", Constants.specialization);
        // Opening the detail keeps its answer under the hospital name.
        assertFalse(kept(screen, BAGMATI).isEmpty());

        // The dial intent carries tel: followed by the hospital's contact.
        Intent dial = click(screen, screen.findViewById(R.id.btn_phn));
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:01-4412001", dial.getDataString());
        Intent info = click(screen, screen.findViewById(R.id.btn_info));
        // The information text is passed in the info extra.
        assertTrue(info.getStringExtra("info").contains("300-bed general hospital"));
        HospInformation information = Robolectric.buildActivity(HospInformation.class, info).setup().get();
        assertEquals(screen.getString(R.string.title_information), information.getTitle().toString());
        assertEquals("tel:01-4412001", click(information, information.findViewById(R.id.btn_phn)).getDataString());
        Intent services = click(screen, screen.findViewById(R.id.btn_services));
        assertTrue(services.getStringExtra("info").contains("Echocardiography"));
        assertEquals(PackageActivity.class.getName(), started(click(screen, screen.findViewById(R.id.btn_health_check))));
        assertEquals(HospAllDoctors.class.getName(), started(click(screen, screen.findViewById(R.id.btn_doctors))));
    }

    @Test
    public void doctorsOfASpecializationAndTheirTimetable() {
        HospDoctor screen = Robolectric.buildActivity(HospDoctor.class).setup().get();
        TestSupport.waitFor(() -> count(screen, R.id.dr_list) == 1);
        View doctor = row(screen, R.id.dr_list, 0);
        assertEquals("Dr. Ram Prasad Sharma", text(doctor, R.id.name));
        assertEquals("Cardiology", text(doctor, R.id.specialization));
        assertFalse(kept(screen, BAGMATI + "Cardiology").isEmpty());

        Intent next = click(screen, doctor.findViewById(R.id.btn_click));
        assertEquals(HospDrTimeTable.class.getName(), started(next));
        HospDrTimeTable timetable = Robolectric.buildActivity(HospDrTimeTable.class, next).setup().get();
        // Three timetable rows, one for each listed day.
        TestSupport.waitFor(() -> count(timetable, R.id.time_list) == 3);
        assertEquals("Dr. Ram Prasad Sharma", text(timetable, R.id.dr_name));
        assertEquals("(Male)", text(timetable, R.id.dr_gender));
        assertEquals("Cardiology", text(timetable, R.id.dr_spec));
        assertTrue(text(timetable, R.id.dr_detail).startsWith("MBBS, MD, DM (Cardiology)"));
        assertEquals("Sharma Heart Clinic, Putalisadak (6 pm - 8 pm)", text(timetable, R.id.dr_clinic));
        // One session a day at this hospital: the second button is hidden.
        for (int i = 0; i < 3; i++) {
            View day = row(timetable, R.id.time_list, i);
            // Each date reads as the weekday, a comma, the day, a three-letter month and the year.
            assertTrue(text(day, R.id.date1).matches("(Sunday|Tuesday|Thursday), \\d{1,2} [A-Z][a-z]{2} \\d{4}"));
            assertEquals("10:00 am - 1:00 pm", text(day, R.id.time1));
            assertEquals(View.GONE, day.findViewById(R.id.btn_time2).getVisibility());
        }
    }

    @Test
    public void allDoctorsOfAHospitalSearchAndClear() {
        HospAllDoctors screen = Robolectric.buildActivity(HospAllDoctors.class).setup().get();
        // Waits for both the four rows and the kept copy under the name plus _alldoc.
        TestSupport.waitFor(() -> count(screen, R.id.dr_list) == 4 && !kept(screen, BAGMATI + "_alldoc").isEmpty());
        assertEquals("Dr. Ram Prasad Sharma", text(row(screen, R.id.dr_list, 0), R.id.name));
        // A letter typed and deleted before any search ran keeps the list.
        ((SearchView) screen.findViewById(R.id.search_bar)).setQuery("d", false);
        search(screen, "");
        assertEquals(4, count(screen, R.id.dr_list));

        // Only this hospital's doctors: Dr. Mohan Dahal, neurologist elsewhere, is not found.
        ((SearchView) screen.findViewById(R.id.search_bar)).setQuery("neuro", false);
        // The search button submits the query that was set without submitting.
        screen.findViewById(R.id.btn_search).performClick();
        TestSupport.waitFor(() -> count(screen, R.id.dr_list) == 1);
        assertEquals("Dr. Kamala Poudel", text(row(screen, R.id.dr_list, 0), R.id.name));
        search(screen, "dermatology");
        TestSupport.waitFor(() -> shown(screen, R.id.no_search_data));
        assertEquals(0, count(screen, R.id.dr_list));

        search(screen, "");
        assertEquals(4, count(screen, R.id.dr_list));
        assertFalse(shown(screen, R.id.no_search_data));
        // A search cleared while it loads leaves the list; a quoted name goes to the server whole.
        PausedExecutorService background = new PausedExecutorService();
        // Tasks now queue on this executor and run only at runAll, so the first search is still
        // pending when the query is cleared.
        ShadowPausedAsyncTask.overrideExecutor(background);
        search(screen, "poudel");
        search(screen, "");
        background.runAll();
        TestSupport.waitFor(() -> true);
        assertEquals(4, count(screen, R.id.dr_list));
        // Puts back the default executor; with it left in place, later tasks would run only on
        // runAll.
        ShadowPausedAsyncTask.overrideExecutor(null);
        search(screen, "\"poudel\"");
        // The quoted query is expected to find nothing.
        TestSupport.waitFor(() -> shown(screen, R.id.no_search_data));
        search(screen, "");
        // The fourth row's click sets the doctor's name and specialization in Constants before
        // starting the timetable.
        assertEquals(HospDrTimeTable.class.getName(), started(click(screen, row(screen, R.id.dr_list, 3).findViewById(R.id.btn_click))));
        assertEquals("Dr. Sarita Basnet", Constants.doctor_name);
        assertEquals("Pediatrics", Constants.specialization);
    }

    @Test
    public void clinicsPageSearchAndClear() {
        ClinicMain screen = Robolectric.buildActivity(ClinicMain.class).setup().get();
        // Waits for the first page of 10 and the kept copy under clinic.
        TestSupport.waitFor(() -> count(screen, R.id.hosp_list) == 10 && !kept(screen, "clinic").isEmpty());
        assertEquals("Sharma Heart Clinic", text(row(screen, R.id.hosp_list, 0), R.id.hosp_name));
        assertEquals(screen.getString(R.string.hint_search_clinic), ((SearchView) screen.findViewById(R.id.search_bar)).getQueryHint().toString());
        RecyclerView list = screen.findViewById(R.id.hosp_list);
        list.scrollBy(0, 100000);
        // The second page adds 2 clinics, for 12 in all.
        TestSupport.waitFor(() -> count(screen, R.id.hosp_list) == 12);
        shadowOf(screen).clickMenuItem(R.id.action_refresh);
        // Refresh goes back to the first page of 10.
        TestSupport.waitFor(() -> count(screen, R.id.hosp_list) == 10);
        // Text typed and deleted with no search run leaves the list.
        ((SearchView) screen.findViewById(R.id.search_bar)).setQuery("x", false);
        search(screen, "");
        assertEquals(10, count(screen, R.id.hosp_list));

        // A search submitted while the one before still runs shows only its own rows.
        TestSupport.searchTwice(screen.findViewById(R.id.search_bar), "a", "skin");
        TestSupport.waitFor(() -> count(screen, R.id.hosp_list) == 2);
        assertEquals("Khadka Skin Care", text(row(screen, R.id.hosp_list, 1), R.id.hosp_name));
        search(screen, "no such clinic");
        TestSupport.waitFor(() -> shown(screen, R.id.no_search_data));
        // The no-results view shows the unable-search message.
        assertEquals(screen.getString(R.string.unable_search), text(screen, R.id.no_search_data));

        search(screen, "");
        assertEquals(10, count(screen, R.id.hosp_list));
        assertFalse(shown(screen, R.id.no_search_data));
        // The restored list pages on.
        list.scrollBy(0, 100000);
        TestSupport.waitFor(() -> count(screen, R.id.hosp_list) == 12);
    }

    @Test
    public void aClinicShowsItsOwnDetail() {
        ClinicMain clinics = Robolectric.buildActivity(ClinicMain.class).setup().get();
        TestSupport.waitFor(() -> count(clinics, R.id.hosp_list) == 10);
        // A clinic row opens the same detail screen as a hospital.
        assertEquals(HospSpecialization.class.getName(), started(click(clinics, row(clinics, R.id.hosp_list, 0).findViewById(R.id.btn_click))));
        HospSpecialization screen = Robolectric.buildActivity(HospSpecialization.class).setup().get();
        // The clinic detail lists a single specialization and shows no bed counts.
        TestSupport.waitFor(() -> count(screen, R.id.spec_list) == 1);
        assertEquals("SHARMA HEART CLINIC", text(screen, R.id.hosp_name));
        assertEquals("", text(screen, R.id.general_count));
        assertTrue(click(screen, screen.findViewById(R.id.btn_info)).getStringExtra("info").contains("evening heart clinic"));
        assertTrue(click(screen, screen.findViewById(R.id.btn_services)).getStringExtra("info").contains("ECG"));
        // No package screen starts for a clinic; the no-package message appears instead.
        assertEquals(null, click(screen, screen.findViewById(R.id.btn_health_check)));
        TestSupport.waitFor(() -> shows(screen.getWindow().getDecorView(), screen.getString(R.string.no_package_msg)));
        HospAllDoctors doctors = Robolectric.buildActivity(HospAllDoctors.class,
                click(screen, screen.findViewById(R.id.btn_doctors))).setup().get();
        // The clinic's doctors screen shows its no-detail view and an empty list.
        TestSupport.waitFor(() -> shown(doctors, R.id.no_detail));
        assertEquals(0, count(doctors, R.id.dr_list));
    }
}
