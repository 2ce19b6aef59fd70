/*
 * Fetches the dates on which the current hospital offers the current health package and shows them
 * as a vertical list. Loading starts in onCreateOptionsMenu, which fires the refresh item.
 * startRefresh builds a query URL from the Constants hospital name and package category and runs
 * GetPackageDay. That task's background step posts to the URL and stores the body in response, or
 * the exception text in error. onPostExecute then either parses the reply through loadListView or
 * offers a retry dialog that calls startRefresh again.
 */
package com.pellezo.hamrohospital;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pellezo.hamrohospital.activity.Constants;
import com.pellezo.hamrohospital.adapter.PackageDayTimeAdapter;
import com.pellezo.hamrohospital.model.DayTime;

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

/**
 * Lists the dates on which the hospital offers the package in Constants.health_package_category,
 * through PackageDayTimeAdapter.
 */
public class PackageDay extends AppCompatActivity {

    /**
     * Static so that PackageDayTimeAdapter can anchor its sign-in snackbar on it. It holds the
     * layout of the most recently created instance.
     */
    public static RelativeLayout mainLayout;

    /**
     * noDetail is the empty-list message, made visible only when the server returns an empty
     * array.
     */
    private TextView hospName, packageName, noDetail;
    private RecyclerView dayList;
    private LinearLayoutManager linearLayoutManager;
    /**
     * Backing list for the adapter; loadListView clears and refills it on each successful load, so
     * repeated refreshes do not duplicate rows.
     */
    private ArrayList<DayTime> dayTimes = new ArrayList<>();
    private PackageDayTimeAdapter packageDayTimeAdapter;

    /**
     * A single non-cancelable dialog covers each request, from onPreExecute until onPostExecute
     * dismisses it.
     */
    private ProgressDialog progressDialog;

    private JSONArray jsonArray;
    private JSONObject jsonObject;
    /**
     * Written by doInBackground on a worker thread and read in onPostExecute; a null error marks
     * success, which is how onPostExecute tells the two outcomes apart.
     */
    private String response, error;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.package_day);
        getSupportActionBar().setTitle(R.string.title_dayTime);

        mainLayout = (RelativeLayout) findViewById(R.id.main_layout);
        hospName = (TextView) findViewById(R.id.hosp_name);
        packageName = (TextView) findViewById(R.id.package_name);
        noDetail = (TextView) findViewById(R.id.no_detail);
        dayList = (RecyclerView) findViewById(R.id.day_list);

        // The name is upper-cased only for display; startRefresh sends it as stored.
        hospName.setText(Constants.hospital_name.toUpperCase());
        packageName.setText(Constants.health_package_category);

        linearLayoutManager = new LinearLayoutManager(this);
        dayList.setLayoutManager(linearLayoutManager);

        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getResources().getString(R.string.loading_data));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_home_refresh, menu);
        // Building the menu starts the first load, as if refresh had been pressed.
        onOptionsItemSelected(menu.findItem(R.id.action_refresh));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Refresh reloads; home opens MainActivity as a new task with the old task cleared; the up
        // arrow only finishes this screen; any other item goes to the superclass and returns its
        // result.
        if (id == R.id.action_refresh) {
            startRefresh();
        } else if (id == R.id.action_home) {
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } else if (id == android.R.id.home) {
            finish();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void startRefresh() {
        String hospital = "", category = "";
        // Both values are percent-encoded as UTF-8 so spaces and ampersands in names cannot split
        // the query, e.g. "Eye Care" becomes "Eye+Care"; if encoding threw, the empty defaults
        // would be sent.
        try {
            hospital = URLEncoder.encode(Constants.hospital_name, "utf-8");
            category = URLEncoder.encode(Constants.health_package_category, "utf-8");
        } catch (UnsupportedEncodingException e) {
        }
        // The encoded hospital is appended straight onto Constants.package_days, so that constant
        // supplies everything before the hospital value; security_code is appended as a ready-made
        // key=value pair.
        new GetPackageDay().execute(Constants.package_days + hospital + "&package=" + category + "&" + Constants.security_code);
    }

    /**
     * The reply is an array of {"day", "date"}. The session fields of DayTime are not used for a
     * package, so they stay empty.
     */
    private void loadListView(String response) {
        try {
            jsonArray = new JSONArray(response);
            // An empty array shows the message but still runs the rebuild below, so a previously
            // shown list is replaced by an empty one.
            if (jsonArray.length() == 0) {
                noDetail.setVisibility(View.VISIBLE);
            } else {
                noDetail.setVisibility(View.GONE);
            }
            dayTimes.clear();
            for (int i = 0; i < jsonArray.length(); i++) {
                // A missing "day" or "date" key makes getString throw JSONException, which the
                // catch swallows before a new adapter is set.
                jsonObject = jsonArray.getJSONObject(i);
                dayTimes.add(new DayTime(jsonObject.getString("day"), "", "", "", "", "",
                        jsonObject.getString("date"), ""));
            }
            // A new adapter is created on every load rather than notifying the existing one.
            packageDayTimeAdapter = new PackageDayTimeAdapter(PackageDay.this, dayTimes);
            dayList.setAdapter(packageDayTimeAdapter);
        } catch (JSONException e) {
        }
    }

    private class GetPackageDay extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
            // Cleared before each run so an earlier failure does not mask a later success.
            error = null;
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(String... urls) {
            HttpClient httpclient = new DefaultHttpClient();
            // A POST with no body; every input travels in the URL query.
            HttpPost httppost = new HttpPost(urls[0]);
            try {
                ResponseHandler<String> responseHandler = new BasicResponseHandler();
                // BasicResponseHandler returns the body for replies below 300; higher statuses
                // throw HttpResponseException, a ClientProtocolException, so they count as errors
                // here.
                response = httpclient.execute(httppost, responseHandler);
            } catch (ClientProtocolException e) {
                error = e.toString();
            } catch (IOException e) {
                error = e.toString();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            // Runs on the UI thread, so the views and dialogs below can be touched.
            progressDialog.dismiss();
            if (error == null) {
                loadListView(response);
            } else {
                // On failure a title-less dialog offers try again, which starts a fresh task and
                // closes the dialog; cancel only closes it.
                final Dialog dialog = new Dialog(PackageDay.this);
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
            }
        }
    }
}
