/*
 * Lists the doctors for the specialization held in Constants.specialization. It pages through a
 * server ten entries at a time and supports a server-side search. onCreate starts a single
 * background request whose full response is cached in preferences under the specialization name.
 * That cache is used only when a later request fails. Building the options menu triggers a
 * refresh, which loads the first browse page through startRefresh. startRefresh cancels any
 * pending GetDoctor and starts a new one. loadListView parses each page, appends Doctor objects
 * and moves the offset on after a full page. Scrolling to the end asks for the next page while the
 * loading flag allows it. Searching saves the browse list and offset, and an empty query restores
 * them.
 */
package com.pellezo.hamrohospital;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.bartoszlipinski.recyclerviewheader2.RecyclerViewHeader;
import com.pellezo.hamrohospital.activity.Constants;
import com.pellezo.hamrohospital.adapter.DoctorAdapter;
import com.pellezo.hamrohospital.model.Doctor;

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

public class SpecializationDoctor extends AppCompatActivity implements View.OnClickListener {
    /**
     * Backing list shared with the adapter. It is changed in place and followed by
     * notifyDataSetChanged, so the adapter always sees the same object.
     */
    private ArrayList<Doctor> doctors = new ArrayList<>();
    private JSONArray jsonArray;
    private JSONObject jsonObject;
    private ProgressDialog progressDialog;
    private RelativeLayout mainLayout;
    private TextView noSearchData, noDetail, specName;
    private ProgressBar progressBar;
    private SearchView search;
    private ImageButton btnSearch;
    private String url;
    private GetDoctor getDoctor;
    private RecyclerView doctorList;
    private DoctorAdapter doctorAdapter;
    /**
     * Server offset of the next page to request. It grows by 10 only after a page of exactly 10
     * entries.
     */
    private int offset = 0;
    /**
     * Browse offset saved when a search begins, restored when the query is cleared.
     */
    private int offsetLoaded = 0;
    private boolean searching = false;
    /**
     * True when another page may exist. Scrolling sets it false before requesting, so repeated
     * scroll events do not start duplicate requests.
     */
    private boolean loading = true;
    private RecyclerViewHeader listHeader;
    /**
     * Copy of the browse list kept during a search. It is empty outside search mode.
     */
    private ArrayList<Doctor> doctorsLoaded = new ArrayList<>();
    private SharedPreferences SP;

    private int visibleItemCount, totalItemCount, pastVisibleItems;
    private LinearLayoutManager linearLayoutManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.doctor_main);
        getSupportActionBar().setTitle(R.string.title_doctor);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        SP = getSharedPreferences(Constants.myFile, MODE_PRIVATE);
        mainLayout = (RelativeLayout) findViewById(R.id.main_layout);
        search = (SearchView) findViewById(R.id.search_bar);
        btnSearch = (ImageButton) findViewById(R.id.btn_search);
        noSearchData = (TextView) findViewById(R.id.no_search_data);
        noDetail = (TextView) findViewById(R.id.no_detail);
        doctorList = (RecyclerView) findViewById(R.id.dr_list);
        listHeader = (RecyclerViewHeader) findViewById(R.id.list_header);
        specName = (TextView) findViewById(R.id.spec_name);
        progressBar = (ProgressBar) findViewById(R.id.search_progress);

        specName.setText(Constants.specialization);

        progressBar.getIndeterminateDrawable().setColorFilter(Color.RED,
                PorterDuff.Mode.MULTIPLY);

        linearLayoutManager = new LinearLayoutManager(SpecializationDoctor.this);
        doctorList.setLayoutManager(linearLayoutManager);

        listHeader.attachTo(doctorList);

        // The adapter is given the same list object, so later clear and add calls on doctors
        // change what it shows.
        doctorAdapter = new DoctorAdapter(getApplicationContext(),
                doctors);

        doctorList.setAdapter(doctorAdapter);

        progressDialog = new ProgressDialog(this);
        // The non-cancelable dialog covers only the first browse page. GetDoctor.onPostExecute
        // dismisses it whether the request succeeded or failed.
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getResources().getString(R.string.loading_data));

        search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                searchResult(query);
                // Returning false leaves the SearchView's default submit handling in place after
                // the search starts.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Typing only reveals the search button, and results do not change per keystroke.
                // Clearing the text leaves search mode through searchResult with an empty string.
                if (newText.length() > 0) {
                    btnSearch.setVisibility(View.VISIBLE);
                } else {
                    searchResult(newText);
                    btnSearch.setVisibility(View.GONE);
                    noSearchData.setVisibility(View.GONE);
                }
                return false;
            }
        });

        // load the next page once the end of the list is reached
        doctorList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls are checked. Example: 10 items, first visible position 6
                // and 4 children on screen give 6 + 4 >= 10, so the next page is requested.
                if (dy > 0) {
                    visibleItemCount = linearLayoutManager.getChildCount();
                    totalItemCount = linearLayoutManager.getItemCount();
                    pastVisibleItems = linearLayoutManager.findFirstVisibleItemPosition();

                    if (loading)
                    {
                        if ( (visibleItemCount + pastVisibleItems) >= totalItemCount)
                        {
                            loading = false;
                            startRefresh();
                        }
                    }
                }

            }
        });


        // A one-off request for the specialization's doctors with offset and limit 0. Its response
        // does not touch the list and is only cached through saveResponse.
        new GetAllDoctorsAndSaveToLocal().execute(Constants.specialization_doctor + Constants.specialization.replace(" ", "%20") + "&" + Constants.security_code + "&offset=" + 0 + "&limit=" + 0);

        btnSearch.setOnClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_home_refresh, menu);
        // Running the refresh item here is what loads the first browse page, with offset 0, once
        // the menu exists.
        onOptionsItemSelected(menu.findItem(R.id.action_refresh));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rtn;
        int id = item.getItemId();
        if (id == R.id.action_refresh) {

            // With offset back at 0, loadListView clears the list before adding the new first
            // page.
            offset = 0;
            startRefresh();
            rtn = true;

        } else if (id == R.id.action_home) {

            Intent in = new Intent(getApplicationContext(), MainActivity.class);
            // MainActivity opens in a fresh task, and the existing back stack, including this
            // screen, is cleared.
            in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(in);
            rtn = true;

        } else if (id == android.R.id.home) {

            finish();
            rtn = true;

        } else {
            rtn = super.onOptionsItemSelected(item);
        }
        return rtn;
    }

    /**
     * Empty input after a search leaves search mode and restores the list and offset saved when
     * searching began, with paging on if the last browse page was full.
     * The first non-empty query saves them, and later queries keep that copy because it is no
     * longer empty. If nothing had loaded yet, the copy is empty and is taken again on the next
     * query.
     */
    private void searchResult(String result){
        if (result.length() == 0) {
            if (searching) {
                // A search page still loading must not land on the browse list.
                if (getDoctor != null) getDoctor.cancel(false);
                progressBar.setVisibility(View.GONE);
                offset = offsetLoaded;
                searching = false;
                doctors.clear();
                doctors.addAll(doctorsLoaded);
                doctorsLoaded.clear();
                // offset moves on only after a full page, so it equals the size when more may follow.
                loading = doctors.size() == offset;
                doctorAdapter.notifyDataSetChanged();
            }
        } else {
            if (doctorsLoaded.size() == 0) {
                linearLayoutManager.scrollToPosition(0);
                doctorsLoaded.clear();
                doctorsLoaded.addAll(doctors);
                offsetLoaded = offset;

            }
            // Search results start at offset 0 in an emptied list, so the first search page
            // replaces what was shown.
            offset = 0;
            doctors.clear();
            searching = true;

            startRefresh();
        }
    }

    private void startRefresh() {
        // Search requests show the small progress bar. Browse requests show the modal dialog for
        // the first page and the progress bar for later pages.
        if (searching) {

            progressBar.setVisibility(View.VISIBLE);
            String query = "";
            try {
                // UTF-8 is supported on every Java platform, so the empty catch leaves the query
                // empty only if encoding fails.
                query = URLEncoder.encode(search.getQuery().toString(), "utf-8");
            } catch (UnsupportedEncodingException e) {
            }
            // Only spaces are escaped in the specialization; the query is URL-encoded.
            url = Constants.spec_doctor_search + Constants.specialization.replace(" ", "%20") + "&offset=" + offset + "&search_query=" + query;


        } else {

            if (offset == 0) {
                progressDialog.show();

            } else {
                progressBar.setVisibility(View.VISIBLE);
            }


            url = Constants.specialization_doctor + Constants.specialization.replace(" ", "%20") + "&" + Constants.security_code + "&offset=" + offset;

        }
        // A request still loading belongs to the state before this one, so it is dropped.
        if (getDoctor != null) getDoctor.cancel(false);
        // A task cancelled before finishing does not run onPostExecute, so its response never
        // reaches the list.
        getDoctor = new GetDoctor();
        getDoctor.execute(url);
    }

    private void saveResponse(String doctors) {
        SharedPreferences.Editor editit = SP.edit();

        // The key is the specialization name, so each specialization keeps its own cached
        // response. apply writes in the background.
        editit.putString(Constants.specialization, doctors);

        editit.apply();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.btn_search:
                searchResult(search.getQuery().toString());
                break;
        }
    }

    private class GetAllDoctorsAndSaveToLocal extends AsyncTask<String, Void, Void> {
        String res, err;

        @Override
        protected void onPreExecute() {
            err = null;
        }

        @Override
        protected Void doInBackground(String... urls) {
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(urls[0]);

            try {
                // BasicResponseHandler returns the body as a string. For a status of 300 or more
                // it throws HttpResponseException, a ClientProtocolException, which is stored in
                // err.
                ResponseHandler<String> responseHandler = new BasicResponseHandler();
                res = httpclient.execute(httppost, responseHandler);

            } catch (ClientProtocolException e) {
                err = e.toString();
            } catch (IOException e) {
                err = e.toString();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            // The response is cached only when the request succeeded.
            if (err == null) {
                saveResponse(res);
            }
        }
    }


    /**
     * Fetches one browse or search page. On success it passes the page to loadListView; on failure
     * it falls back to the cached response when one exists.
     */
    private class GetDoctor extends AsyncTask<String, Void, Void> {
        // Each task keeps its own response and error, so an older request cannot change them.
        String response, error;

        @Override
        protected void onPreExecute() {
            error = null;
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
        protected void onPostExecute(Void v) {
            // Both progress indicators are hidden whatever the result.
            progressDialog.dismiss();
            progressBar.setVisibility(View.GONE);
            if (error == null) {
                // savedData is false, so the list is cleared only when offset is 0; later pages
                // are appended.
                loadListView(response, false);

            } else {
                // Paging stops after a failure, so scrolling does not retry on its own.
                loading = false;
                // With no cached response, a dialog offers a retry, which repeats startRefresh
                // with the current mode and offset.
                if (SP.getString(Constants.specialization, "").equals("")) {

                    final Dialog dialog = new Dialog(SpecializationDoctor.this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                    dialog.setContentView(R.layout.no_internet_dialog);

                    TextView cancel = (TextView) dialog.findViewById(R.id.btn_cancel);
                    TextView tryAgain = (TextView) dialog.findViewById(R.id.btn_try_again);

                    tryAgain.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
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

                } else {

                    // The cache replaces only a failed first page. A failed later page leaves the
                    // list as it was. In search mode the cached list is filtered locally by name;
                    // in browse mode it is loaded in full.
                    if (offset == 0) {
                        if (searching) {
                            doctors.clear();

                            getSearchResults(search.getQuery().toString());
                            doctorAdapter.notifyDataSetChanged();
                        } else {
                            loadListView(SP.getString(Constants.specialization, ""), true);
                        }
                    }
                }
            }
        }
    }


    private void loadListView(String response, boolean savedData) {

        // Cached data always replaces the list. Server data replaces it only for the first page.
        if (offset == 0 || savedData) {
            doctors.clear();
        }

        try {
            jsonArray = new JSONArray(response);

            // Example: offset 20 and a page of 10 give offset 30 with loading true. A page of 7
            // sets loading false, and offset stays 20. A cached array of 25 entries also sets
            // loading false, and all 25 are shown. On a JSONException nothing is added, and
            // loading keeps its previous value.
            if (jsonArray.length() == 10) {
                //get next data
                offset += 10;
                loading = true;

            }else{
                loading = false;
            }
            createDoctorsFromResponse(jsonArray);
            doctorAdapter.notifyDataSetChanged();
        } catch (JSONException e) {

        }
    }

    /**
     * Rebuilds the list from the cached JSON, then keeps only doctors whose lowercased name
     * contains the lowercased query. For example, "ram" matches "Ramesh".
     */
    private void getSearchResults(String searchQuery) {

        ArrayList<Doctor> tmpDoctors = new ArrayList<>();
        tmpDoctors.clear();
        doctors.clear();
        try {

            // If the cache is missing or unparseable, the list stays empty and the method returns
            // without filtering.
            createDoctorsFromResponse(new JSONArray(SP.getString(Constants.specialization, "")));

        } catch (JSONException e) {
            doctors.addAll(tmpDoctors);
            return;
        }

        // A query of only spaces keeps the whole cached list and leaves the no-results text
        // unchanged.
        if (!searchQuery.trim().equals("")) {
            for (Doctor doctor : doctors) {
                if (doctor.getName().toLowerCase().contains(searchQuery.toLowerCase())) {
                    tmpDoctors.add(doctor);
                }
            }
            doctors.clear();
            doctors.addAll(tmpDoctors);
            if (searching && doctors.size() == 0) {
                noSearchData.setVisibility(View.VISIBLE);
            } else {
                noSearchData.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Appends one Doctor per array element. An empty array shows the no-detail text, but only
     * outside search mode.
     */
    private void createDoctorsFromResponse(JSONArray res) {
        try {
            if (res.length() == 0) {
                if (!searching)
                    noDetail.setVisibility(View.VISIBLE);
            } else {
                for (int i = 0; i < res.length(); i++) {
                    jsonObject = res.getJSONObject(i);
                    // The image URL is a fixed path prefix plus the entry's "image" value. The
                    // Doctor's last field is always an empty string.
                    String image = "http://www.doctor-directory.example/images/" + jsonObject.getString("image");
                    doctors.add(new Doctor(jsonObject.getInt("idhospdoc"), jsonObject.getString("name"), image, jsonObject.getString("gender"), jsonObject.getString("specialization"), jsonObject.getString("detail"), ""));
                }
                doctorAdapter.notifyDataSetChanged();
            }
        } catch (JSONException e) {
            // A missing key or wrong type stops the loop. Entries added before it stay in the
            // list, and a snackbar shows the connect_timeout message in red on white.
            Snackbar snackbar = Snackbar.make(mainLayout, R.string.connect_timeout, Snackbar.LENGTH_LONG);
            View sbView = snackbar.getView();
            sbView.setBackgroundColor(ContextCompat.getColor(SpecializationDoctor.this, R.color.white_color));
            TextView textView = (TextView) sbView.findViewById(android.support.design.R.id.snackbar_text);
            textView.setTextColor(Color.RED);
            snackbar.show();
        }
    }
}
