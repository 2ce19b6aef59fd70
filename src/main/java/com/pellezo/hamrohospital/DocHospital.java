/*
 * Shows a doctor's profile and the hospitals where that doctor works, and keeps a stored copy of
 * the list for offline use. The header text comes from static values in Constants, read when the
 * screen is created. Creating the options menu starts the first fetch, and the refresh item starts
 * later ones. GetDoctors posts the request on a worker thread and leaves its result in the shared
 * response and error fields. Its completion step renders the reply with loadListView, stores it
 * under the doctor's name, and falls back to the stored copy when the fetch or the parse fails.
 * onResume shows a short notice when the timetable screen has set check_timetable.
 */
package com.pellezo.hamrohospital;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bartoszlipinski.recyclerviewheader2.RecyclerViewHeader;
import com.pellezo.hamrohospital.adapter.DoctorHospAdapter;
import com.pellezo.hamrohospital.model.Hospital;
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
import static com.pellezo.hamrohospital.activity.Constants.doctor_details;
import static com.pellezo.hamrohospital.activity.Constants.doctor_gender;
import static com.pellezo.hamrohospital.activity.Constants.doctor_id;
import static com.pellezo.hamrohospital.activity.Constants.doctor_image;
import static com.pellezo.hamrohospital.activity.Constants.doctor_info;
import static com.pellezo.hamrohospital.activity.Constants.doctor_name;
import static com.pellezo.hamrohospital.activity.Constants.doctor_spec;
import static com.pellezo.hamrohospital.activity.Constants.myFile;
import static com.pellezo.hamrohospital.activity.Constants.security_code;

public class DocHospital extends AppCompatActivity {
    private RecyclerView docHospitalList;

    private ProgressDialog progressDialog;
    /**
     * error is null after a successful fetch and parse. GetDoctors sets it on a failed request and
     * loadListView sets it on a parse failure. response holds the last body the request returned.
     */
    private String error, response, hospitalsJson;
    private JSONObject jsonObject;
    private JSONArray jsonArray;
    /**
     * Cleared and refilled on each load, so a refresh replaces the rows instead of adding to them.
     */
    private ArrayList<Hospital> hospitals = new ArrayList<>();
    private DoctorHospAdapter hospitalAdapter;
    private LinearLayoutManager linearLayoutManager;
    private SharedPreferences SP;
    private int idhospdoc;

    private RecyclerViewHeader listHeader;
    private RelativeLayout mainLayout;
    private TextView noDetail, drName, drNameAt, spec, detail, gender, clinic;
    private CircleImageView docImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.doc_hospital);

        getSupportActionBar().setTitle(R.string.title_doctor_detail);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        SP = getSharedPreferences(myFile, MODE_PRIVATE);

        docHospitalList = (RecyclerView) findViewById(R.id.hosp_time_list);
        listHeader = (RecyclerViewHeader) findViewById(R.id.list_header);
        mainLayout = (RelativeLayout) findViewById(R.id.main_layout);
        noDetail = (TextView) findViewById(R.id.no_detail);
        drName = (TextView) findViewById(R.id.dr_name);
        drNameAt = (TextView) findViewById(R.id.hospital_time);
        spec = (TextView) findViewById(R.id.dr_spec);
        detail = (TextView) findViewById(R.id.dr_detail);
        gender = (TextView) findViewById(R.id.dr_gender);
        clinic = (TextView) findViewById(R.id.dr_clinic);
        docImage = (CircleImageView) findViewById(R.id.doc_profile);

        linearLayoutManager = new LinearLayoutManager(this);
        docHospitalList.setLayoutManager(linearLayoutManager);
        docHospitalList.setHasFixedSize(true);
        listHeader.attachTo(docHospitalList);

        // The id is copied once here, so every request from this screen uses the doctor_id value
        // in effect when the screen was created.
        idhospdoc = doctor_id;
        drName.setText(doctor_name);
        spec.setText(doctor_spec);

        gender.setText("(" + doctor_gender + ")");
        detail.setText(doctor_info);
        drNameAt.setText("Get " + doctor_name + "'s schedule at");

        // The dialog cannot be cancelled by the user. GetDoctors shows it before each request and
        // dismisses it when the request ends, and onDestroy also dismisses it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getResources().getString(R.string.loading_data));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_home_refresh, menu);
        // Load the data right away, as if refresh had been pressed
        onOptionsItemSelected(menu.findItem(R.id.action_refresh));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Handled items return true below, and unknown items go to the superclass.
        if (id == R.id.action_refresh) {
            startRefresh();
        }

        else if (id == R.id.action_home) {
            Intent goHome = new Intent(getApplicationContext(), MainActivity.class);
            // NEW_TASK together with CLEAR_TASK clears the whole task, so the main screen becomes
            // the only screen in it.
            goHome.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(goHome);
        }

        else if (id == android.R.id.home) {
            // The action bar's up arrow only closes this screen and returns to the one below it.
            finish();
        }

        else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onResume() {
        // The flag is cleared before the notice is built, so each failure set by the timetable
        // screen shows the notice only once.
        if (check_timetable){
            check_timetable = false;
            final Dialog dialog = new Dialog(DocHospital.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.no_internet_dialog);

            final TextView btnCancel = (TextView)dialog.findViewById(R.id.btn_cancel);
            final TextView btnTryAgain = (TextView)dialog.findViewById(R.id.btn_try_again);

            // With both buttons hidden, only the layout's message shows, and the user cannot
            // dismiss the notice.
            btnTryAgain.setVisibility(View.GONE);
            btnCancel.setVisibility(View.GONE);
            dialog.show();

            // Runs for 2000 ms in total. The 1000 ms ticks do nothing, and only the finish step
            // dismisses the notice.
            CountDownTimer count = new CountDownTimer(2000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) { }

                @Override
                public void onFinish() {
                    dialog.dismiss();
                }
            };count.start();
        }
        super.onResume();
    }

    private void startRefresh(){
        // UTF-8 is always supported in Java, so the name is encoded in practice and the empty
        // string stays only if the catch runs.
        String doctorNameEncode = "";
        try {
            doctorNameEncode = URLEncoder.encode(doctor_name, "utf-8");
        }catch (UnsupportedEncodingException e){}

        GetDoctors getDoctors = new GetDoctors();
        // The URL is the base from doctor_details with the encoded name, the hospital-doctor id
        // and the security code added. For example, "Ram Sharma" encodes as "Ram+Sharma", followed
        // by "&idhospdoc=" and the id.
        getDoctors.execute(doctor_details+doctorNameEncode+"&idhospdoc="+idhospdoc+"&"+security_code);
    }

    /**
     * onPreExecute and onPostExecute run on the UI thread, and doInBackground runs the POST on a
     * worker thread. The two share results only through the activity's response and error fields.
     */
    private class GetDoctors extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
            // The reset stops an earlier failure from hiding this run's success. response is not
            // reset, but it is only read when error stays null.
            error = null;
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(String... params) {
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(params[0]);
            try {
                ResponseHandler<String> responseHandler = new BasicResponseHandler();
                // BasicResponseHandler returns the body for statuses below 300. For other statuses
                // it throws HttpResponseException, a ClientProtocolException, so HTTP errors end
                // up in error too.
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
            // Returns early if the activity was destroyed while the request ran, so no view or
            // dialog of a dead activity is touched.
            if (isDestroyed()){ return; }
            progressDialog.dismiss();

            // On success the fresh body is rendered first, then stored as the offline copy if it
            // parsed.
            if (error == null){
                // On a JSONException loadListView sets error. The inner check then skips storing
                // the bad body, and the failure branch below loads the stored copy instead.
                loadListView(response);

                // Cache the response per doctor for offline use
                if (error == null){
                    SharedPreferences.Editor editit = SP.edit();
                    // The key is the doctor's name. A later failed fetch for the same name reads
                    // back this body.
                    editit.putString(doctor_name, response);
                    editit.apply();
                }
            }

            if (error != null){
                // The empty default means nothing is stored for this doctor, so the user gets a
                // retry dialog instead of the offline list.
                if (SP.getString(doctor_name, "").equals("")){
                    final Dialog dialog = new Dialog(DocHospital.this);
                    dialog.setContentView(R.layout.no_internet_dialog);
                    TextView btnCancel = (TextView)dialog.findViewById(R.id.btn_cancel);
                    TextView btnTryAgain = (TextView)dialog.findViewById(R.id.btn_try_again);

                    btnTryAgain.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Starts a new GetDoctors run with a fresh URL, then closes the
                            // dialog.
                            startRefresh();
                            dialog.dismiss();
                        }
                    });

                    btnCancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

                    dialog.show();
                }

                else {
                    // If the stored copy also fails to parse, error simply stays set and the
                    // screen keeps whatever was already shown.
                    loadListView(SP.getString(doctor_name, ""));
                }
            }
        }
    }

    /**
     * Fills the header and the hospital list from a JSON response. A JSONException is kept in
     * error, and the caller then falls back to the offline copy, which sets the views again.
     */
    private void loadListView(String response){
        try {
            jsonObject = new JSONObject(response);

            // The keys clinic and hospital_name are both required, and a missing one throws before
            // any list work. org.json's getString turns the hospital_name value into text, and
            // that text is parsed as an array further down.
            clinic.setText(jsonObject.getString("clinic"));
            hospitalsJson = jsonObject.getString("hospital_name");
            // Copies the shown specialty text back into the shared constant. That text was set
            // from the same constant in onCreate.
            doctor_spec = spec.getText().toString();

            // Picasso loads the image from the doctor_image URL in the background and shows
            // doc_default if the load fails.
            Picasso.with(getApplicationContext())
                    .load(doctor_image)
                    .error(R.drawable.doc_default)
                    .into(docImage);

            jsonArray = new JSONArray(hospitalsJson);
            hospitals.clear();
            // An empty array shows the no-detail text and leaves the current adapter attached,
            // with no new adapter built.
            if (jsonArray.length() == 0){
                noDetail.setVisibility(View.VISIBLE);
            }
            else {
                for (int i = 0; i < jsonArray.length(); i++) {
                    // Reusing jsonObject overwrites the top-level object. This is harmless because
                    // clinic and hospital_name were already read from it.
                    jsonObject = jsonArray.getJSONObject(i);
                    // Each entry needs id, hospital_name, address, image, featured, viewed and
                    // special, and the last three plus id must be numbers. A bad entry throws
                    // partway through and leaves hospitals partly filled. The fourth argument is
                    // always an empty string.
                    hospitals.add(new Hospital(
                                            jsonObject.getInt("id"),
                                            jsonObject.getString("hospital_name"),
                                            jsonObject.getString("address"),
                                            "",
                                            jsonObject.getString("image"),
                                            jsonObject.getInt("featured"),
                                            jsonObject.getInt("viewed"),
                                            jsonObject.getInt("special"))
                                   );
                }

                // A new adapter is built over the refilled list on every non-empty load.
                hospitalAdapter = new DoctorHospAdapter(getApplicationContext(), hospitals);
                docHospitalList.setAdapter(hospitalAdapter);
            }

        } catch (JSONException e) {
            error = e.getMessage();
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissing here stops the dialog from outliving the activity's window when the screen
        // closes during a load.
        progressDialog.dismiss();
        super.onDestroy();
    }
}
