/*
 * Robolectric tests for the emergency contact lists: pharmacies, ambulances, funeral vehicles and
 * blood banks. Each screen is opened the way a user opens it, through a drawer button on a fresh
 * home screen. The tests check paging, refresh, dial intents, searches that overlap or are
 * cleared, and searches answered offline from the JSON copy kept in SharedPreferences. The helpers
 * lay out the shared emergency_list RecyclerView to reach a row, count the kept copy's entries,
 * and submit or clear a query. One test points the pharmacy and blood-bank URLs at a local server
 * that returns HTML; the URLs held in static fields are put back after every test.
 */
package com.pellezo.hamrohospital;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SearchView;
import android.widget.TextView;

import com.pellezo.hamrohospital.activity.Constants;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import stubserver.ReplacementServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Pharmacies, ambulances, funeral vehicles and blood banks. */
@RunWith(RobolectricTestRunner.class)
public class EmergencyTest {
    /**
     * Read once when the class loads, so tearDown can restore the URLs that the malformed-answer
     * test rewrites in the static Constants fields.
     */
    private static final String PHARMACY = Constants.pharmacy, BLOOD_BANK = Constants.blood_bank;

    @Before
    public void setUp() {
        TestSupport.startServer();
        // Constants is static and shared between tests, so these flags are set to known values
        // before each test.
        Constants.check_load_firstaid = false;
        Constants.location_request = true;
        Constants.check_language = false;
        Constants.check_appointment_submit = false;
        Constants.check_feedback = false;
    }

    @After
    public void tearDown() {
        Constants.pharmacy = PHARMACY;
        Constants.blood_bank = BLOOD_BANK;
        // Several tests stop the server, so it is started again after each one.
        TestSupport.startServer();
    }

    /** Opens a screen as the user does: the home screen's drawer button. */
    private static <T extends Activity> T open(int navButton, Class<T> type) {
        // A new home screen is built on every call. Its started intent is passed on whole, so the
        // target screen gets whatever extras the drawer button adds.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(navButton).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    private static RecyclerView list(Activity a) {
        return (RecyclerView) a.findViewById(R.id.emergency_list);
    }

    private static int rows(Activity a) {
        return list(a).getAdapter().getItemCount();
    }

    private static View row(Activity a, int position) {
        RecyclerView list = list(a);
        // The list is measured at 480 by 800 pixels. Scrolling to the position before layout
        // brings a row outside the first screen, such as position 11 of 12, into the laid-out
        // range, so it has a view holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.scrollToPosition(position);
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Clicks a row's dial button and returns the number the dialler was opened with. */
    private static String dial(View row, int button) {
        row.findViewById(button).performClick();
        // The dial intent is read from the application's shadow, where Robolectric records every
        // activity started.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, intent.getAction());
        return intent.getData().toString();
    }

    /** How many entries the copy kept under the key holds (-1: none kept). */
    private static int saved(String key) {
        String copy = RuntimeEnvironment.getApplication()
                .getSharedPreferences(Constants.myFile, Context.MODE_PRIVATE).getString(key, "");
        try {
            // -1 separates a missing copy from one that holds an empty array (0). A copy that does
            // not parse fails the test and shows the stored text.
            return copy.isEmpty() ? -1 : new JSONArray(copy).length();
        } catch (org.json.JSONException e) {
            throw new AssertionError(copy, e);
        }
    }

    private static void scrollDown(Activity a) {
        // Laying out the list first means scrollBy acts on a measured list.
        row(a, 0);
        list(a).scrollBy(0, 100000);
    }

    /** Types the query into the search bar and submits it (or, empty, clears it). */
    private static void search(Activity a, String query) {
        ((SearchView) a.findViewById(R.id.search_bar)).setQuery(query, !query.isEmpty());
        // Submitting only a non-empty query means an empty one just clears the bar. The wait then
        // ends once the search progress view is GONE.
        TestSupport.waitFor(() -> a.findViewById(R.id.search_progress).getVisibility() == View.GONE);
    }

    @Test
    public void pharmaciesPageKeepACopyAndDial() {
        PharmacyMain a = open(R.id.nav_pharmacy, PharmacyMain.class);
        // The kept copy reaches 12 entries while only the first page of 10 is shown.
        TestSupport.waitFor(() -> rows(a) == 10 && saved("pharmacy") == 12);
        assertEquals("Nepal Aushadhi Pasal", text(row(a, 0), R.id.name));
        assertEquals("Bagbazar, Kathmandu", text(row(a, 0), R.id.address));
        // Row 0 has one number, so its second dial button is hidden.
        assertEquals(View.GONE, row(a, 0).findViewById(R.id.phnDial2).getVisibility());
        assertEquals("tel:01-4221301", dial(row(a, 0), R.id.phnDial1));
        // The end of the list brings the next page.
        scrollDown(a);
        // The second page adds the last 2 pharmacies, giving 12 rows.
        TestSupport.waitFor(() -> rows(a) == 12);
        assertEquals("Nepalgunj Medical Hall", text(row(a, 11), R.id.name));
        // Refresh starts again from the first page.
        shadowOf(a).clickMenuItem(R.id.action_refresh);
        TestSupport.waitFor(() -> rows(a) == 10);
    }

    @Test
    public void pharmacySearchPagesAndClearingRestoresTheList() {
        PharmacyMain a = open(R.id.nav_pharmacy, PharmacyMain.class);
        TestSupport.waitFor(() -> rows(a) == 10);
        View button = a.findViewById(R.id.btn_search);
        // Text typed and deleted with no search run leaves the list.
        ((SearchView) a.findViewById(R.id.search_bar)).setQuery("x", false);
        search(a, "");
        assertEquals(10, rows(a));
        ((SearchView) a.findViewById(R.id.search_bar)).setQuery("pharmacy", false);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        TestSupport.waitFor(() -> rows(a) == 5);
        // Every pharmacy has an "a": the server's answer comes in pages too.
        search(a, "a");
        // The "a" search gives a first page of 10 rows, and scrolling takes it to 12.
        assertEquals(10, rows(a));
        scrollDown(a);
        TestSupport.waitFor(() -> rows(a) == 12);
        // A search submitted while the one before still runs shows only its own rows.
        TestSupport.searchTwice(a.findViewById(R.id.search_bar), "a", "night pharmacy");
        assertEquals("Koteshwor Night Pharmacy", text(row(a, 0), R.id.name));
        assertEquals(1, rows(a));
        // The whole text is searched for, "&" too.
        search(a, "night&day");
        // The search finds nothing, so the row count is 0.
        assertEquals(0, rows(a));
        search(a, "nowhere");
        assertEquals(View.VISIBLE, a.findViewById(R.id.no_search_data).getVisibility());
        search(a, "");
        assertEquals(10, rows(a));
        assertEquals("Nepal Aushadhi Pasal", text(row(a, 0), R.id.name));
        assertEquals(View.GONE, button.getVisibility());
        // The restored list pages on.
        scrollDown(a);
        TestSupport.waitFor(() -> rows(a) == 12);
    }

    @Test
    public void pharmaciesOffline() {
        ReplacementServer.stop();
        PharmacyMain first = open(R.id.nav_pharmacy, PharmacyMain.class);
        // The wait skips the progress dialog and ends on the dialog that reports the failed load.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        // No copy yet: the user may try again.
        Dialog retry = ShadowDialog.getLatestDialog();
        TestSupport.startServer();
        retry.findViewById(R.id.btn_try_again).performClick();
        TestSupport.waitFor(() -> rows(first) == 10);
        // Try again, with the server back up, loads the first page and dismisses the dialog.
        assertFalse(retry.isShowing());

        // This second screen is opened online so the kept copy reaches all 12 entries before the
        // server is stopped.
        open(R.id.nav_pharmacy, PharmacyMain.class);
        TestSupport.waitFor(() -> saved("pharmacy") == 12);
        ReplacementServer.stop();
        PharmacyMain a = open(R.id.nav_pharmacy, PharmacyMain.class);
        // Offline, the screen shows all 12 kept entries at once, not a page of 10.
        TestSupport.waitFor(() -> rows(a) == 12);
        // Searches fall back to the copy: by name, address or phone.
        search(a, "HIMALAYAN");
        assertEquals("Himalayan Pharmacy", text(row(a, 0), R.id.name));
        assertEquals(1, rows(a));
        search(a, "mangal");
        assertEquals("Patan Medical Hall", text(row(a, 0), R.id.name));
        search(a, "4600310");
        assertEquals("Koteshwor Night Pharmacy", text(row(a, 0), R.id.name));
        assertEquals(1, rows(a));
        search(a, "nowhere");
        assertEquals(0, rows(a));
        assertEquals(View.VISIBLE, a.findViewById(R.id.no_search_data).getVisibility());
        // Clearing an offline search restores all 12 kept rows and hides the empty-result view.
        search(a, "");
        assertEquals(12, rows(a));
        assertEquals(View.GONE, a.findViewById(R.id.no_search_data).getVisibility());
    }

    /** A list with up to three numbers, each dial button shown only for a number. */
    private static void contactList(Activity a, String key, String[] row0, String[] row1,
                                    String query, String found, String offlineQuery, String offlineFound) {
        // Each row array holds the name followed by three numbers; "" means no number, so that
        // dial button must be GONE.
        TestSupport.waitFor(() -> rows(a) == 10 && saved(key) == 12);
        // Text typed and deleted with no search run leaves the list.
        ((SearchView) a.findViewById(R.id.search_bar)).setQuery("x", false);
        search(a, "");
        assertEquals(10, rows(a));
        // Refresh at the end of the list starts again from the first page.
        scrollDown(a);
        TestSupport.waitFor(() -> rows(a) == 12);
        shadowOf(a).clickMenuItem(R.id.action_refresh);
        TestSupport.waitFor(() -> rows(a) == 10);
        int[] buttons = {R.id.phnDial1, R.id.phnDial2, R.id.phnDial3};
        for (int position = 0; position < 2; position++) {
            String[] expected = position == 0 ? row0 : row1;
            View row = row(a, position);
            assertEquals(expected[0], text(row, R.id.name));
            for (int n = 0; n < 3; n++) {
                assertEquals(expected[n + 1].isEmpty() ? View.GONE : View.VISIBLE,
                        row.findViewById(buttons[n]).getVisibility());
            }
        }
        assertEquals("tel:" + row0[2], dial(row(a, 0), R.id.phnDial2));
        // The second row is dialled on its last number. For ambulances all three numbers exist, so
        // last is 2 and phnDial3 must dial row1[3]. For funeral vehicles only the first exists, so
        // last is 0 and phnDial1 must dial row1[1].
        int last = row1[3].isEmpty() ? 0 : 2;
        assertEquals("tel:" + row1[last + 1], dial(row(a, 1), buttons[last]));
        // A search submitted while the one before still runs shows only its own rows.
        TestSupport.searchTwice(a.findViewById(R.id.search_bar), "a", query);
        assertEquals(found, text(row(a, 0), R.id.name));
        assertEquals(1, rows(a));
        // The restored list pages on.
        search(a, "");
        scrollDown(a);
        // After the query is cleared, scrolling loads the second page again, giving 12 rows.
        TestSupport.waitFor(() -> rows(a) == 12);
        search(a, "nowhere");
        assertEquals(View.VISIBLE, a.findViewById(R.id.no_search_data).getVisibility());
        // The server stays stopped for the rest of the helper; tearDown starts it again.
        ReplacementServer.stop();
        // This search is answered from the kept copy.
        search(a, offlineQuery);
        assertEquals(offlineFound, text(row(a, 0), R.id.name));
        assertEquals(1, rows(a));
        search(a, "");
        // Clearing the offline search shows all 12 kept entries.
        assertEquals(12, rows(a));
    }

    @Test
    public void ambulances() {
        contactList(open(R.id.nav_ambulance, EmergencyAmbulance.class), "ambulance",
                new String[]{"Nepal Red Cross Ambulance", "102", "01-4270650", ""},
                new String[]{"City Ambulance Service", "9851000401", "9841000402", "01-4480403"},
                "9801000419", "Thamel Tourist Ambulance", "9845000411", "Chitwan Rescue Ambulance");
    }

    @Test
    public void funeralVehicles() {
        EmergencyFuneralVehicle a = open(R.id.nav_funeral_vehicle, EmergencyFuneralVehicle.class);
        contactList(a, "funeral_vehicle",
                new String[]{"Pashupati Shav Vahan Sewa", "9851000501", "01-4470502", ""},
                new String[]{"Aryaghat Funeral Service", "9841000503", "", ""},
                "devghat", "Devghat Funeral Service", "9842000512", "Biratnagar Shav Vahan");
        // A "%" in the text makes a valid request too.
        search(a, "50%");
        assertEquals(View.VISIBLE, a.findViewById(R.id.no_search_data).getVisibility());
    }

    @Test
    public void bloodBanksPageBehindTheDialogAndKeepTheLastAnswer() {
        EmergencyBloodBank a = open(R.id.nav_blood_bank, EmergencyBloodBank.class);
        // The dialog captured right after opening is the progress dialog that every page load
        // reuses.
        Dialog progress = ShadowDialog.getLatestDialog();
        TestSupport.waitFor(() -> rows(a) == 10 && saved("blood_bank") == 10);
        // This screen has no search bar.
        assertEquals(View.GONE, a.findViewById(R.id.search_bar).getVisibility());
        assertEquals("Central Blood Transfusion Service", text(row(a, 0), R.id.name));
        // The next page is added below the first.
        scrollDown(a);
        // The kept copy holds only the last answer. After the first page it has 10 entries; after
        // the second, 2, while the list shows 10 + 2 = 12 rows.
        TestSupport.waitFor(() -> rows(a) == 12 && saved("blood_bank") == 2);
        assertEquals("Janakpur Blood Bank", text(row(a, 10), R.id.name));
        assertEquals("tel:041-520615", dial(row(a, 10), R.id.phnDial1));
        // Each page was loaded behind the progress dialog.
        assertTrue(progress instanceof ProgressDialog);
        // The same progress dialog was shown once for each of the two page loads.
        assertEquals(2, Collections.frequency(ShadowDialog.getShownDialogs(), progress));
        assertFalse(progress.isShowing());
        // Refresh starts again from the first page.
        shadowOf(a).clickMenuItem(R.id.action_refresh);
        TestSupport.waitFor(() -> rows(a) == 10 && saved("blood_bank") == 10);

        ReplacementServer.stop();
        // A failed next page leaves the list as it is.
        scrollDown(a);
        // With the server down, the next page fails. The dialog closes and the 10 rows stay.
        TestSupport.waitFor(() -> !progress.isShowing());
        assertEquals(10, rows(a));
        EmergencyBloodBank offline = open(R.id.nav_blood_bank, EmergencyBloodBank.class);
        // Opened offline, the new screen shows the kept copy, the 10-row first page stored by the
        // refresh.
        TestSupport.waitFor(() -> rows(offline) == 10);
        assertEquals("Central Blood Transfusion Service", text(row(offline, 0), R.id.name));
    }

    private static void timeoutMessage(Activity a) {
        TestSupport.waitFor(() -> a.findViewById(android.support.design.R.id.snackbar_text) != null);
        // A malformed answer produces the same snackbar text as a timeout and leaves the list
        // empty.
        assertEquals(a.getString(R.string.connect_timeout),
                text(a.getWindow().getDecorView(), android.support.design.R.id.snackbar_text));
        assertEquals(0, rows(a));
    }

    @Test
    public void malformedAnswerShowsTheTimeoutMessage() throws Exception {
        // A server that answers a page with text that is no JSON, as a proxy's error page would.
        HttpServer proxy = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        proxy.createContext("/", exchange -> {
            byte[] page = "<html>Service unavailable</html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        proxy.start();
        try {
            // Swaps the port at the end of the server address for the local server's port, for
            // example ":8000" becomes ":54321". If the address does not end in a colon and digits,
            // the call leaves it unchanged.
            String address = Constants.server.replaceFirst(":\\d+$", ":" + proxy.getAddress().getPort());
            Constants.pharmacy = address + "/api/pharmacies?offset=";
            Constants.blood_bank = address + "/api/blood_banks?offset=";
            timeoutMessage(open(R.id.nav_pharmacy, PharmacyMain.class));
            timeoutMessage(open(R.id.nav_blood_bank, EmergencyBloodBank.class));
        } finally {
            // Stopping in finally frees the port even when an assertion fails. tearDown puts the
            // changed URLs back.
            proxy.stop(0);
        }
    }
}
