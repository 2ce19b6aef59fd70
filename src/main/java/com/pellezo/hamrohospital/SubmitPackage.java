/*
 * Collects name, phone and details for a health package booking and posts them with the hospital,
 * package, day and date. onClick runs validate on the three fields in order, and only when all
 * three are non-blank does it call submit, which runs SubmitPackageOperation. Its onPreExecute
 * builds the form from the views and Constants, and doInBackground posts it through
 * ChangePassword.postForm. onPostExecute then either returns to MainActivity, shows the server's
 * refusal in a snackbar, or offers a retry dialog on network failure. The response and error
 * fields carry the outcome from the background step to onPostExecute.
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
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pellezo.hamrohospital.activity.Constants;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Books a health package on the day and date passed as extras. PackageDayTimeAdapter has put the
 * hospital's address in Constants.doctor_name and the package in Constants.doctor_spec. On
 * "success" the home screen shows the server's message once.
 */
public class SubmitPackage extends AppCompatActivity implements View.OnClickListener {
    private RelativeLayout mainLayout;
    private TextView hospName, hospAddress, packageName, date;
    private TextInputLayout inputName, inputPhone, inputDetails;
    private EditText patientName, patientPhone, patientDetails;
    private Button btnSubmit;
    /**
     * Taken from the intent extras and sent back unchanged in the booking form.
     */
    private String day, dateText;
    private SharedPreferences SP;
    /**
     * Booking form fields, cleared and rebuilt on each run so a retry sends one copy of each.
     */
    private List<NameValuePair> params = new ArrayList<>();
    /**
     * Written in doInBackground and read in onPostExecute; a null error marks success.
     */
    private String response, error;
    /**
     * Its message is set once in onCreate, since this screen runs only one kind of request.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.submit_package);
        getSupportActionBar().setTitle(R.string.title_health_package);
        // Keeps the keyboard hidden when the screen opens, until a field is tapped or validation
        // focuses one.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        SP = getSharedPreferences(Constants.myFile, Context.MODE_PRIVATE);

        // getExtras() is used without a null check, so the caller must pass both "day" and "date".
        day = getIntent().getExtras().getString("day");
        dateText = getIntent().getExtras().getString("date");

        mainLayout = (RelativeLayout) findViewById(R.id.main_layout);
        hospName = (TextView) findViewById(R.id.hosp_name);
        hospAddress = (TextView) findViewById(R.id.hosp_address);
        packageName = (TextView) findViewById(R.id.package_name);
        date = (TextView) findViewById(R.id.date);
        inputName = (TextInputLayout) findViewById(R.id.input_name);
        inputPhone = (TextInputLayout) findViewById(R.id.input_phone);
        inputDetails = (TextInputLayout) findViewById(R.id.input_details);
        patientName = (EditText) findViewById(R.id.patient_name);
        patientPhone = (EditText) findViewById(R.id.patient_phone);
        patientDetails = (EditText) findViewById(R.id.patient_details);
        btnSubmit = (Button) findViewById(R.id.btn_submit);

        hospName.setText(Constants.hospital_name);
        hospAddress.setText(Constants.doctor_name);
        packageName.setText(Constants.doctor_spec);
        // Shown as date first, then day, separated by a comma.
        date.setText(dateText + ", " + day);

        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getResources().getString(R.string.processing_data));

        btnSubmit.setOnClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Building this menu starts no request; onOptionsItemSelected handles only the up arrow
        // and passes the rest to the superclass.
        getMenuInflater().inflate(R.menu.menu_no_item, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_submit:
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                // && stops at the first empty field, so only that field shows its error.
                if (validate(patientName, inputName, R.string.submit_err_name)
                        && validate(patientPhone, inputPhone, R.string.submit_err_phone)
                        && validate(patientDetails, inputDetails, R.string.submit_err_details)) {
                    submit();
                }
                break;
        }
    }

    /**
     * Returns true for text that is non-blank after trimming and clears any earlier error on that
     * field; for blank text it shows message and moves focus there, e.g. a phone of three spaces
     * fails.
     */
    private boolean validate(EditText editText, TextInputLayout inputLayout, int message) {
        if (editText.getText().toString().trim().isEmpty()) {
            inputLayout.setError(getString(message));
            requestFocus(editText);
            return false;
        }
        // Disabling error display removes both the message and the space reserved for it under the
        // field.
        inputLayout.setErrorEnabled(false);
        return true;
    }

    private void requestFocus(View view) {
        // The keyboard is forced visible only when focus actually moved to the field.
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    private void submit() {
        new SubmitPackageOperation().execute(Constants.submit_package);
    }

    private class SubmitPackageOperation extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
            // The dialog is shown before the form is built; both steps run on the UI thread before
            // the background post starts.
            progressDialog.show();
            error = null;
            // Reset so that a failed run cannot leave an old reply behind.
            response = "";
            params.clear();
            // user_id falls back to 0 when none is stored; it is sent as text.
            params.add(new BasicNameValuePair("user_id", SP.getInt("user_id", 0) + ""));
            params.add(new BasicNameValuePair("hospital_name", Constants.hospital_name));
            // The package name comes from Constants.doctor_spec, the same value shown in
            // packageName.
            params.add(new BasicNameValuePair("package", Constants.doctor_spec));
            params.add(new BasicNameValuePair("day", day));
            params.add(new BasicNameValuePair("date", dateText));
            // Field text is sent untrimmed; validation only checked that the trimmed text is
            // non-empty.
            params.add(new BasicNameValuePair("name", patientName.getText().toString()));
            params.add(new BasicNameValuePair("phone", patientPhone.getText().toString()));
            params.add(new BasicNameValuePair("details", patientDetails.getText().toString()));
        }

        @Override
        protected Void doInBackground(String... urls) {
            try {
                // Whatever postForm returns is taken as the reply body; any exception becomes the
                // error text that leads to the retry dialog.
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
                        // The home screen shows status_info once and clears the flag.
                        Constants.status_info = jsonObject.getString("message");
                        Constants.check_appointment_submit = true;
                        // MainActivity opens as a new task with the old task cleared, so back
                        // cannot return to this form.
                        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();
                    } else {
                        // The server's message is shown, or the status itself when it sends none.
                        Snackbar snackbar = Snackbar.make(mainLayout, jsonObject.optString("message", jsonObject.getString("status")), Snackbar.LENGTH_LONG);
                        TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                        textView.setTextColor(Color.YELLOW);
                        snackbar.show();
                    }
                } catch (JSONException e) {
                    // Reached when the reply is not a JSON object or lacks "status".
                    Snackbar snackbar = Snackbar.make(mainLayout, R.string.connect_timeout, Snackbar.LENGTH_LONG);
                    TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                    textView.setTextColor(Color.YELLOW);
                    snackbar.show();
                }
            } else {
                //display internet problem
                final Dialog dialog = new Dialog(SubmitPackage.this);
                dialog.setContentView(R.layout.no_internet_dialog);

                TextView cancel = (TextView) dialog.findViewById(R.id.btn_cancel);
                TextView tryAgain = (TextView) dialog.findViewById(R.id.btn_try_again);

                tryAgain.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Try again starts a new task whose onPreExecute rebuilds the form from
                        // the fields' current contents.
                        submit();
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
        }
    }
}
