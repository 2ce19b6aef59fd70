/*
 * Shows a scrollable hospital list that is filled ten records at a time from a server and supports
 * server-side search. It also keeps a full copy of all records in shared preferences for sorting
 * and offline use. onCreate starts a one-shot fetch of that full list, which
 * GetAllHospitalsAndSaveToLocal saves before revealing the sort menu, while creating the options
 * menu starts the first page through startRefresh. GetHospitals fetches each page or search page
 * and hands it to loadListView, which fills the shared hospitals list and advances offset; when
 * such a fetch fails, the saved full list is shown or filtered locally instead. A search snapshots
 * the browse list and offset so that clearing the query restores them, and each parsed record gets
 * a distance from a saved current position.
 */
package com.pellezo.hamrohospital;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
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
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static java.lang.Math.atan2;
import static java.lang.Math.cos;
import static java.lang.Math.pow;
import static java.lang.Math.sin;
import static java.lang.Math.sqrt;

public class HospitalMain extends AppCompatActivity implements View.OnClickListener {

    private ProgressBar progressBar;
    private SearchView search;
    private RecyclerView hospList;
    /**
     * Written only by the scroll listener to decide whether the last row is on screen.
     */
    private int visibleItemCount, totalItemCount, pastVisibleItems;
    private LinearLayoutManager linearLayoutManager;
    private TextView noSearchData;
    private HospitalAdapter hospitalAdapter;
    /**
     * Backing list shared with the adapter; every load path clears or appends to this same
     * instance, then notifies or rebuilds the adapter.
     */
    private ArrayList<Hospital> hospitals = new ArrayList<>();
    private SharedPreferences SP;
    private ProgressDialog progressDialog;
    private CoordinatorLayout mainLayout;
    /**
     * response and error are written by GetHospitals on its background thread and read in its
     * onPostExecute.
     */
    private String  url, error, response;
    private JSONArray jsonArray;
    private JSONObject jsonObject;
    private FloatingActionMenu btnMenu;
    private FloatingActionButton btnSortFeatured, btnSortViewed, btnSortNearBy;
    private ImageButton btnSearch;
    private GetHospitals getHospitals;
    /**
     * offset is the start index of the next page to request, growing by 10 per full page;
     * offsetLoaded holds the browse offset while a search replaces the list.
     */
    private int offset = 0, offsetLoaded = 0;
    private boolean searching = false;
    /**
     * Snapshot of the browse list taken at the first search and emptied on restore; its being
     * empty is what tells searchResult to take a new snapshot.
     */
    private ArrayList<Hospital> hospitalsLoaded = new ArrayList<>();
    /**
     * True while another page may be requested; the scroll listener clears it before starting a
     * request so one scroll asks only once, and loadListView sets it again only after a full page
     * of 10.
     */
    private boolean loading = true;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hospital_main);
        setTitle(R.string.title_hospital);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        SP = getSharedPreferences(Constants.myFile, MODE_PRIVATE);

        mainLayout = (CoordinatorLayout) findViewById(R.id.main_layout);
        search = (SearchView) findViewById(R.id.search_bar);
        btnSearch = (ImageButton) findViewById(R.id.btn_search);
        noSearchData = (TextView)findViewById(R.id.no_search_data);
        btnMenu = (FloatingActionMenu) findViewById(R.id.btn_menu);
        btnSortFeatured = (FloatingActionButton) findViewById(R.id.btn_sort_featured);
        btnSortViewed = (FloatingActionButton) findViewById(R.id.btn_sort_viewed);
        btnSortNearBy = (FloatingActionButton) findViewById(R.id.btn_sort_near);
        hospList = (RecyclerView) findViewById(R.id.hosp_list);
        progressBar = (ProgressBar) findViewById(R.id.search_progress);
        progressBar.getIndeterminateDrawable().setColorFilter(0xFFFF0000, android.graphics.PorterDuff.Mode.MULTIPLY);
        linearLayoutManager = new LinearLayoutManager(this);
        hospList.setLayoutManager(linearLayoutManager);
        hospList.setHasFixedSize(true);
        hospitalAdapter = new HospitalAdapter(getApplicationContext(), hospitals);
        hospList.setHasFixedSize(true);
        hospList.setAdapter(hospitalAdapter);
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getResources().getString(R.string.loading_data));

        search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                searchResult(query);
                return false;
            }
            @Override
            public boolean onQueryTextChange(String newText) {
                if(newText.length()>0) {
                    btnSearch.setVisibility(View.VISIBLE);
                } else {
                    searchResult(newText);
                    btnSearch.setVisibility(View.GONE);
                    noSearchData.setVisibility(View.GONE);
                }
                return false;
            }
        });

        hospList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if(dy > 0) {
                    visibleItemCount = linearLayoutManager.getChildCount();
                    totalItemCount = linearLayoutManager.getItemCount();
                    pastVisibleItems = linearLayoutManager.findFirstVisibleItemPosition();
                    // With 3 rows visible starting at position 7 of 10 loaded, 3 + 7 >= 10, so the
                    // next page is requested.
                    if (loading && (visibleItemCount + pastVisibleItems) >= totalItemCount) {
                        loading = false;
                        startRefresh();
                    }
                }
            }
        });

        // Requests offset 0 with a limit parameter of 0 in the background; the result becomes the
        // saved full list used by sorting and offline search.
        new GetAllHospitalsAndSaveToLocal().execute(Constants.hospital_main + "0&limit=0");

        btnSearch.setOnClickListener(this);
        btnSortNearBy.setOnClickListener(this);
        btnSortViewed.setOnClickListener(this);
        btnSortFeatured.setOnClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_refresh, menu);
        // Passing the refresh item through the selection handler makes menu creation also start
        // the first browse page at offset 0.
        onOptionsItemSelected(menu.findItem(R.id.action_refresh));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean  res = true;
        int id = item.getItemId();
        if (id == R.id.action_refresh) {
            // Resetting offset makes startRefresh show the modal dialog and makes loadListView
            // replace rather than append to the list.
            offset = 0;
            startRefresh();
        } else if(id == android.R.id.home) {
            finish();
        } else {
            res = super.onOptionsItemSelected(item);
        }
        return res;
    }

    private void searchResult(String result) {
        // An empty query after a search restores the saved browse list and offset and drops the
        // snapshot.
        if(result.length() == 0) {
            if(searching) {
                // A search page still loading must not land on the restored list.
                if (getHospitals != null) getHospitals.cancel(false);
                progressBar.setVisibility(View.GONE);
                offset = offsetLoaded;
                searching = false;
                hospitals.clear();
                hospitals.addAll(hospitalsLoaded);
                hospitalsLoaded.clear();
                // Paging resumes when the last browsed page was full.
                loading = hospitals.size() == offset;
                hospitalAdapter.notifyDataSetChanged();
            }
        } else {
            // Only the first query of a search session snapshots the browse list; later queries
            // while still searching keep that snapshot and its offset.
            if(hospitalsLoaded.size() == 0) {
                linearLayoutManager.scrollToPosition(0);
                hospitalsLoaded.clear();
                hospitalsLoaded.addAll(hospitals);
                offsetLoaded = offset;
            }
            // Every search starts from offset 0 and fills an emptied list.
            offset = 0;
            hospitals.clear();
            searching = true;
            startRefresh();
        }
    }

    private void startRefresh() {
        if(searching) {
            progressBar.setVisibility(View.VISIBLE);
            try {
                // The query is URL-encoded as UTF-8, so spaces and non-ASCII letters survive in
                // the query string.
                url = Constants.hospital_search + offset + "&search_query=" + URLEncoder.encode(search.getQuery().toString(), "utf-8");
            } catch (UnsupportedEncodingException e) {
            }
        } else {
            // The first browse page blocks the screen with the non-cancelable dialog; later pages
            // only show the small progress bar.
            if (offset == 0) {
                progressDialog.show();
            } else {
                progressBar.setVisibility(View.VISIBLE);
            }
            url = Constants.hospital_main + offset;
        }
        // A request still running is cancelled, so its late answer cannot land in the newer list.
        if (getHospitals != null) getHospitals.cancel(false);
        getHospitals = new GetHospitals();
        getHospitals.execute(url);
    }

    /**
     * Stores the raw JSON text of the full list under the "hospital" key, which resetHospitalList,
     * getSearchResults and the GetHospitals failure path read back.
     */
    private void saveResponse(String hospitals) {
        SharedPreferences.Editor editit = SP.edit();
        editit.putString("hospital", hospitals);
        editit.apply();
    }

    /**
     * Replaces the list with every saved hospital and stops paging, since the saved copy already
     * holds the whole set; if the saved text does not parse, the list stays empty.
     */
    private void resetHospitalList() {
        loading = false;
        hospitals.clear();
        try {
            createHospitalsFromResponse(new JSONArray(SP.getString("hospital", "")));
        } catch (JSONException ignored) { }
    }

    /**
     * A fresh adapter over the same list, set after sorting, redraws every row.
     */
    private void setHospitalAdapter() {
        hospitalAdapter = new HospitalAdapter(getApplicationContext(), hospitals);
        hospList.setAdapter(hospitalAdapter);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_sort_near:
                // Each sort first reloads the full saved list, so it orders all hospitals rather
                // than only the pages loaded so far.
                resetHospitalList();
                Collections.sort(hospitals, new Comparator<Hospital>() {
                    @Override
                    public int compare(Hospital c1, Hospital c2) {
                        // Nearest first; when no current latitude is saved every distance is 0,
                        // and because Collections.sort is stable the loaded order is kept.
                        return Double.compare(c1.getDistance(), c2.getDistance());
                    }
                });
                setHospitalAdapter();
                break;

            case R.id.btn_sort_viewed:
                resetHospitalList();
                Collections.sort(hospitals, new Comparator<Hospital>() {
                    @Override
                    public int compare(Hospital c1, Hospital c2) {
                        // Descending by view count, most viewed first.
                        return c2.getViewed() - c1.getViewed();
                    }
                });
                setHospitalAdapter();
                break;

            case R.id.btn_sort_featured:
                resetHospitalList();
                Collections.sort(hospitals, new Comparator<Hospital>() {
                    @Override
                    public int compare(Hospital c1, Hospital c2) {
                        // Descending by the featured value, so higher values come first.
                        return c2.getFeatured() - c1.getFeatured();
                    }
                });
                setHospitalAdapter();
                break;

            case R.id.btn_search:
                searchResult(search.getQuery().toString());
                break;

            default:
                break;
        }
    }

    /**
     * Parses one JSON array of hospitals into the list, clearing it first for the first page
     * (offset 0) or when the full saved copy is loaded; other pages are appended.
     */
    void loadListView(String response, boolean savedData) {
        if(offset == 0 || savedData) {
            hospitals.clear();
        }
        try {
            jsonArray = new JSONArray(response);
            // A page of exactly 10 means more may follow: offset moves from 0 to 10 and paging
            // stays on, while a page of 7 leaves offset unchanged and ends paging.
            if(jsonArray.length() == 10) {
                offset += 10;
                loading = true;
            } else {
                loading = false;
            }
            createHospitalsFromResponse(jsonArray);
            hospitalAdapter.notifyDataSetChanged();
        } catch (JSONException e) {
            // Any response that does not parse as a JSON array is reported with the
            // connection-timeout message.
            Snackbar snackbar = Snackbar.make(mainLayout, R.string.connect_timeout, Snackbar.LENGTH_LONG );
            ((TextView)snackbar.getView().findViewById(android.support.design.R.id.snackbar_text)).setTextColor(0xFFFFFF00);
            snackbar.show();
        }
    }

    // Haversine distance in meters; 0 when the current latitude is unknown
    public static double getDistance(double hospitalLatitude, double currentLatitude, double hospitalLongitude, double currentLongitude) {
        if(currentLatitude == 0) {
            return  0.0;
        } else {
            // Arguments come interleaved: hospital latitude, current latitude, hospital longitude,
            // current longitude. Example: points 1 degree of latitude apart on one meridian give a
            // central angle of about 0.017453 rad, and 6371000 × 0.017453 ≈ 111195 m.
            Double latDistance = Math.toRadians(currentLatitude - hospitalLatitude);
            Double lonDistance = Math.toRadians(currentLongitude - hospitalLongitude);
            Double a = sin(latDistance / 2) * sin(latDistance / 2)
                    + cos(Math.toRadians(hospitalLatitude)) * cos(Math.toRadians(currentLatitude))
                    * sin(lonDistance / 2) * sin(lonDistance / 2);
            Double c = 2 * atan2(sqrt(a), sqrt(1 - a));
            double distance = 6371.0 * c * 1000;
            // With height fixed at 0, the square-and-root steps return the arc distance unchanged.
            double height = 0;
            distance = pow(distance, 2) + pow(height, 2);
            return sqrt(distance);
        }
    }

    /**
     * Offline search used when a first search page fails: reloads the saved full list and keeps
     * hospitals whose name or address contains the query ignoring case, or whose contact contains
     * the lowercased query. The else-if chain adds each hospital at most once, and a blank query
     * leaves the whole saved list in place.
     */
    private void getSearchResults(String searchQuery) {
        ArrayList<Hospital> tmpHospitals = new ArrayList<>();
        tmpHospitals.clear();
        hospitals.clear();
        try {
            createHospitalsFromResponse(new JSONArray(SP.getString("hospital", "")));
        } catch (JSONException e) {
            // If the saved text does not parse, the list is left empty.
            hospitals.addAll(tmpHospitals);
            return;
        }
        if(!searchQuery.trim().equals("")) {
            for (Hospital hospital : hospitals) {
                if (hospital.getName().toLowerCase().contains(searchQuery.toLowerCase())) {
                    tmpHospitals.add(hospital);
                } else if (hospital.getAddress().toLowerCase().contains(searchQuery.toLowerCase())) {
                    tmpHospitals.add(hospital);
                } else if (hospital.getContact().contains(searchQuery.toLowerCase())) {
                    tmpHospitals.add(hospital);
                }
            }
            hospitals.clear();
            hospitals.addAll(tmpHospitals);
            // The no-results message shows only while in search mode.
            if(searching && hospitals.size() == 0) {
                noSearchData.setVisibility(View.VISIBLE);
            } else {
                noSearchData.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Appends one Hospital per array element and never clears, so callers empty the list first; a
     * malformed element stops the loop and keeps the records added before it.
     */
    private void createHospitalsFromResponse(JSONArray res) {
        try {
            for (int i = 0; i < res.length(); i++) {
                jsonObject = res.getJSONObject(i);
                // The saved position defaults to "0", which makes getDistance return 0.
                Double distance = getDistance(jsonObject.getDouble("latitude"), Double.parseDouble(SP.getString("latitude", "0")), jsonObject.getDouble("longitude"), Double.parseDouble(SP.getString("longitude", "0")));
                hospitals.add(new Hospital(
                        jsonObject.getInt("id"),
                        jsonObject.getString("hospital_name"),
                        jsonObject.getString("address"),
                        jsonObject.getString("phone"),
                        jsonObject.getString("image"),
                        jsonObject.getInt("featured"),
                        distance,
                        jsonObject.getInt("viewed"),
                        jsonObject.getInt("special")));
            }
        } catch (JSONException ignored) { }
    }

    /**
     * Fetches one browse or search page; its result and error pass through the activity's shared
     * fields.
     */
    private class GetHospitals extends AsyncTask<String, Void, Void> {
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
                // BasicResponseHandler returns the body for success statuses and throws a
                // ClientProtocolException subtype for others, so both failures end up in error.
                response = httpclient.execute(httppost, responseHandler);
            } catch (ClientProtocolException e) {
                error = e.toString();
            } catch (IOException e) {
                error = e.toString();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void avoid) {
            progressDialog.dismiss();
            progressBar.setVisibility(View.GONE);
            if(error == null) {
                loadListView(response, false);
            } else {
                // A failed fetch stops scroll paging; only a later successful load or a search
                // restore turns it back on.
                loading = false;
                // With no saved copy there is nothing to fall back on, so the user may retry
                // through startRefresh, which rereads offset and search mode at that moment.
                if(SP.getString("hospital", "").equals("")) {
                    final Dialog dialog = new Dialog(HospitalMain.this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.no_internet_dialog);
                    TextView cancel = (TextView)dialog.findViewById(R.id.btn_cancel);
                    TextView tryAgain = (TextView)dialog.findViewById(R.id.btn_try_again);
                    tryAgain.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            startRefresh();
                            dialog.dismiss();
                        }
                    });
                    cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                } else if(offset == 0) {
                    if(searching) {
                        hospitals.clear();
                        getSearchResults(search.getQuery().toString());
                        hospitalAdapter.notifyDataSetChanged();
                    } else {
                        loadListView(SP.getString("hospital", ""), true);
                    }
                }
            }
        }
    }

    /**
     * Fetches the full list once and saves it; its own res and err fields keep it apart from
     * GetHospitals.
     */
    private class GetAllHospitalsAndSaveToLocal extends AsyncTask<String, Void, Void> {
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
        protected void onPostExecute(Void avoid) {
            // The sort menu appears once this fetch ends, whether or not it succeeded; after a
            // failure, sorting uses any earlier saved copy.
            btnMenu.setVisibility(View.VISIBLE);
            if(err == null) {
                saveResponse(res);
            }
        }
    }
}
