/*
 * Fetches the full list of specializations, shows them in a grid and keeps each successful raw
 * reply in shared preferences. Building the options menu fires the refresh item, and startRefresh
 * posts to Constants.specialization_list through GetSpecialization. On success onPostExecute
 * renders the reply with loadListView and then stores it under "specialization_list". On failure
 * it renders the stored copy instead, and it offers a retry dialog only when nothing has been
 * stored yet.
 */
package com.pellezo.hamrohospital;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.pellezo.hamrohospital.activity.Constants;
import com.pellezo.hamrohospital.adapter.SpecializationAdapter;
import com.pellezo.hamrohospital.model.Specialization;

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

/**
 * Shows every specialization as an icon card in a three-column grid. A tap opens
 * SpecializationDoctor. Each successful reply is kept under "specialization_list" for offline use.
 */
public class SpecializationMain extends AppCompatActivity {

    /**
     * Empty-list message, shown only when the parsed array has no items.
     */
    private TextView noDetail;
    private RecyclerView specList;
    private GridLayoutManager gridLayoutManager;
    /**
     * Backing list for the adapter, cleared and refilled on each load so refreshes and the offline
     * fallback do not stack rows.
     */
    private ArrayList<Specialization> specs = new ArrayList<>();
    private SpecializationAdapter specializationAdapter;

    /**
     * Non-cancelable, so the user waits for each request to finish or fail.
     */
    private ProgressDialog progressDialog;

    private JSONArray jsonArray;
    private JSONObject jsonObject;
    /**
     * Set by doInBackground on a worker thread and read in onPostExecute; a null error marks
     * success.
     */
    private String response, error;

    /**
     * Opened on Constants.myFile; this screen uses it only for the stored specialization reply.
     */
    private SharedPreferences SP;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.specialization_main);
        getSupportActionBar().setTitle(R.string.title_specialization);

        SP = getSharedPreferences(Constants.myFile, Context.MODE_PRIVATE);

        noDetail = (TextView) findViewById(R.id.no_detail);
        specList = (RecyclerView) findViewById(R.id.spec_list);

        // The grid has three columns, as in the hospital's specialization grid.
        gridLayoutManager = new GridLayoutManager(getApplicationContext(), 3);
        specList.setLayoutManager(gridLayoutManager);
        // Tells RecyclerView that adapter changes will not alter its own size, so it can skip a
        // full relayout when items change.
        specList.setHasFixedSize(true);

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
        if (id == R.id.action_refresh) {
            // Refresh reloads; home opens MainActivity as a new task with the old task cleared;
            // the up arrow only finishes this screen; any other item goes to the superclass.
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
        // The URL is used as is; no Constants values or query parameters are appended.
        new GetSpecialization().execute(Constants.specialization_list);
    }

    /**
     * The reply is an array of {"icon", "spec"}; the icon is a drawable name that
     * SpecializationAdapter looks up.
     */
    private void loadListView(String response) {
        try {
            jsonArray = new JSONArray(response);
            // An empty array shows the message but the grid is still rebuilt, so an earlier grid
            // is replaced by an empty one.
            if (jsonArray.length() == 0) {
                noDetail.setVisibility(View.VISIBLE);
            } else {
                noDetail.setVisibility(View.GONE);
            }
            specs.clear();
            for (int i = 0; i < jsonArray.length(); i++) {
                jsonObject = jsonArray.getJSONObject(i);
                // A missing "icon" or "spec" key throws JSONException, swallowed below before any
                // adapter is set.
                specs.add(new Specialization(jsonObject.getString("icon"), jsonObject.getString("spec")));
            }
            // A new adapter is set on each load instead of notifying the existing one.
            specializationAdapter = new SpecializationAdapter(SpecializationMain.this, specs);
            specList.setAdapter(specializationAdapter);
        } catch (JSONException e) {
        }
    }

    private class GetSpecialization extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
            // Reset before each run so an earlier failure does not mask a later success.
            error = null;
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(String... urls) {
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(urls[0]);
            try {
                ResponseHandler<String> responseHandler = new BasicResponseHandler();
                // Replies with status 300 or above throw HttpResponseException, a
                // ClientProtocolException, and so follow the failure path.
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
            progressDialog.dismiss();
            if (error == null) {
                loadListView(response);
                // The raw string is stored rather than parsed objects, so the offline path can
                // feed it straight back through loadListView; commit writes synchronously.
                SharedPreferences.Editor editit = SP.edit();
                editit.putString("specialization_list", response);
                editit.commit();
            } else {
                // With nothing kept, the retry dialog shows; otherwise the kept list does.
                if (SP.getString("specialization_list", "").equals("")) {
                    final Dialog dialog = new Dialog(SpecializationMain.this);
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
                    // Parses the last stored reply as if it had just arrived, so the grid shows
                    // the last list fetched successfully.
                    loadListView(SP.getString("specialization_list", ""));
                }
            }
        }
    }
}
