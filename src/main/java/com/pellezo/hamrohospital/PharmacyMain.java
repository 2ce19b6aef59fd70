/*
 * Lists pharmacies from a paged server API, adding pages of ten as the user scrolls down, with a
 * server-side search that takes over the list and restores the browsed rows when the query is
 * cleared. A startup request (offset 0, limit 0) saves its raw JSON in SharedPreferences under
 * "pharmacy". When a page request fails, that cache is shown, or filtered locally during a search.
 * The fields offset, loading, searching and the pharmacies list drive the flow: startRefresh
 * builds the URL from them, GetPharmacy fetches it, and loadListView parses the answer, advances
 * offset and decides whether scrolling may fetch more.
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

import com.androidquery.util.AQUtility;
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

public class PharmacyMain extends AppCompatActivity implements View.OnClickListener
{
    private ProgressDialog progressDialog;
    private LinearLayoutManager linearLayoutManager;
    private SharedPreferences SP;
    private RecyclerView pharmacyList;
    private EmergencyAdapter pharmacyAdapter;
    private SearchView search;
    private TextView noSearchData;
    private LinearLayout mainLayout;
    /**
     * The adapter wraps this list, so it is changed in place and never reassigned, and each change
     * is followed by notifyDataSetChanged.
     */
    private ArrayList<Emergency> pharmacies = new ArrayList<>();
    private JSONArray jsonArray;
    private JSONObject jsonObject;
    /**
     * Written on the background thread by GetPharmacy and read in its onPostExecute.
     */
    private String response;
    private String error;
    private String url;
    /**
     * Offset of the next page to request, raised by 10 for each full page.
     */
    private int offset = 0;
    /**
     * Browsing offset and rows saved when a search starts, and put back when the query is cleared.
     */
    private int offsetLoaded = 0;
    private boolean searching = false;
    private ProgressBar progressBar;
    private ArrayList<Emergency> pharmaciesLoaded = new ArrayList<>();
    /**
     * True when another page may be fetched; set false before each scroll-triggered request, so
     * repeated scroll events cannot start duplicates.
     */
    private boolean loading = true;
    private int visibleItemCount, totalItemCount, pastVisibleItems;
    private ImageButton btnSearch;
    /**
     * The request in flight, kept so a newer request can cancel it.
     */
    private GetPharmacy getPharmacy;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.emergency_list);
        getSupportActionBar().setTitle(R.string.title_pharmacy);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        SP = getSharedPreferences(Constants.myFile, Context.MODE_PRIVATE);

        search = (SearchView) findViewById(R.id.search_bar);
        btnSearch = (ImageButton) findViewById(R.id.btn_search);
        noSearchData = (TextView) findViewById(R.id.no_search_data);

        pharmacyList = (RecyclerView) findViewById(R.id.emergency_list);
        mainLayout = (LinearLayout) findViewById(R.id.main_layout);
        progressBar = (ProgressBar)findViewById(R.id.search_progress);
        pharmacyAdapter = new EmergencyAdapter(this, pharmacies);

        progressBar.getIndeterminateDrawable().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);

        linearLayoutManager = new LinearLayoutManager(this);
        pharmacyList.setLayoutManager(linearLayoutManager);


        pharmacyList.setHasFixedSize(true);
        pharmacyAdapter = new EmergencyAdapter(getApplicationContext(), pharmacies);
        pharmacyList.setAdapter(pharmacyAdapter);

        //message shown when a search finds nothing
        noSearchData.setText(getResources().getString(R.string.unable_search));

        progressDialog = new ProgressDialog(this);
        // The blocking dialog is used only for the first browse page; later pages and searches use
        // the small progress bar.
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getResources().getString(R.string.loading_data));

        search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                searchResult(query);

                // Returning false lets the SearchView carry out its default submit handling.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Typing only reveals the search button; a search runs on submit or button press,
                // and clearing the text restores the browsed list.
                if(newText.length() > 0)
                {
                    btnSearch.setVisibility(View.VISIBLE);
                }
                else
                {
                    searchResult(newText);

                    btnSearch.setVisibility(View.GONE);
                    noSearchData.setVisibility(View.GONE);
                }
                return false;
            }
        });

        pharmacyList.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                // Only downward scrolls can trigger paging.
                if(dy > 0)
                {
                    visibleItemCount = linearLayoutManager.getChildCount();
                    totalItemCount = linearLayoutManager.getItemCount();
                    pastVisibleItems = linearLayoutManager.findFirstVisibleItemPosition();


                    if(loading)
                    {
                        // Triggers when the last row is on screen: 6 visible rows starting at
                        // position 14 of 20 gives 20 >= 20.
                        if((visibleItemCount + pastVisibleItems) >= totalItemCount)
                        {
                            loading = false;
                            startRefresh();
                        }
                    }
                }
            }
        });
        // This result is only cached, not shown; the list itself fills when the options menu is
        // created.
        new GetAllPharmaciesAndSaveToLocal().execute(Constants.pharmacy + "0&limit=0");

        btnSearch.setOnClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_refresh, menu);
        // Calling the refresh handler here loads the first page as soon as the menu exists.
        onOptionsItemSelected(menu.findItem(R.id.action_refresh));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        int id = item.getItemId();

        if(id == R.id.action_refresh)
        {
            // Offset 0 makes loadListView replace the list instead of appending, and shows the
            // blocking dialog when not searching.
            offset = 0;
            startRefresh();
        }
        else if(id == android.R.id.home)
        {
            finish();
        }
        else
        {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    //methods for search result
    private void searchResult(String result)
    {
        // An empty query after a search restores the saved list and offset, then clears the saved
        // copy so the next search takes a fresh one.
        if(result.length() == 0)
        {
            if(searching)
            {
                // A search page still loading must not land on the restored list.
                if(getPharmacy != null)
                    getPharmacy.cancel(false);
                progressBar.setVisibility(View.GONE);
                offset = offsetLoaded;
                searching = false;

                pharmacies.clear();
                pharmacies.addAll(pharmaciesLoaded);
                pharmaciesLoaded.clear();
                // Paging resumes when the last browsed page was full.
                loading = pharmacies.size() == offset;
                // With browsed pages of 10, 10 and 7 rows, offset is 20 and the size is 27, so
                // loading stays false; with 30 rows and offset 30 paging resumes.
                pharmacyAdapter.notifyDataSetChanged();
            }
        }
        else
        {
            // The browsing state is saved only at the first query; a refined query must not
            // overwrite it with search results.
            if(pharmaciesLoaded.size() == 0)
            {
                linearLayoutManager.scrollToPosition(0);
                pharmaciesLoaded.clear();
                pharmaciesLoaded.addAll(pharmacies);
                offsetLoaded = offset;
            }

            // Each new query pages from its start.
            offset = 0;
            pharmacies.clear();

            searching = true;

            startRefresh();
        }
    }

    private void startRefresh()
    {
        if(searching)
        {
            progressBar.setVisibility(View.VISIBLE);
            try
            {
                // The query is URL-encoded as UTF-8, so spaces and symbols stay valid in the query
                // string; Java always supports UTF-8.
                url = Constants.pharmacy_search + offset + "&search_query=" + URLEncoder.encode(search.getQuery().toString(), "utf-8");
            }
            catch (UnsupportedEncodingException e)
            {
            }
        }
        else
        {
            if(offset == 0)
            {
                progressDialog.show();
            }
            else
            {
                progressBar.setVisibility(View.VISIBLE);
            }

            // The offset goes at the end of the endpoint prefix, as the startup request's
            // "0&limit=0" suffix shows.
            url = Constants.pharmacy + offset;
        }

        // A request still running is cancelled, so its late answer cannot land in the newer list.
        if(getPharmacy != null)
            getPharmacy.cancel(false);
        // A fresh task is built each time because an AsyncTask can run only once.
        getPharmacy = new GetPharmacy();
        getPharmacy.execute(url);
    }

    /**
     * Fetches one page with a POST whose parameters are in the URL, leaving the body in response
     * or the exception text in error for onPostExecute.
     */
    private class GetPharmacy extends AsyncTask<String, Void, Void>
    {
        @Override
        protected void onPreExecute()
        {
            error = null;
        }

        @Override
        protected Void doInBackground(String... urls)
        {
            // Reset again here: a cancelled request that ran just before may have set it.
            error = null;
            HttpClient httpclient = new DefaultHttpClient();
            // BasicResponseHandler returns the body as text and throws for statuses of 300 and
            // above, which lands in the ClientProtocolException branch.
            HttpPost httppost = new HttpPost(urls[0]);

            try
            {
                // Create a new ResponseHandler to handle the server answer
                ResponseHandler<String> responseHandler = new BasicResponseHandler();

                // Send the post request and store the response in the response variable
                response = httpclient.execute(httppost, responseHandler);

            }
            // Handle possible exceptions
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
        protected void onPostExecute(Void aVoid)
        {
            // Both indicators are hidden, whichever one was shown.
            progressDialog.dismiss();
            progressBar.setVisibility(View.GONE);
            if(error == null)
            {
                loadListView(response, false);
            }
            else
            {
                // After a failure, scrolling no longer fetches pages.
                loading = false;
                // With no cache there is nothing to fall back on, so the user can retry, which
                // repeats startRefresh with the same offset and query.
                if(SP.getString("pharmacy", "").equals(""))
                {
                    final Dialog dialog = new Dialog(PharmacyMain.this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.no_internet_dialog);

                    TextView cancel = (TextView)dialog.findViewById(R.id.btn_cancel);
                    TextView tryAgain = (TextView)dialog.findViewById(R.id.btn_try_again);

                    tryAgain.setOnClickListener(new View.OnClickListener()
                    {

                        @Override
                        public void onClick(View view) {
                            startRefresh();
                            dialog.dismiss();
                        }
                    });
                    cancel.setOnClickListener(new View.OnClickListener()
                    {

                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }
                else
                {
                    // The cache replaces only a first page; a failed later page leaves the rows
                    // already shown.
                    if(offset == 0)
                    {
                        if(searching)
                        {
                            pharmacies.clear();
                            // Offline search filters the whole cache locally, so all matches
                            // appear at once.
                            getSearchResults(search.getQuery().toString());
                            pharmacyAdapter.notifyDataSetChanged();
                        }
                        else
                        {
                            // savedData true clears the list before the cached rows are parsed.
                            loadListView(SP.getString("pharmacy", ""), true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Parses a JSON array of pharmacies. A full page of 10 advances offset and allows another
     * fetch, while a shorter page ends paging: at offset 10, 10 rows give offset 20 and loading
     * true, and 4 rows keep offset 10 and set loading false.
     */
    void loadListView(String response, boolean savedData)
    {

        // First pages and cached data replace the list; later pages append.
        if(offset == 0 || savedData)
            pharmacies.clear();
        try
        {
            jsonArray = new JSONArray(response);
            if(jsonArray.length() == 10)
            {
                offset = offset + 10;
                loading = true;
            }
            else
                loading = false;

            createPharmaciesFromResponse(jsonArray);

            pharmacyAdapter.notifyDataSetChanged();
        }
        catch(JSONException ex)
        {
            // Unparseable text shows the timeout message as red text on white, and loading keeps
            // its earlier value.
            Snackbar snackbar = Snackbar.make(mainLayout, R.string.connect_timeout, Snackbar.LENGTH_LONG);

            View sbView = snackbar.getView();
            sbView.setBackgroundColor(ContextCompat.getColor(AQUtility.getContext(), R.color.white_color));
            TextView textView = (TextView) sbView.findViewById(android.support.design.R.id.snackbar_text);
            textView.setTextColor(Color.RED);

            snackbar.show();
        }
    }

    /**
     * Stores the raw JSON under the key that onPostExecute and getSearchResults read; apply writes
     * it in the background.
     */
    private void saveResponse(String response)
    {
        SharedPreferences.Editor editit = SP.edit();
        editit.putString("pharmacy", response);
        editit.apply();
    }

    /**
     * Uses its own res and err fields, so it never touches the response and error shared with
     * GetPharmacy. A failure leaves any earlier cache in place.
     */
    private class GetAllPharmaciesAndSaveToLocal extends AsyncTask<String, Void, Void>
    {
        String res;
        String err;

        @Override
        protected void onPreExecute()
        {
            err = null;
        }

        @Override
        protected Void doInBackground(String... urls)
        {
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(urls[0]);

            try
            {
                // Create a new ResponseHandler to handle the server answer
                ResponseHandler<String> responseHandler = new BasicResponseHandler();

                // Send the post request and store the response in res
                res = httpclient.execute(httppost, responseHandler);

            }
            // Handle possible exceptions
            catch (ClientProtocolException e)
            {
                err = e.toString();
            }
            catch (IOException e)
            {
                err = e.toString();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            if(err == null)
            {
                saveResponse(res);
            }
        }
    }

    /**
     * Rebuilds the list from the cache and keeps the entries whose name or address contains the
     * query in any case, or whose phone contains the lowercased query. For example, "city" matches
     * "City Pharmacy".
     */
    private void getSearchResults(String searchQuery)
    {
        ArrayList<Emergency> tmpPharmacies = new ArrayList<>();
        tmpPharmacies.clear();
        // createPharmaciesFromResponse appends, so the list is cleared first to hold only the
        // cached entries before filtering.
        pharmacies.clear();
        try
        {
            createPharmaciesFromResponse(new JSONArray(SP.getString("pharmacy", "")));
        }
        catch(JSONException e)
        {
            // tmpPharmacies is still empty here, so an unreadable cache leaves an empty list.
            pharmacies.addAll(tmpPharmacies);
            return;
        }

        // A blank query keeps the whole cache.
        if(!searchQuery.trim().equals(""))
        {
            for(Emergency pharmacy:pharmacies)
            {
                if(pharmacy.getName().toLowerCase().contains(searchQuery.toLowerCase()))
                {
                    tmpPharmacies.add(pharmacy);
                }
                else if(pharmacy.getAddress().toLowerCase().contains(searchQuery.toLowerCase()))
                {
                    tmpPharmacies.add(pharmacy);
                }
                else if(pharmacy.getContact1().contains(searchQuery.toLowerCase()))
                {
                    tmpPharmacies.add(pharmacy);
                }
            }
            pharmacies.clear();
            pharmacies.addAll(tmpPharmacies);

            // The empty-result message appears only during a search.
            if(searching && pharmacies.size() == 0)
                noSearchData.setVisibility(View.VISIBLE);
            else
                noSearchData.setVisibility(View.GONE);
        }

    }

    @Override
    public void onClick(View v)
    {
        switch(v.getId())
        {
            case R.id.btn_search:
                // The button runs the same path as submitting the query.
                searchResult(search.getQuery().toString());
                break;
        }
    }

    /**
     * Appends one Emergency per object, built from id, pharmacy_name, address and phone plus two
     * empty strings. A missing key stops the loop, keeps the rows already added and shows the
     * timeout message.
     */
    private void createPharmaciesFromResponse(JSONArray res)
    {
        try
        {
            for (int i = 0; i < res.length(); i++)
            {
                jsonObject = res.getJSONObject(i);

                pharmacies.add(new Emergency(
                        jsonObject.getString("id"),
                        jsonObject.getString("pharmacy_name"),
                        jsonObject.getString("address"),
                        jsonObject.getString("phone"),
                        "",
                        ""
                ));
            }
        }
        catch(JSONException ex)
        {
            Snackbar snackbar = Snackbar.make(mainLayout, R.string.connect_timeout, Snackbar.LENGTH_LONG);

            View sbView = snackbar.getView();
            sbView.setBackgroundColor(ContextCompat.getColor(AQUtility.getContext(), R.color.white_color));
            TextView textView = (TextView) sbView.findViewById(android.support.design.R.id.snackbar_text);
            textView.setTextColor(Color.RED);

            snackbar.show();
        }
    }
}
