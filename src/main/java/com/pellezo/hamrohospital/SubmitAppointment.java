/*
 * Loads the free time slots of one doctor session and books the slot the user taps, together with
 * free-text patient details. onCreate reads the session from intent extras and Constants. Building
 * the options menu fires refresh, so startRefresh and GetTimeSlot fetch the slots, and
 * loadListView fills the list and clears any choice. The submit button's onClick checks that a
 * slot is chosen and details are given before submit runs SubmitAppointmentOperation, which posts
 * the booking form and on success returns to MainActivity. Both tasks share the response, error
 * and progressDialog fields, and both route failures to showRetryDialog with the action to repeat.
 */
package com.pellezo.hamrohospital;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pellezo.hamrohospital.activity.Constants;
import com.pellezo.hamrohospital.adapter.TimeSlotAdapter;
import com.pellezo.hamrohospital.model.Time;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Books one time slot of a doctor's session. DrTimeTableAdapter opens it with the day, date,
 * starttime and endtime extras; the hospital, doctor and specialization come from Constants. The
 * server splits the session into slots and leaves out the booked ones.
 */
public class SubmitAppointment extends AppCompatActivity implements View.OnClickListener {
    private RelativeLayout mainLayout;
    /**
     * selectedSlot shows the chosen slot's range or the choose-slot prompt; noSlot appears only
     * when the server returns no free slots.
     */
    private TextView hospName, docName, docSpec, date, session, selectedSlot, noSlot;
    private ListView slotList;
    private TextInputLayout inputDetails;
    private EditText patientDetails;
    private Button btnSubmit;
    /**
     * The slots in list order; positions from the list view index straight into it, since
     * loadListView builds the adapter from this same list.
     */
    private ArrayList<Time> slots = new ArrayList<>();
    private TimeSlotAdapter timeSlotAdapter;
    /**
     * -1 until a slot is tapped.
     */
    private int slotPosition = -1;
    /**
     * Session identity from the intent extras; dateText, startTime and endTime also go into the
     * slot query, and day and dateText into the booking.
     */
    private String day, dateText, startTime, endTime;
    private SharedPreferences SP;
    /**
     * Booking form fields, cleared and rebuilt in each SubmitAppointmentOperation.onPreExecute so
     * a retry does not send duplicates.
     */
    private List<NameValuePair> params = new ArrayList<>();
    /**
     * Shared by both tasks; each task resets error before it runs, so a failure from one cannot
     * leak into the next.
     */
    private String response, error;
    /**
     * One dialog serves both tasks; each task sets its own message before showing it.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.submit_appointment);
        getSupportActionBar().setTitle(R.string.title_dayTime);
        // Keeps the keyboard hidden when the screen opens, although the details field is editable.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        SP = getSharedPreferences(Constants.myFile, Context.MODE_PRIVATE);

        // getExtras() is used without a null check, so the caller must pass day, date, starttime
        // and endtime or these calls throw.
        day = getIntent().getExtras().getString("day");
        dateText = getIntent().getExtras().getString("date");
        startTime = getIntent().getExtras().getString("starttime");
        endTime = getIntent().getExtras().getString("endtime");

        mainLayout = (RelativeLayout) findViewById(R.id.main_layout);
        hospName = (TextView) findViewById(R.id.hosp_name);
        docName = (TextView) findViewById(R.id.doctor_name);
        docSpec = (TextView) findViewById(R.id.doctor_spec);
        date = (TextView) findViewById(R.id.date);
        session = (TextView) findViewById(R.id.session);
        selectedSlot = (TextView) findViewById(R.id.selected_slot);
        noSlot = (TextView) findViewById(R.id.no_detail);
        slotList = (ListView) findViewById(R.id.slot_list);
        inputDetails = (TextInputLayout) findViewById(R.id.input_details);
        patientDetails = (EditText) findViewById(R.id.patient_details);
        btnSubmit = (Button) findViewById(R.id.btn_submit);

        hospName.setText(Constants.hospital_name);
        docName.setText(Constants.doctor_name);
        docSpec.setText(Constants.doctor_spec);
        date.setText(day + ", " + dateText);
        session.setText(startTime + " - " + endTime);

        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);

        // A tapped slot is the one that will be booked.
        slotList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only stores the index; nothing is sent until the submit button passes its
                // checks.
                slotPosition = position;
                selectedSlot.setText(slots.get(position).getStartTime() + " - " + slots.get(position).getEndTime());
            }
        });

        btnSubmit.setOnClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_home_refresh, menu);
        // Building the menu loads the free slots, as if refresh had been pressed.
        onOptionsItemSelected(menu.findItem(R.id.action_refresh));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_refresh) {
            // Refresh reloads the slots; home opens MainActivity as a new task with the old task
            // cleared; the up arrow only finishes this screen.
            startRefresh();
        } else if (id == R.id.action_home) {
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } else if (id == android.R.id.home) {
            finish();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void startRefresh() {
        String hospital = "", sessionDate = "", start = "", end = "";
        // Each value is percent-encoded as UTF-8 so spaces, colons and ampersands in dates or
        // times cannot split the query; if encoding threw, the empty defaults would be sent.
        try {
            hospital = URLEncoder.encode(Constants.hospital_name, "utf-8");
            sessionDate = URLEncoder.encode(dateText, "utf-8");
            start = URLEncoder.encode(startTime, "utf-8");
            end = URLEncoder.encode(endTime, "utf-8");
        } catch (UnsupportedEncodingException e) {
        }
        // Constants.time_slot is followed directly by the doctor id, so that constant supplies
        // everything before the id's value.
        new GetTimeSlot().execute(Constants.time_slot + Constants.doctor_id + "&hospital_name=" + hospital
                + "&date=" + sessionDate + "&start_time=" + start + "&end_time=" + end + "&" + Constants.security_code);
    }

    /**
     * The reply is an array of the free slots, each {"start_time", "end_time"}. A new list clears
     * the chosen slot.
     */
    private void loadListView(String response) {
        try {
            JSONArray jsonArray = new JSONArray(response);
            // An empty array shows noSlot but the list is still rebuilt, so stale slots from an
            // earlier load disappear.
            if (jsonArray.length() == 0) {
                noSlot.setVisibility(View.VISIBLE);
            } else {
                noSlot.setVisibility(View.GONE);
            }
            slots.clear();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                // A missing "start_time" or "end_time" key throws JSONException, swallowed below,
                // which leaves the old adapter and choice in place.
                slots.add(new Time(jsonObject.getString("start_time"), jsonObject.getString("end_time")));
            }
            // Positions refer to the old list, so a kept index could book a different slot, or
            // fall outside a shorter new list, once the list is rebuilt.
            slotPosition = -1;
            selectedSlot.setText(R.string.submit_choose_slot);
            timeSlotAdapter = new TimeSlotAdapter(SubmitAppointment.this, slots);
            slotList.setAdapter(timeSlotAdapter);
        } catch (JSONException e) {
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_submit:
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the keyboard first so that the snackbar or field error is not covered.
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                // Checks run in order: with no slot chosen, a snackbar appears; blank or
                // whitespace-only details set the field error and take focus; only when both pass
                // is the error cleared and the booking sent.
                if (slotPosition == -1) {
                    showSnackbar(getString(R.string.submit_err_slot));
                } else if (patientDetails.getText().toString().trim().isEmpty()) {
                    inputDetails.setError(getString(R.string.submit_err_details));
                    // requestFocus returns true only if focus actually moved, and only then is the
                    // keyboard forced visible.
                    if (patientDetails.requestFocus()) {
                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    }
                } else {
                    inputDetails.setErrorEnabled(false);
                    submit();
                }
                break;
        }
    }

    private void showSnackbar(String message) {
        // Anchored on mainLayout; the text colour is changed by finding the snackbar's own text
        // view through the support library's snackbar_text id.
        Snackbar snackbar = Snackbar.make(mainLayout, message, Snackbar.LENGTH_LONG);
        TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.YELLOW);
        snackbar.show();
    }

    /**
     * Shows the retry dialog; try again runs the given action once more.
     */
    private void showRetryDialog(final Runnable retry) {
        // Builds a title-less dialog from no_internet_dialog; both buttons close it, and only try
        // again runs retry first.
        final Dialog dialog = new Dialog(SubmitAppointment.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.no_internet_dialog);

        TextView cancel = (TextView) dialog.findViewById(R.id.btn_cancel);
        TextView tryAgain = (TextView) dialog.findViewById(R.id.btn_try_again);

        tryAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retry.run();
                dialog.dismiss();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    private void submit() {
        // The booking form is assembled in the task's onPreExecute, on the UI thread, where views
        // and slots can be read.
        new SubmitAppointmentOperation().execute(Constants.submit_appointment);
    }

    private class GetTimeSlot extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
            error = null;
            // Set on every run because SubmitAppointmentOperation switches the shared dialog to
            // the processing message.
            progressDialog.setMessage(getResources().getString(R.string.loading_data));
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(String... urls) {
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(urls[0]);
            try {
                ResponseHandler<String> responseHandler = new BasicResponseHandler();
                response = httpclient.execute(httppost, responseHandler);
            } catch (ClientProtocolException e) {
                error = e.toString();
            } catch (IOException e) {
                error = e.toString();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            progressDialog.dismiss();
            if (error == null) {
                // The new list also resets slotPosition, so a refresh always requires a fresh
                // choice.
                loadListView(response);
            } else {
                // On failure the retry repeats the same slot query built from the current
                // Constants and session values.
                showRetryDialog(new Runnable() {
                    @Override
                    public void run() {
                        startRefresh();
                    }
                });
            }
        }
    }

    private class SubmitAppointmentOperation extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage(getResources().getString(R.string.processing_data));
            progressDialog.show();
            error = null;
            // Cleared so that a reply left over from the slot query cannot be parsed as the
            // booking result.
            response = "";
            params.clear();
            // user_id falls back to 0 when none is stored; numeric ids are sent as text by
            // concatenating with an empty string.
            params.add(new BasicNameValuePair("user_id", SP.getInt("user_id", 0) + ""));
            params.add(new BasicNameValuePair("hospital_id", Constants.hospital_id + ""));
            params.add(new BasicNameValuePair("hospital_name", Constants.hospital_name));
            params.add(new BasicNameValuePair("doctor_id", Constants.doctor_id + ""));
            params.add(new BasicNameValuePair("doctor_name", Constants.doctor_name));
            params.add(new BasicNameValuePair("specialization", Constants.doctor_spec));
            params.add(new BasicNameValuePair("day", day));
            params.add(new BasicNameValuePair("date", dateText));
            // slotPosition is at least 0 here because onClick calls submit only after the -1
            // check; a retry from the dialog reads the current choice again.
            params.add(new BasicNameValuePair("start_time", slots.get(slotPosition).getStartTime()));
            params.add(new BasicNameValuePair("end_time", slots.get(slotPosition).getEndTime()));
            params.add(new BasicNameValuePair("details", patientDetails.getText().toString()));
        }

        @Override
        protected Void doInBackground(String... urls) {
            try {
                // Whatever postForm returns is taken as the reply body; any exception is turned
                // into the error text that leads to the retry dialog.
                response = ChangePassword.postForm(urls[0], params);
            } catch (Exception e) {
                error = e.toString();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            progressDialog.dismiss();
            if (error == null) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // A reply without "status" makes getString throw and falls into the catch
                    // below.
                    if (jsonObject.getString("status").equals("success")) {
                        // The home screen shows status_info once, and My appointments reloads its
                        // list from the server on its next opening.
                        Constants.status_info = jsonObject.getString("message");
                        Constants.check_appointment_submit = true;
                        SharedPreferences.Editor editit = SP.edit();
                        editit.putBoolean("new_appointment", true);
                        editit.commit();
                        // MainActivity opens as a new task with the old task cleared, so back
                        // cannot return to this form; finish also ends this instance.
                        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();
                    } else {
                        // A refusal, such as a slot booked meanwhile: the server's message, or
                        // the status itself when it sends none.
                        showSnackbar(jsonObject.optString("message", jsonObject.getString("status")));
                    }
                } catch (JSONException e) {
                    // Reached when the reply is not a JSON object or lacks "status"; the
                    // connect_timeout text is shown instead of a server message.
                    showSnackbar(getString(R.string.connect_timeout));
                }
            } else {
                // Network failure offers a retry, which runs submit again and so rebuilds the form
                // from the current slot and details.
                showRetryDialog(new Runnable() {
                    @Override
                    public void run() {
                        submit();
                    }
                });
            }
        }
    }
}
