/*
 * Shows a list of doctors fetched from a server ten at a time. It has a search mode and keeps the
 * server's full list in SharedPreferences as a fallback when a request fails. Building the options
 * menu fires the refresh action, which loads the first page. Every page request goes through
 * startRefresh, which builds the URL from offset and searching and runs GetDoctor; that task
 * passes the JSON to loadListView, which fills the doctors list the adapter shows. The fields
 * offset, loading, searching, doctorsLoaded and offsetLoaded are shared by the scroll listener,
 * the search handlers and the tasks, and decide which page is requested next.
 */
package com.pellezo.hamrohospital;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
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
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.pellezo.hamrohospital.activity.Constants;
import com.pellezo.hamrohospital.adapter.DoctorAdapter;
import com.pellezo.hamrohospital.model.Doctor;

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

public class DoctorMain extends AppCompatActivity implements View.OnClickListener{
    private SearchView search;
    private RecyclerView doctList;
    private DoctorAdapter doctorAdapter;
    /**
     * Scratch values for parsing; jsonObject is overwritten for each array element in
     * createDoctorsFromResponse.
     */
    private JSONArray jsonArray;
    private JSONObject jsonObject;
    /**
     * The adapter holds this same list instance, and every load clears it or appends to it and
     * then notifies the adapter, so the field must not be reassigned to a new list.
     */
    private ArrayList<Doctor> doctors=new ArrayList<>();
    private String url;
    /**
     * The request currently running; startRefresh and clearing a search cancel it so only the
     * latest request fills the list.
     */
    private GetDoctor getDoctor;
    private TextView noSearchData;
    /**
     * offset is the server index of the next page for the current mode and moves on by 10 only
     * after a full page; offsetLoaded keeps the browsing offset while search results are shown.
     */
    private int offset=0,offsetLoaded=0;
    private boolean searching=false;
    private ProgressDialog progressDialog;
    private LinearLayoutManager linearLayoutManager;
    private RelativeLayout mainLayout;
    private SharedPreferences SP;
    /**
     * Browsing entries set aside while a search is shown; searchResult with an empty query copies
     * them back.
     */
    private ArrayList<Doctor> doctorsLoaded=new ArrayList<>();
    private int visibleItemCount, totalItemCount, pastVisibleItems;
    /**
     * True while scrolling may request another page; loadListView sets it from the page size and a
     * failed request clears it.
     */
    private boolean loading = true;
    private ImageButton btnSearch;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.doctor_main);
        getSupportActionBar().setTitle(R.string.title_doctor);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        SP=getSharedPreferences(Constants.myFile,Activity.MODE_PRIVATE);
        search= (SearchView) findViewById(R.id.search_bar);
        btnSearch= (ImageButton) findViewById(R.id.btn_search);
        noSearchData= (TextView) findViewById(R.id.no_search_data);
        mainLayout=(RelativeLayout)findViewById(R.id.main_layout);
        doctList=(RecyclerView)findViewById(R.id.dr_list);
        progressBar= (ProgressBar)findViewById(R.id.search_progress);
        progressBar.getIndeterminateDrawable().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
        linearLayoutManager=new LinearLayoutManager(this);
        doctList.setLayoutManager(linearLayoutManager);
        doctList.setHasFixedSize(true);
        doctorAdapter = new DoctorAdapter(getApplicationContext(), doctors);
        doctList.setAdapter(doctorAdapter);

        progressDialog = new ProgressDialog(this);
        // The non-cancellable dialog blocks the screen only while a first browsing page loads;
        // later browsing pages and all search pages use the small progressBar.
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getResources().getString(R.string.loading_data));

        search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                searchResult(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Typing only reveals the search button; a search starts on submit or a button
                // press, while emptying the text restores the browsing list at once.
                if(newText.length()>0){
                    btnSearch.setVisibility(View.VISIBLE);
                }
                else{
                    searchResult(newText);
                    btnSearch.setVisibility(View.GONE);
                    noSearchData.setVisibility(View.GONE);
                }
                return false;
            }
        });

        doctList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (dy > 0) //check for scroll down
                {
                    visibleItemCount = linearLayoutManager.getChildCount();
                    totalItemCount = linearLayoutManager.getItemCount();
                    pastVisibleItems = linearLayoutManager.findFirstVisibleItemPosition();
                    if (loading)
                    {
                        // The end is reached when the first visible position plus the visible
                        // count covers all items, for example 3 + 7 >= 10.
                        if ( (visibleItemCount + pastVisibleItems) >= totalItemCount)
                        {
                            // Clearing the flag before the request stops further scroll events
                            // from sending the same page again. loadListView sets it back only
                            // when a full page arrives, as does clearing a search after a full
                            // browsing page.
                            loading = false;
                            startRefresh();
                        }
                    }
                }
            }
        });

        // Downloads the list in the background and stores the body under "doctors"; a failed
        // download is ignored and leaves any earlier stored copy in place.
        new GetAllDoctorsAndSaveToLocal().execute(Constants.doctor_main+"0&limit=0");
        btnSearch.setOnClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_refresh, menu);
        // Calling the refresh handler here starts the load of page 0, so the list begins loading
        // as soon as the menu is built.
        onOptionsItemSelected(menu.findItem(R.id.action_refresh));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean b= true;
        int id = item.getItemId();

        if (id == R.id.action_refresh) {
            // Refresh restarts the current mode from its first page, and loadListView clears the
            // list when offset is 0; in search mode this repeats the search rather than showing
            // the browsing list.
            offset = 0;
            startRefresh();
        }
        else if(id==android.R.id.home){
            finish();
        }
        else
        {
            b= super.onOptionsItemSelected(item);
        }
        return b;
    }

    @Override
    protected void onResume() {
        // When the flag in Constants is set, a brief message is shown on return to this screen;
        // clearing the flag first means it is shown once per setting.
        if(Constants.check_doctorDetails){
            Constants.check_doctorDetails = false;
            final Dialog dialog=new Dialog(DoctorMain.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.no_internet_dialog);
            TextView cancel=(TextView)dialog.findViewById(R.id.btn_cancel);
            TextView tryAgain=(TextView)dialog.findViewById(R.id.btn_try_again);
            tryAgain.setVisibility(View.GONE);
            cancel.setVisibility(View.GONE);
            dialog.show();

            // Shows the no_internet_dialog layout with both buttons hidden and closes it after
            // 2000 ms; onTick does nothing, so the 1000 ms interval has no visible effect.
            CountDownTimer countDownTimer=new CountDownTimer(2000,1000) {
                @Override
                public void onTick(long millisUntilFinished) {}
                @Override
                public void onFinish() {
                    dialog.dismiss();
                }
            };
            countDownTimer.start();
        }
        super.onResume();
    }


    /**
     * The first search saves the browsing list and its offset in doctorsLoaded and offsetLoaded,
     * and an empty query after a search puts them back. doctorsLoaded being empty means nothing is
     * saved yet.
     */
    private void searchResult(String result){
        if(result.length()==0){
            if(searching){
                // A search page still loading must not land on the browsing list.
                if(getDoctor!=null){ getDoctor.cancel(false); }
                progressBar.setVisibility(View.GONE);
                // Restoring offsetLoaded lets scrolling continue browsing from where it stopped.
                // For example, 20 saved doctors with offset 20 turn paging back on, while 24 with
                // offset 20 mean the last page was short and paging stays off.
                offset=offsetLoaded;
                searching=false;
                doctors.clear();
                doctors.addAll(doctorsLoaded);
                doctorsLoaded.clear();
                // offset moves on only after a full page, so it equals the size when more may follow.
                loading = doctors.size() == offset;
                doctorAdapter.notifyDataSetChanged();
            }
        }
        else{
            // Only the first query of a search session saves the browsing state; a later query
            // while searching finds doctorsLoaded filled and keeps the original list instead of
            // saving search results.
            if(doctorsLoaded.size()==0){
                linearLayoutManager.scrollToPosition(0);
                doctorsLoaded.clear();
                doctorsLoaded.addAll(doctors);
                offsetLoaded=offset;
            }
            // Every query starts again from the first search page.
            offset=0;
            doctors.clear();
            searching=true;
            startRefresh();
        }
    }

    private void startRefresh() {
        if(searching){
            progressBar.setVisibility(View.VISIBLE);
            // The query is URL-encoded, so reserved characters stay part of it.
            String query="";
            try {
                // UTF-8 is a charset every Java platform must support, so the empty catch is not
                // expected to run.
                query=URLEncoder.encode(search.getQuery().toString(),"utf-8");
            } catch (UnsupportedEncodingException e) {}
            url=Constants.doctor_search+offset+"&search_query="+query;
        }
        else{
            if(offset==0){
                progressDialog.show();
            }
            else{
                progressBar.setVisibility(View.VISIBLE);
            }
            url=Constants.doctor_main+offset;
        }
        // A request still loading belongs to the state before this one, so it is dropped.
        if(getDoctor!=null){ getDoctor.cancel(false); }
        getDoctor=new GetDoctor();
        getDoctor.execute(url);
    }

    /**
     * Sends one page request as a POST to the URL passed to execute and applies the result on the
     * UI thread. Once cancelled, AsyncTask calls onCancelled instead of onPostExecute, so the
     * result of a cancelled task never reaches the list.
     */
    private class GetDoctor extends AsyncTask<String,Void,Void> {
        // Each task keeps its own response and error, so an older request cannot change them.
        String response,error;

        @Override
        protected void onPreExecute() {
            error = null;
        }

        @Override
        protected Void doInBackground(String... strings) {
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(strings[0]);
            ResponseHandler<String> responseHandler = null;

            try {
                responseHandler = new BasicResponseHandler();
                // BasicResponseHandler returns the body as a string and throws
                // HttpResponseException, a ClientProtocolException, for status 300 and above, so
                // those responses also end up in error.
                response = httpclient.execute(httppost, responseHandler);

            } catch (ClientProtocolException e) {
                error = e.toString();
            } catch (IOException e) {
                error = e.toString();
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void unused) {
            // Both indicators are hidden, whichever one startRefresh showed.
            progressDialog.dismiss();
            progressBar.setVisibility(View.GONE);
            if (error == null) {
                loadListView(response,false);
            }
            else {
                // Paging stays stopped after a failed request until a later full page, or clearing
                // a search, turns it back on.
                loading = false;
                // Without a stored copy the only way on is this dialog; Try again reruns
                // startRefresh with the current offset and mode.
                if(SP.getString("doctors","").equals("")){
                    final Dialog dialog=new Dialog(DoctorMain.this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.no_internet_dialog);
                    TextView cancel=(TextView)dialog.findViewById(R.id.btn_cancel);
                    TextView tryAgain=(TextView)dialog.findViewById(R.id.btn_try_again);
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
                else {
                    // With a stored copy, the fallback replaces the list only for a first page; a
                    // failed later page keeps the entries already shown and only stops paging.
                    if(offset==0){
                        if(searching){
                            doctors.clear();
                            // A failed search is answered by filtering the stored copy locally by
                            // name or specialization.
                            getSearchResults(search.getQuery().toString());
                            doctorAdapter.notifyDataSetChanged();
                        }
                        else{
                            // Shows the stored copy as the browsing list; if it holds exactly 10
                            // entries, loadListView moves offset to 10 and turns paging on.
                            loadListView(SP.getString("doctors",""),true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Parses a JSON array of doctors and appends the entries, first emptying the list for a first
     * page or stored data. A response of exactly 10 entries is taken to mean more may follow.
     */
    void loadListView(String response,boolean savedData){
        if(offset==0||savedData){
            doctors.clear();
        }
        try {
            jsonArray=new JSONArray(response);
            // For example, offset 20 with 10 entries gives offset 30 and loading true, while 7
            // entries leave offset at 20 and set loading false, so scrolling asks for nothing more
            // until a refresh or a cleared search.
            if(jsonArray.length()==10){
                offset=offset+10;
                loading = true;
            }
            else{
                loading = false;
            }
            createDoctorsFromResponse(jsonArray);
            doctorAdapter.notifyDataSetChanged();
        } catch (JSONException e) {
            // A body that is not a JSON array shows the connect_timeout message; for a first page
            // the list was already emptied above, and loading keeps its earlier value.
            Snackbar snackbar = Snackbar
                    .make(mainLayout, R.string.connect_timeout, Snackbar.LENGTH_LONG);
            View view = snackbar.getView();
            view.setBackgroundColor(ContextCompat.getColor(this, R.color.white_color));
            TextView textView = (TextView) view.findViewById(R.id.snackbar_text);
            textView.setTextColor(Color.RED);
            snackbar.show();
        }
    }

    /**
     * Fetches the doctor list once at start and stores the body as received, without parsing it,
     * for getSearchResults and the fallback in GetDoctor.
     */
    private class GetAllDoctorsAndSaveToLocal extends AsyncTask<String,Void,Void> {
        String err,res;

        @Override
        protected void onPreExecute() {
            err = null;
        }

        @Override
        protected Void doInBackground(String... strings) {
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(strings[0]);
            ResponseHandler<String> responseHandler = null;

            try {
                responseHandler = new BasicResponseHandler();
                res = httpclient.execute(httppost, responseHandler);
            } catch (ClientProtocolException e) {
                err = e.toString();
            } catch (IOException e) {
                err = e.toString();
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void unused) {
            if (err == null) {
                saveResponse(res);
            }
        }
    }

    /**
     * The parameter shadows the doctors field and is the raw response string here; apply() writes
     * to storage asynchronously.
     */
    private void saveResponse(String doctors) {
        SharedPreferences.Editor editit = SP.edit();
        editit.putString("doctors", doctors);
        editit.apply();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_search:
                searchResult(search.getQuery().toString());
                break;
        }

    }

    /**
     * Rebuilds doctors from the stored copy and, for a non-blank query, keeps only the matching
     * entries; matches are gathered in tmpDoctors so doctors is not changed while it is iterated.
     */
    private void getSearchResults(String searchQuery){
        ArrayList<Doctor> tmpDoctors=new ArrayList<>();
        tmpDoctors.clear();
        doctors.clear();

        try {
            createDoctorsFromResponse(new JSONArray(SP.getString("doctors","")));
        } catch (JSONException e) {
            // If the stored text is not a JSON array, the list is left empty.
            doctors.addAll(tmpDoctors);
            return;
        }

        // A blank or whitespace-only query keeps the whole stored list and leaves noSearchData as
        // it was.
        if(!searchQuery.trim().equals("")){
            for(Doctor doctor:doctors){
                // Matching is a case-insensitive substring test with the name checked first, and
                // the else-if adds each doctor once even when both fields match; the query "card"
                // keeps a doctor whose specialization is "Cardiology".
                if(doctor.getName().toLowerCase().contains(searchQuery.toLowerCase())){
                    tmpDoctors.add(doctor);
                }
                else if(doctor.getSpecialization().toLowerCase().contains(searchQuery.toLowerCase())){
                    tmpDoctors.add(doctor);
                }
            }
            doctors.clear();
            doctors.addAll(tmpDoctors);

            // The no-results notice appears only in search mode and only when nothing matched.
            if(searching && doctors.size()==0){
                noSearchData.setVisibility(View.VISIBLE);
            }
            else{
                noSearchData.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Appends one Doctor per array element, in order, and never clears the list, so callers clear
     * it first when a fresh list is needed.
     */
    private void createDoctorsFromResponse(JSONArray res) {
        try {
            for(int i=0;i<res.length();i++){
                jsonObject=res.getJSONObject(i);
                // The image file name is appended to a fixed media base path; getString and getInt
                // throw JSONException when a key is missing.
                String image="http://app.example/media/images/"+jsonObject.getString("image");
                Doctor doctor=new Doctor(jsonObject.getInt("idhospdoc"),jsonObject.getString("name"),
                        image,jsonObject.getString("gender"),jsonObject.getString("specialization"),
                        jsonObject.getString("detail"),"");
                doctors.add(doctor);
            }
        } catch (JSONException e) {
            Snackbar snackbar = Snackbar
                    .make(mainLayout, R.string.connect_timeout, Snackbar.LENGTH_LONG);
            View view = snackbar.getView();
            view.setBackgroundColor(ContextCompat.getColor(this, R.color.white_color));
            TextView textView = (TextView) view.findViewById(R.id.snackbar_text);
            textView.setTextColor(Color.RED);
            snackbar.show();
        }
    }
}
