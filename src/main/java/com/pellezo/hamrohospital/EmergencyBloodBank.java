/*
 * Shows a paged list of blood banks fetched by HTTP POST in pages of ten, with the shared layout's
 * search bar hidden. Creating the options menu runs the refresh handler, which resets the offset
 * and starts GetBloodBank; scrolling to the end starts the next page at the advanced offset. Each
 * successful reply is parsed into the adapter's list by loadListView and also stored in shared
 * preferences, and that stored reply stands in when a first-page request fails.
 */
package com.pellezo.hamrohospital;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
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
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.androidquery.util.AQUtility;
import com.pellezo.hamrohospital.activity.Constants;
import com.pellezo.hamrohospital.adapter.EmergencyAdapter;
import com.pellezo.hamrohospital.model.Emergency;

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

public class EmergencyBloodBank extends AppCompatActivity {

    private SharedPreferences SP;
    private LinearLayout mainLayout;
    private SearchView search;
    private RecyclerView bloodBankList;
    /**
     * The adapter's list, changed in place and redrawn through notifyDataSetChanged.
     */
    private ArrayList<Emergency> blood_bank = new ArrayList<>();
    private LinearLayoutManager linearLayoutManager;
    private EmergencyAdapter bloodBankAdapter;
    private ProgressDialog progressDialog;
    /**
     * Written by GetBloodBank on its worker thread and read in onPostExecute, together with error,
     * which stays null on success.
     */
    private String response;
    private String error;
    /**
     * Server offset of the next page; it grows by 10 after each full page and goes back to 0 on
     * refresh.
     */
    private int offset = 0;

    //for recyclerview
    private int visibleItemCount;
    private int pastVisibleItems;
    private int totalItemCount;
    /**
     * True while another page may exist; the scroll listener clears it before fetching, so only
     * one request starts per end of list.
     */
    private boolean loading = true;
    private JSONObject jsonObject;
    private JSONArray jsonArray;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.emergency_list);
        getSupportActionBar().setTitle(R.string.title_emergency);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        SP = getSharedPreferences(Constants.myFile, MODE_PRIVATE);

        //Layout references
        search = (SearchView) findViewById(R.id.search_bar);
        bloodBankList = (RecyclerView) findViewById(R.id.emergency_list);
        mainLayout = (LinearLayout) findViewById(R.id.main_layout);
        linearLayoutManager = new LinearLayoutManager(this);
        bloodBankList.setLayoutManager(linearLayoutManager);
        bloodBankList.setHasFixedSize(true);
        // The layout is shared with the ambulance screen; this screen has no search, so the bar is
        // hidden.
        search.setVisibility(View.GONE);
        bloodBankAdapter = new EmergencyAdapter(this, blood_bank);
        bloodBankList.setAdapter(bloodBankAdapter);

        //Progress dialog
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getResources().getString(R.string.loading_data));

        bloodBankList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (dy > 0) {
                    visibleItemCount = linearLayoutManager.getChildCount();
                    totalItemCount = linearLayoutManager.getItemCount();
                    pastVisibleItems = linearLayoutManager.findFirstVisibleItemPosition();

                    if (loading) {
                        // Example: 6 rows shown from position 4 in a list of 10 gives 10 >= 10, so
                        // loading is cleared to block repeats and the next page is fetched.
                        if ((visibleItemCount + pastVisibleItems) >= totalItemCount) {
                            loading = false;
                            //Do pagination.. i.e. fetch new data
                            startRefresh();
                        }
                    }
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.menu_refresh, menu);
        MenuItem item = menu.findItem(R.id.action_refresh);
        // Starts the first load, from offset 0, as soon as the menu exists.
        onOptionsItemSelected(item);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_refresh) {
            offset = 0;
            startRefresh();
        } else if (id == android.R.id.home) {
            finish();
        } else
            return super.onOptionsItemSelected(item);
        return true;
    }

    //To refresh data
    private void startRefresh() {
        // Uses the current offset: scrolling after a full page requests the next page, and refresh
        // sets it back to 0 first.
        new GetBloodBank().execute(Constants.blood_bank + offset);
    }

    //Fetch blood banks from server, falling back to saved data
    private class GetBloodBank extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
            // The blocking dialog shows for every page, not only the first.
            progressDialog.show();
            error = null;
        }

        @Override
        protected Void doInBackground(String... urls) {
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(urls[0]);
            try {
                ResponseHandler<String> responseHandler = new BasicResponseHandler();
                // BasicResponseHandler returns the body and throws a ClientProtocolException for
                // status 300 or above, so such replies take the error branch.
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
            progressDialog.dismiss();
            if (error == null) {
                loadListView(response);
                //Save response to shared preference
                SharedPreferences.Editor editit = SP.edit();
                // The last successful page is what gets stored, whatever its offset, so the
                // fallback copy is not always the first page.
                editit.putString("blood_bank", response);
                // commit writes synchronously, on the main thread here, before returning.
                editit.commit();
            } else {
                // Without a saved copy, a failure offers a retry dialog; otherwise the saved page
                // is shown in place of a failed first page, and a failed later page leaves the
                // list as it is.
                if (SP.getString("blood_bank", "").equals("")) {
                    final Dialog dialog = new Dialog(EmergencyBloodBank.this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.no_internet_dialog);

                    final TextView cancel = (TextView) dialog.findViewById(R.id.btn_cancel);
                    final TextView tryAgain = (TextView) dialog.findViewById(R.id.btn_try_again);

                    tryAgain.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The retry uses the same offset as the failed request.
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
                    loadListView(SP.getString("blood_bank", ""));
                }
            }
        }
    }

    //Load list view after fetching from server or local
    void loadListView(String response) {
        try {
            // Parsing comes before the clear, so a reply that is not a JSON array leaves the shown
            // list untouched and only shows the message.
            jsonArray = new JSONArray(response);
            // The first page replaces the shown items, and later pages are appended to them.
            if (offset == 0) blood_bank.clear();
            //Check for next page
            if (jsonArray.length() == 10) {
                offset = offset + 10;
                loading = true;
            } else
                loading = false;
            for (int i = 0; i < jsonArray.length(); i++) {
                jsonObject = jsonArray.getJSONObject(i);
                // A missing key throws out of the loop: entries already added stay in the list,
                // and the notify below is skipped.
                blood_bank.add(new Emergency(jsonObject.getString("id"), jsonObject.getString("name"), jsonObject.getString("address"), jsonObject.getString("contact1"), jsonObject.getString("contact2"), jsonObject.getString("contact3")));
            }
            bloodBankAdapter.notifyDataSetChanged();
        } catch (JSONException e) {
            Snackbar snackbar = Snackbar.make(mainLayout, R.string.connect_timeout, Snackbar.LENGTH_LONG);
            View sbView = snackbar.getView();
            // The color is resolved through the context held by AQUtility rather than through this
            // activity.
            sbView.setBackgroundColor(ContextCompat.getColor(AQUtility.getContext(), R.color.white_color));
            TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
            textView.setTextColor(Color.RED);
            snackbar.show();
        }
    }
}
