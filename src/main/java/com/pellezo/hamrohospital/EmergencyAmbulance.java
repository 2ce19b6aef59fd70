/*
 * Shows a paged, searchable list of ambulances fetched by HTTP POST in pages of ten, and keeps a
 * full copy in shared preferences for offline use. Creating the options menu runs the refresh
 * handler, which loads the first page; scrolling to the end calls startRefresh for the next page,
 * and loadListView adds each parsed page to the adapter's list. A search saves a snapshot of the
 * browsed list and its offset, then asks the server for results; clearing the query puts both
 * back. When a request fails, the saved copy stands in: it is shown whole, or filtered locally by
 * getSearchResults while searching.
 */
package com.pellezo.hamrohospital;

import android.app.Dialog;
import android.app.ProgressDialog;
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
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;

import com.pellezo.hamrohospital.activity.Constants;
import com.pellezo.hamrohospital.adapter.EmergencyAdapter;
import com.pellezo.hamrohospital.model.Emergency;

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

public class EmergencyAmbulance extends AppCompatActivity implements View.OnClickListener {
    /**
     * Written by GetAmbulance on its worker thread and read in its onPostExecute; null means the
     * last request got a reply body.
     */
    private String error;
    private String response;
    private SharedPreferences SP;
    private LinearLayout mainLayout;
    private SearchView search;
    private TextView noSearchData;
    private RecyclerView ambulanceList;
    /**
     * The list the adapter displays; loads, searches and restores all change it in place, so the
     * adapter keeps the same reference.
     */
    private ArrayList<Emergency> ambulances = new ArrayList<>();
    private LinearLayoutManager linearLayoutManager;
    private EmergencyAdapter ambulanceAdapter;
    private JSONObject jsonObject;
    private JSONArray jsonArray;
    private ProgressDialog progressDialog;
    private ProgressBar progressBar;
    /**
     * Server offset of the next page to request; it grows by 10 only after a full page of 10
     * arrives, and goes back to 0 on refresh or a new search.
     */
    private int offset = 0;
    /**
     * Browsing offset saved when a search starts, so paging can resume there once the search ends.
     */
    private int offsetLoaded = 0;
    private boolean searching = false;
    private String url;
    /**
     * Snapshot of the browsed list taken when a search starts; searchResult treats an empty
     * snapshot as none and takes a new one.
     */
    private ArrayList<Emergency> ambulancesLoaded = new ArrayList<>();
    private ImageButton btnSearch;
    /**
     * The newest list request, kept so a later request or an ended search can cancel it.
     */
    private GetAmbulance getAmbulance;

    //for recyclerview
    private int visibleItemCount;
    private int pastVisibleItems;
    private int totalItemCount;
    /**
     * True while another page may exist; the scroll listener clears it before fetching, so one
     * scroll burst starts one request, and loadListView sets it again after a full page.
     */
    private boolean loading = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.emergency_list);
        getSupportActionBar().setTitle(R.string.title_emergency);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        SP = getSharedPreferences(Constants.myFile, MODE_PRIVATE);

        mainLayout = (LinearLayout) findViewById(R.id.main_layout);
        search = (SearchView) findViewById(R.id.search_bar);
        noSearchData = (TextView) findViewById(R.id.no_search_data);
        btnSearch = (ImageButton) findViewById(R.id.btn_search);
        ambulanceList = (RecyclerView) findViewById(R.id.emergency_list);
        progressBar = (ProgressBar) findViewById(R.id.search_progress);
        progressBar.getIndeterminateDrawable().setColorFilter(android.graphics.Color.RED, android.graphics.PorterDuff.Mode.MULTIPLY);
        linearLayoutManager = new LinearLayoutManager(this);
        ambulanceList.setLayoutManager(linearLayoutManager);
        ambulanceList.setHasFixedSize(true);
        ambulanceAdapter = new EmergencyAdapter(this, ambulances);
        ambulanceList.setAdapter(ambulanceAdapter);

        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getResources().getString(R.string.loading_data));

        //Search by name, address and contact1, contact2, contact3
        search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                searchResult(query);
                // Returning false lets the SearchView also run its default submit handling.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Typing only reveals the search button; the search itself runs on submit or
                // button click, while clearing the text ends a search at once.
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

        ambulanceList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            int lastFirstVisibleItem = 0;

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls can reach the end of the list.
                if (dy > 0) {
                    visibleItemCount = linearLayoutManager.getChildCount();
                    totalItemCount = linearLayoutManager.getItemCount();
                    pastVisibleItems = linearLayoutManager.findFirstVisibleItemPosition();

                    if (loading) {
                        // Example: 5 rows visible from position 5 in a list of 10 gives 10 >= 10,
                        // so the next page is requested.
                        if ((visibleItemCount + pastVisibleItems) >= totalItemCount) {
                            loading = false;
                            //Do pagination.. i.e. fetch new data
                            startRefresh();
                        }
                    }
                }
            }
        });
        //first save response to local
        new GetAllAmbulancesAndSaveToLocal().execute(Constants.ambulance + "0&limit=0");
        btnSearch.setOnClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.menu_refresh, menu);
        MenuItem item = menu.findItem(R.id.action_refresh);
        // Calling the refresh handler here starts the first load, from offset 0 and under the
        // blocking dialog, as soon as the menu is created.
        onOptionsItemSelected(item);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_refresh) {
            // Refresh restarts from the first page; while searching, it reruns the current query.
            offset = 0;
            startRefresh();
        } else if (id == android.R.id.home) {
            finish();
        } else
            return super.onOptionsItemSelected(item);
        return true;
    }

    //Refresh the search view
    private void searchResult(String result) {
        // An empty query ends a search that ran: the snapshot becomes the list again and paging
        // resumes at the saved offset.
        if (result.length() == 0) {
            // With no search running there is nothing to restore, so an empty query is ignored.
            if (searching) {
                // A search page still loading must not land on the restored list.
                if (getAmbulance != null) getAmbulance.cancel(false);
                progressBar.setVisibility(View.GONE);
                //to start from last loaded position
                offset = offsetLoaded;
                searching = false;
                ambulances.clear();
                ambulances.addAll(ambulancesLoaded);
                ambulancesLoaded.clear();
                // Paging resumes when the last browsed page was full.
                loading = ambulances.size() == offset;

                // Example: two full pages browsed give offsetLoaded 20 and 20 items, so loading
                // turns true; a last page of 4 gives offset 10 and 14 items, so it stays false.
                ambulanceAdapter.notifyDataSetChanged();
            }
        } else {
            // The snapshot is taken only when none exists, so a second query during a search does
            // not overwrite the browsed list with search results.
            if (ambulancesLoaded.size() == 0) {
                //scroll to postion 0
                linearLayoutManager.scrollToPosition(0);
                //save loaded data
                ambulancesLoaded.clear();
                ambulancesLoaded.addAll(ambulances);
                offsetLoaded = offset;
            }
            //set position when searching a query
            offset = 0;
            // The list empties at once, so browsed items do not stay visible while the search
            // request runs.
            ambulances.clear();
            searching = true;
            startRefresh();
        }
    }

    //Fetch the next page, or the search results while searching
    private void startRefresh() {
        if (searching) {
            progressBar.setVisibility(View.VISIBLE);
            try {
                // The query is read from the SearchView at request time, so later pages of one
                // search reuse its current text; UTF-8 is a charset every Java platform must
                // support.
                url = Constants.ambulance_search + offset + "&search_query=" + URLEncoder.encode(search.getQuery().toString(), "utf-8");
            } catch (UnsupportedEncodingException e) {
            }
        } else {
            // A first page blocks the screen with the dialog; later pages show only the small
            // progress bar.
            if (offset == 0)
                progressDialog.show();
            else
                progressBar.setVisibility(View.VISIBLE);
            url = Constants.ambulance + offset;
        }
        // A request still running is cancelled, so its late answer cannot land in the newer list.
        if (getAmbulance != null) getAmbulance.cancel(false);
        getAmbulance = new GetAmbulance();
        getAmbulance.execute(url);
    }

    //Save response to shared preference
    private void saveResponse(String response) {
        // apply saves in the background, so this returns before the value reaches disk.
        SharedPreferences.Editor editit = SP.edit();
        editit.putString("ambulance", response);
        editit.apply();
    }

    //Search button click
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_search:
                searchResult(search.getQuery().toString());
                break;
        }

    }

    //Get all ambulances to local
    private class GetAllAmbulancesAndSaveToLocal extends AsyncTask<String, Void, Void> {
        /**
         * Own result fields, apart from the activity's response and error, so this download does
         * not disturb the list requests running beside it.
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
                // BasicResponseHandler returns the body as a string and throws
                // HttpResponseException, a ClientProtocolException, for status 300 or above, so
                // such replies count as errors.
                res = httpclient.execute(httppost, responseHandler);
            } catch (ClientProtocolException e) {
                err = e.toString();
            } catch (IOException e) {
                err = e.toString();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            // A failed download is silent and leaves any earlier saved copy in place.
            if (err == null) {
                saveResponse(res);
            }
        }
    }

    //Fetch ambulances from server, falling back to saved data
    private class GetAmbulance extends AsyncTask<String, Void, Void> {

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
            // Both indicators are hidden, whichever one startRefresh showed.
            progressDialog.dismiss();
            progressBar.setVisibility(View.GONE);
            if (error == null) {
                loadListView(response, false);
            } else {
                // An empty string means no full copy was ever saved, so there is nothing to fall
                // back on and the user can only retry.
                if (SP.getString("ambulance", "").equals("")) {
                    final Dialog dialog = new Dialog(EmergencyAmbulance.this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.no_internet_dialog);

                    final TextView cancel = (TextView) dialog.findViewById(R.id.btn_cancel);
                    final TextView tryAgain = (TextView) dialog.findViewById(R.id.btn_try_again);

                    tryAgain.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The retry reuses the current offset and search state.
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
                    // A failed later page changes nothing: earlier pages stay on screen, and
                    // loading, cleared by the scroll listener, stays false.
                    if (offset == 0) {
                        // While searching, the saved copy is filtered locally instead of shown
                        // whole.
                        if (searching) {
                            ambulances.clear();
                            getSearchResults(search.getQuery().toString());
                            ambulanceAdapter.notifyDataSetChanged();
                        } else
                            loadListView(SP.getString("ambulance", ""), true);
                    }
                }
            }
        }
    }

    //Load list view after fetching from server or local
    void loadListView(String response, boolean saved) {
        // The first page and saved data replace the list; later pages are appended to it.
        if (offset == 0 || saved)
            ambulances.clear();
        try {
            // The list may already be cleared above, so a reply that is not a JSON array can leave
            // a first page empty, with only the message shown.
            jsonArray = new JSONArray(response);
            //Check for next page
            if (jsonArray.length() == 10) {
                offset = offset + 10;
                loading = true;
            } else
                loading = false;
            createAmbulancesFromResponse(jsonArray);
            ambulanceAdapter.notifyDataSetChanged();
        } catch (JSONException e) {
            Snackbar snackbar = Snackbar.make(mainLayout, R.string.connect_timeout, Snackbar.LENGTH_LONG);
            View sbView = snackbar.getView();
            sbView.setBackgroundColor(ContextCompat.getColor(EmergencyAmbulance.this, R.color.white_color));
            TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
            textView.setTextColor(Color.RED);
            snackbar.show();
        }
    }

    //Search if there is no internet connection
    private void getSearchResults(String searchQuery) {
        ArrayList<Emergency> tmpAmbulance = new ArrayList<>();
        tmpAmbulance.clear();
        ambulances.clear();
        try {
            // Rebuilds the full saved list into ambulances so it can be scanned; if the saved text
            // does not parse, the list stays empty.
            createAmbulancesFromResponse(new JSONArray(SP.getString("ambulance", "")));
        } catch (JSONException e) {
            ambulances.addAll(tmpAmbulance);
            return;
        }
        // A blank or all-space query matches nothing, so the list ends up empty.
        if (!searchQuery.trim().equals("")) {
            for (Emergency ambulance : ambulances) {
                //Search by name, address and contact1, contact2, contact3
                if (ambulance.getName().toLowerCase().contains(searchQuery.toLowerCase())) {
                    tmpAmbulance.add(ambulance);
                } else if (ambulance.getAddress().toLowerCase().contains(searchQuery.toLowerCase())) {
                    tmpAmbulance.add(ambulance);
                } else if (ambulance.getContact1().toLowerCase().contains(searchQuery.toLowerCase())) {
                    tmpAmbulance.add(ambulance);
                } else if (ambulance.getContact2().toLowerCase().contains(searchQuery.toLowerCase())) {
                    tmpAmbulance.add(ambulance);
                } else if (ambulance.getContact3().toLowerCase().contains(searchQuery.toLowerCase())) {
                    tmpAmbulance.add(ambulance);
                }
            }
        }

        ambulances.clear();
        ambulances.addAll(tmpAmbulance);
        // The no-results text appears only for an empty result during a search.
        if (searching && ambulances.size() == 0)
            noSearchData.setVisibility(View.VISIBLE);
        else
            noSearchData.setVisibility(View.GONE);
    }

    //Create object after fetching data
    private void createAmbulancesFromResponse(JSONArray res) {
        // Appends to ambulances; an entry missing any of the six keys ends the loop there, keeps
        // the entries added before it, and shows the timeout message.
        try {
            for (int i = 0; i < res.length(); i++) {
                jsonObject = res.getJSONObject(i);
                ambulances.add(new Emergency(jsonObject.getString("id"), jsonObject.getString("name"), jsonObject.getString("address"), jsonObject.getString("contact1"), jsonObject.getString("contact2"), jsonObject.getString("contact3")));
            }
        } catch (JSONException e) {
            Snackbar snackbar = Snackbar.make(mainLayout, R.string.connect_timeout, Snackbar.LENGTH_LONG);
            View sbView = snackbar.getView();
            sbView.setBackgroundColor(ContextCompat.getColor(EmergencyAmbulance.this, R.color.white_color));
            TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
            textView.setTextColor(Color.RED);
            snackbar.show();
        }
    }
}
