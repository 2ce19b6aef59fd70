/*
 * Lists clinics in pages of ten fetched from the server and lets the user search them. It also
 * keeps a full downloaded copy in shared preferences to fall back on when the network fails.
 * onCreate starts GetAllClinicsAndSaveToLocal, which stores the whole list under "clinic", and
 * creating the options menu runs refresh, which loads the first page through startRefresh and
 * GetClinics. Every list shown lives in the clinics field behind one HospitalAdapter, while
 * offset, loading and searching decide which URL startRefresh builds and whether the scroll
 * listener asks for another page. Starting a search snapshots the browsed list and offset into
 * clinicsLoaded and offsetLoaded, and clearing the query restores them.
 */
package com.pellezo.hamrohospital;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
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
import android.widget.SearchView;
import android.widget.TextView;

import com.pellezo.hamrohospital.activity.Constants;
import com.pellezo.hamrohospital.adapter.HospitalAdapter;
import com.pellezo.hamrohospital.model.Hospital;

import java.io.IOException;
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

public class ClinicMain extends AppCompatActivity implements View.OnClickListener {
    private LinearLayoutManager linearLayoutManager;
    private RecyclerView clinicList;
    private ProgressBar progressBar;
    private CoordinatorLayout mainLayout;
    private SearchView search;
    private ImageButton btnSearch;
    private GetClinics getClinics;
    private TextView noSearchData;
    private SharedPreferences SP;
    private HospitalAdapter clinicAdapter;
    /**
     * The one list the adapter shows; loadListView, createClinicsFromResponse, getSearchResults
     * and searchResult all change it in place, and their callers then notify the adapter.
     */
    private ArrayList<Hospital> clinics = new ArrayList<Hospital>();
    private JSONArray jsonArray;
    private JSONObject jsonObject;
    /**
     * offset is the position sent with the next page request and grows by 10 only after a full
     * page; offsetLoaded holds the browse offset while a search replaces it. The last three are
     * scratch values for the scroll listener.
     */
    private int offset = 0, offsetLoaded = 0, totalItemCount, visibleItemCount, pastVisibleItems;
    private String url, response, error;
    /**
     * True from a non-empty search until the query is cleared; it switches startRefresh to the
     * search URL and the network-failure fallback to local filtering.
     */
    private boolean searching = false;
    /**
     * Snapshot of the browsed list taken when a search begins; empty whenever no snapshot is held.
     */
    private ArrayList<Hospital> clinicsLoaded = new ArrayList<Hospital>();
    private ProgressDialog progressDialog;
    /**
     * Whether scrolling to the end may request another page; it is set false when a page request
     * starts or an error arrives, so only one request starts per full page.
     */
    private boolean loading = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hospital_main);
        getSupportActionBar().setTitle(R.string.title_clinic);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        SP = getSharedPreferences(Constants.myFile, MODE_PRIVATE);
        mainLayout = (CoordinatorLayout) findViewById(R.id.main_layout);
        search = (SearchView) findViewById(R.id.search_bar);
        btnSearch = (ImageButton) findViewById(R.id.btn_search);
        noSearchData = (TextView) findViewById(R.id.no_search_data);
        clinicList = (RecyclerView) findViewById(R.id.hosp_list);
        progressBar = (ProgressBar) findViewById(R.id.search_progress);
        progressBar.getIndeterminateDrawable().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
        // configure layout managers
        linearLayoutManager = new LinearLayoutManager(this);
        clinicList.setLayoutManager(linearLayoutManager);
        clinicList.setHasFixedSize(true);
        clinicAdapter = new HospitalAdapter(getApplicationContext(), clinics);
        clinicList.setAdapter(clinicAdapter);

        // Set once here; local searches against the saved copy show it when nothing matches.
        noSearchData.setText(getResources().getString(R.string.unable_search));

        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getResources().getString(R.string.loading_data));

        search.setQueryHint(getResources().getString(R.string.hint_search_clinic));
        search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                searchResult(query);
                // Returning false leaves the SearchView's default submit handling in place.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Typing only reveals the search button; a server search runs on submit or a
                // button tap, not on each keystroke.
                if (newText.length() > 0) btnSearch.setVisibility(View.VISIBLE);
                else {
                    // An empty query restores the browsed list through searchResult.
                    searchResult(newText);
                    btnSearch.setVisibility(View.GONE);
                    noSearchData.setVisibility(View.GONE);
                }
                return false;
            }
        });

        clinicList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            int lastFirstVisibleItem = 0;

            @Override
            public void onScrolled(RecyclerView recyclerView,
                                   int dx, int dy) {
                if (dy > 0) //check for scroll down
                {
                    visibleItemCount = linearLayoutManager.getChildCount();
                    totalItemCount = linearLayoutManager.getItemCount();
                    pastVisibleItems = linearLayoutManager.findFirstVisibleItemPosition();

                    if (loading) {
                        // Example: with 10 items loaded, 4 rows visible and the first visible at
                        // position 6, 4 + 6 reaches 10, so the page at offset 10 is requested;
                        // upward scrolls never trigger this.
                        if ((visibleItemCount + pastVisibleItems) >= totalItemCount) {
                            // Cleared before the request so further scroll events cannot start
                            // duplicate page loads; loadListView sets it back only after a full
                            // page.
                            loading = false;
                            // Do pagination.. i.e. fetch new data
                            startRefresh();
                        }
                    }
                }
            }
        });

        // Runs alongside the paged load and only refreshes the saved copy; it never changes the
        // visible list.
        new GetAllClinicsAndSaveToLocal().execute(Constants.clinic_main + "0&limit=0");
        btnSearch.setOnClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_refresh, menu);
        // Selecting refresh here starts the first page load as soon as the menu exists.
        onOptionsItemSelected(menu.findItem(R.id.action_refresh));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        int id = item.getItemId();
        if (id == R.id.action_refresh) {
            // Refresh always restarts from the first page, so loadListView clears the list before
            // adding the answer.
            offset = 0;
            startRefresh();
        }
        else if (id == android.R.id.home) this.finish();
        else ret = super.onOptionsItemSelected(item);
        return ret;
    }

    private void searchResult(String result) {
        if (result.length() == 0) {
            // Only a search that ran holds a snapshot to restore.
            if (searching) {
                // A search page still loading must not land on the restored list.
                if (getClinics != null) getClinics.cancel(false);
                progressBar.setVisibility(View.GONE);
                offset = offsetLoaded;
                searching = false;
                clinics.clear();
                clinics.addAll(clinicsLoaded);
                clinicsLoaded.clear();
                // Paging resumes when the last browsed page was full.
                loading = clinics.size() == offset;
                clinicAdapter.notifyDataSetChanged();
            }
        } else {
            // Only the first search after browsing takes the snapshot; later searches reuse it, so
            // a new query does not overwrite the browsed list with earlier results.
            if (clinicsLoaded.size() == 0) {
                linearLayoutManager.scrollToPosition(0);
                clinicsLoaded.clear();
                clinicsLoaded.addAll(clinics);
                offsetLoaded = offset;
            }
            // Search results start from their own first page, which also makes loadListView clear
            // the list.
            offset = 0;
            clinics.clear();
            searching = true;
            startRefresh();
        }
    }

    private void startRefresh() {
        if (searching) {
            progressBar.setVisibility(View.VISIBLE);
            // Uri.encode keeps spaces and symbols in the query from breaking the query string.
            url = Constants.clinic_search + offset + "&search_query=" + Uri.encode(search.getQuery().toString());
        } else {
            // Only a first browse page blocks the screen with the dialog; later pages and searches
            // show the smaller progress bar instead.
            if (offset == 0) progressDialog.show();
            else progressBar.setVisibility(View.VISIBLE);
            url = Constants.clinic_main + offset;
        }
        // A request still running is cancelled, so its late answer cannot land in the newer list.
        if (getClinics != null) getClinics.cancel(false);
        // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so only the newest
        // GetClinics updates the list.
        getClinics = new GetClinics();
        getClinics.execute(url);
    }

    /**
     * apply writes asynchronously; the body is stored as received, and each fallback parses it
     * again when needed.
     */
    private void saveResponse(String clinics) {
        SharedPreferences.Editor editit = SP.edit();
        editit.putString("clinic", clinics);
        editit.apply();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_search:
                // The button runs the same path as submitting the query.
                searchResult(search.getQuery().toString());
                break;
        }
    }

    private class GetClinics extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {
            error = null;
        }

        @Override
        protected Void doInBackground(String... urls) {
            // Reset again here: a cancelled request that ran just before may have set it.
            error = null;
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(urls[0]);

            try {
                ResponseHandler<String> responseHandler = new BasicResponseHandler();
                // The body goes into the shared response field, which onPostExecute reads once the
                // request ends.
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
            // Both indicators are hidden, whichever one startRefresh showed.
            progressDialog.dismiss();
            progressBar.setVisibility(View.GONE);
            if (error == null) loadListView(response, false);
            else {
                // A failed request stops scroll paging until a later success sets loading again.
                loading = false;
                // An empty string, the default, means no saved copy exists yet, so the only
                // choices offered are retry or cancel.
                if (SP.getString("clinic", "").equals("")) {
                    final Dialog dialog = new Dialog(ClinicMain.this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.no_internet_dialog);
                    TextView cancel = (TextView) dialog.findViewById(R.id.btn_cancel);
                    TextView tryAgain = (TextView) dialog.findViewById(R.id.btn_try_again);

                    tryAgain.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Try again repeats startRefresh with the current offset and search
                            // state.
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
                } else if (offset == 0) {
                    if (searching) {
                        clinics.clear();
                        // While searching, the saved copy is filtered locally by the current query
                        // instead of using the server search.
                        getSearchResults(search.getQuery().toString());
                        clinicAdapter.notifyDataSetChanged();
                    } else loadListView(SP.getString("clinic", ""), true);
                }
            }
        }
    }

    /**
     * Clears clinics first for a first page or the saved copy and appends otherwise. Example:
     * offset 0 with 10 entries clears, adds 10, moves offset to 10 and keeps paging on; a next
     * answer of 7 entries appends them, leaves offset at 10 and turns paging off.
     */
    void loadListView(String response, boolean savedData) {
        if (offset == 0 || savedData) clinics.clear();
        try {
            jsonArray = new JSONArray(response);
            // Only an answer of exactly 10 entries counts as a full page; any other length ends
            // paging.
            if (jsonArray.length() == 10) {
                offset = offset + 10;
                loading = true;
            } else loading = false;

            createClinicsFromResponse(jsonArray);
            clinicAdapter.notifyDataSetChanged();
        } catch (JSONException e) {
            // A body that is not a JSON array shows the timeout message in a white snackbar with
            // red text.
            Snackbar snackbar = Snackbar.make(mainLayout, R.string.connect_timeout, Snackbar.LENGTH_LONG);
            View sbView = snackbar.getView();
            sbView.setBackgroundColor(ContextCompat.getColor(this, R.color.white_color));
            TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
            textView.setTextColor(Color.RED);
            snackbar.show();
        }
    }

    /**
     * Rebuilds clinics from the saved copy; for a non-blank query it keeps only entries whose
     * name, address or contact contains the query, ignoring case, and the else-if chain adds each
     * clinic at most once. If the saved copy fails to parse, the list ends up empty; a blank query
     * leaves the full saved list.
     */
    private void getSearchResults(String searchQuery) {
        ArrayList<Hospital> tmpClinics = new ArrayList<Hospital>();
        tmpClinics.clear();
        clinics.clear();
        try {
            createClinicsFromResponse(new JSONArray(SP.getString("clinic", "")));
        } catch (JSONException e) {
            clinics.addAll(tmpClinics);
            return;
        }

        if (!searchQuery.trim().equals("")) {
            for (Hospital clinic : clinics) {
                if (clinic.getName().toLowerCase().contains(searchQuery.toLowerCase()))
                    tmpClinics.add(clinic);
                else if (clinic.getAddress().toLowerCase().contains(searchQuery.toLowerCase()))
                    tmpClinics.add(clinic);
                else if (clinic.getContact().toLowerCase().contains(searchQuery.toLowerCase()))
                    tmpClinics.add(clinic);
            }

            clinics.clear();
            clinics.addAll(tmpClinics);
            // The no-results message appears only while searching and nothing matched.
            if (searching && clinics.size() == 0) noSearchData.setVisibility(View.VISIBLE);
            else noSearchData.setVisibility(View.GONE);
        }
    }

    /**
     * Appends rather than replaces, so callers clear clinics first when they want a fresh list.
     * Each object needs int id, featured, viewed and special, and string clinic_name, address,
     * phone and image; entries parsed before a malformed one stay in the list.
     */
    private void createClinicsFromResponse(JSONArray res) {
        try {
            // looping through All Clinics
            for (int i = 0; i < res.length(); i++) {
                jsonObject = res.getJSONObject(i);
                clinics.add(new Hospital(jsonObject.getInt("id"), jsonObject.getString("clinic_name"),
                        jsonObject.getString("address"), jsonObject.getString("phone"),
                        jsonObject.getString("image"), jsonObject.getInt("featured"),
                        jsonObject.getInt("viewed"), jsonObject.getInt("special")));
            }
        } catch (JSONException e) {
            // stop at the first malformed entry
        }
    }

    /**
     * Downloads from the URL given in onCreate and stores the raw body through saveResponse only
     * on success, so a failure keeps any earlier saved copy.
     */
    private class GetAllClinicsAndSaveToLocal extends AsyncTask<String, Void, Void> {
        /**
         * Holds its own result fields, so running alongside GetClinics never overwrites that
         * task's shared response and error.
         */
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
        protected void onPostExecute(Void result) {
            if (err == null) saveResponse(res);
        }
    }
}
