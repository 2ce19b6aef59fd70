/*
 * Shows one doctor's weekly timetable at one hospital. The header is filled from static values in
 * Constants. Creating the options menu runs the first fetch, and the refresh item runs later ones.
 * GetDoctorTime posts the request on a worker thread and hands its result to the UI thread through
 * the response and error fields. A parsed reply becomes a list of DayTime entries for
 * DrTimeTableAdapter. Any failure sets check_timetable and closes the screen, and DocHospital's
 * onResume turns that flag into a short notice.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bartoszlipinski.recyclerviewheader2.RecyclerViewHeader;
import com.pellezo.hamrohospital.adapter.DrTimeTableAdapter;
import com.pellezo.hamrohospital.model.DayTime;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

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

import static com.pellezo.hamrohospital.activity.Constants.check_timetable;
import static com.pellezo.hamrohospital.activity.Constants.doctor_gender;
import static com.pellezo.hamrohospital.activity.Constants.doctor_id;
import static com.pellezo.hamrohospital.activity.Constants.doctor_image;
import static com.pellezo.hamrohospital.activity.Constants.doctor_info;
import static com.pellezo.hamrohospital.activity.Constants.doctor_name;
import static com.pellezo.hamrohospital.activity.Constants.doctor_spec;
import static com.pellezo.hamrohospital.activity.Constants.doctor_timetable;
import static com.pellezo.hamrohospital.activity.Constants.hospital_image;
import static com.pellezo.hamrohospital.activity.Constants.hospital_name;
import static com.pellezo.hamrohospital.activity.Constants.security_code;

public class DocTimeTable extends AppCompatActivity {

    private RecyclerView timeList;
    private RecyclerViewHeader listHeader;
    private ProgressDialog progressDialog;
    /**
     * These fields work as in DocHospital. error is null only after a successful request and
     * parse, and response holds the last body received.
     */
    private String error, response;
    private JSONObject jsonObject;
    private JSONArray jsonArray;
    /**
     * Cleared before each refill, so repeated refreshes do not duplicate days.
     */
    private ArrayList<DayTime> daytime = new ArrayList<>();
    private DrTimeTableAdapter drTimeTableAdapter;
    private LinearLayoutManager linearLayoutManager;

    private ImageView hospImage;
    private TextView hosName, docName, docGender, docSpec, docDetail, docClinic;
    private CircleImageView docImage;

    /**
     * Static, so the field always holds the layout of the most recently created instance of this
     * screen.
     */
    public static LinearLayout mainLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.doctor_time_table);

        getSupportActionBar().setTitle(R.string.title_dayTime);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        mainLayout = (LinearLayout) findViewById(R.id.main_layout);
        timeList = (RecyclerView) findViewById(R.id.doctor_time_list);
        listHeader = (RecyclerViewHeader) findViewById(R.id.list_header);
        hospImage = (ImageView) findViewById(R.id.hosp_image);
        hosName = (TextView) findViewById(R.id.hosp_name);
        docName = (TextView) findViewById(R.id.doctor_name);
        docGender = (TextView) findViewById(R.id.doctor_gender);
        docSpec = (TextView) findViewById(R.id.doctor_spec);
        docDetail = (TextView) findViewById(R.id.doctor_detail);
        docClinic = (TextView) findViewById(R.id.doctor_clinic);
        docImage = (CircleImageView) findViewById(R.id.doc_profile);

        // The layout manager is built with the application context rather than the activity.
        linearLayoutManager = new LinearLayoutManager(getApplicationContext());
        timeList.setLayoutManager(linearLayoutManager);
        listHeader.attachTo(timeList);

        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getResources().getString(R.string.loading_data));

        // The hospital image loads in the background and shows default_image on failure. The
        // doctor's image is loaded only after a successful fetch.
        Picasso.with(getApplicationContext())
                .load(hospital_image)
                .error(R.drawable.default_image)
                .into(hospImage);

        // hospital_name must be set before this screen starts, because toUpperCase on a null value
        // throws in onCreate.
        hosName.setText(hospital_name.toUpperCase());
        docName.setText(doctor_name);
        docGender.setText("(" + doctor_gender + ")");
        docName.setText(doctor_name);
        docSpec.setText(doctor_spec);
        docDetail.setText(doctor_info);
    }

    @Override
        public boolean onCreateOptionsMenu(Menu menu) {
            getMenuInflater().inflate(R.menu.menu_home_refresh, menu);
            // Load the timetable right away, as if refresh had been pressed
            onOptionsItemSelected(menu.findItem(R.id.action_refresh));
            return true;
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {

            int id = item.getItemId();

            // Handled items return true below, and anything else goes to the superclass.
            if (id == R.id.action_refresh) {
                restartUrl();
            }

            else if (id == R.id.action_home) {
                Intent goHome = new Intent(getApplicationContext(), MainActivity.class);
                // Clears the task so the main screen is left as the only screen.
                goHome.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(goHome);
            }

            else if (id == android.R.id.home) {
                finish();
            }

            else {
                return super.onOptionsItemSelected(item);
            }

            return true;
        }

        private void restartUrl(){
            // UTF-8 is always available in Java, so in practice both names are encoded and the
            // empty defaults are only what the catch would leave.
            String hospitalName = "", doctorName = "";
            try {
                hospitalName = URLEncoder.encode(hospital_name, "utf-8");
                doctorName = URLEncoder.encode(doctor_name, "utf-8");
            }catch (UnsupportedEncodingException e){}

            GetDoctorTime getDoctorTime = new GetDoctorTime();
            // The URL combines the doctor_timetable base, the encoded doctor name, the encoded
            // hospital name, doctor_id and the security code. For example, hospital "City Care" is
            // sent as "hospital_name=City+Care". Unlike DocHospital, doctor_id is read again on
            // every refresh.
            getDoctorTime.execute(doctor_timetable+doctorName+"&hospital_name="+hospitalName+"&docId="+doctor_id+"&"+security_code);
        }

    private class GetDoctorTime extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
            // Clearing error first stops a previous failure from closing the screen after a good
            // fetch.
            error = null;
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(String... params) {
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(params[0]);
            try {
                ResponseHandler<String> responseHandler = new BasicResponseHandler();
                // Non-2xx replies make BasicResponseHandler throw a ClientProtocolException, so
                // they take the same path as network failures.
                response = httpclient.execute(httppost, responseHandler);
            } catch (ClientProtocolException e) {
                error = e.toString();
            } catch (IOException e) {
                error = e.toString();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Skips all work if the activity was destroyed during the request.
            if (isDestroyed()){ return; }
            progressDialog.dismiss();

            if (error == null){
                try {
                    jsonObject = new JSONObject(response);

                    Picasso.with(getApplicationContext())
                            .load(doctor_image)
                            .error(R.drawable.doc_default)
                            .into(docImage);

                    // The daytime value is read as text and parsed again as a JSON array, so a
                    // missing key or a value that is not an array sends control to the catch.
                    jsonArray = new JSONArray(jsonObject.getString("daytime"));
                    daytime.clear();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        jsonObject = jsonArray.getJSONObject(i);
                        // Every key is required. One entry missing any key throws, the adapter
                        // below is skipped, and the failure closes the screen as below.
                        daytime.add(new DayTime(
                                jsonObject.getString("day"),
                                jsonObject.getString("starttime"),
                                jsonObject.getString("endtime"),
                                jsonObject.getString("starttime1"),
                                jsonObject.getString("endtime1"),
                                jsonObject.getString("limitedtime"),
                                jsonObject.getString("date"),
                                jsonObject.getString("available_slots"))
                        );
                    }
                    // A new adapter is built over the refilled list on every successful fetch.
                    drTimeTableAdapter = new DrTimeTableAdapter(getApplicationContext(), daytime, "doctor_appoint");
                    timeList.setAdapter(drTimeTableAdapter);

                } catch (JSONException e) {
                    // Recording the message here lets the block below handle a parse failure the
                    // same way as a network failure.
                    error = e.getMessage();
                }
            }

            if (error != null) {
                // Let the previous screen show the no-connection notice
                check_timetable= true;
                // Any failed fetch or unreadable reply closes this screen, even a refresh after
                // data has loaded. No cached copy is kept here.
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissing the dialog here stops it from outliving the activity when the screen is
        // closed, including the close done by finish on a failed fetch.
        progressDialog.dismiss();
        super.onDestroy();
    }
}
