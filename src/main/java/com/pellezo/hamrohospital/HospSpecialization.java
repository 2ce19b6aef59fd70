/*
 * The hospital screen shows bed counts, a grid of specializations and buttons for information,
 * services, health packages and doctors. Building the menu starts GetSpecialization, which posts
 * the request off the UI thread. loadListView parses the reply, and the raw reply is then cached
 * in SharedPreferences under the hospital name. If the request or the parse fails, the cached
 * reply is shown, or a retry dialog appears when there is none. The response and error fields are
 * shared by the task and loadListView. onResume shows snackbars for flags that HospInformation
 * sets before it closes.
 */
package com.pellezo.hamrohospital;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bartoszlipinski.recyclerviewheader2.RecyclerViewHeader;
import com.pellezo.hamrohospital.activity.Constants;
import com.pellezo.hamrohospital.adapter.HospSpecializationAdapter;
import com.pellezo.hamrohospital.model.Specialization;
import com.google.firebase.analytics.FirebaseAnalytics;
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

public class HospSpecialization extends AppCompatActivity implements View.OnClickListener{

    /**
     * Public static so HospInformation can copy its drawable. It holds the view of the most
     * recently created screen.
     */
    public static ImageView hospitalImage;

    private RelativeLayout mainLayout;

    private GridLayoutManager gridLayoutManager;
    private RecyclerView specList;
    private RecyclerViewHeader listHeader;
    /**
     * Reused for every parse and cleared first, so reloading a reply does not duplicate tiles.
     */
    private ArrayList<Specialization> specs = new ArrayList<>();
    private HospSpecializationAdapter specializationAdapter;

    private ProgressDialog progressDialog;

    private JSONObject jsonObject;
    private JSONArray jsonArray;
    private String response;
    /**
     * null means success. It is reset in onPreExecute and set by a failed request or by
     * loadListView when a key is missing.
     */
    private String error;

    /**
     * Cache file with one entry per hospital name, whose value is the last raw reply that parsed.
     */
    private SharedPreferences SP;

    private TextView hospitalName, hospitalAddress,
            generalBed, icuBed, emergencyBed,
            noDetail;

    /**
     * phone, introduction and services are filled by loadListView and stay null until a reply has
     * been parsed.
     */
    private String phone;
    private String specialization, services, introduction;

    private Button btnServices, btnHealthCheck,btnAllDoctors;
    private ImageView btnPhone, btnInfo;

    private FirebaseAnalytics firebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hosp_specialization);
        getSupportActionBar().setTitle(R.string.title_specialization);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

/*****************************   Firebase analytics     *****************************************/

        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        firebaseAnalytics.setAnalyticsCollectionEnabled(true);
        // Sessions shorter than 10000 ms, or 10 seconds, are not counted.
        firebaseAnalytics.setMinimumSessionDuration(10000);

        SP = getSharedPreferences(Constants.myFile, Context.MODE_PRIVATE);

        mainLayout = (RelativeLayout) findViewById(R.id.main_layout);

        noDetail = (TextView) findViewById(R.id.no_detail);

        specList = (RecyclerView) findViewById(R.id.spec_list);
        listHeader = (RecyclerViewHeader) findViewById(R.id.list_header);

        hospitalName = (TextView) findViewById(R.id.hosp_name);
        hospitalAddress = (TextView) findViewById(R.id.hosp_address);
        hospitalImage = (ImageView) findViewById(R.id.hosp_image);

        generalBed = (TextView) findViewById(R.id.general_count);
        icuBed = (TextView) findViewById(R.id.icu_count);
        emergencyBed = (TextView) findViewById(R.id.emergency_count);

        btnPhone = (ImageView) findViewById(R.id.btn_phn);
        btnInfo = (ImageView) findViewById(R.id.btn_info);
        btnHealthCheck = (Button) findViewById(R.id.btn_health_check);
        btnServices = (Button) findViewById(R.id.btn_services);
        btnAllDoctors = (Button) findViewById(R.id.btn_doctors);

        Picasso.with(getApplicationContext())
                .load(Constants.hospital_image)
                .error(R.drawable.default_image)
                .into(hospitalImage);

        hospitalName.setText(Constants.hospital_name.toUpperCase());
        hospitalAddress.setText(Constants.hospital_address);

        // Three specialization tiles per row. setHasFixedSize tells the list that changes to its
        // items do not change its own size.
        gridLayoutManager = new GridLayoutManager(getApplicationContext(), 3);
        specList.setLayoutManager(gridLayoutManager);
        specList.setHasFixedSize(true);

        // The header, with the hospital name, beds and buttons, scrolls above the grid.
        listHeader.attachTo(specList);

        progressDialog = new ProgressDialog(this);
        // Not cancelable by the user. It is dismissed only in onPostExecute.
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getResources().getString(R.string.loading_data));

        btnPhone.setOnClickListener(this);
        btnInfo.setOnClickListener(this);
        btnHealthCheck.setOnClickListener(this);
        btnServices.setOnClickListener(this);
        btnAllDoctors.setOnClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_home_refresh, menu);
        MenuItem refresh = menu.findItem(R.id.action_refresh);
        // Selecting refresh here starts the first load whenever the menu is created.
        onOptionsItemSelected(refresh);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if(id == R.id.action_refresh)
            startRefresh();

        else if(id == R.id.action_home){
            Intent intent = new Intent(getApplicationContext(),MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }

        else if (id == android.R.id.home) {
            this.finish();
        }

        else
            return super.onOptionsItemSelected(item);

        return true;
    }

    @Override
    protected void onResume() {
        // Each flag is cleared before its snackbar is shown, so the message appears once per
        // return from HospInformation.
        if(Constants.check_hosp_service){
            Constants.check_hosp_service = false;
            Snackbar snackBar = Snackbar.make(mainLayout, R.string.no_service_msg, Snackbar.LENGTH_LONG);
            View snackBarView = snackBar.getView();
            // snackbar_text is the design library's id for the snackbar message view. It is looked
            // up only to recolor the text.
            TextView textView = (TextView) snackBarView.findViewById(R.id.snackbar_text);
            textView.setTextColor(Color.YELLOW);
            snackBar.show();
        }

        if(Constants.check_hosp_info){
            Constants.check_hosp_info = false;
            Snackbar snackBar = Snackbar.make(mainLayout, R.string.no_information_msg, Snackbar.LENGTH_LONG);
            View snackBarView = snackBar.getView();
            TextView textView = (TextView) snackBarView.findViewById(R.id.snackbar_text);
            textView.setTextColor(Color.YELLOW);
            snackBar.show();
        }

        super.onResume();
    }

    private void startRefresh() {

        String hospital = "";
        try {
            // Encodes the name so that spaces and "&" survive in the query. For example, "A & B"
            // becomes "A+%26+B". UTF-8 is always supported, so the catch does not leave the name
            // empty.
            hospital = URLEncoder.encode(Constants.hospital_name, "utf-8");
        } catch (UnsupportedEncodingException e) {
        }
        // The encoded name follows hospital_specialization directly, and security_code is appended
        // as raw text after "&".
        new GetSpecialization().execute(Constants.hospital_specialization + hospital + "&" + Constants.security_code);
    }

    @Override
    public void onClick(View v) {
        // The button id goes into the analytics event. Only the services, package and doctors
        // buttons log an event.
        Bundle bundle = new Bundle();
        bundle.putInt("ButtonId", v.getId());
        switch (v.getId()){
            case R.id.btn_phn:
                Intent intentCall = new Intent(Intent.ACTION_DIAL);
                intentCall.setData(Uri.parse("tel:"+phone));
                startActivity(intentCall);
                break;

            case R.id.btn_info:
                Intent intent = new Intent(getApplicationContext(), HospInformation.class);
                intent.putExtra("title", getResources().getString(R.string.title_information));
                // introduction is the text that HospInformation renders. If it is "N/A", that
                // screen closes and sets check_hosp_info.
                intent.putExtra("info", introduction);
                intent.putExtra("phone",phone);
                startActivity(intent);
                break;

            case R.id.btn_services:
                firebaseAnalytics.logEvent("hospital_service", bundle);
                 Intent serv = new Intent(getApplicationContext(), HospInformation.class);
                    serv.putExtra("title", getResources().getString(R.string.title_service));
                    serv.putExtra("info", services);
                    serv.putExtra("phone",phone);
                    startActivity(serv);
                break;

            case R.id.btn_health_check:
                firebaseAnalytics.logEvent("hospital_package", bundle);

                // hospital_package is set from the reply's "package" value in loadListView. Only
                // the value 1 opens PackageActivity; any other value shows the no-package
                // snackbar.
                if (Constants.hospital_package == 1){
                    Intent health = new Intent(getApplicationContext(), PackageActivity.class);
                    startActivity(health);
                }

                else {
                    Snackbar snackBar = Snackbar.make(mainLayout, R.string.no_package_msg, Snackbar.LENGTH_LONG);
                    View snackBarView = snackBar.getView();
                    TextView textView = (TextView) snackBarView.findViewById(R.id.snackbar_text);
                    textView.setTextColor(Color.YELLOW);
                    snackBar.show();
                }
                break;

            case R.id.btn_doctors:
                firebaseAnalytics.logEvent("all_doctors", bundle);

                Intent allDoctors = new Intent(getApplicationContext(), HospAllDoctors.class);
                startActivity(allDoctors);
                break;


        }
    }

    /**
     * Fills the screen from a reply, either fresh or cached. Keys are read in order, and the first
     * missing key ends the update and is kept in error.
     */
    private void loadListView(String response) {
        try {
            // The field is reused below for each specialization entry, so the top-level object is
            // no longer held once the loop starts.
            jsonObject = new JSONObject(response);

            phone = jsonObject.getString("phone");
            specialization = jsonObject.getString("specialization");
            introduction = jsonObject.getString("introduction");
            services = jsonObject.getString("services");

            generalBed.setText(jsonObject.getString("general"));
            icuBed.setText(jsonObject.getString("icu"));
            emergencyBed.setText(jsonObject.getString("emergency"));

            // getInt needs a number, or text that parses as one. It is stored in Constants before
            // the bed checks, even if a later key is missing.
            Constants.hospital_package = jsonObject.getInt("package");

            // A count of "N/A" is blanked. For example, general "N/A" shows empty, while icu "12"
            // stays "12".
            if (generalBed.getText().toString().equals("N/A"))
                generalBed.setText("");

            if (icuBed.getText().toString().equals("N/A"))
                icuBed.setText("");

            if (emergencyBed.getText().toString().equals("N/A"))
                emergencyBed.setText("");

            // The specialization value is parsed a second time as a JSON array, so it may arrive
            // as a JSON-encoded string.
            jsonArray = new JSONArray(specialization);

            specs.clear();

            // The placeholder depends on the raw array length, which is checked before entries
            // whose spec is "null" are skipped.
            if (jsonArray.length() == 0)
                noDetail.setVisibility(View.VISIBLE);
            else
                noDetail.setVisibility(View.GONE);

            for (int i = 0; i < jsonArray.length(); i++) {
                jsonObject = jsonArray.getJSONObject(i);
                // Skips entries whose spec reads as the text "null". For example, four entries
                // with one such spec give three tiles.
                if(!jsonObject.getString("spec").equals("null"))
                specs.add(new Specialization(jsonObject.getString("icon"),jsonObject.getString("spec")));
            }

            // A new adapter is built over the refilled list on each successful parse.
            specializationAdapter = new HospSpecializationAdapter(HospSpecialization.this, specs);
            specList.setAdapter(specializationAdapter);

        } catch (JSONException e) {
            error = e.getMessage();
        }
    }

    private class GetSpecialization extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
            error = null;
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(String... params) {
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(params[0]);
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
        protected void onPostExecute(Void aVoid) {
            // If the screen was destroyed during the request, the dialog and views are left alone
            // and the reply is dropped.
            if(isDestroyed()) { return; }

            progressDialog.dismiss();

            if(error == null){
                // loadListView may set error itself, and that decides below whether the reply is
                // cached or a fallback is used.
                loadListView(response);

                // The raw reply is cached only after a successful request that loadListView could
                // parse. commit() writes synchronously on the UI thread.
                if(error == null){
                    SharedPreferences.Editor editit = SP.edit();
                    editit.putString(Constants.hospital_name, response);
                    editit.commit();
                }
            }
            if(error != null){
                // An empty string means no reply has been cached for this hospital, so the user is
                // offered a retry instead.
                if(SP.getString(Constants.hospital_name, "").equals("")){
                    final Dialog dialog = new Dialog(HospSpecialization.this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.no_internet_dialog);

                    TextView cancel = (TextView) dialog.findViewById(R.id.btn_cancel);
                    TextView tryAgain = (TextView) dialog.findViewById(R.id.btn_try_again);

                    tryAgain.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Retrying starts a new task, which clears error and shows the
                            // progress dialog again.
                            startRefresh();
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
                else
                    loadListView(SP.getString(Constants.hospital_name, ""));
            }
        }
    }
}
