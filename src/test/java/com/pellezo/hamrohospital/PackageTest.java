/*
 * Drives the health package screens under Robolectric against the replacement server, covering the
 * list, the detail, the offered dates and the booking form. Each test builds an activity and
 * checks it through its views, the intents it starts, stored preferences and the shared static
 * Constants fields. setUp starts the server and writes the Constants fields the screens read, so
 * every test begins from the same hospital, package and signed-in state. A test that changes one
 * of them relies on the next setUp to reset it. The helpers wait for a RecyclerView to hold a
 * given number of rows before reading one, since the lists can fill after setup returns.
 */
package com.pellezo.hamrohospital;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.pellezo.hamrohospital.activity.Constants;
import com.pellezo.hamrohospital.adapter.PackageAdapter;
import com.pellezo.hamrohospital.model.PackageArray;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import stubserver.ReplacementServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Health packages (list, detail, dates, booking) against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class PackageTest {
    /**
     * The "; " in this name is expected to become a line break on the list and detail screens, as
     * the first two tests assert, while the dates and booking screens show it unchanged.
     */
    private static final String BASIC = "Basic Health Check; Blood Sugar and Lipid Profile";

    @Before
    public void setUp() {
        TestSupport.startServer();
        Constants.hospital_name = "Bagmati Valley Hospital";
        Constants.hospital_address = "Maharajgunj, Kathmandu";
        Constants.hospital_image = Constants.server + "/media/hospitals/none.jpg";
        Constants.health_package_category = BASIC;
        // doctor_name and doctor_spec are preset to the address and the package name, which are
        // the values the dates test expects them to hold after a date is picked.
        Constants.doctor_name = Constants.hospital_address;
        Constants.doctor_spec = BASIC;
        // Signed in by default; signedOutADateOffersSignIn turns this off for its own run.
        Constants.isLogged = true;
        // These flags are asserted on later, so they start false or null and any value set
        // afterwards has to come from the screen under test.
        Constants.check_logged = false;
        Constants.check_appointment_submit = false;
        Constants.status_info = null;
        // The home screen: no language change, first aid or location request of its own.
        Constants.check_language = false;
        Constants.check_load_firstaid = false;
        Constants.location_request = true;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Waits until the adapter exists, holds exactly rows items and has laid out the first row, so
     * rowText can read position 0 without a null view holder.
     */
    private static RecyclerView listOf(Activity a, int id, int rows) {
        RecyclerView list = (RecyclerView) a.findViewById(id);
        TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == rows
                && list.findViewHolderForAdapterPosition(0) != null);
        return list;
    }

    /**
     * findViewHolderForAdapterPosition returns null for a row that is not laid out, so only
     * positions that listOf has waited for or that are on screen can be read here.
     */
    private static String rowText(RecyclerView list, int pos, int id) {
        return ((TextView) list.findViewHolderForAdapterPosition(pos).itemView.findViewById(id)).getText().toString();
    }

    @Test
    public void packageListShowsTheHospitalsPackagesAndKeepsThem() {
        Activity a = Robolectric.buildActivity(PackageActivity.class).setup().get();
        RecyclerView list = listOf(a, R.id.package_list, 2);
        assertEquals("BAGMATI VALLEY HOSPITAL", text(a, R.id.hosp_name));
        assertEquals("Maharajgunj, Kathmandu", text(a, R.id.hosp_address));
        assertEquals("Basic Health Check\nBlood Sugar and Lipid Profile", rowText(list, 0, R.id.package_title));
        assertEquals("2500 only", rowText(list, 0, R.id.package_price));
        assertEquals("6500 only for male \n7000 only for female", rowText(list, 1, R.id.package_price));
        // The list is kept in preferences under the hospital name followed by "_package", so a
        // different hospital_name in setUp would change the key read here.
        assertTrue(a.getSharedPreferences(Constants.myFile, 0)
                .getString("Bagmati Valley Hospital_package", "").contains("Executive Health Check"));
    }

    @Test
    public void packageDetailShowsThePackageAndBookOpensTheDates() {
        Activity list = Robolectric.buildActivity(PackageActivity.class).setup().get();
        // btn_time1 on the first row opens the detail screen. Robolectric does not start the next
        // activity by itself, so the recorded intent is used to build it.
        listOf(list, R.id.package_list, 2).findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.btn_time1).performClick();
        Intent next = shadowOf(list).getNextStartedActivity();
        Activity a = Robolectric.buildActivity(PackageDetails.class, next).setup().get();
        assertEquals("Basic Health Check\nBlood Sugar and Lipid Profile", text(a, R.id.title));
        assertEquals("2500 only", text(a, R.id.price));
        assertEquals("- Complete blood count\n- Fasting blood sugar\n- Lipid profile\n- Urine routine\n"
                + "- Consultation with a physician", text(a, R.id.information));
        // Book is expected to lead to the dates screen, checked only by the class that the intent
        // names.
        a.findViewById(R.id.btn_submit).performClick();
        assertEquals(PackageDay.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void packageDatesListTheOfferedDaysAndOpenTheBooking() {
        Activity a = Robolectric.buildActivity(PackageDay.class).setup().get();
        // The first offered day is the earliest Sunday, Tuesday or Thursday strictly after today,
        // because the search starts from tomorrow. For example, if today is Tuesday the loop steps
        // from Wednesday to Thursday.
        LocalDate first = LocalDate.now().plusDays(1);
        while (!Arrays.asList(DayOfWeek.SUNDAY, DayOfWeek.TUESDAY, DayOfWeek.THURSDAY).contains(first.getDayOfWeek())) {
            first = first.plusDays(1);
        }
        // An English locale keeps the expected text independent of the machine's locale: day of
        // month with no leading zero, short month name and four-digit year.
        String date = first.format(DateTimeFormatter.ofPattern("d MMM yyyy", Locale.ENGLISH));
        String day = first.getDayOfWeek().getDisplayName(java.time.format.TextStyle.FULL, Locale.ENGLISH);
        // Six offered dates are expected.
        RecyclerView list = listOf(a, R.id.day_list, 6);
        assertEquals(BASIC, text(a, R.id.package_name));
        assertEquals(date + ", " + day, rowText(list, 0, R.id.date1));
        // Picking the first date should start the booking form with the date and weekday as extras
        // and leave doctor_name and doctor_spec holding the address and the package name.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btn_time1).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(SubmitPackage.class.getName(), next.getComponent().getClassName());
        assertEquals(date, next.getStringExtra("date"));
        assertEquals(day, next.getStringExtra("day"));
        assertEquals("Maharajgunj, Kathmandu", Constants.doctor_name);
        assertEquals(BASIC, Constants.doctor_spec);
    }

    @Test
    public void signedOutADateOffersSignIn() {
        Constants.isLogged = false;
        Activity a = Robolectric.buildActivity(PackageDay.class).setup().get();
        RecyclerView list = listOf(a, R.id.day_list, 6);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btn_time1).performClick();
        // While signed out, picking a date starts nothing directly. A snackbar with an action
        // appears instead, and that action opens sign-in and sets check_logged.
        assertNull(shadowOf(a).getNextStartedActivity());
        TestSupport.waitFor(() -> a.findViewById(android.support.design.R.id.snackbar_action) != null);
        assertEquals(a.getString(R.string.login_need), text(a, android.support.design.R.id.snackbar_text));
        a.findViewById(android.support.design.R.id.snackbar_action).performClick();
        assertEquals(BeforeLogin.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(Constants.check_logged);
    }

    @Test
    public void bookingAPackageIsStoredAndShownOnTheHomeScreen() {
        // The booking is for the first Sunday after today, which matches the "Sunday" day extra
        // passed below.
        LocalDate d = LocalDate.now().plusDays(1);
        while (d.getDayOfWeek() != DayOfWeek.SUNDAY) {
            d = d.plusDays(1);
        }
        String date = d.format(DateTimeFormatter.ofPattern("d MMM yyyy", Locale.ENGLISH));
        Intent start = new Intent().putExtra("day", "Sunday").putExtra("date", date);
        Activity a = Robolectric.buildActivity(SubmitPackage.class, start).setup().get();
        // The user id is stored after setup but before submitting, and it is expected to reach the
        // server as the string "1".
        a.getSharedPreferences(Constants.myFile, 0).edit().putInt("user_id", 1).commit();
        assertEquals("Maharajgunj, Kathmandu", text(a, R.id.hosp_address));
        assertEquals(BASIC, text(a, R.id.package_name));
        assertEquals(date + ", Sunday", text(a, R.id.date));

        // Counting the bookings first lets the test find the new one at index before, whatever
        // earlier tests sent to the shared server.
        int before = ReplacementServer.packageBookings().size();
        // The first submit has an empty name, so the name error must show. The before + 1 count
        // checked later also proves that this attempt sent nothing.
        a.findViewById(R.id.btn_submit).performClick();
        assertEquals(a.getString(R.string.submit_err_name),
                ((TextInputLayout) a.findViewById(R.id.input_name)).getError().toString());
        ((EditText) a.findViewById(R.id.patient_name)).setText("Sita Sharma");
        ((EditText) a.findViewById(R.id.patient_phone)).setText("9801234567");
        ((EditText) a.findViewById(R.id.patient_details)).setText("Fasting since morning");
        a.findViewById(R.id.btn_submit).performClick();
        // Submission completes later; the screen finishing marks that the server's answer has been
        // handled.
        TestSupport.waitFor(() -> a.isFinishing());

        JsonArray bookings = ReplacementServer.packageBookings();
        assertEquals(before + 1, bookings.size());
        JsonObject b = bookings.get(before).getAsJsonObject();
        assertEquals("Sita Sharma", b.get("name").getAsString());
        assertEquals("1", b.get("user_id").getAsString());
        assertEquals(date, b.get("date").getAsString());
        assertEquals(BASIC, b.get("package").getAsString());
        // The home screen is built from the intent the booking started. It is expected to show
        // status_info in an alert and to leave check_appointment_submit false.
        Intent home = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(Constants.status_info.contains("has been sent"));
        Robolectric.buildActivity(MainActivity.class, home).setup();
        assertEquals(Constants.status_info,
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(Constants.check_appointment_submit);
    }

    @Test
    public void priceAndTitleFormatting() {
        String img = Constants.server + "/media/packages/none.jpg";
        Activity a = Robolectric.buildActivity(PackageActivity.class).setup().get();
        // A ";" with no space after it keeps the title on one line; no price shows nothing.
        RecyclerView.Adapter adapter = new PackageAdapter(a, new ArrayList<>(Arrays.asList(
                new PackageArray(1, "A;B", "", "", img))));
        // The adapter is bound by hand onto a throwaway parent, so the formatting rules are
        // checked on a single made-up row.
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(a), 0);
        adapter.onBindViewHolder(holder, 0);
        assertEquals("A;B", ((TextView) holder.itemView.findViewById(R.id.package_title)).getText().toString());
        assertEquals("", ((TextView) holder.itemView.findViewById(R.id.package_price)).getText().toString());
        // The detail screen asks the user to contact the hospital when there is no price.
        Constants.title = "C";
        Constants.price = "";
        Constants.description = "x";
        Constants.image = img;
        Activity detail = Robolectric.buildActivity(PackageDetails.class).setup().get();
        assertEquals("Contact Hospital for price", text(detail, R.id.price));
    }
}
