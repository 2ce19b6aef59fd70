/*
 * Lets the user create or edit a medicine alarm. onCreate fills the form from one of three
 * sources: the current time, an entry of the shared BrowseAlarm.alarms list, or intent extras when
 * Constants.check_alarm_duplicate is set. The time and date pickers write into the hour_x to day_x
 * fields, and saveAlarm later joins these into one timestamp. On save, the form is validated and
 * the alarm is added to or changed in the shared list. The whole list is then written to
 * SharedPreferences as JSON, and AlarmReceiver schedules or cancels the alarm before the screen
 * closes and raises flags in Constants for the caller.
 */
package com.pellezo.hamrohospital.alarm;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.SwitchCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import com.pellezo.hamrohospital.R;
import com.pellezo.hamrohospital.activity.Constants;
import com.pellezo.hamrohospital.activity.DateTimeConversion;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;

import java.util.Calendar;

/**
 * The activity handles clicks on the save button and both picker rows itself, while the repeat
 * switch and the food radio group use their own listeners.
 */
public class CreateAlarm extends AppCompatActivity implements View.OnClickListener {
    private SwitchCompat switchRepeat, switchEnable;
    private CheckBox switchRefill;
    private EditText edtAlarmText, edtRepeatEvery, edtRepeatFor;
    private Button btnSave;
    private TextView textTime, textDate, errorDate;
    // Selected date and time
    private int hour_x, year_x, minute_x, month_x, day_x;
    private LinearLayout btnChangeTime, btnChangeDate, layRepeat;
    private CardView layRefill;
    private Calendar cal;
    /**
     * Comes from the alarm_id extra, where -1 means a new alarm; otherwise loadView and the update
     * branch of saveAlarm use it as a position in BrowseAlarm.alarms. When creating, saveAlarm
     * overwrites it with the new alarm's id.
     */
    private int alarm_index_id;
    private SharedPreferences SP;
    private Gson gson;
    private JsonArray asJsonArray;
    private AlarmReceiver alarmReceiver;
    /**
     * Milliseconds per hour. The repeat-every field is in hours and is stored multiplied by this,
     * so 3 hours becomes 10,800,000. It is a long, so entries above 596 hours do not overflow.
     */
    private static long interval = 60 * 60 * 1000; // 1 hour
    private TextInputLayout nameLayout;
    private RadioGroup foodInstruction;
    /**
     * Ranges 0 to 3, matching opt_food1 to opt_food4 in order, and is kept in step by the radio
     * group listener and setFoodInst.
     */
    private int instructionNumber=0;
    private RadioButton optFood1, optFood2, optFood3, optFood4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_alarm);
        getSupportActionBar().setTitle(R.string.title_new_alarm);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Reused by saveAlarm to turn the picked year, month, day, hour and minute into the start
        // timestamp.
        cal = Calendar.getInstance();

        // Get reference id for editing alarm
        alarm_index_id = getIntent().getExtras().getInt("alarm_id");

        // SharedPreferences
        SP = getSharedPreferences(Constants.myFile, MODE_PRIVATE);

        // Initialize layout items
        switchRepeat = (SwitchCompat) findViewById(R.id.checkRepeat);
        switchRefill = (CheckBox) findViewById(R.id.toogleRefillRequest);
        switchEnable = (SwitchCompat) findViewById(R.id.toggle_enabled);
        layRepeat = findViewById(R.id.layRepeat);
        layRefill = findViewById(R.id.refill_layout);

        btnSave = (Button) findViewById(R.id.btn_submit);
        btnChangeTime = (LinearLayout) findViewById(R.id.btnChangeTime);
        btnChangeDate = (LinearLayout) findViewById(R.id.btnChangeDate);
        textTime = (TextView) findViewById(R.id.tvTime);
        textDate = (TextView) findViewById(R.id.tvDate);
        errorDate = (TextView) findViewById(R.id.dateError);
        edtAlarmText = (EditText) findViewById(R.id.edtAlarmText);
        edtRepeatEvery = (EditText) findViewById(R.id.edtRepeatEvery);
        edtRepeatFor = findViewById(R.id.edtRepeatFor);
        nameLayout = findViewById(R.id.input_name);
        foodInstruction= findViewById(R.id.radioFoodInstruction);
        optFood1= findViewById(R.id.opt_food1);
        optFood2= findViewById(R.id.opt_food2);
        optFood3= findViewById(R.id.opt_food3);
        optFood4= findViewById(R.id.opt_food4);

        // Initialize alarm receiver
        alarmReceiver = new AlarmReceiver();

        // Initialize views to be filled
        if(alarm_index_id==-1){
            //new alarm
            setDateTime(System.currentTimeMillis());
        }
        else {
            //existing alarm
            btnSave.setText(R.string.action_update);
            loadView();
        }

        // This runs after the new/existing branch, so for a duplicate its extras overwrite
        // whatever that branch filled in. The flag is cleared first so the next opening of this
        // screen starts normally. The interval extra is in milliseconds and is divided back into
        // hours, so 10,800,000 shows as 3.
        if (Constants.check_alarm_duplicate) {
            Constants.check_alarm_duplicate = false;
            edtAlarmText.setText(getIntent().getExtras().getString("alarm_title", ""));
            setSwitch(getIntent().getExtras().getInt("alarm_enabled", 0), switchEnable);
            setSwitch(getIntent().getExtras().getInt("alarm_repeating", 0), switchRepeat);
            edtRepeatEvery.setText("" + getIntent().getExtras().getLong("alarm_interval", 0) / interval);
            edtRepeatFor.setText("" + getIntent().getExtras().getInt("alarm_repeatFor", 0));
            setCheck(getIntent().getExtras().getInt("alarm_refill", 0), switchRefill);

            // startTime
            setDateTime(getIntent().getExtras().getLong("alarm_startTime", 0));

            setFoodInst(getIntent().getExtras().getInt("alarm_instruction", 0));

            // Set visibility
            if (switchRepeat.isChecked()) {
                // setSwitch ran before the switch listener is registered below, so the listener
                // never saw this change and the repeat views are shown by hand.
                layRepeat.setVisibility(View.VISIBLE);
                layRefill.setVisibility(View.VISIBLE);
            }
        }

        // The repeat count, the interval and the refill card are visible only while repeating is
        // on.
        switchRepeat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    layRepeat.setVisibility(View.VISIBLE);
                    layRefill.setVisibility(View.VISIBLE);
                } else {
                    layRepeat.setVisibility(View.GONE);
                    layRefill.setVisibility(View.GONE);
                }
            }
        });

        foodInstruction.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // Any id other than the four options leaves instructionNumber unchanged.
                switch(i){
                    case R.id.opt_food1:
                        instructionNumber=0;
                        break;
                    case R.id.opt_food2:
                        instructionNumber=1;
                        break;
                    case R.id.opt_food3:
                        instructionNumber=2;
                        break;
                    case R.id.opt_food4:
                        instructionNumber=3;
                        break;
                }
            }
        });
        btnSave.setOnClickListener(this);
        btnChangeTime.setOnClickListener(this);
        btnChangeDate.setOnClickListener(this);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu items for use in the action bar
        getMenuInflater().inflate(R.menu.menu_no_item, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items by id
        final int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                // finish activity
                this.finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_submit:
                // A name is always required, but the repeat fields are checked only when repeating
                // is on. The && stops at the first invalid field, so only that one gets an error.
                if (validateName()) {
                    if (!switchRepeat.isChecked()) {
                        // Save alarm to preferences
                        saveAlarm();
                    } else if (validate(edtRepeatEvery) && validate(edtRepeatFor)) {
                        saveAlarm();
                    }
                }
                break;

            case R.id.btnChangeTime:
                // Opens at the currently picked time in 12-hour mode (last argument false). The
                // callback only stores the values and refreshes the label; nothing is saved until
                // the save button is pressed.
                TimePickerDialog timePicker = new TimePickerDialog(CreateAlarm.this,
                        new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker view, int hourOfDay,
                                                  int minute) {
                                hour_x = hourOfDay;
                                minute_x = minute;
                                String time;
                                String timeSet = "";
                                // Converts 24-hour to 12-hour time: 0 becomes 12 AM, 13 to 23 lose
                                // 12 and are PM, 1 to 11 stay AM, and 12 alone falls to the last
                                // branch as 12 PM. For example 15:05 shows as "3 : 05 PM", with
                                // the hour not zero-padded.
                                if (hourOfDay == 0) {
                                    timeSet = "AM";
                                    time = 12 + "";
                                } else if (hourOfDay > 12) {
                                    timeSet = "PM";
                                    time = (hourOfDay - 12) + "";
                                } else if (hourOfDay < 12) {
                                    timeSet = "AM";
                                    time = hourOfDay + "";// No need to convert 24 hour format to 12 hour
                                } else {
                                    timeSet = "PM";
                                    time = 12 + "";
                                }
                                String minutes;
                                if (minute < 10)
                                    minutes = "0" + minute;
                                else
                                    minutes = minute + "";
                                textTime.setText(time + " : " + minutes + " " + timeSet);
                            }
                        }, hour_x, minute_x, false);
                timePicker.show();
                break;

            case R.id.btnChangeDate:
                // month_x uses Calendar's zero-based months, the same range DatePickerDialog takes
                // and returns, so it goes to cal.set unchanged.
                DatePickerDialog datePicker = new DatePickerDialog(CreateAlarm.this,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                                  int dayOfMonth) {
                                year_x = year;
                                month_x = monthOfYear;
                                day_x = dayOfMonth;
                                String days;
                                if (day_x < 10)
                                    days = "0" + day_x;
                                else
                                    days = day_x + "";
                                // The day is zero-padded to two digits, so day 5 shows as "05".
                                textDate.setText(days + " " + getMonthName(monthOfYear) + ", " + year);
                            }
                        }, year_x, month_x, day_x);
                datePicker.show();
                break;
        }
    }

    void loadView() {
        // alarm_index_id is used here as a list position, not as an alarm id.
        Alarm alarm = BrowseAlarm.alarms.get(alarm_index_id);
        setSwitch(alarm.isEnabled, switchEnable);
        edtAlarmText.setText(alarm.title);
        setSwitch(alarm.isRepeating, switchRepeat);
        // The stored interval is in milliseconds, and integer division by one hour gives the hours
        // shown, so 7,200,000 gives 2.
        edtRepeatEvery.setText(alarm.interval / interval + "");
        edtRepeatFor.setText(alarm.repeatFor + "");
        // Refill request
        setCheck(alarm.refillRequest, switchRefill);

        // Recall date
        setDateTime(alarm.startTime);
        setFoodInst(alarm.instructionNumber);

        // Set visibility
        if (switchRepeat.isChecked()) {
            layRepeat.setVisibility(View.VISIBLE);
            layRefill.setVisibility(View.VISIBLE);
        }
    }

    private void requestFocus(View view) {
        // The keyboard is forced visible only if the view actually took focus, overriding the
        // always-hidden mode set in onCreate.
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    private boolean validateName() {
        // A name of only whitespace counts as empty. On success, disabling the error also clears
        // it and removes its space.
        if (edtAlarmText.getText().toString().trim().isEmpty()) {
            nameLayout.setError(getString(R.string.err_msg_med_name));
            requestFocus(edtAlarmText);
            return false;
        } else {
            nameLayout.setErrorEnabled(false);
        }
        return true;
    }


    /**
     * Rejects blank or zero input and marks the field with an error. The zero check parses the
     * text as typed, so "00" parses to 0 and is rejected.
     */
    boolean validate(EditText editText) {
        if (editText.getText().toString().trim().equals("")) {
            editText.setError(getString(R.string.invalid_msg));
            return false;
        }
        if (Integer.parseInt(editText.getText().toString()) == 0) {
            editText.setError(getString(R.string.invalid_msg));
            return false;
        }
        return true;
    }

    private void saveAlarm() {
        // Seconds are set to 0, so the timestamp falls at the start of the picked minute.
        cal.set(year_x, month_x, day_x, hour_x, minute_x, 0);
        // A past or current start time is refused only for enabled alarms. A disabled alarm may
        // keep any time because it is cancelled below, not scheduled.
        if (cal.getTimeInMillis() <= System.currentTimeMillis() && switchEnable.isChecked()) {
            // If entered start date is not after current date show the error
            errorDate.setVisibility(View.VISIBLE);
        } else {
            int alarm_id;
            if (alarm_index_id == -1) {
                // creating new alarm
                if (BrowseAlarm.alarms.size() != 0) {
                    alarm_index_id = BrowseAlarm.alarms.get(BrowseAlarm.alarms.size() - 1).getId() + 1;
                } else {
                    alarm_index_id = 1;
                }
                // Switches and the checkbox are stored as 1 or 0, and empty repeat fields become 0
                // through parseIntC.
                Alarm alarm = new Alarm(
                        alarm_index_id,
                        edtAlarmText.getText().toString(),
                        cal.getTimeInMillis(),
                        returnInt(switchRepeat),
                        parseIntC(edtRepeatFor),
                        parseIntC(edtRepeatEvery) * interval,
                        returnInt(switchRefill),
                        returnInt(switchEnable),
                        instructionNumber
                );
                BrowseAlarm.alarms.add(alarm);
                alarm_id = alarm_index_id;
            } else {
                // update alarm
                Alarm alarm = BrowseAlarm.alarms.get(alarm_index_id);
                // Edits the list's alarm object in place, so updateAlarm below writes the change
                // without re-adding it.
                alarm.title = edtAlarmText.getText().toString();
                alarm.startTime = cal.getTimeInMillis();
                alarm.isRepeating = returnInt(switchRepeat);
                alarm.repeatFor = parseIntC(edtRepeatFor);
                alarm.interval = parseIntC(edtRepeatEvery) * interval;
                alarm.refillRequest = returnInt(switchRefill);
                alarm.isEnabled = returnInt(switchEnable);
                alarm.instructionNumber = instructionNumber;
                alarm_id = alarm.getId();
            }

            // Writes the full list, including this alarm, under saved_alarms before scheduling.
            updateAlarm();

            // Schedule or cancel the alarm
            if (switchEnable.isChecked()) {
                // Uses the same timestamp and hour-based interval that were just stored, with
                // alarm_id identifying the alarm to AlarmReceiver.
                alarmReceiver.setAlarm(getApplicationContext(), cal.getTimeInMillis(), parseIntC(edtRepeatEvery) * interval, alarm_id, switchRepeat.isChecked());
            } else {
                alarmReceiver.cancelAlarm(getApplicationContext(), alarm_id);
            }
            // Remove activity
            Constants.check_alarm_save = true;
            // check_alarm_save is always raised, and a check_alarm_edit set by the caller is
            // swapped for check_alarm_updated.
            if (Constants.check_alarm_edit) {
                Constants.check_alarm_edit = false;
                Constants.check_alarm_updated = true;
            }
            this.finish();
        }
    }

    /**
     * Turns the checked state into the 1/0 form stored in Alarm fields; the overload below does
     * the same for a CheckBox.
     */
    int returnInt(SwitchCompat toggleButton) {
        if (toggleButton.isChecked()) {
            return 1;
        } else
            return 0;
    }

    int returnInt(CheckBox checkBox) {
        if (checkBox.isChecked()) {
            return 1;
        } else
            return 0;
    }

    /**
     * The reverse of returnInt: only 1 checks the switch, and any other value unchecks it.
     */
    void setSwitch(int state, SwitchCompat switchCheck) {
        if (state == 1)
            switchCheck.setChecked(true);
        else
            switchCheck.setChecked(false);
    }

    void setCheck(int state, CheckBox checkBox) {
        if (state == 1)
            checkBox.setChecked(true);
        else
            checkBox.setChecked(false);
    }

    /**
     * Empty text gives 0; any other text is parsed as it stands, so "12" gives 12.
     */
    int parseIntC(EditText editText) {
        return editText.getText().toString().equals("") ? 0 : Integer.parseInt(editText.getText().toString());
    }

    /**
     * Keeps instr as the food instruction and checks its button. Values outside 0 to 3 leave the
     * current selection untouched. The radio group's listener is not registered yet when this
     * fills the screen, so the value is kept here.
     */
    void setFoodInst(int instr){
        instructionNumber=instr;
        if(instr==0)
            optFood1.setChecked(true);
        else if(instr==1)
            optFood2.setChecked(true);
        else if(instr==2)
            optFood3.setChecked(true);
        else if(instr==3)
            optFood4.setChecked(true);
    }

    /**
     * Splits a timestamp into the picked-value fields and refreshes both labels, so the pickers
     * open at that moment.
     */
    void setDateTime(long start_time) {
        // Fill date and time fields from the given timestamp
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(start_time);
        hour_x = calendar.get(Calendar.HOUR_OF_DAY);
        minute_x = calendar.get(Calendar.MINUTE);
        year_x = calendar.get(Calendar.YEAR);
        month_x = calendar.get(Calendar.MONTH);
        day_x = calendar.get(Calendar.DAY_OF_MONTH);

        String time, timeSet = "";
        if (hour_x < 10)
            time = "0" + hour_x;
        else
            time = hour_x + "";
        // Follows the same 12-hour rule as the time picker: for example, hour 0 and minute 7 give
        // "12 : 07 AM", and hour 12 gives 12 PM.
        if (hour_x == 0) {
            time = 12 + "";
            timeSet = "AM";
        } else if (hour_x == 12) {
            time = 12 + "";
            timeSet = "PM";
        } else if (hour_x > 12) {
            timeSet = "PM";
            time = (hour_x - 12) + "";
        } else if (hour_x < 12) {
            timeSet = "AM";
            time = hour_x + "";// No need to convert 24 hour format to 12 hour
        }
        String minutes;
        if (minute_x < 10)
            minutes = "0" + minute_x;
        else
            minutes = minute_x + "";
        String days;
        if (day_x < 10)
            days = "0" + day_x;
        else
            days = day_x + "";
        textTime.setText(time + " : " + minutes + " " + timeSet);
        textDate.setText(days + " " + getMonthName(month_x) + year_x);
    }

    private void updateAlarm() {
        //updating sharedPreference
        SharedPreferences.Editor editit = SP.edit();
        // Serializes the shared list with Gson into one JSON string. commit writes synchronously,
        // so the data is stored before the activity finishes.
        gson = new GsonBuilder().create();
        asJsonArray = gson.toJsonTree(BrowseAlarm.alarms).getAsJsonArray();
        editit.putString("saved_alarms", asJsonArray.toString());
        editit.commit();
    }

    public String getMonthName(int monthNo) {
        // monthNo is zero-based, as from Calendar.MONTH.
        return DateTimeConversion.getMonthName(this, monthNo);
    }
}
