/*
 * Shows a list of cities downloaded as JSON and saves a city choice to shared preferences.
 * Creating the options menu immediately runs the refresh action, so the first download starts then
 * rather than in onCreate. GetCity posts to Constants.city on a background thread and keeps the
 * raw text in the response field and any failure text in error. Its onPostExecute then either
 * turns the JSON array into City objects for a new CityAdapter or offers a retry dialog. The save
 * button stores Constants.city_name under "pref_city" and closes the screen.
 */
package com.pellezo.hamrohospital;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pellezo.hamrohospital.activity.Constants;
import com.pellezo.hamrohospital.adapter.CityAdapter;
import com.pellezo.hamrohospital.model.City;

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

public class Cities extends AppCompatActivity implements View.OnClickListener {
    private LinearLayoutManager linearLayoutManager;
    private RelativeLayout mainLayout;
    private RecyclerView cityList;
    private SharedPreferences SP;
    private Button btnSave;
    /**
     * Backing list handed to each new CityAdapter; it is refilled in place on every successful
     * download.
     */
    private ArrayList<City> cities = new ArrayList<City>();
    private CityAdapter cityAdapter;
    private JSONArray jsonArray;
    private JSONObject jsonObject;
    /**
     * Written by doInBackground and read by onPostExecute of the same GetCity; error stays null on
     * success, and a non-null value selects the retry dialog instead of the list.
     */
    private String response, error;
    /**
     * Non-cancelable, so the user cannot dismiss it while a download runs; onPostExecute dismisses
     * it on both success and failure.
     */
    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.city_main);
        SP = getSharedPreferences(Constants.myFile, MODE_PRIVATE);
        getSupportActionBar().setTitle(R.string.title_city);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        mainLayout = (RelativeLayout) findViewById(R.id.main_layout);
        btnSave = (Button) findViewById(R.id.btn_submit);
        cityList = (RecyclerView) findViewById(R.id.city_list);
        // configure layout managers
        linearLayoutManager = new LinearLayoutManager(this);
        cityList.setLayoutManager(linearLayoutManager);
        // Tells RecyclerView that adapter changes do not alter the list view's own size, so it can
        // skip relayouts.
        cityList.setHasFixedSize(true);

        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getResources().getString(R.string.loading_data));

        btnSave.setOnClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_home_refresh, menu);
        // Passing the refresh item here starts the first GetCity download as soon as the menu
        // exists; without it the list would stay empty until the user taps refresh.
        onOptionsItemSelected(menu.findItem(R.id.action_refresh));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        Intent intent;
        int id = item.getItemId();
        if (id == R.id.action_refresh) {
            new GetCity().execute(Constants.city);
        } else if (id == R.id.action_home) {
            intent = new Intent(getApplicationContext(), MainActivity.class);
            //backstack clear
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } else if (id == android.R.id.home) {
            // The action bar's up arrow just closes this screen, returning to whatever activity
            // lies below it.
            this.finish();
        } else ret = super.onOptionsItemSelected(item);

        return ret;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_submit:
                SharedPreferences.Editor editit = SP.edit();
                // Constants.city_name is read at click time, so whatever value it holds then is
                // what gets saved; commit writes synchronously, before finish runs.
                editit.putString("pref_city", Constants.city_name);
                editit.commit();
                this.finish();
                break;
        }
    }

    private class GetCity extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {
            progressDialog.show();
            // Cleared before each run so a failure from an earlier attempt does not make a later
            // success look failed.
            error = null;
        }

        @Override
        protected Void doInBackground(String... urls) {
            HttpClient httpclient = new DefaultHttpClient();
            // Each run builds its own client and posts to urls[0], the only address used.
            HttpPost httppost = new HttpPost(urls[0]);

            // Execute HTTP Post Request
            try {
                ResponseHandler<String> responseHandler = new BasicResponseHandler();
                // BasicResponseHandler returns the body as a string for 2xx statuses and throws
                // for other statuses, which lands in the catch blocks and sets error.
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
            progressDialog.dismiss();
            if (error == null) {
                try {
                    // The body must be a top-level JSON array of objects with an int id and a
                    // string title; anything else throws and skips the adapter update.
                    jsonArray = new JSONArray(response);
                    // Emptied for each download, so a second one does not repeat the cities.
                    cities.clear();
                    // looping through All citys
                    for (int i = 0; i < jsonArray.length(); i++) {
                        jsonObject = jsonArray.getJSONObject(i);
                        cities.add(new City(jsonObject.getInt("id"), jsonObject.getString("title")));
                    }

                    // A new adapter is built on each success rather than notifying an existing
                    // one.
                    cityAdapter = new CityAdapter(getApplicationContext(), cities);
                    cityList.setAdapter(cityAdapter);
                } catch (JSONException e) {
                    // malformed response is ignored
                }
            } else {
                // On failure a dialog offers Try again, which starts a fresh GetCity with the same
                // URL, or Cancel, which leaves the list as it was.
                final Dialog dialog = new Dialog(Cities.this);
                dialog.setContentView(R.layout.no_internet_dialog);
                TextView cancel = (TextView) dialog.findViewById(R.id.btn_cancel);
                TextView tryAgain = (TextView) dialog.findViewById(R.id.btn_try_again);

                tryAgain.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new GetCity().execute(Constants.city);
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
