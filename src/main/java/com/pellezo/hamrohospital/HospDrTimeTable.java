/*
 * Shows one doctor's timetable at one hospital. The hospital image, hospital name and doctor name
 * come from static Constants values when the screen is created. Building the options menu selects
 * the refresh item, and that starts the first request. GetDoctorTime posts the request off the UI
 * thread and keeps the reply or the failure in the activity's fields. On the UI thread it fills
 * the doctor details and the DayTime rows, or it sets Constants.check_doctorDetails and closes the
 * screen.
 */
package com.pellezo.hamrohospital;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bartoszlipinski.recyclerviewheader2.RecyclerViewHeader;
import com.pellezo.hamrohospital.activity.Constants;
import com.pellezo.hamrohospital.adapter.DrTimeTableAdapter;
import com.pellezo.hamrohospital.model.DayTime;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HospDrTimeTable extends AppCompatActivity {

    /**
     * Assigned in onCreate and public static, so it can be reached without an instance and holds
     * the layout of the most recently created screen.
     */
    public static RelativeLayout mainLayout;

    private RecyclerView timeList;
    private RecyclerViewHeader listHeader;
    private LinearLayoutManager linearLayoutManager;
    /**
     * The same list is reused for every load and cleared before each parse, so a refresh replaces
     * rows instead of appending to them.
     */
    private ArrayList<DayTime> daytime = new ArrayList<>();
    private DrTimeTableAdapter hospDrTimeAdapter;
    private ProgressDialog progressDialog;

    /**
     * The background task writes response and error, and onPostExecute reads them after the work
     * finishes; error == null marks success.
     */
    private String response;
    private String error;
    private JSONObject jsonObject;
    private JSONArray jsonArray;

    private ImageView hospitalImage, docImage;
    private TextView hosName, drName, spec,
            detail, gender, clinic;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hosp_doc_timetable);
        getSupportActionBar().setTitle(R.string.title_doctor_detail);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        mainLayout = (RelativeLayout) findViewById(R.id.main_layout);

        timeList = (RecyclerView) findViewById(R.id.time_list);
        listHeader = (RecyclerViewHeader) findViewById(R.id.list_header);

        hospitalImage = (ImageView) findViewById(R.id.hosp_image);
        hosName = (TextView) findViewById(R.id.hosp_name);
        drName = (TextView) findViewById(R.id.dr_name);
        spec = (TextView) findViewById(R.id.dr_spec);
        detail = (TextView) findViewById(R.id.dr_detail);
        gender = (TextView) findViewById(R.id.dr_gender);
        clinic = (TextView) findViewById(R.id.dr_clinic);
        docImage = (ImageView) findViewById(R.id.doc_profile);

        linearLayoutManager = new LinearLayoutManager(getApplicationContext());
        timeList.setLayoutManager(linearLayoutManager);
        // Attaches the header to the list so the hospital and doctor details scroll above the
        // timetable rows.
        listHeader.attachTo(timeList);

        progressDialog = new ProgressDialog(this);
        // The dialog cannot be dismissed by the user and closes only in onPostExecute, which
        // blocks input while a request runs.
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getResources().getString(R.string.loading_data));

        // Picasso loads the image asynchronously and shows default_image if the load fails.
        Picasso.with(getApplicationContext())
                .load(Constants.hospital_image)
                .error(R.drawable.default_image)
                .into(hospitalImage);

        hosName.setText(Constants.hospital_name.toUpperCase());
        drName.setText(Constants.doctor_name);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_home_refresh, menu);
        MenuItem refresh = menu.findItem(R.id.action_refresh);
        // Passing the refresh item to onOptionsItemSelected starts the load whenever the menu is
        // created, not only when the user taps refresh.
        onOptionsItemSelected(refresh);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if(id == R.id.action_refresh)
            restartUrl();

        else if(id == R.id.action_home){
            Intent intent = new Intent(getApplicationContext(),MainActivity.class);
            // NEW_TASK with CLEAR_TASK removes every screen in the task and makes MainActivity the
            // only one left.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }

        else if (id == android.R.id.home) {
            // android.R.id.home is the action bar's up arrow, which here simply closes this
            // screen.
            this.finish();
        }

        else
            return super.onOptionsItemSelected(item);

        // Handled items return true. Any other item returns the result of the superclass call
        // above.
        return true;
    }

    /**
     * Encodes the names for use in a URL. For example, "A & B" becomes "A+%26+B", so the space and
     * "&" cannot split the query. Both names stay empty only if UTF-8 were unsupported, and every
     * Java platform must support UTF-8.
     */
    private void restartUrl() {

        String name = "";
        String hospital = "";
        try {
            hospital = URLEncoder.encode(Constants.hospital_name, "utf-8");
            name = URLEncoder.encode(Constants.doctor_name, "utf-8");

        } catch (UnsupportedEncodingException e) {
        }
        // The encoded doctor name is appended directly to doctor_timetable. The hospital, the
        // doctor id and security_code follow as query parameters, with security_code added as raw
        // text after "&".
        new GetDoctorTime().execute(Constants.doctor_timetable + name + "&hospital_name=" + hospital
                + "&docId=" + Constants.doctor_id + "&" + Constants.security_code);
    }

    private class GetDoctorTime extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
            // Clears any error from an earlier run so that this result is judged on its own.
            error = null;
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(String... params) {
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(params[0]);
            try {
                ResponseHandler<String> responseHandler = new BasicResponseHandler();
                // BasicResponseHandler returns the body only for statuses below 300. For other
                // statuses it throws HttpResponseException, a ClientProtocolException, so error is
                // set.
                response = httpclient.execute(httppost, responseHandler);

            } catch (ClientProtocolException e) {
                error = e.toString();
            } catch (IOException e) {
                error = e.toString();
            }
            // Nothing is returned; the result reaches onPostExecute through the response and error
            // fields.
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Dismissed before the result is checked so the dialog closes on success and on
            // failure.
            progressDialog.dismiss();

            if(error == null){
                try {
                    // The reply must be a JSON object with gender, drinfo, clinic and daytime. A
                    // missing key throws, the rest of this block is skipped, and the failure closes
                    // the screen as below.
                    jsonObject = new JSONObject(response);

                    // The specialization comes from Constants, not from the reply.
                    spec.setText(Constants.specialization);
                    gender.setText("(" + jsonObject.getString("gender") + ")");
                    detail.setText(jsonObject.getString("drinfo"));
                    clinic.setText(jsonObject.getString("clinic"));

                    Constants.doctor_spec = spec.getText().toString();

                    // The doctor image path joins a fixed base with Constants.doctor_image, and
                    // doc_default is shown if that load fails.
                    Picasso.with(getApplicationContext())
                            .load("http://www.clinic-portal.example/media/images/" + Constants.doctor_image)
                            .error(R.drawable.doc_default)
                            .into(docImage);

                    // daytime is read as text and parsed again, so the server may send it as a
                    // JSON-encoded string.
                    jsonArray = new JSONArray(jsonObject.getString("daytime"));

                    daytime.clear();

                    for (int i = 0; i < jsonArray.length(); i++){
                        // Reuses the jsonObject field for each entry, which overwrites the parsed
                        // top-level reply.
                        jsonObject = jsonArray.getJSONObject(i);
                        // Every entry needs all eight keys. One missing key aborts the loop before
                        // the adapter is replaced.
                        daytime.add(new DayTime(jsonObject.getString("day"),
                                jsonObject.getString("starttime"),
                                jsonObject.getString("endtime"),
                                jsonObject.getString("starttime1"),
                                jsonObject.getString("endtime1"),
                                jsonObject.getString("limitedtime"),
                                jsonObject.getString("date"),
                                jsonObject.getString("available_slots")));
                    }

                    // A new adapter is built over the refilled list on each successful load.
                    hospDrTimeAdapter = new DrTimeTableAdapter(getApplicationContext(), daytime, "hospital_appoint");
                    timeList.setAdapter(hospDrTimeAdapter);

                } catch (JSONException e) {
                    // Keeping the message makes the block below close the screen.
                    error = e.getMessage();
                }
            }

            if(error != null){
                // On a network failure or an unreadable reply nothing is shown here. The flag is
                // set and the screen closes.
                Constants.check_doctorDetails =true;
                HospDrTimeTable.this.finish();
            }
        }
    }
}
