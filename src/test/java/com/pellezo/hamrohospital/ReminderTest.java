/*
 * Exercises the medicine reminder feature under Robolectric. Alarms are written by Gson as a JSON
 * list under the saved_alarms preference and read back with org.json. Their AlarmManager
 * registrations are found through the shadow by PendingIntent request code, which these tests
 * treat as the alarm id. Screens are built from the intents that other screens or receivers start,
 * so a flow such as list, create, save, list is checked one activity at a time. setUp clears the
 * static save, edit, update and duplicate flags and the static BrowseAlarm.alarms list. It also
 * registers the default notification sound with ShadowMediaPlayer so the ringing screens can load
 * it.
 */
package com.pellezo.hamrohospital;

import android.app.AlarmManager;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.pellezo.hamrohospital.activity.Constants;
import com.pellezo.hamrohospital.alarm.Alarm;
import com.pellezo.hamrohospital.alarm.AlarmActivity;
import com.pellezo.hamrohospital.alarm.AlarmBroadcastReceiver;
import com.pellezo.hamrohospital.alarm.AlarmReceiver;
import com.pellezo.hamrohospital.alarm.AlarmReceiverDoctor;
import com.pellezo.hamrohospital.alarm.AlarmService;
import com.pellezo.hamrohospital.alarm.BrowseAlarm;
import com.pellezo.hamrohospital.alarm.CreateAlarm;
import com.pellezo.hamrohospital.alarm.DoctorAlarmActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
    /**
     * Durations in milliseconds, matching the time values the alarms store.
     */
    private static final long MINUTE = 60000L, HOUR = 60 * MINUTE, DAY = 24 * HOUR;
    private Application app;
    private SharedPreferences sp;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        sp = app.getSharedPreferences(Constants.myFile, 0);
        Constants.check_alarm_save = Constants.check_alarm_updated = false;
        Constants.check_alarm_edit = Constants.check_alarm_duplicate = false;
        BrowseAlarm.alarms.clear();
        // Shadow of the app's own AlarmManager, so registrations made by the app code can be
        // listed and inspected.
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The alarm screens play the default notification sound.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /**
     * Replaces the whole stored list with these alarms, in the given order. Gson writes the field
     * names that saved() callers read, such as id, title, startTime, isEnabled, interval and
     * instructionNumber.
     */
    private void save(Alarm... list) {
        sp.edit().putString("saved_alarms", new Gson().toJson(Arrays.asList(list))).commit();
    }

    /**
     * Parses the stored list, or an empty array when nothing has been saved yet.
     */
    private JSONArray saved() throws Exception {
        return new JSONArray(sp.getString("saved_alarms", "[]"));
    }

    /**
     * Returns the registration whose PendingIntent request code equals id, or null if there is
     * none. The tests rely on the app registering each alarm under its id as the request code.
     */
    private ShadowAlarmManager.ScheduledAlarm scheduled(int id) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getRequestCode() == id) {
                return alarm;
            }
        }
        return null;
    }

    /**
     * Produces the 12-hour form the screens are compared against, with a lower-cased am/pm in the
     * US locale. For example, 14:05 becomes "2:05 pm".
     */
    private static String clock(long time) {
        return new SimpleDateFormat("h:mm a", Locale.US).format(new Date(time)).toLowerCase(Locale.US);
    }

    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String rowText(BrowseAlarm list, int position, int id) {
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }

    /**
     * Measures and lays out the list at a fixed 480 by 2000 pixels so that view holders exist.
     * Without a layout pass, findViewHolderForAdapterPosition returns null. Rows below the
     * laid-out height would still be null.
     */
    private static View row(BrowseAlarm list, int position) {
        RecyclerView rows = list.findViewById(R.id.appointment_list);
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 2000);
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Counts visible views with this id anywhere in the tree, depth first. It is used to check how
     * many snackbars are showing.
     */
    private static int count(View view, int id) {
        int found = view.getId() == id && view.getVisibility() == View.VISIBLE ? 1 : 0;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found += count(((ViewGroup) view).getChildAt(i), id);
            }
        }
        return found;
    }

    /**
     * Sets only the year, month and day through the date dialog, which carries no time of day. It
     * then runs pending main-looper work so that the chosen date reaches the screen.
     */
    private static void pickDate(CreateAlarm create, long time) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        create.findViewById(R.id.btnChangeDate).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        date.getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(CreateAlarm create, int id, String value) {
        ((EditText) create.findViewById(id)).setText(value);
    }

    @Test
    public void listShowsAlarmsAndTheNextOne() throws Exception {
        long now = System.currentTimeMillis();
        // Every 6 hours from 7 hours ago: the next time is 5 hours on.
        long start = now - 7 * HOUR + 30000;
        save(new Alarm(1, "Paracetamol", start, 1, 5, 6 * HOUR, 0, 1, 0),
                new Alarm(2, "Vitamin C", now - DAY, 0, 0, 0, 0, 1, 1),
                new Alarm(3, "Iron", now + 2 * HOUR, 0, 0, 0, 0, 0, 2));
        // Set as a save would leave it, so the list shows its saved snackbar; the test then
        // expects the list to clear the flag.
        Constants.check_alarm_save = true;
        ActivityController<BrowseAlarm> controller = Robolectric.buildActivity(BrowseAlarm.class).setup();
        BrowseAlarm list = controller.get();
        // Runs work posted to the main looper during setup before any views are read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Paracetamol", rowText(list, 0, R.id.alarm_title));
        // Row 0 shows the repeating alarm's next time, start + 12 h, because start + 6 h has
        // already passed.
        assertTrue(rowText(list, 0, R.id.alarm_time).startsWith(clock(start + 12 * HOUR) + ", "));
        assertEquals("Every 6 hours for 5 days", rowText(list, 0, R.id.alarm_repeat));
        assertTrue(((CompoundButton) row(list, 0).findViewById(R.id.alarm_switch)).isChecked());

        // The past one-shot alarm has no next time; the repeating one is next.
        assertTrue(text(list, R.id.next_alarm).endsWith(clock(start + 12 * HOUR)));
        assertEquals("In 0 days 5 hours 0 minutes", text(list, R.id.time_rem));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification is expected, announcing the next reminder's time.
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        assertTrue(shadowOf(manager).getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString().endsWith(clock(start + 12 * HOUR)));

        // The snackbar after a save shows once.
        assertEquals(1, count(list.getWindow().getDecorView(), R.id.snackbar_text));
        assertFalse(Constants.check_alarm_save);
        // The last alarm deleted and the other one off: the notice goes.
        save(new Alarm(1, "Paracetamol", start, 1, 5, 6 * HOUR, 0, 0, 0));
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, count(list.getWindow().getDecorView(), R.id.snackbar_text));
        assertEquals("No reminder is on", text(list, R.id.next_alarm));
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }

    @Test
    public void createdAlarmIsSavedScheduledAndEditedInPlace() throws Exception {
        BrowseAlarm list = Robolectric.buildActivity(BrowseAlarm.class).setup().get();
        list.findViewById(R.id.btn_add_alarm).performClick();
        Intent intent = shadowOf(list).getNextStartedActivityForResult().intent;
        // Add passes alarm_id −1, the value that CreateAlarm is started with for a new alarm.
        assertEquals(-1, intent.getIntExtra("alarm_id", 0));
        CreateAlarm create = Robolectric.buildActivity(CreateAlarm.class, intent).setup().get();
        type(create, R.id.edtAlarmText, "Amoxicillin");
        // The start is the current time rounded down to a whole minute plus one day. That keeps it
        // in the future and within the screen's minute precision, so the saved startTime is
        // allowed to differ by up to a minute.
        long start = (System.currentTimeMillis() / MINUTE + 24 * 60) * MINUTE;
        pickDate(create, start);
        ((CompoundButton) create.findViewById(R.id.checkRepeat)).setChecked(true);
        type(create, R.id.edtRepeatEvery, "8");
        type(create, R.id.edtRepeatFor, "5");
        create.findViewById(R.id.btn_submit).performClick();
        assertTrue(create.isFinishing());
        JSONObject alarm = saved().getJSONObject(0);
        // The first alarm saved into an empty list is expected to get id 1.
        assertEquals(1, alarm.getInt("id"));
        assertEquals("Amoxicillin", alarm.getString("title"));
        assertTrue(Math.abs(alarm.getLong("startTime") - start) <= MINUTE);
        assertEquals(1, alarm.getInt("isEnabled"));
        // Repeating every 8 hours is registered as an 8-hour interval that starts at the saved
        // startTime.
        assertEquals(8 * HOUR, scheduled(1).interval);
        assertEquals(alarm.getLong("startTime"), scheduled(1).triggerAtTime);

        // A tapped row opens it for editing; saving updates it in place.
        BrowseAlarm again = Robolectric.buildActivity(BrowseAlarm.class).setup().get();
        // Tapping a row passes its list position (0 here), not its alarm id, and sets
        // check_alarm_edit.
        row(again, 0).performClick();
        intent = shadowOf(again).getNextStartedActivity();
        assertEquals(0, intent.getIntExtra("alarm_id", -1));
        assertTrue(Constants.check_alarm_edit);
        CreateAlarm edit = Robolectric.buildActivity(CreateAlarm.class, intent).setup().get();
        assertEquals("Amoxicillin", text(edit, R.id.edtAlarmText));
        type(edit, R.id.edtAlarmText, "Amoxicillin 500");
        type(edit, R.id.edtRepeatEvery, "12");
        edit.findViewById(R.id.btn_submit).performClick();
        // Still one alarm: the edit replaced it rather than appending. Its registration under id 1
        // now repeats every 12 hours.
        assertEquals(1, saved().length());
        assertEquals("Amoxicillin 500", saved().getJSONObject(0).getString("title"));
        assertEquals(12 * HOUR, scheduled(1).interval);
        assertTrue(Constants.check_alarm_updated);
    }

    @Test
    public void createValidation() throws Exception {
        Intent intent = new Intent(app, CreateAlarm.class).putExtra("alarm_id", -1);
        CreateAlarm create = Robolectric.buildActivity(CreateAlarm.class, intent).setup().get();
        create.findViewById(R.id.btn_submit).performClick();
        assertEquals("Enter the medicine name", ((TextInputLayout) create.findViewById(R.id.input_name)).getError());

        type(create, R.id.edtAlarmText, "Cough syrup");
        ((CompoundButton) create.findViewById(R.id.checkRepeat)).setChecked(true);
        // Each pair is {every, for}. The first two make "every" invalid and the last two make
        // "for" invalid, and nothing may be stored for any of them.
        String[][] repeats = {{"", "3"}, {"0", "3"}, {"6", ""}, {"6", "0"}};
        for (String[] repeat : repeats) {
            type(create, R.id.edtRepeatEvery, repeat[0]);
            type(create, R.id.edtRepeatFor, repeat[1]);
            create.findViewById(R.id.btn_submit).performClick();
            // The error is expected on "for" when "every" holds the valid 6, and on "every"
            // otherwise.
            EditText wrong = create.findViewById(repeat[0].equals("6") ? R.id.edtRepeatFor : R.id.edtRepeatEvery);
            assertEquals("Enter a whole number other than 0", wrong.getError());
            assertEquals("[]", sp.getString("saved_alarms", "[]"));
        }

        // An enabled alarm must start in the future: the default start is now.
        type(create, R.id.edtRepeatFor, "3");
        // With the repeat values now valid, only the start time blocks the save, so dateError
        // shows and the screen stays open.
        create.findViewById(R.id.btn_submit).performClick();
        assertEquals(View.VISIBLE, create.findViewById(R.id.dateError).getVisibility());
        assertFalse(create.isFinishing());

        // A disabled one may be saved at any time, and is not registered.
        ((CompoundButton) create.findViewById(R.id.toggle_enabled)).setChecked(false);
        create.findViewById(R.id.btn_submit).performClick();
        assertTrue(create.isFinishing());
        assertEquals(0, saved().getJSONObject(0).getInt("isEnabled"));
        // The disabled alarm is stored as id 1 but has no registration.
        assertNull(scheduled(1));
    }

    @Test
    public void rowSwitchDuplicateAndDelete() throws Exception {
        long start = System.currentTimeMillis() + DAY;
        // Alarm 1 is registered directly, as if it had been saved earlier. Alarm 2 is stored off
        // and unregistered.
        save(new Alarm(1, "Paracetamol", start, 1, 5, 6 * HOUR, 1, 1, 2), new Alarm(2, "Iron", start, 0, 0, 0, 0, 0, 0));
        AlarmReceiver.setAlarm(app, start, 6 * HOUR, 1, true);
        BrowseAlarm list = Robolectric.buildActivity(BrowseAlarm.class).setup().get();

        ((CompoundButton) row(list, 1).findViewById(R.id.alarm_switch)).setChecked(true);
        // Turning a row on stores isEnabled 1 and registers the alarm at its startTime. The list
        // then restarts itself: this screen finishes and a new BrowseAlarm is started.
        assertEquals(1, saved().getJSONObject(1).getInt("isEnabled"));
        assertEquals(start, scheduled(2).triggerAtTime);
        assertTrue(list.isFinishing());
        assertEquals(BrowseAlarm.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());

        list = Robolectric.buildActivity(BrowseAlarm.class).setup().get();
        ((CompoundButton) row(list, 0).findViewById(R.id.alarm_switch)).setChecked(false);
        // Turning alarm 1 off stores isEnabled 0 and removes its registration.
        assertEquals(0, saved().getJSONObject(0).getInt("isEnabled"));
        assertNull(scheduled(1));

        // Duplicate opens a new alarm filled from the row.
        list = Robolectric.buildActivity(BrowseAlarm.class).setup().get();
        // Duplicate opens CreateAlarm filled from the row, including the repeat section. Saving
        // appends a new alarm with id 3, after the existing 1 and 2, and the same interval and
        // instructionNumber.
        row(list, 0).findViewById(R.id.btn_duplicate).performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        CreateAlarm copy = Robolectric.buildActivity(CreateAlarm.class, intent).setup().get();
        assertEquals("Paracetamol", text(copy, R.id.edtAlarmText));
        assertEquals(View.VISIBLE, copy.findViewById(R.id.layRepeat).getVisibility());
        copy.findViewById(R.id.btn_submit).performClick();
        JSONObject duplicate = saved().getJSONObject(2);
        assertEquals(3, duplicate.getInt("id"));
        assertEquals(6 * HOUR, duplicate.getLong("interval"));
        assertEquals(2, duplicate.getInt("instructionNumber"));

        // Delete removes the alarm and its registration.
        list = Robolectric.buildActivity(BrowseAlarm.class).setup().get();
        // Deleting row 1 (alarm 2) leaves alarms 1 and 3 in that order and cancels request code 2.
        row(list, 1).findViewById(R.id.btn_delete).performClick();
        assertEquals(2, saved().length());
        assertEquals(3, saved().getJSONObject(1).getInt("id"));
        assertNull(scheduled(2));
        assertTrue(list.isFinishing());
    }

    @Test
    public void alarmManagerRegistrations() {
        long start = System.currentTimeMillis() + HOUR;
        AlarmReceiver.setAlarm(app, start, 8 * HOUR, 5, true);
        AlarmReceiver.setAlarm(app, start, 0, 6, false);
        // The PendingIntent carries the id back as the alarm_id extra, the same extra that ring()
        // hands to the receiver.
        assertEquals(6, shadowOf(scheduled(6).operation).getSavedIntent().getIntExtra("alarm_id", 0));
        // A new registration under the same id replaces the old one; cancel removes only its own.
        AlarmReceiver.setAlarm(app, start + HOUR, 0, 5, false);
        // Still two registrations, because registering id 5 again replaced the first one rather
        // than adding a third.
        assertEquals(2, alarms.getScheduledAlarms().size());
        assertEquals(start + HOUR, scheduled(5).triggerAtTime);
        AlarmReceiver.cancelAlarm(app, 5);
        assertNull(scheduled(5));
        assertNotNull(scheduled(6));
    }

    /**
     * Simulates a firing by calling the receiver directly, then builds the AlarmActivity from the
     * intent the receiver is expected to start.
     */
    private AlarmActivity ring(int id) {
        new AlarmReceiver().onReceive(app, new Intent(app, AlarmReceiver.class).putExtra("alarm_id", id));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(AlarmActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(AlarmActivity.class, intent).setup().get();
    }

    @Test
    public void firedAlarmRingsAndOneShotIsDisabled() throws Exception {
        // With nothing saved the screen closes instead of crashing.
        assertTrue(ring(4).isFinishing());
        // English is chosen so that the alarm text starts with the fixed English phrase asserted
        // below.
        sp.edit().putString("lang", "en").commit();
        save(new Alarm(4, "Cetamol", System.currentTimeMillis(), 0, 0, 0, 0, 1, 0));
        AlarmReceiver.setAlarm(app, System.currentTimeMillis(), 0, 4, false);
        AlarmActivity screen = ring(4);
        assertEquals("Time to take your medicine: Cetamol", text(screen, R.id.alarm_text));
        // A one-shot alarm is stored as disabled and unregistered once it has rung.
        assertEquals(0, saved().getJSONObject(0).getInt("isEnabled"));
        assertNull(scheduled(4));
        screen.findViewById(R.id.btn_stop).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void repeatDaysExpiryAndRefill() throws Exception {
        long now = System.currentTimeMillis();
        sp.edit().putString("lang", "ne").commit();
        // Three 5-day alarms repeating every 6 hours, started just over 5 days, just over 4 days
        // and just under 4 days ago.
        save(new Alarm(1, "Cetamol", now - 5 * DAY - MINUTE, 1, 5, 6 * HOUR, 0, 1, 0),
                new Alarm(2, "Iron", now - 4 * DAY - MINUTE, 1, 5, 6 * HOUR, 1, 1, 0),
                new Alarm(3, "Zinc", now - 4 * DAY + MINUTE, 1, 5, 6 * HOUR, 1, 1, 0));
        // Alarm 1 is past its 5 days, so ringing disables it. Alarm 2 is one minute into its
        // fifth, last day, so it shows the refill message. Alarm 3 is one minute short of that
        // day, so it does not.
        ring(1);
        AlarmActivity lastDay = ring(2);
        AlarmActivity before = ring(3);
        assertEquals(0, saved().getJSONObject(0).getInt("isEnabled"));
        assertEquals(View.VISIBLE, lastDay.findViewById(R.id.refill_msg).getVisibility());
        assertEquals(View.GONE, before.findViewById(R.id.refill_msg).getVisibility());
        // Nepali puts the medicine's name first.
        assertTrue(text(lastDay, R.id.alarm_text).startsWith("Iron"));
        assertTrue(text(lastDay, R.id.refill_msg).startsWith("Iron"));
        before.findViewById(R.id.btn_skip).performClick();
        assertTrue(before.isFinishing());
    }

    @Test
    public void bootRegistersEnabledAlarmsAgainAndDisablesExpiredOnes() throws Exception {
        long now = System.currentTimeMillis();
        // Alarm 1 is within its 5-day span, 2 is a future one-shot, 3 is off, and 4 started 6 days
        // ago, so its 5 days are over.
        save(new Alarm(1, "Cetamol", now - DAY, 1, 5, 6 * HOUR, 0, 1, 0),
                new Alarm(2, "Iron", now + DAY, 0, 0, 0, 0, 1, 0),
                new Alarm(3, "Zinc", now + DAY, 0, 0, 0, 0, 0, 0),
                new Alarm(4, "Old", now - 6 * DAY, 1, 5, 6 * HOUR, 0, 1, 0));
        // The boot broadcast is expected to hand the work to AlarmService, which is created and
        // started here by hand.
        new AlarmBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(AlarmService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(AlarmService.class, service).create().startCommand(0, 1);

        // Alarm 1 is registered again at its original start, even though that time has passed,
        // with its 6-hour interval.
        assertEquals(now - DAY, scheduled(1).triggerAtTime);
        assertEquals(6 * HOUR, scheduled(1).interval);
        assertEquals(now + DAY, scheduled(2).triggerAtTime);
        assertNull(scheduled(3));
        // Neither the switched-off alarm 3 nor the expired alarm 4 is registered. Alarm 4 is also
        // stored as disabled while alarm 1 stays enabled.
        assertNull(scheduled(4));
        assertEquals(0, saved().getJSONObject(3).getInt("isEnabled"));
        assertEquals(1, saved().getJSONObject(0).getInt("isEnabled"));
    }

    @Test
    public void doctorReminderShowsAndCloses() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A posted notification under id 7 that the stop button is expected to cancel.
        manager.notify(7, new Notification());
        new AlarmReceiverDoctor().onReceive(app, new Intent().putExtra("alarm_id", 7));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(DoctorAlarmActivity.class.getName(), intent.getComponent().getClassName());
        DoctorAlarmActivity screen = Robolectric.buildActivity(DoctorAlarmActivity.class, intent).setup().get();
        assertEquals("Doctor Appointment", text(screen, R.id.title));
        // The screen is expected to show a time two hours from now, formatted as h:mm a.
        assertEquals(new SimpleDateFormat("h:mm a", Locale.US).format(new Date(System.currentTimeMillis() + 2 * HOUR)),
                text(screen, R.id.time));
        screen.findViewById(R.id.btn_stop).performClick();
        assertNull(shadowOf(manager).getNotification(7));
        assertTrue(screen.isFinishing());
    }
}
