/*
 * Lets the user choose a hospital, a specialization and a doctor from three linked spinners, then
 * downloads and lists that doctor's timetable. Creating the options menu starts the first
 * download: GetData fetches one flat list of rows into hospitalDocSpec. loadHospitals,
 * loadSpecializations and loadDoctors then build the spinners in that order, each narrowing the
 * rows by the choices above it. Pressing the load button finds the matching row, copies its ids
 * and images into static Constants fields and runs GetDoctorTime, which fills the RecyclerView.
 * Both tasks share the response, error, JSON and progressDialog fields, and each offers a retry
 * dialog when its fetch or parse fails.
 */
package com.pellezo.hamrohospital;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.bartoszlipinski.recyclerviewheader2.RecyclerViewHeader;
import com.pellezo.hamrohospital.activity.Constants;
import com.pellezo.hamrohospital.adapter.DrTimeTableAdapter;
import com.pellezo.hamrohospital.model.DayTime;
import com.pellezo.hamrohospital.model.HospitalDocSpec;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * onClick only acts on btn_load. Any other view id falls through the switch and does nothing.
 */
public class DirectAppointment extends AppCompatActivity implements View.OnClickListener{

    /**
     * Captured from the spinners on each button press and read by restartTime, so a retry from the
     * error dialog reuses the last pressed selection even if the spinners changed since.
     */
    private String strHospital, strSpecialization, strDoctor;
    /**
     * Doctor id of the row matched in onClick. It keeps its previous value, or its initial 0, when
     * no row matches.
     */
    private int docId;
    /**
     * Static, so it refers to the layout of the most recently created instance.
     */
    public static RelativeLayout mainLayout;
    private Button btnLoad;
    private Spinner selectHospital, selectDoctor, selectSpecialization;
    private ArrayAdapter<String> selectHospitalAdapter, selectDoctorAdapter, selectSpecializationAdapter;
    private JSONObject jsonObject;
    private JSONArray jsonArray;
    /**
     * Shared by both AsyncTasks. Each task's onPreExecute sets error back to null before its own
     * request runs.
     */
    private String response, error, daytimedr;
    /**
     * One entry per downloaded row, each holding a hospital, a doctor and a specialization. It is
     * the only source for all three spinners and for the id lookup in onClick.
     */
    private List<HospitalDocSpec> hospitalDocSpec = new ArrayList<>();
    private ProgressDialog progressDialog;
    /**
     * Reused across timetable loads. It is cleared and refilled, not replaced, so the adapter
     * built from it holds this same list.
     */
    private ArrayList<DayTime> daytime = new ArrayList<>();
    private RecyclerView timeList;
    /**
     * Each list is in step with its spinner's positions, because the listeners read the chosen
     * value as list.get(position).
     */
    private List<String> hospitals, specializations, doctors;
    private RecyclerViewHeader listHeader;
    private LinearLayoutManager linearLayoutManager;
    private DrTimeTableAdapter hospDrTimeAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.direct_appointment);

        mainLayout = (RelativeLayout) findViewById(R.id.main_layout);
        btnLoad = (Button) findViewById(R.id.btn_load);
        selectHospital = (Spinner) findViewById(R.id.select_hospital);
        selectDoctor = (Spinner) findViewById(R.id.select_doctor);
        selectSpecialization = (Spinner) findViewById(R.id.select_specialization);
        timeList = (RecyclerView) findViewById(R.id.doctor_time_list);
        listHeader = (RecyclerViewHeader) findViewById(R.id.list_header);

        linearLayoutManager = new LinearLayoutManager(getApplicationContext());
        timeList.setLayoutManager(linearLayoutManager);
        // The timetable rows do not change the RecyclerView's own size, so layout can skip
        // re-measuring it when the adapter changes.
        timeList.setHasFixedSize(true);
        // The header view is tied to the list and scrolls along with it.
        listHeader.attachTo(timeList);

        progressDialog = new ProgressDialog(this);
        // Not cancelable, so the user cannot dismiss it and work with half-built spinners while a
        // request runs.
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getResources().getString(R.string.loading_data));
        selectHospital.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Constants.hospital_feature = 1;
                // Picking a hospital rebuilds the specializations for it, and that in turn
                // rebuilds the doctors, so the lower spinners always match the hospital shown.
                loadSpecializations(hospitals.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        selectSpecialization.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The hospital comes from the hospital spinner's current item, not from a stored
                // field, so it matches whatever hospital is showing.
                loadDoctors(selectHospital.getSelectedItem().toString(), specializations.get(position));
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        btnLoad.setOnClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is inflated first so the refresh item exists for the call below.
        getMenuInflater().inflate(R.menu.menu_refresh, menu);
        // Calling the handler with the refresh item starts the initial download. Data loading
        // therefore begins when the menu is created, not in onCreate.
        onOptionsItemSelected(menu.findItem(R.id.action_refresh));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean flag = true;
        int id = item.getItemId();

        // Refresh downloads the full row list again and rebuilds every spinner.
        if (id == R.id.action_refresh)
        {
            restartUrl();
        }
        else if(id == android.R.id.home)
        {
            // The home (up) button closes this screen.
            finish();
        }

        else
        {
            flag = super.onOptionsItemSelected(item);
        }

        return flag;
    }

    @Override
    public void onClick(View view)
    {
        int id = view.getId();
        switch (id)
        {
            case R.id.btn_load:

                // Steps run in order: read the three selections, copy them to Constants, look up
                // the matching row, then fetch the timetable.
                int arraySize = hospitalDocSpec.size();
                strHospital = selectHospital.getSelectedItem().toString();
                strSpecialization = selectSpecialization.getSelectedItem().toString();
                strDoctor = selectDoctor.getSelectedItem().toString();

                Constants.hospital_name = selectHospital.getSelectedItem().toString();
                Constants.specialization = selectSpecialization.getSelectedItem().toString();
                Constants.doctor_name = selectDoctor.getSelectedItem().toString();
                // doctor_spec and specialization receive the same value.
                Constants.doctor_spec = selectSpecialization.getSelectedItem().toString();

                // Linear scan for the first row whose hospital, specialization and doctor names
                // all equal the selected ones. The break stops at the first match, so if two rows
                // share all three names the earlier row's ids win.
                for(int i=0; i<arraySize; i++)
                {
                    HospitalDocSpec hospitalSpecDoctorRow = hospitalDocSpec.get(i);
                    if(selectHospital.getSelectedItem().toString().equals(hospitalSpecDoctorRow.getHospital_name()))
                    {

                        if( selectSpecialization.getSelectedItem().toString().equals(hospitalSpecDoctorRow.getSpecialization()))
                        {
                            if(selectDoctor.getSelectedItem().toString().equals(hospitalSpecDoctorRow.getDoctor_name()))
                            {
                                docId = hospitalSpecDoctorRow.getDoctor_id();
                                Constants.doctor_id = hospitalSpecDoctorRow.getDoctor_id();
                                Constants.hospital_id = hospitalSpecDoctorRow.getHospital_id();
                                Constants.hospital_address = hospitalSpecDoctorRow.getHospital_address();
                                Constants.hospital_image = hospitalSpecDoctorRow.getHospital_image();
                                Constants.doctor_image = hospitalSpecDoctorRow.getDoctor_image();
                                break;

                            }
                        }
                    }

                }

                // Runs whether or not a row matched. Without a match, docId keeps its last value.
                restartTime();
                break;
        }

    }

    private void restartUrl()
    {
        // A new task object is built on each call, because an AsyncTask instance can only be
        // executed once.
        GetData getData = new GetData();
        getData.execute(Constants.hosp_doc_spec);
    }

    private void restartTime()
    {
        GetDoctorTime getTime = new GetDoctorTime();
        // Empty strings stay in place only if encoding throws. UTF-8 is a charset every Java
        // platform must support, so in practice both names are encoded.
        String doctor = "", hospital = "";
        try
        {
            doctor = URLEncoder.encode(strDoctor, "utf-8");
            hospital = URLEncoder.encode(strHospital, "utf-8");
        }
        catch (UnsupportedEncodingException e)
        {
        }
        // Both names are URL-encoded, and docId is whatever the last lookup in onClick left,
        // which is 0 if no row has matched yet.
        getTime.execute(Constants.doctor_timetable + doctor + "&hospital_name=" + hospital + "&docId=" + docId + "&" + Constants.security_code);
    }

    private void loadHospitals()
    {
        // Collects the distinct hospital names in order of first appearance. For example, rows (A,
        // Cardio), (B, Ortho), (A, Neuro) give [A, B].
        int arraySize = hospitalDocSpec.size();
        hospitals = new ArrayList<>();
        for(int i=0; i<arraySize; i++)
        {
            HospitalDocSpec hospitalSpecDoctorRow = hospitalDocSpec.get(i);
            if(! hospitals.contains(hospitalSpecDoctorRow.getHospital_name()))
            {

                    hospitals.add(hospitalSpecDoctorRow.getHospital_name());

            }
        }

        selectHospitalAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, hospitals);
        selectHospital.setAdapter(selectHospitalAdapter);
        // Called only when hospitalDocSpec is non-empty, so hospitals has at least one name. The
        // cascade is started directly for the first hospital.
        loadSpecializations(hospitals.get(0));
    }

    private void loadSpecializations(String hospital)
    {
        int arraySize = hospitalDocSpec.size();
        specializations = new ArrayList<>();
        for(int i=0; i<arraySize; i++)
        {
            HospitalDocSpec hospitalSpecDoctorRow = hospitalDocSpec.get(i);
            // Keeps only the specializations offered at the given hospital, deduplicated and in
            // row order.
            if(hospital.equals(hospitalSpecDoctorRow.getHospital_name()))
            {
                if(! specializations.contains(hospitalSpecDoctorRow.getSpecialization()))
                {
                    specializations.add(hospitalSpecDoctorRow.getSpecialization());
                }
            }
        }

        selectSpecializationAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, specializations);
        selectSpecialization.setAdapter(selectSpecializationAdapter);
        // The hospital name came from some row, so at least one specialization exists and get(0)
        // is in range.
        loadDoctors(hospital, specializations.get(0));
    }

    private void loadDoctors(String hospital, String specialization)
    {
        int arraySize = hospitalDocSpec.size();
        doctors = new ArrayList<>();
        for(int i=0; i<arraySize; i++)
        {
            HospitalDocSpec hospitalSpecDoctorRow = hospitalDocSpec.get(i);
            // A doctor is listed only when the row matches both the hospital and the
            // specialization.
            if(hospital.equals(hospitalSpecDoctorRow.getHospital_name()))
            {
                if(specialization.equals(hospitalSpecDoctorRow.getSpecialization()))
                {
                    if(! doctors.contains(hospitalSpecDoctorRow.getDoctor_name()))
                    {
                        doctors.add(hospitalSpecDoctorRow.getDoctor_name());
                    }
                }
            }
        }

        selectDoctorAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, doctors);
        selectDoctor.setAdapter(selectDoctorAdapter);
        // The load button is enabled only here, once all three spinners have been given adapters.
        btnLoad.setEnabled(true);
    }

    //get all hospital, specialization and doctor rows
    private class GetData extends AsyncTask<String, Void, Void>
    {
        @Override
        protected void onPreExecute()
        {
            // Clearing error before the request means the check in onPostExecute sees only this
            // run's failure.
            error = null;
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(String ... params)
        {
            // A new client is made for each call. The POST has no body, so the URL carries the
            // whole request.
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(params[0]);
            try
            {
                ResponseHandler<String> responseHandler = new BasicResponseHandler();
                // BasicResponseHandler returns the body as a string. It throws an
                // HttpResponseException, a subclass of ClientProtocolException, for status codes
                // of 300 and above, so those land in the first catch.
                response = httpclient.execute(httppost, responseHandler);
            }
            catch (ClientProtocolException e)
            {
                error = e.toString();
            }
            catch (IOException e)
            {
                error = e.toString();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v)
        {
            // If the activity was destroyed while the request ran, the task stops here without
            // touching views or showing dialogs.
            if(isDestroyed())
            {
                return;
            }
            progressDialog.dismiss();
            if(error == null)
            {
                try
                {
                    // The list is replaced before parsing. On a JSONException it keeps the rows
                    // parsed so far, the spinners are not rebuilt, and the retry dialog is shown.
                    hospitalDocSpec = new ArrayList<>();
                    // The body must be a top-level JSON array of row objects.
                    jsonArray = new JSONArray(response);
                    for(int i=0; i<jsonArray.length(); i++)
                    {
                        jsonObject = jsonArray.getJSONObject(i);
                        // Each stored image name becomes a full URL by putting a fixed base
                        // address in front of it.
                        String hosp_image = "http://www.clinic-portal.example/images/" + jsonObject.getString("hospital_image");
                        String doc_image = "http://www.clinic-portal.example/images/" + jsonObject.getString("doctor_image");

                        // getInt and getString throw JSONException when a key is missing, so a
                        // single incomplete row sends the whole load to the catch.
                        hospitalDocSpec.add(new HospitalDocSpec(jsonObject.getInt("hospital_id"), jsonObject.getString("hospital_name"), hosp_image,
                                jsonObject.getString("address"), jsonObject.getInt("doctor_id"), jsonObject.getString("doctor_name"),
                                doc_image, jsonObject.getString("specialization")));
                    }
                    // An empty array leaves the spinners as they were and shows no error dialog.
                    if(hospitalDocSpec.size() > 0)
                    {
                        loadHospitals();
                    }
                }
                catch (JSONException e)
                {
                    error = e.getMessage();
                }
            }
            if(error != null)
            {
                final Dialog dialog = new Dialog(DirectAppointment.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.no_internet_dialog);

                TextView btnCancel = (TextView) dialog.findViewById(R.id.btn_cancel);
                TextView btnTryAgain = (TextView) dialog.findViewById(R.id.btn_try_again);
                btnTryAgain.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Retry repeats the full row download from the same URL.
                        restartUrl();
                        dialog.dismiss();
                    }
                });
                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        }
    }

    //times for a particular doctor
    private class GetDoctorTime extends AsyncTask<String, Void, Void>
    {
        @Override
        protected void onPreExecute()
        {
            // The dialog's message switches from the loading text set in onCreate to the
            // processing text.
            progressDialog.setMessage(getResources().getString(R.string.processing_data));
            progressDialog.show();
            error = null;
        }

        @Override
        protected Void doInBackground(String ... params)
        {
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(params[0]);
            try
            {
                ResponseHandler<String> responseHandler = new BasicResponseHandler();
                response = httpclient.execute(httppost, responseHandler);
            }
            catch (ClientProtocolException e)
            {
                error = e.toString();
            }
            catch (IOException e)
            {
                error = e.toString();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v)
        {
            if(isDestroyed())
            {
                return;
            }
            progressDialog.dismiss();
            if(error == null)
            {
                try
                {
                    // The response must be a JSON object with a "daytime" key.
                    jsonObject = new JSONObject(response);
                    // getString also returns the JSON text when the value is an array rather than
                    // a string, so the reparse below works in either form.
                    daytimedr = jsonObject.getString("daytime");

                    jsonArray = new JSONArray(daytimedr);
                    // Cleared before refilling. After a JSONException the list may hold some rows,
                    // so the catch takes the list off the screen and the retry dialog is shown.
                    daytime.clear();
                    for(int i=0; i<jsonArray.length(); i++)
                    {
                        jsonObject = jsonArray.getJSONObject(i);
                        // Every entry needs all eight keys. Each value is read as a string,
                        // including the times and the slot count.
                        daytime.add(new DayTime(jsonObject.getString("day"), jsonObject.getString("starttime"), jsonObject.getString("endtime"),
                                jsonObject.getString("starttime1"), jsonObject.getString("endtime1"), jsonObject.getString("limitedtime"),
                                jsonObject.getString("date"), jsonObject.getString("available_slots")));
                    }
                    // A new adapter is built on each load, over the shared daytime list.
                    hospDrTimeAdapter = new DrTimeTableAdapter(getApplicationContext(), daytime, "direct_appoint");
                    timeList.setAdapter(hospDrTimeAdapter);

                }
                catch (JSONException e)
                {
                    error = e.getMessage();
                    // Clears the list on the screen so a partly filled timetable is not shown.
                    timeList.setAdapter(null);
                }
            }

            if(error != null)
            {
                final Dialog dialog = new Dialog(DirectAppointment.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.no_internet_dialog);

                TextView btnCancel = (TextView) dialog.findViewById(R.id.btn_cancel);
                TextView btnTryAgain = (TextView) dialog.findViewById(R.id.btn_try_again);
                btnTryAgain.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Retry rebuilds the URL from strDoctor, strHospital and docId as they
                        // were at the last button press.
                        restartTime();
                        dialog.dismiss();
                    }
                });
                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        // Dismissed here because a dialog still showing when its activity is destroyed leaks its
        // window. Tasks finishing later return early through their isDestroyed check.
        progressDialog.dismiss();
        super.onDestroy();
    }
}
