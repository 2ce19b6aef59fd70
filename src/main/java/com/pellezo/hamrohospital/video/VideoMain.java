/*
 * Fetches a list of health videos over HTTP in a background task and shows their titles in a list.
 * The refresh menu item, also fired once when the menu is built, starts a GetVideos task; its
 * background step stores the body or an error text in fields, and its UI-thread step either parses
 * the JSON into the parallel title and link lists or shows a retry dialog. The adapter reads the
 * title list directly, so refilling that list and notifying the adapter updates the screen.
 */
package com.pellezo.hamrohospital.video;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pellezo.hamrohospital.R;
import com.pellezo.hamrohospital.activity.Constants;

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
 * Health videos from Constants.video_list, listed by title. A tapped title hands its link to the
 * system to play.
 */
public class VideoMain extends AppCompatActivity {
    private ListView videoList;
    /**
     * Titles and links are kept in parallel lists, so one position serves both.
     */
    private ArrayList<String> titles = new ArrayList<>();
    private ArrayList<String> links = new ArrayList<>();
    private ArrayAdapter<String> videoAdapter;
    private ProgressDialog progressDialog;
    /**
     * GetVideos writes these on its background thread and reads them in onPostExecute on the UI
     * thread; error stays null when the request succeeds.
     */
    private String response, error;
    /**
     * Used only inside onPostExecute's parse loop.
     */
    private JSONArray jsonArray;
    private JSONObject jsonObject;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_main);
        getSupportActionBar().setTitle(R.string.video_title);

        videoList = (ListView) findViewById(R.id.video_list);
        // The adapter is built over the titles list itself, so refilling that list and calling
        // notifyDataSetChanged shows new rows without a new adapter.
        videoAdapter = new ArrayAdapter<>(this, R.layout.video_row, R.id.title, titles);
        videoList.setAdapter(videoAdapter);

        progressDialog = new ProgressDialog(this);
        // Not cancelable, so the user waits until onPostExecute dismisses it, whichever branch
        // runs.
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getResources().getString(R.string.loading_data));

        videoList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The same position indexes links, because both lists are filled in the same order
                // in onPostExecute.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(links.get(position))));
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_refresh, menu);
        // The first load runs through the refresh item once the menu is built.
        onOptionsItemSelected(menu.findItem(R.id.action_refresh));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // res is true for the items handled here; any other item gets the superclass's answer.
        boolean res = true;
        int id = item.getItemId();
        if (id == R.id.action_refresh) {
            startRefresh();
        } else if (id == android.R.id.home) {
            // The home (up) item closes this screen.
            finish();
        } else {
            res = super.onOptionsItemSelected(item);
        }
        return res;
    }

    private void startRefresh() {
        // A new task instance each time, because an AsyncTask may be executed only once.
        new GetVideos().execute(Constants.video_list);
    }

    private class GetVideos extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {
            progressDialog.show();
            // Cleared before every run, so an error from an earlier try does not make a later
            // successful load show the dialog.
            error = null;
        }

        @Override
        protected Void doInBackground(String... urls) {
            HttpClient httpclient = new DefaultHttpClient();
            // Only urls[0] is used; startRefresh passes exactly one address.
            HttpPost httppost = new HttpPost(urls[0]);
            try {
                ResponseHandler<String> responseHandler = new BasicResponseHandler();
                // BasicResponseHandler returns the body as a string and throws
                // HttpResponseException, a ClientProtocolException, for a status of 300 or above,
                // so an HTTP error status also lands in the first catch.
                response = httpclient.execute(httppost, responseHandler);
            } catch (ClientProtocolException e) {
                error = e.toString();
            } catch (IOException e) {
                error = e.toString();
            }
            // The result travels through the response and error fields, not through the return
            // value.
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            // Dismissed first, so the progress dialog closes on both success and failure.
            progressDialog.dismiss();
            if (error == null) {
                try {
                    // Expects a top-level JSON array of objects, each with string keys title and
                    // link.
                    jsonArray = new JSONArray(response);
                    // Both lists are cleared only once the top-level array has parsed.
                    titles.clear();
                    links.clear();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        jsonObject = jsonArray.getJSONObject(i);
                        titles.add(jsonObject.getString("title"));
                        links.add(jsonObject.getString("link"));
                    }
                    videoAdapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    // malformed response is ignored
                }
            } else {
                // A request failure shows a title-less dialog with cancel and try-again actions
                // instead of the list.
                final Dialog dialog = new Dialog(VideoMain.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.no_internet_dialog);

                TextView cancel = (TextView) dialog.findViewById(R.id.btn_cancel);
                TextView tryAgain = (TextView) dialog.findViewById(R.id.btn_try_again);

                tryAgain.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Try again starts a fresh GetVideos, which shows the progress dialog
                        // again before the dialog here closes.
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
