/*
 * Robolectric tests for the signed-in account screens: the profile with its appointment list and
 * reminders, profile editing, password change and log out. setUp starts the test server, resets
 * the static Constants flags and writes a signed-in user into SharedPreferences; tearDown stops
 * and restarts the server so data a test changed does not reach the next. Each test drives
 * activities by clicks, lets background work finish with TestSupport.waitFor, and then checks
 * preferences, scheduled alarms, posted notifications, the texts on screen and, through the post
 * helper, what the server now holds.
 */
package com.pellezo.hamrohospital;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.RecyclerView;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.pellezo.hamrohospital.activity.Constants;
import com.pellezo.hamrohospital.alarm.AlarmReceiverDoctor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import stubserver.ReplacementServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My appointments with reminders, edit profile, change password and log out. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Day strings in English with abbreviated month names, the form the appointment rows carry in
     * their date field.
     */
    private static final SimpleDateFormat DAY = new SimpleDateFormat("d MMM yyyy", Locale.ENGLISH);
    /**
     * Joins a day with a start time such as 10:00 am to get the appointment's start in epoch
     * milliseconds, in the default time zone.
     */
    private static final SimpleDateFormat WHEN = new SimpleDateFormat("d MMM yyyy h:mm a", Locale.ENGLISH);
    private Context context;
    private SharedPreferences SP;

    @Before
    public void setUp() {
        TestSupport.startServer();
        context = RuntimeEnvironment.getApplication();
        // Constants fields are static and outlive a test, so each flag is set here to keep values
        // from earlier tests from leaking in.
        Constants.isLogged = true;
        Constants.check_logout = false;
        Constants.check_passChanged = false;
        Constants.check_updateUser = false;
        Constants.check_load_firstaid = false;
        Constants.location_request = true;
        Constants.appInfoFirstRun = false;
        // Signed in as the data's user, as BeforeLogin stores it.
        SP = context.getSharedPreferences(Constants.myFile, Context.MODE_PRIVATE);
        // commit writes synchronously, so the values are in place before any activity built by the
        // test reads them.
        SP.edit().putInt("user_id", 1).putString("name", "Sita").putString("lName", "Gurung")
                .putString("email", "user@example.com").putString("phone", "9841000001")
                .putString("dob", "1992-04-15").putString("blood_group", "B+").putString("height_feet", "5")
                .putString("height_inch", "4").putString("profile_pic", "").putString("logged_in", "1")
                .putString("lang", "en").commit();
    }

    @After
    public void tearDown() {
        // Back to the server's original data for the next test.
        ReplacementServer.stop();
        TestSupport.startServer();
    }

    @Test
    public void signInLoadsMyAppointmentsAndRemindsTheApprovedOne() throws Exception {
        // A new user's sign-in: the first opening of the profile asks the server.
        SP.edit().clear().putString("lang", "en").commit();
        // Only lang survives the clear, and isLogged is false, so the test starts from the
        // signed-out state.
        Constants.isLogged = false;
        BeforeLogin signIn = Robolectric.buildActivity(BeforeLogin.class).setup().get();
        ((EditText) signIn.findViewById(R.id.email)).setText("user@example.com");
        ((EditText) signIn.findViewById(R.id.password)).setText("secret1");
        signIn.findViewById(R.id.btn_sign_in).performClick();
        // Sign-in is taken as done once BeforeLogin finishes itself.
        TestSupport.waitFor(signIn::isFinishing);

        UserProfile profile = Robolectric.buildActivity(UserProfile.class).setup().get();
        // UserProfile keeps the fetched list under appointment_list; a non-empty value marks the
        // fetch as done.
        TestSupport.waitFor(() -> !SP.getString("appointment_list", "").isEmpty());
        assertEquals("Sita", ((TextView) profile.findViewById(R.id.name)).getText().toString());
        assertEquals("user@example.com", ((TextView) profile.findViewById(R.id.email)).getText().toString());
        // The data's approved appointment in a few days, and one a month ago.
        JSONObject next = new JSONObject(post("/api/appointments", "user_id", "1")).getJSONArray("appointments").getJSONObject(0);
        String rows = rows(profile);
        // Each expected text must appear somewhere in the bound rows; the time appears as start
        // and end joined by " - ".
        for (String shown : new String[]{"Bagmati Valley Hospital", "Dr. Ram Prasad Sharma", next.getString("date"), "approved",
                next.getString("details"), next.getString("start_time") + " - " + next.getString("end_time"), "Skin rash on both arms."}) {
            assertTrue(shown + " in " + rows, rows.contains(shown));
        }
        // The default true makes a missing key fail, so the fetch must have stored false.
        assertFalse(SP.getBoolean("new_appointment", true));

        // Its reminder: two hours before the start, with a notification.
        long start = WHEN.parse(next.getString("date") + " " + next.getString("start_time")).getTime();
        // Compared in whole seconds; for a start at 10:00 am the trigger must be 8:00 am the same
        // day.
        assertEquals((start - 2 * 3600000) / 1000, alarm(1).getTriggerAtMs() / 1000);
        // Alarms and notifications are looked up by the appointment's id, 1 here.
        assertNotNull(notification(1));

        // Without a new sign-in or booking the kept list shows, even with the server down.
        ReplacementServer.stop();
        UserProfile again = Robolectric.buildActivity(UserProfile.class).setup().get();
        // An always-true condition, used where nothing on screen marks the end of the work.
        TestSupport.waitFor(() -> true);
        // The row can only come from the kept appointment_list, since the server is stopped.
        assertTrue(rows(again).contains(next.getString("details")));
    }

    @Test
    public void remindersFollowStatusAndTime() throws Exception {
        Calendar tomorrow = Calendar.getInstance();
        // Tomorrow is ahead even with the two-hour lead; two days back is already past.
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        Calendar past = Calendar.getInstance();
        past.add(Calendar.DAY_OF_MONTH, -2);
        // Row 901 is approved and upcoming, 902 has a capitalized Approved status but a past date,
        // and 903 is upcoming but pending.
        String kept = new JSONObject().put("appointments", new JSONArray()
                .put(row(901, DAY.format(tomorrow.getTime()), "approved"))
                .put(row(902, DAY.format(past.getTime()), "Approved"))
                .put(row(903, DAY.format(tomorrow.getTime()), "pending"))).toString();
        // Signed in through Facebook, with the kept list and reminders still set for the past and pending ones.
        SP.edit().putString("appointment_list", kept).putString("fb_log_in", "1").commit();
        // Alarms set beforehand for 902 and 903 show that the screen cancels existing reminders,
        // not just that it skips setting them.
        new AlarmReceiverDoctor().setAlarm(context, System.currentTimeMillis() + 3600000, 902);
        new AlarmReceiverDoctor().setAlarm(context, System.currentTimeMillis() + 3600000, 903);

        UserProfile profile = Robolectric.buildActivity(UserProfile.class).setup().get();
        TestSupport.waitFor(() -> true);

        // Approved, future: an alarm for AlarmReceiverDoctor two hours before, and a notification saying when.
        ShadowAlarmManager.ScheduledAlarm soon = alarm(901);
        // Every row starts at 10:00 am, so the expected trigger is 8:00 am tomorrow.
        long start = WHEN.parse(DAY.format(tomorrow.getTime()) + " 10:00 am").getTime();
        assertEquals((start - 2 * 3600000) / 1000, soon.getTriggerAtMs() / 1000);
        // The PendingIntent's saved intent tells which receiver the alarm will fire and with which
        // alarm_id extra.
        Intent fired = shadowOf(soon.operation).getSavedIntent();
        assertEquals(AlarmReceiverDoctor.class.getName(), fired.getComponent().getClassName());
        assertEquals(901, fired.getIntExtra("alarm_id", 0));
        String text = notification(901).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        // The text begins with Reminder at and ends with the trigger time, 8:00 am for a 10:00 am
        // start.
        assertTrue(text, text.startsWith("Reminder at ") && text.endsWith("8:00 am"));
        // Approved, past: its reminder is cancelled and nothing is announced.
        assertNull(alarm(902));
        assertNull(notification(902));
        // Pending: its earlier reminder is cancelled.
        assertNull(alarm(903));
        assertNull(notification(903));
        // Each row's details begin with Pain, so splitting on it and subtracting one counts 3
        // rows: all three show whatever their status.
        assertEquals(3, rows(profile).split("Pain").length - 1);
        // Facebook logins cannot edit the profile or change the password.
        assertEquals(View.GONE, profile.findViewById(R.id.edit_profile).getVisibility());
        assertEquals(View.GONE, profile.findViewById(R.id.btn_chng_pass).getVisibility());
    }

    @Test
    public void editProfilePicksAPictureAndSavesTheNewValues() throws Exception {
        // Sign-in's picture address before the edit; the end of the test checks the upload leaves
        // it unchanged.
        String address = new JSONObject(post("/api/login", "email", "user@example.com", "password", "secret1")).getString("profile_pic");
        ActivityController<UserProfile> profile = Robolectric.buildActivity(UserProfile.class).setup();
        profile.get().findViewById(R.id.edit_profile).performClick();
        // The profile only records the start; open builds the started activity with that intent,
        // as the system would.
        UserProfileEdit edit = (UserProfileEdit) open(profile.get());
        assertEquals("Sita", text(edit, R.id.f_name));
        assertEquals("Gurung", text(edit, R.id.l_name));
        assertEquals("9841000001", text(edit, R.id.phone));
        assertEquals("1992-04-15", text(edit, R.id.dob));
        // The spinners show the stored blood group and height selected.
        assertEquals("B+", ((Spinner) edit.findViewById(R.id.blood_grp)).getSelectedItem());
        assertEquals("5", ((Spinner) edit.findViewById(R.id.ht_feet)).getSelectedItem());
        assertEquals("4", ((Spinner) edit.findViewById(R.id.ht_inch)).getSelectedItem());

        // The picture button opens the gallery; the picked image shows.
        edit.findViewById(R.id.btn_edit_pic).performClick();
        Intent pick = shadowOf(edit).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
        // The content resolver shadow serves the PNG bytes below for this content URI.
        Uri picture = Uri.parse("content://media/external/images/media/7");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 8 by 8 bitmap compressed to PNG gives real image data for the screen to decode.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(edit.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(png.toByteArray()));
        // Hands the picked URI back as the gallery's result, as if the user had chosen that image.
        shadowOf(edit).receiveResult(pick, UserProfileEdit.RESULT_OK, new Intent().setData(picture));
        // The picture no longer comes from the default doctor drawable, so the picked image was
        // set.
        assertNotEquals(R.drawable.doc_default, shadowOf(((android.widget.ImageView) edit.findViewById(R.id.profile_pic)).getDrawable()).getCreatedFromResId());

        ((EditText) edit.findViewById(R.id.f_name)).setText("Sitara");
        ((Spinner) edit.findViewById(R.id.blood_grp)).setSelection(0);
        edit.findViewById(R.id.btn_submit).performClick();
        TestSupport.waitFor(edit::isFinishing);
        assertEquals("Sitara", SP.getString("name", ""));
        assertEquals("A+", SP.getString("blood_group", ""));
        assertEquals("Sitara", ((TextView) profile.get().findViewById(R.id.name)).getText().toString());
        // Pausing and resuming makes the profile run its resume steps, after which the update
        // message is expected.
        profile.pause().resume();
        TestSupport.waitFor(() -> true);
        assertTrue(texts(profile.get().getWindow().getDecorView()).contains("Your profile has been updated."));
        // The server stored the new values and the picture.
        JSONObject user = new JSONObject(post("/api/login", "email", "user@example.com", "password", "secret1"));
        assertEquals("Sitara", user.getString("name"));
        assertEquals("A+", user.getString("blood_group"));
        // At the address sign-in gave before, as the other screens load it.
        assertEquals(address, user.getString("profile_pic"));
        HttpURLConnection stored = (HttpURLConnection) new URL(address).openConnection();
        assertEquals(200, stored.getResponseCode());
        // A PNG was picked, but the stored file is served as image/jpeg.
        assertEquals("image/jpeg", stored.getContentType());
    }

    @Test
    public void editProfileChecksOneFieldAtATimeInOrder() {
        // A birth date in the current year fails the date check, which comes last in the order.
        SP.edit().putString("dob", Calendar.getInstance().get(Calendar.YEAR) + "-01-01").commit();
        Robolectric.buildActivity(UserProfile.class).setup();
        UserProfileEdit edit = Robolectric.buildActivity(UserProfileEdit.class).setup().get();
        ((EditText) edit.findViewById(R.id.f_name)).setText(" ");
        ((EditText) edit.findViewById(R.id.l_name)).setText("");
        ((EditText) edit.findViewById(R.id.phone)).setText("984100000");
        // Starting with a blank first name, an empty last name and a nine-digit phone, the first
        // three checks fail as well as the date.
        int[] inputs = {R.id.input_fname, R.id.input_lname, R.id.input_phone, R.id.input_dob};
        int[] fixes = {R.id.f_name, R.id.l_name, R.id.phone};
        // Four passes, one per check in order; only three fields have fixes, so the date stays
        // failing until the picker below sets it.
        for (int failing = 0; failing < inputs.length; failing++) {
            edit.findViewById(R.id.btn_submit).performClick();
            for (int i = 0; i < inputs.length; i++) {
                CharSequence error = ((TextInputLayout) edit.findViewById(inputs[i])).getError();
                // On each pass only the check at index failing may show an error, so checking
                // stops at the first failing field.
                assertEquals("check " + i + " while " + failing + " fails", i == failing, error != null);
            }
            // 9841000001 is ten digits and passes the name checks as well as the phone check, so
            // one value fixes each field in turn.
            if (failing < fixes.length) {
                ((EditText) edit.findViewById(fixes[failing])).setText("9841000001");
            }
        }
        // Any dialog here would be taken to mean a request began while a check still failed.
        assertNull("nothing was sent", ShadowDialog.getLatestDialog());
        // A birth year before this one passes the last check and the update is sent.
        edit.findViewById(R.id.dob).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months are zero-based, so 0 is January and the field must read 2000-01-31.
        picker.updateDate(2000, 0, 31);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> true);
        assertEquals("2000-01-31", text(edit, R.id.dob));
        edit.findViewById(R.id.btn_submit).performClick();
        TestSupport.waitFor(edit::isFinishing);
        assertEquals("2000-01-31", SP.getString("dob", ""));
    }

    @Test
    public void changePasswordTogglesItsFieldsAndChangesThePassword() throws Exception {
        ActivityController<UserProfile> profile = Robolectric.buildActivity(UserProfile.class).setup();
        profile.get().findViewById(R.id.btn_chng_pass).performClick();
        ChangePassword change = (ChangePassword) open(profile.get());
        // Each pair is an eye button and the password field it toggles.
        int[][] eyes = {{R.id.show_old_pass, R.id.old_pass}, {R.id.show_new_pass, R.id.new_pass},
                {R.id.show_new_c_pass, R.id.new_c_password}};
        for (int[] eye : eyes) {
            EditText field = change.findViewById(eye[1]);
            change.findViewById(eye[0]).performClick();
            // One click shows the text, a second hides it again, for each of the three fields.
            assertTrue(field.getTransformationMethod() instanceof HideReturnsTransformationMethod);
            change.findViewById(eye[0]).performClick();
            assertTrue(field.getTransformationMethod() instanceof PasswordTransformationMethod);
        }
        // Old password, new password and confirmation, in that order.
        fill(change, "secret1", "better2", "better2");
        change.findViewById(R.id.btn_chng_pass).performClick();
        TestSupport.waitFor(change::isFinishing);
        profile.pause().resume();
        TestSupport.waitFor(() -> true);
        // Back on the profile, the changed-password message is expected after resume.
        assertTrue(texts(profile.get().getWindow().getDecorView()).contains("Your password has been changed."));
        // Only the new password signs in on the server afterwards.
        assertEquals("success", new JSONObject(post("/api/login", "email", "user@example.com", "password", "better2"))
                .getString("status"));
    }

    @Test
    public void changePasswordChecksThenShowsTheWrongOldPasswordAnswer() throws Exception {
        ChangePassword change = Robolectric.buildActivity(ChangePassword.class).setup().get();
        // Try t is built to fail check t only: 12345 has five characters and fails the old check
        // while 123456 passes it; a blank new password fails next; then the confirmation does not
        // match.
        String[][] tries = {{"12345", "", ""}, {"123456", " ", ""}, {"123456", "better2", "better3"}};
        int[] failing = {R.id.input_old_password, R.id.input_new_password, R.id.input_new_c_password};
        for (int t = 0; t < tries.length; t++) {
            fill(change, tries[t]);
            change.findViewById(R.id.btn_chng_pass).performClick();
            for (int i = 0; i < failing.length; i++) {
                CharSequence error = ((TextInputLayout) change.findViewById(failing[i])).getError();
                assertEquals("check " + i + " on try " + t, i == t, error != null);
            }
        }
        // No dialog means no request was sent while any check failed.
        assertNull("nothing was sent", ShadowDialog.getLatestDialog());

        // wrong12 passes every local check, so the request goes out and the server's answer is
        // shown.
        fill(change, "wrong12", "better2", "better2");
        change.findViewById(R.id.btn_chng_pass).performClick();
        TestSupport.waitFor(() -> texts(change.getWindow().getDecorView()).contains("The old password is not correct."));
        // On a wrong old password the screen stays open and check_passChanged stays false.
        assertFalse(change.isFinishing());
        assertFalse(Constants.check_passChanged);
        // The server still accepts the original password.
        assertEquals("success", new JSONObject(post("/api/login", "email", "user@example.com", "password", "secret1"))
                .getString("status"));
    }

    @Test
    public void logOutFromTheProfileAndFromSettings() {
        // The same log-out steps run from each screen that offers it.
        for (Class<? extends android.app.Activity> from : new Class[]{UserProfile.class, Settings.class}) {
            // Preferences and isLogged are set again on each pass, since the previous pass logged
            // out.
            SP.edit().putString("logged_in", "1").putString("appointment_list", "{\"appointments\":[]}")
                    .putString("email", "user@example.com").commit();
            Constants.isLogged = true;
            // MainActivity is started first so the test can check that log out finishes it too.
            MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
            android.app.Activity screen = Robolectric.buildActivity(from).setup().get();
            screen.findViewById(from == Settings.class ? R.id.setting_logout : R.id.logout).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            TestSupport.waitFor(() -> true);

            assertEquals("0", SP.getString("logged_in", ""));
            // With x as the default, reading the empty string shows the key was set to empty
            // rather than removed.
            assertEquals("", SP.getString("appointment_list", "x"));
            assertEquals("", SP.getString("email", "x"));
            assertFalse(Constants.isLogged);
            assertTrue(home.isFinishing());
            assertTrue(screen.isFinishing());
            // The finishing screen started BeforeLogin, which must show the logged-out message.
            BeforeLogin signIn = (BeforeLogin) open(screen);
            TestSupport.waitFor(() -> true);
            assertTrue(from.getSimpleName(), texts(signIn.getWindow().getDecorView()).contains("You are logged out"));
        }
    }

    // ------------------------------------------------------------------ helpers

    private static JSONObject row(int id, String date, String status) throws Exception {
        // All rows run 10:00 to 10:20 am at the same hospital and doctor; details are Pain plus
        // the id, which the row count splits on.
        return new JSONObject().put("id", id).put("date", date).put("start_time", "10:00 am")
                .put("end_time", "10:20 am").put("status", status).put("details", "Pain " + id)
                .put("hospital_name", "Bagmati Valley Hospital").put("doctor_name", "Dr. Ram Prasad Sharma");
    }

    /**
     * Finds a scheduled alarm by its PendingIntent's request code, which the tests expect to be
     * the appointment id; null if none is scheduled, as after a cancel.
     */
    private ShadowAlarmManager.ScheduledAlarm alarm(int id) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
            PendingIntent operation = alarm.operation;
            if (shadowOf(operation).getRequestCode() == id) {
                return alarm;
            }
        }
        return null;
    }

    private Notification notification(int id) {
        // The notification posted under that id, or null if none.
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    /** Starts the activity the screen started, as the system would. */
    private static android.app.Activity open(android.app.Activity from) {
        // Takes the next intent the screen started and builds its target class with that same
        // intent, so extras reach the new activity.
        Intent next = shadowOf(from).getNextStartedActivity();
        try {
            return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(android.app.Activity.class), next).setup().get();
        } catch (ClassNotFoundException e) {
            // An unknown class fails the test instead of returning null.
            throw new AssertionError(e);
        }
    }

    /**
     * values hold the old, new and confirmation passwords, in that order.
     */
    private static void fill(ChangePassword change, String... values) {
        ((EditText) change.findViewById(R.id.old_pass)).setText(values[0]);
        ((EditText) change.findViewById(R.id.new_pass)).setText(values[1]);
        ((EditText) change.findViewById(R.id.new_c_password)).setText(values[2]);
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The texts of every row of the appointment list, as its adapter binds them. */
    private static String rows(UserProfile profile) {
        RecyclerView list = profile.findViewById(R.id.appointment_list);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // A fresh holder per position binds every row, not only those laid out on screen.
            RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, 0);
            list.getAdapter().bindViewHolder(row, i);
            out.append(texts(row.itemView));
        }
        return out.toString();
    }

    /** Every text shown under the view, one a line. */
    private static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView) {
            // Buttons are TextViews too, so their labels are collected as well; each text ends
            // with a newline.
            out.append(((TextView) view).getText()).append('\n');
        }
        // Children are visited depth-first in layout order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    /** A form POST to the replacement server, as the app sends them. */
    private static String post(String path, String... pairs) throws Exception {
        // The body starts with Constants.security_code and adds each name=value pair after an &,
        // with the value URL-encoded; for example post("/api/appointments", "user_id", "1")
        // appends &user_id=1. pairs must come in name, value order and be even in number.
        StringBuilder body = new StringBuilder(Constants.security_code);
        for (int i = 0; i < pairs.length; i += 2) {
            body.append('&').append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(Constants.server + path).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body.toString().getBytes("UTF-8"));
        }
        try (InputStream in = conn.getInputStream()) {
            ByteArrayOutputStream read = new ByteArrayOutputStream();
            // The response body is copied in chunks of up to 4096 bytes.
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                read.write(buffer, 0, n);
            }
            // The collected bytes are decoded as UTF-8.
            return read.toString("UTF-8");
        }
    }
}
