/*
 * Shows the current hospital's header and its health packages. The hospital's image, name and
 * address are read from Constants, so hospital_name must be set and non-null before this screen
 * opens. Building the menu starts the first load. startRefresh builds the request URL from
 * Constants.package_list, the URL-encoded hospital name and Constants.security_code, and
 * GetPackage posts it off the UI thread. onPostExecute parses the reply through loadListView and
 * saves it under a key for each hospital. On failure it falls back to that saved copy, or offers a
 * retry dialog when none exists.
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.pellezo.hamrohospital.activity.Constants;
import com.pellezo.hamrohospital.adapter.PackageAdapter;
import com.pellezo.hamrohospital.model.PackageArray;
import com.squareup.picasso.Picasso;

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
 * Lists the health packages of the hospital in Constants.hospital_name through PackageAdapter. The
 * reply is kept under the hospital's name followed by "_package" for offline use.
 */
public class PackageActivity extends AppCompatActivity {

    private TextView hospName, hospAddress, noDetail;
    private ImageView hospImage;
    private RecyclerView packageList;
    private LinearLayoutManager linearLayoutManager;
    private ArrayList<PackageArray> packages = new ArrayList<>();
    private PackageAdapter packageAdapter;

    private ProgressDialog progressDialog;

    private JSONArray jsonArray;
    private JSONObject jsonObject;
    private String response, error;

    private SharedPreferences SP;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.package_activity);
        getSupportActionBar().setTitle(R.string.title_health_package);

        SP = getSharedPreferences(Constants.myFile, Context.MODE_PRIVATE);

        hospName = (TextView) findViewById(R.id.hosp_name);
        hospAddress = (TextView) findViewById(R.id.hosp_address);
        hospImage = (ImageView) findViewById(R.id.hosp_image);
        noDetail = (TextView) findViewById(R.id.no_detail);
        packageList = (RecyclerView) findViewById(R.id.package_list);

        // Picasso loads the image asynchronously and shows default_image if loading fails.
        Picasso.with(getApplicationContext())
                .load(Constants.hospital_image)
                .error(R.drawable.default_image)
                .into(hospImage);

        // toUpperCase is called on the name directly, so a null hospital_name fails here.
        hospName.setText(Constants.hospital_name.toUpperCase());
        hospAddress.setText(Constants.hospital_address);

        linearLayoutManager = new LinearLayoutManager(this);
        packageList.setLayoutManager(linearLayoutManager);
        packageList.setHasFixedSize(true);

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
            startRefresh();
        } else if (id == R.id.action_home) {
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            // NEW_TASK with CLEAR_TASK empties the back stack, so MainActivity becomes the only
            // screen and Back from it does not return here.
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
        String hospital = "";
        try {
            // URLEncoder turns spaces into "+", so "City Hospital" becomes "City+Hospital"; UTF-8
            // is supported on every Java platform, so the empty catch is not reached in practice.
            hospital = URLEncoder.encode(Constants.hospital_name, "utf-8");
        } catch (UnsupportedEncodingException e) {
        }
        // The encoded name is appended straight after package_list, then "&" and security_code;
        // for "City Hospital" that adds "City+Hospital&" followed by the code.
        new GetPackage().execute(Constants.package_list + hospital + "&" + Constants.security_code);
    }

    /**
     * The reply is an array of {"id", "title", "price", "information", "image"}; PackageAdapter
     * formats the title and price.
     */
    private void loadListView(String response) {
        try {
            jsonArray = new JSONArray(response);
            // An empty array shows the no_detail text, and the list is still cleared and rebound,
            // so old packages disappear.
            if (jsonArray.length() == 0) {
                noDetail.setVisibility(View.VISIBLE);
            } else {
                noDetail.setVisibility(View.GONE);
            }
            packages.clear();
            for (int i = 0; i < jsonArray.length(); i++) {
                jsonObject = jsonArray.getJSONObject(i);
                packages.add(new PackageArray(jsonObject.getInt("id"), jsonObject.getString("title"),
                        jsonObject.getString("price"), jsonObject.getString("information"),
                        jsonObject.getString("image")));
            }
            // A new adapter is made on every load rather than notifying the old one.
            packageAdapter = new PackageAdapter(PackageActivity.this, packages);
            packageList.setAdapter(packageAdapter);
        } catch (JSONException e) {
        }
    }

    private class GetPackage extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
            // response is not reset; a null error alone marks a completed request.
            error = null;
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(String... urls) {
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(urls[0]);
            try {
                ResponseHandler<String> responseHandler = new BasicResponseHandler();
                // Replies with status 300 or above throw from BasicResponseHandler and are treated
                // like network failures.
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
                SharedPreferences.Editor editit = SP.edit();
                // The key uses the unencoded name plus "_package", for example "City
                // Hospital_package", so each hospital keeps its own copy.
                editit.putString(Constants.hospital_name + "_package", response);
                editit.commit();
            } else {
                // With nothing kept for this hospital, the retry dialog shows; otherwise the kept
                // list does.
                if (SP.getString(Constants.hospital_name + "_package", "").equals("")) {
                    final Dialog dialog = new Dialog(PackageActivity.this);
                    // The no-title feature must be requested before setContentView.
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.no_internet_dialog);
                    TextView cancel = (TextView) dialog.findViewById(R.id.btn_cancel);
                    TextView tryAgain = (TextView) dialog.findViewById(R.id.btn_try_again);

                    tryAgain.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Retrying encodes the name again and starts a new GetPackage, since a
                            // task instance runs only once.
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
                    // The saved copy for this hospital is shown in place of fresh data.
                    loadListView(SP.getString(Constants.hospital_name + "_package", ""));
                }
            }
        }
    }
}
