/*
 * Loads the news list and keeps a copy for use without a network. onCreate binds an empty list to
 * NewsAdapter, and building the menu starts the first fetch through the refresh item. GetNews
 * posts to Constants.news_list off the UI thread. On success, loadListView refills the list and
 * the raw reply is saved; on failure, the saved reply is shown, or a retry dialog when nothing is
 * saved.
 */
package com.pellezo.hamrohospital;

import android.app.Dialog;
import android.app.ProgressDialog;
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
import android.widget.TextView;

import com.pellezo.hamrohospital.activity.Constants;
import com.pellezo.hamrohospital.adapter.NewsAdapter;
import com.pellezo.hamrohospital.model.NewsArray;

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
 * Health news from Constants.news_list through NewsAdapter. The last answer is kept under "news"
 * and shown when the request fails.
 */
public class NewsMain extends AppCompatActivity {
    private RecyclerView newsList;
    private LinearLayoutManager linearLayoutManager;
    /**
     * The list handed to NewsAdapter; loadListView refills it in place and calls
     * notifyDataSetChanged instead of making a new adapter.
     */
    private ArrayList<NewsArray> news = new ArrayList<>();
    private NewsAdapter newsAdapter;
    private SharedPreferences SP;
    private ProgressDialog progressDialog;
    private String response, error;
    private JSONArray jsonArray;
    private JSONObject jsonObject;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.news_main);
        getSupportActionBar().setTitle(R.string.news_title);
        SP = getSharedPreferences(Constants.myFile, MODE_PRIVATE);

        newsList = (RecyclerView) findViewById(R.id.news_list);
        linearLayoutManager = new LinearLayoutManager(this);
        newsList.setLayoutManager(linearLayoutManager);
        // Tells RecyclerView that content changes do not resize the view itself.
        newsList.setHasFixedSize(true);
        // The empty title matches no article, so every card is shown.
        newsAdapter = new NewsAdapter(this, news, "");
        newsList.setAdapter(newsAdapter);

        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getResources().getString(R.string.loading_data));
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
        boolean res = true;
        int id = item.getItemId();
        if (id == R.id.action_refresh) {
            // Each press starts a new GetNews task, because an AsyncTask instance can run only
            // once.
            startRefresh();
        } else if (id == android.R.id.home) {
            finish();
        } else {
            res = super.onOptionsItemSelected(item);
        }
        return res;
    }

    private void startRefresh() {
        new GetNews().execute(Constants.news_list);
    }

    private void loadListView(String result) {
        try {
            // The reply must be a JSON array whose elements each carry the string keys title,
            // image, date, link, content and short_content.
            jsonArray = new JSONArray(result);
            // The list is cleared only after the array has parsed, so a reply that is not an array
            // leaves the current items shown.
            news.clear();
            for (int i = 0; i < jsonArray.length(); i++) {
                jsonObject = jsonArray.getJSONObject(i);
                news.add(new NewsArray(jsonObject.getString("title"), jsonObject.getString("image"),
                        jsonObject.getString("date"), jsonObject.getString("link"),
                        jsonObject.getString("content"), jsonObject.getString("short_content")));
            }
            newsAdapter.notifyDataSetChanged();
        } catch (JSONException e) {
            // malformed response is ignored
        }
    }

    private class GetNews extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {
            progressDialog.show();
            // response is not reset here; error being null is the only marker of a completed
            // request.
            error = null;
        }

        @Override
        protected Void doInBackground(String... urls) {
            // A POST with no body; BasicResponseHandler returns the body as a string and throws
            // HttpResponseException, a ClientProtocolException, for any status of 300 or above, so
            // such replies count as errors.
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
        protected void onPostExecute(Void unused) {
            progressDialog.dismiss();
            if (error == null) {
                loadListView(response);

                //save news into sharedPreference
                SharedPreferences.Editor editit = SP.edit();
                // Saved only after a completed request, replacing the earlier copy.
                editit.putString("news", response);
                editit.commit();
            } else if (SP.getString("news", "").equals("")) {
                final Dialog dialog = new Dialog(NewsMain.this);
                // The no-title feature must be requested before setContentView.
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
                // The saved reply from an earlier successful run is shown in place of fresh data.
                loadListView(SP.getString("news", ""));
            }
        }
    }
}
