/*
 * Shows a paged list of funeral vehicle entries from a web service, with server search and an
 * offline fallback. At creation one request downloads the whole list and stores it in shared
 * preferences under "funeral_vehicle". Pages of ten then load through startRefresh and
 * GetFuneralVehicle: menu creation triggers the first page, and scrolling to the end triggers each
 * next one. Every result passes through loadListView into funeralVehicles, the list the adapter
 * shows. When a page request fails, a first page falls back to the stored copy, shown whole or
 * filtered locally; a later page only shows a snackbar; and if nothing is stored, a retry dialog
 * appears.
 */
package com.pellezo.hamrohospital;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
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

public class EmergencyFuneralVehicle extends AppCompatActivity implements View.OnClickListener {
    /**
     * The list the adapter was built with. Code here only clears and refills it, never reassigns
     * it, and then calls notifyDataSetChanged.
     */
    private ArrayList<Emergency> funeralVehicles = new ArrayList<Emergency>();
    private JSONArray jsonArray;
    /**
     * Body of the latest page, written on the background thread by GetFuneralVehicle and read in
     * its onPostExecute.
     */
    private String response;
    /**
     * Null after a successful page request; otherwise the exception text, which picks the failure
     * branch in onPostExecute.
     */
    private String error;
    private JSONObject jsonObject;
    private EmergencyAdapter funeralVehicleAdapter;
    private SearchView search;
    private ProgressBar progressBar;
    private RecyclerView funeralVehicleList;
    private ProgressDialog progressDialog;
    private ImageButton btnSearch;
    private GetFuneralVehicle getFuneralVehicle;
    private TextView noSearchData;
    private SharedPreferences SP;
    private String url;
    private LinearLayoutManager linearLayoutManager;
    /**
     * Refreshed on each downward scroll to tell whether the last loaded item is in view.
     */
    private int visibleItemCount, totalItemCount, pastVisibleItems;
    /**
     * offset is the position of the next page to request and grows by ten per full page.
     * offsetLoaded keeps the browse offset while a search replaces the list.
     */
    private int offset = 0, offsetLoaded = 0;
    /**
     * True from a non-empty search until the query is cleared. It switches startRefresh to the
     * search URL and changes the fallback used on failure.
     */
    private  boolean searching = false;
    /**
     * Snapshot of the browse list taken when a search starts; it is empty whenever no search is
     * active.
     */
    private ArrayList<Emergency> funeralVehiclesLoaded = new ArrayList<Emergency>();
    private LinearLayout mainLayout;
    /**
     * True while another page may exist on the server; loadListView sets it from the size of each
     * page.
     */
    private boolean loading = true;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.emergency_list);

        getSupportActionBar().setTitle(R.string.title_emergency);
        // Keeps the keyboard closed on entry even though the screen holds a search field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Creating the shared preference
        SP = getSharedPreferences(Constants.myFile, Context.MODE_PRIVATE);

        //UI elements initialization
        mainLayout = (LinearLayout) findViewById(R.id.main_layout);
        search = (SearchView) findViewById(R.id.search_bar);
        noSearchData = (TextView) findViewById(R.id.no_search_data);
        btnSearch = (ImageButton) findViewById(R.id.btn_search);
        funeralVehicleList = (RecyclerView)  findViewById(R.id.emergency_list);
        progressBar = (ProgressBar) findViewById(R.id.search_progress);

        // Modifying the progress bar color
        progressBar.getIndeterminateDrawable().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);

        // Setting the layout of list view
        linearLayoutManager = new LinearLayoutManager(EmergencyFuneralVehicle.this);
        funeralVehicleList.setLayoutManager(linearLayoutManager);
        funeralVehicleList.setHasFixedSize(true);

        // CREATING AN ADAPTER
        funeralVehicleAdapter = new EmergencyAdapter(EmergencyFuneralVehicle.this,  funeralVehicles);
        funeralVehicleList.setAdapter(funeralVehicleAdapter);

        progressDialog = new ProgressDialog(EmergencyFuneralVehicle.this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getResources().getString(R.string.loading_data));

        // Setting up search options
        search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                searchResult(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Typing only reveals the search button; a search runs on submit or on a button
                // press.
                if(newText.length() > 0) {
                    btnSearch.setVisibility(View.VISIBLE);
                }else {
                    // Clearing the text restores the browse list through searchResult's
                    // empty-query branch.
                    searchResult(newText);
                    btnSearch.setVisibility(View.GONE);
                    noSearchData.setVisibility(View.GONE);
                }
                return false;
            }
        });

        // Loading the next page when scrolled to the end of the list
        funeralVehicleList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            int lastFirstVisibleItem = 0;

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                // Only downward scrolls check for the end. Example: with 10 items loaded, first
                // visible position 4 and 6 rows on screen, 4 + 6 >= 10, so the next page is
                // requested.
                if(dy > 0)
                {
                    visibleItemCount = linearLayoutManager.getChildCount();
                    totalItemCount = linearLayoutManager.getItemCount();
                    pastVisibleItems = linearLayoutManager.findFirstVisibleItemPosition();
                    if (loading)
                    {
                        if ((visibleItemCount + pastVisibleItems) >= totalItemCount)
                        {
                            // Cleared before the request so later scroll events ignore the end
                            // until loadListView decides whether another page exists.
                            loading = false;
                            startRefresh();
                        }
                    }
                }
            }
        });

        // Getting and saving all funeral vehicles from the web url
        new GetAllFuneralVehicleAndSaveToLocal().execute(Constants.funeral_vehicle + "0&limit=0");

        btnSearch.setOnClickListener(this);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_refresh, menu);

        /** Getting the refresh item and loading the data right away. */
        MenuItem refresh = menu.findItem(R.id.action_refresh);

        // Passing the refresh item resets offset to zero and performs the first page load, so the
        // list fills as soon as the menu exists.
        onOptionsItemSelected(refresh);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean status;

        int id = item.getItemId();

        // Refresh restarts from the first page of the active mode: the search if searching is
        // true, otherwise the browse list.
        if (id == R.id.action_refresh) {
            offset = 0;
            startRefresh();
            status = true;
        } else
            if (id == android.R.id.home) {
                finish();
                status = true;
            } else {
                status = super.onOptionsItemSelected(item);
            }

        return status;
    }

    /**
     * A non-empty query snapshots the browse list only if no snapshot exists, so searches run one
     * after another keep the original list. An empty query after a search restores the snapshot
     * and its offset, then empties it.
     */
    private void searchResult(String result) {
        if(result.length() == 0) {
            if(searching) {
                // A search page still loading must not land on the restored list.
                if(getFuneralVehicle != null) getFuneralVehicle.cancel(false);
                progressBar.setVisibility(View.GONE);
                // Example: three full browse pages leave offset 30 and a 30-item snapshot, so
                // paging resumes. Pages of 10, 10 and 4 leave offset 20 against 24 items, so
                // paging stays stopped.
                offset = offsetLoaded;
                searching = false;
                funeralVehicles.clear();
                funeralVehicles.addAll(funeralVehiclesLoaded);
                funeralVehiclesLoaded.clear();
                // Paging resumes when the last browsed page was full.
                loading = funeralVehicles.size() == offset;
                funeralVehicleAdapter.notifyDataSetChanged();
            }
        }else {
            if(funeralVehiclesLoaded.size() == 0) {
                linearLayoutManager.scrollToPosition(0);
                funeralVehiclesLoaded.clear();
                funeralVehiclesLoaded.addAll(funeralVehicles);
                offsetLoaded = offset;
            }
            // Each search starts at its own first page, so results of a new query do not mix with
            // the previous list.
            offset = 0;
            funeralVehicles.clear();
            searching = true;
            startRefresh();
        }
    }

    /**
     * Builds the URL from the current offset and mode, shows the blocking dialog for a first
     * browse page and the small bar otherwise, then starts a new GetFuneralVehicle. Example:
     * browsing at offset 20 requests Constants.funeral_vehicle followed by 20. Searching adds the
     * URL-encoded query after the offset.
     */
    private void  startRefresh() {
        if(searching) {
            progressBar.setVisibility(View.VISIBLE);
            try {
                url = Constants.funeral_vehicle_search + offset + "&search_query=" + URLEncoder.encode(search.getQuery().toString(), "utf-8");
            }catch (UnsupportedEncodingException e) {
            }
        }else {
            if(offset == 0) {
                progressDialog.show();
            }else {
                progressBar.setVisibility(View.VISIBLE);
            }
            url = Constants.funeral_vehicle + offset;
        }
        // A request still running is cancelled, so its late answer cannot land in the newer list.
        if(getFuneralVehicle != null) getFuneralVehicle.cancel(false);
        getFuneralVehicle = new GetFuneralVehicle();
        getFuneralVehicle.execute(url);
    }

    /**
     * Fetches one page by POST on a background thread. The outcome reaches onPostExecute through
     * the activity's response and error fields, not through a return value.
     */
    private class GetFuneralVehicle extends AsyncTask<String, Void, Void> {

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
                // BasicResponseHandler returns the body as a string and throws for status codes of
                // 300 or more, so such replies also set error.
                response = httpclient.execute(httppost, responseHandler);
            }

            catch (ClientProtocolException e) {
                error = e.toString();
            }

            catch (IOException e) {
                error = e.toString();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            // Both indicators are hidden, whichever one startRefresh showed.
            progressDialog.dismiss();
            progressBar.setVisibility(View.GONE);
            if(error == null) {
                loadListView(response, false);
            }else {
                // An empty stored copy leaves nothing to fall back on, so the user is offered a
                // retry instead.
                if(SP.getString("funeral_vehicle", "").equals("")){
                    final Dialog dialog = new Dialog(EmergencyFuneralVehicle.this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.no_internet_dialog);
                    TextView cancel = (TextView) dialog.findViewById(R.id.btn_cancel);
                    TextView tryAgain = (TextView) dialog.findViewById(R.id.btn_try_again);
                    tryAgain.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A retry reuses the current offset and mode.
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
                }else {
                    // A failed first page falls back to the stored copy. A failed later page keeps
                    // the rows already shown and only reports the failure.
                    if(offset == 0) {
                        if(searching) {
                            funeralVehicles.clear();
                            getSearchResults(search.getQuery().toString());
                            funeralVehicleAdapter.notifyDataSetChanged();
                        }else {
                            // The stored copy is the whole list, so its length decides paging. For
                            // example, 37 stored entries set loading to false, and scrolling then
                            // requests nothing more.
                            loadListView(SP.getString("funeral_vehicle", ""), true);
                        }
                    }else {
                        Snackbar snackbar = Snackbar.make(mainLayout, R.string.load_failed , Snackbar.LENGTH_LONG);
                        View sbView = snackbar.getView();
                        sbView.setBackgroundColor(ContextCompat.getColor(EmergencyFuneralVehicle.this, R.color.white_color));
                        TextView textView = (TextView) sbView.findViewById(android.support.design.R.id.snackbar_text);
                        textView.setTextColor(Color.RED);
                        snackbar.show();
                    }
                }
            }
        }
    }

    /**
     * Parses a JSON array of entries and appends them, clearing the list first for a first page or
     * for stored data. Exactly ten entries count as a full page: offset advances by ten and
     * loading allows another fetch, while any other length ends paging. Example: pages of 10, 10
     * and 3 leave offset at 20 and loading false. Text that does not parse as an array shows a
     * snackbar instead.
     */
    public void loadListView(String response, boolean savedData) {
        if(offset == 0 || savedData) funeralVehicles.clear();
        try {
            jsonArray = new JSONArray(response);
            if(jsonArray.length() == 10) {
                offset += 10;
                loading = true;
            }else loading = false;
            createFuneralVehicleFromResponse(jsonArray);
            funeralVehicleAdapter.notifyDataSetChanged();
        }catch (JSONException e) {
            Snackbar snackbar = Snackbar.make(mainLayout, R.string.connect_timeout, Snackbar.LENGTH_LONG);

            View sbView = snackbar.getView();
            sbView.setBackgroundColor(ContextCompat.getColor(this, R.color.white_color));
            TextView textView = (TextView) sbView.findViewById(android.support.design.R.id.snackbar_text);
            textView.setTextColor(Color.RED);
            snackbar.show();
        }

    }

    /**
     * Filters the stored full list locally when a search request fails. The stored copy is parsed
     * into funeralVehicles. An entry is kept when the lower-cased query occurs in its name, its
     * address or any of its three contacts, and the else-if chain adds each entry at most once. A
     * query of only spaces keeps nothing, and a stored copy that does not parse leaves the list
     * empty.
     */
    private void getSearchResults(String searchQuery) {
        ArrayList<Emergency> tmpFuneralVehicle = new ArrayList<Emergency>();
        tmpFuneralVehicle.clear();
        funeralVehicles.clear();
        try {
            createFuneralVehicleFromResponse(new JSONArray(SP.getString("funeral_vehicle", "")));
        }catch (JSONException e) {
            funeralVehicles.addAll(tmpFuneralVehicle);
            return;
        }
        if(!searchQuery.trim().equals("")) {
            for(Emergency funeralVehicle : funeralVehicles) {
                if(funeralVehicle.getName().toLowerCase().contains(searchQuery.toLowerCase())) {
                    tmpFuneralVehicle.add(funeralVehicle);
                }else if(funeralVehicle.getAddress().toLowerCase().contains(searchQuery.toLowerCase())) {
                    tmpFuneralVehicle.add(funeralVehicle);
                }else if(funeralVehicle.getContact1().toLowerCase().contains(searchQuery.toLowerCase())) {
                    tmpFuneralVehicle.add(funeralVehicle);
                }else if(funeralVehicle.getContact2().toLowerCase().contains(searchQuery.toLowerCase())) {
                    tmpFuneralVehicle.add(funeralVehicle);
                }else if(funeralVehicle.getContact3().toLowerCase().contains(searchQuery.toLowerCase())) {
                    tmpFuneralVehicle.add(funeralVehicle);
                }
            }
        }
        funeralVehicles.clear();
        funeralVehicles.addAll(tmpFuneralVehicle);
        // The message appears only in search mode, so an empty list while browsing shows nothing
        // extra.
        if(searching && funeralVehicles.size() == 0) {
            noSearchData.setVisibility(View.VISIBLE);
        }else {
            noSearchData.setVisibility(View.GONE);
        }
    }

    /**
     * Appends one Emergency per array element. Each element must carry all six keys, because
     * getString throws when a key is absent. At the first element that fails, the entries before
     * it stay appended, the rest are skipped and a snackbar shows.
     */
    private void createFuneralVehicleFromResponse(JSONArray res) {
        try {
            for(int i = 0; i < res.length(); i++) {
                jsonObject = res.getJSONObject(i);
                funeralVehicles.add(new Emergency(jsonObject.getString("id"), jsonObject.getString("name"),
                        jsonObject.getString("address"), jsonObject.getString("contact1"),
                        jsonObject.getString("contact2"), jsonObject.getString("contact3")));
            }
        }catch (JSONException e)  {
            Snackbar snackbar = Snackbar.make(mainLayout, R.string.connect_timeout, Snackbar.LENGTH_LONG);

            View sbView = snackbar.getView();
            sbView.setBackgroundColor(ContextCompat.getColor(this, R.color.white_color));
            TextView textView = (TextView) sbView.findViewById(android.support.design.R.id.snackbar_text);
            textView.setTextColor(Color.RED);
            snackbar.show();
        }
    }

    /**
     * Downloads the whole list once and stores it for offline use. On failure nothing is saved, so
     * any earlier stored copy remains. It keeps its own res and err fields, so it does not disturb
     * the shared fields of page requests running at the same time.
     */
    private class GetAllFuneralVehicleAndSaveToLocal extends AsyncTask<String, Void, Void> {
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
            }

            catch (ClientProtocolException e) {
                err = e.toString();
            }

            catch (IOException e) {
                err = e.toString();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            if(err == null) {
                saveResponse(res);
            }
        }
    }

    /*
    * This function saves the response as a string in the shared preference
    * */

    private void saveResponse(String response) {
        // Storing the data in shared preference
        SharedPreferences.Editor editit = SP.edit();
        // apply writes to disk in the background, but later reads of SP in this process already
        // see the new value.
        editit.putString("funeral_vehicle", response);
        editit.apply();
    }

    /**
     * Called when a view has been clicked.
     *
     * @param v The view that was clicked.
     */
    @Override
    public void onClick(View v) {
        // The search button runs the typed query through the same path as submitting it.
        switch (v.getId()) {
            case R.id.btn_search:
                searchResult(search.getQuery().toString());
                break;
        }
    }
}
