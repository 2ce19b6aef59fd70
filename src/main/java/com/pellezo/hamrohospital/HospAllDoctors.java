/*
 * Shows one hospital's doctors ten at a time, with a search box that queries the server page by
 * page. onCreate starts a background fetch whose reply is stored in SharedPreferences. Browsing,
 * paging and searching all go through startRefresh, which builds a URL from offset and the search
 * state and runs a GetDoctor task. Its onPostExecute fills the list through loadListView, or after
 * a failure falls back to the stored reply. The doctors list is shared with the adapter and
 * changed in place. searching, offset, loading, doctorsLoaded and offsetLoaded let a search be
 * entered and left without losing the pages already browsed.
 */
package com.pellezo.hamrohospital;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.bartoszlipinski.recyclerviewheader2.RecyclerViewHeader;
import com.pellezo.hamrohospital.activity.Constants;
import com.pellezo.hamrohospital.adapter.HospDoctorAdapter;
import com.pellezo.hamrohospital.model.Doctor;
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

public class HospAllDoctors extends AppCompatActivity implements OnClickListener {
	private SearchView search;
	private ImageButton btnSearch;
	private TextView hosName, hosAddress, noSearchData, noDetail;
	private ImageView hospitalImage;
	private RecyclerView doctorList;
	private RecyclerViewHeader listHeader;
	private JSONArray jsonArray;
	private JSONObject jsonObject;
	/**
	 * The adapter holds this same list instance, so it is always cleared and refilled in place,
	 * never replaced, followed by notifyDataSetChanged.
	 */
	private ArrayList<Doctor> doctors = new ArrayList<Doctor>();
	private ProgressDialog progressDialog;
	private HospDoctorAdapter hospitalDrAdapter;
	private String url;
	private GetDoctor getDoctor;
	private SharedPreferences SP;
	private LinearLayoutManager linearLayoutManager;
	private RelativeLayout mainLayout;
	private ProgressBar progressBar;
	/**
	 * offset is where the next page starts in the current mode and moves on by 10 only after a
	 * full page; the three scroll counts are only read inside the scroll listener.
	 */
	private int offset = 0, visibleItemCount, totalItemCount, pastVisibleItems,offsetLoaded = 0;
	private boolean searching = false;
	/**
	 * Holds the browse list while a search is shown; an empty list means no snapshot has been
	 * taken yet.
	 */
	private ArrayList<Doctor> doctorsLoaded = new ArrayList<Doctor>();
	/**
	 * True when another page may exist and no page request is pending; the scroll listener checks
	 * it before asking for more.
	 */
	private boolean loading = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hosp_doctor);
		getSupportActionBar().setTitle(R.string.title_doctor);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		SP = getSharedPreferences(Constants.myFile, Context.MODE_PRIVATE);
		mainLayout = (RelativeLayout) findViewById(R.id.main_layout);
		hospitalImage = (ImageView) findViewById(R.id.hosp_image);
	        noDetail = (TextView) findViewById(R.id.no_detail);
		search = (SearchView) findViewById(R.id.search_bar);
		btnSearch = (ImageButton) findViewById(R.id.btn_search);
		btnSearch.setOnClickListener(this);
		noSearchData = (TextView) findViewById(R.id.no_search_data);
		doctorList = (RecyclerView) findViewById(R.id.dr_list);
		progressBar = (ProgressBar) findViewById(R.id.search_progress);
		listHeader = (RecyclerViewHeader) findViewById(R.id.list_header);
		Picasso.with(getApplicationContext())
				.load(Constants.hospital_image)
				.error(R.drawable.default_image).into(hospitalImage);
		hosName = (TextView) findViewById(R.id.hosp_name);
		hosAddress = (TextView) findViewById(R.id.hosp_address);
		hosName.setText(Constants.hospital_name);
		hosAddress.setText(Constants.hospital_address);
		linearLayoutManager = new LinearLayoutManager(this);
		doctorList.setLayoutManager(linearLayoutManager);
		doctorList.setHasFixedSize(true);	
		listHeader.attachTo(doctorList);
		// The adapter is built once over the shared doctors list, so later loads only change the
		// list's contents.
		hospitalDrAdapter = new HospDoctorAdapter(getApplicationContext(), doctors);
		doctorList.setAdapter(hospitalDrAdapter);
		progressDialog = new ProgressDialog(this);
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
				// Typing only shows the search button; clearing the text ends the search through
				// searchResult with an empty query.
				if (newText.length() > 0) {
					btnSearch.setVisibility(View.VISIBLE);
				} else {
					searchResult(newText);
					btnSearch.setVisibility(View.GONE);
					noSearchData.setVisibility(View.GONE);
				}
				return false;
			}
		});
		doctorList.addOnScrollListener(new RecyclerView.OnScrollListener() {
	            @Override
	            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
	                if(dy > 0) //check for scroll down
	                {
	                    visibleItemCount = linearLayoutManager.getChildCount();
	                    totalItemCount = linearLayoutManager.getItemCount();
	                    pastVisibleItems = linearLayoutManager.findFirstVisibleItemPosition();

	                    if (loading) {
	                        // Fires when the last item comes into view, e.g. 6 visible from
	                        // position 4 with 10 items gives 6 + 4 >= 10, so the next page is
	                        // asked for.
	                        if ((visibleItemCount + pastVisibleItems) >= totalItemCount)
	                        {
	                            // Cleared before the request so further scroll events do not start
	                            // duplicate requests. loadListView, or clearing a search, sets it again.
	                            loading = false;
					startRefresh();
	                        }
	                    }
	                }
	            }
	        });
		// This reply does not reach the list directly; saveResponse stores it for the offline
		// fallbacks and offline search. Spaces in the hospital name become %20.
		new GetAllDoctorsAndSaveToLocal().execute(new String[] {
				Constants.hosp_all_doctors
						+ Constants.hospital_name.replace(" ", "%20") + "&"
						+ Constants.security_code + "&offset=0&limit=0" });
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_home_refresh, menu);
		MenuItem menuItem = menu.findItem(R.id.action_refresh);
		// Passing the refresh item here makes the first page load when the menu is created; offset
		// is 0, so startRefresh shows the blocking dialog.
		onOptionsItemSelected(menuItem);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_refresh) {
			// Refresh restarts at the first page; while searching it reloads the search results
			// rather than the browse list.
			offset = 0;
			startRefresh();
		} else if (id == R.id.action_home) {
			final Intent intent = new Intent(getApplicationContext(),
					MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
		} else if (id == android.R.id.home) {
			finish();

		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	protected void onResume() {
		// The static flag is reset before the dialog shows, so each time it is set the notice
		// appears once; both buttons are hidden and the timer dismisses it after 2000 ms.
		if (Constants.check_doctorDetails) {
			Constants.check_doctorDetails = false;
			final Dialog dialog = new Dialog(HospAllDoctors.this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.no_internet_dialog);
			TextView cancel = (TextView) dialog.findViewById(R.id.btn_cancel);
			TextView tryAgain = (TextView) dialog
					.findViewById(R.id.btn_try_again);
			tryAgain.setVisibility(View.GONE);
			cancel.setVisibility(View.GONE);
			dialog.show();
			new CountDownTimer(2000, 1000) {

				public void onTick(long millisUntilFinished) {
				}

				public void onFinish() {
					dialog.dismiss();
				}
			}.start();
		}
		super.onResume();
	}

	private void searchResult(String result) {
		// An empty query after a search ends it and puts back the browse list and its offset.
		if (result.length() == 0) {
			if (searching) {
				// A search page still loading must not land on the browse list.
				if (getDoctor != null) { getDoctor.cancel(false); }
				progressBar.setVisibility(View.GONE);
				offset = offsetLoaded;
				searching = false;
				doctors.clear();
				doctors.addAll(doctorsLoaded);
				doctorsLoaded.clear();
				// offset moves on only after a full page, so it equals the size when more may follow.
				loading = doctors.size() == offset;
				hospitalDrAdapter.notifyDataSetChanged();
			}
		}else{
			// The snapshot is taken only on the first query of a search, so a refined query does
			// not save search results as the browse list. Example: 20 doctors browsed with offset
			// 20; searching saves both, and clearing later restores them with loading = (20 ==
			// 20), true.
			if(doctorsLoaded.size() == 0){
				linearLayoutManager.scrollToPosition(0);
				doctorsLoaded.clear();
				doctorsLoaded.addAll(doctors);
				offsetLoaded = offset;
			}
			// Every new query starts its results again at offset 0.
			offset = 0;
			doctors.clear();
			searching = true;
			startRefresh();
		}
		
	}

	private void startRefresh() {
		if (searching) {
			progressBar.setVisibility(View.VISIBLE);
			String query = "";
			try {
				// If encoding throws, the query stays empty and the search URL is still sent.
				query = URLEncoder.encode(search.getQuery().toString(), "utf-8");
			} catch (UnsupportedEncodingException e) {
			}
			// The hospital is sent too, so the search stays among this hospital's doctors.
			url = Constants.hosp_alldoc_search + offset + "&search_query=" + query
					+ "&hospital_name=" + Constants.hospital_name.replace(" ", "%20");
		} else {
			// Only the first browse page blocks the screen with the dialog; later pages show the
			// smaller progress bar.
			if (offset == 0) {
				progressDialog.show();
			}else{
				progressBar.setVisibility(View.VISIBLE);
			}
			url = Constants.hosp_all_doctors
					+ Constants.hospital_name.replace(" ", "%20") + "&"
					+ Constants.security_code + "&offset=" + offset;
		}
		// A request still loading belongs to the state before this one, so it is dropped.
		if (getDoctor != null) { getDoctor.cancel(false); }
		getDoctor = new GetDoctor();
		getDoctor.execute(new String[] { url });
	}

	/**
	 * Stores the raw JSON under the hospital name plus "_alldoc"; GetDoctor and getSearchResults
	 * read it back. apply writes in the background.
	 */
	private void saveResponse(String doctors) {
		SharedPreferences.Editor editit = SP.edit();
		editit.putString(Constants.hospital_name + "_alldoc", doctors);
		editit.apply();
	}
	
	private class GetDoctor extends AsyncTask<String, Void, Void> {
		// Each task keeps its own response and error, so an older request cannot change them.
		String response, error;

		protected void onPreExecute() {
			error = null;
		}

		protected Void doInBackground(String... urls) {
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

		protected void onPostExecute(Void unused) {
			// Both indicators are hidden whichever one was shown.
			progressDialog.dismiss();
			progressBar.setVisibility(View.GONE);
			if (error == null) {
				loadListView(response, false);
			} else {
				// With no stored reply there is nothing to show, so a dialog offers a retry that
				// reruns startRefresh with the current offset and search state.
				if (SP.getString(Constants.hospital_name + "_alldoc", "").equals("")) {
					final Dialog dialog = new Dialog(HospAllDoctors.this);
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog.setContentView(R.layout.no_internet_dialog);
					dialog.findViewById(R.id.btn_try_again).setOnClickListener(
							new OnClickListener() {

								@Override
								public void onClick(View v) {
									startRefresh();
									dialog.dismiss();
								}
							});
					dialog.findViewById(R.id.btn_cancel).setOnClickListener(
							new OnClickListener() {

								@Override
								public void onClick(View v) {
									dialog.dismiss();
								}
							});
					dialog.show();
				} else {
					// The stored reply stands in only for a first page; a failed later page leaves
					// the list as it is.
					if (offset == 0) {
						// Offline searching filters the stored list locally instead of asking the
						// server.
						if(searching){
							doctors.clear();
							getSearchResults(search.getQuery().toString());
							hospitalDrAdapter.notifyDataSetChanged();
						}else{
							// savedData true makes loadListView clear the list before adding the
							// stored doctors.
							loadListView(SP.getString(Constants.hospital_name + "_alldoc", ""), true);
						}
					}
				}
			}
		}
	}

	/**
	 * Uses its own res and err, as GetDoctor keeps its own response and error.
	 */
	private class GetAllDoctorsAndSaveToLocal extends
			AsyncTask<String, Void, Void> {
		/**
		 * Sharing no fields with GetDoctor, this task cannot disturb a page request running at the
		 * same time.
		 */
		protected void onPreExecute() {
			err = null;
		}

		protected Void doInBackground(String... urls) {
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(urls[0]);
			try {
				ResponseHandler<String> responseHandler = new BasicResponseHandler();
				res = httpclient.execute(httppost, responseHandler);
			} catch (ClientProtocolException e) {
				err = e.toString();
			} catch (IOException e) {
				err = e.toString();
			}
			return null;
		}

		protected void onPostExecute(Void unused) {
			// Only a successful reply is stored; a failure leaves the earlier stored copy in
			// place.
			if (err == null) {
				saveResponse(res);
			}
		}
		String res, err;
	}
	private void loadListView(String response, boolean savedData){
		// First pages and stored data replace the list; later pages are added after the ones
		// already shown.
		if(offset == 0 || savedData){
			doctors.clear();
		}
		try {
			jsonArray = new JSONArray(response);
			// Ten items means a full page, so more may follow. Example: offset 10 and 10 items
			// gives offset 20 and loading true; 7 items leave offset at 10 and loading false.
			if(jsonArray.length() == 10){
				offset += 10;
				loading = true;
			}else{
				loading = false;
			}
			createDoctorsFromResponse(jsonArray);
			// An empty reply shows the search message while searching and the general message
			// otherwise.
			if (jsonArray.length() == 0) {
				if(searching){
					noSearchData.setVisibility(View.VISIBLE);
					noDetail.setVisibility(View.GONE);
				}else{
					noSearchData.setVisibility(View.GONE);
					noDetail.setVisibility(View.VISIBLE);
				}
			}
			hospitalDrAdapter.notifyDataSetChanged();
		} catch (JSONException e) {
		}
	}
	/**
	 * Rebuilds doctors from the stored JSON, then keeps those whose name or specialization
	 * contains the query, ignoring case.
	 */
	private void getSearchResults(String searchQuery){
		ArrayList<Doctor> tmpDoctors = new ArrayList<>();
		tmpDoctors.clear();
		doctors.clear();
		try {
			// createDoctorsFromResponse appends into doctors. If the stored text does not parse,
			// doctors is left empty.
			createDoctorsFromResponse(new JSONArray(SP.getString(Constants.hospital_name + "_alldoc", "")));
		} catch (JSONException e) {
			doctors.addAll(tmpDoctors);
			return;
		}
		
		// A blank query keeps the whole stored list.
		if (!searchQuery.trim().equals("")) {
			for (Doctor doctor : doctors) {
				// The else-if adds a doctor matching on both name and specialization only once;
				// the query "card" keeps a doctor whose specialization is "Cardiology".
				if (doctor.getName().toLowerCase()
						.contains(searchQuery.toLowerCase()))
					tmpDoctors.add(doctor);
				else if (doctor.getSpecialization().toLowerCase()
						.contains(searchQuery.toLowerCase()))
					tmpDoctors.add(doctor);
			}
			doctors.clear();
			doctors.addAll(tmpDoctors);
			if (searching && doctors.size() == 0) {
				noSearchData.setVisibility(View.VISIBLE);
			} else {
				noSearchData.setVisibility(View.GONE);
			}
		}
	}
	/**
	 * Appends one Doctor per element to doctors, with the image name put after a fixed base
	 * address and an empty last argument.
	 */
	private void createDoctorsFromResponse(JSONArray res){
		try {
			for (int i = 0; i < res.length(); i++) {
				jsonObject = res.getJSONObject(i);
				String image = "http://www.medsite.example/MedSite/images/" + jsonObject.getString("image");
	
				doctors.add(new Doctor(jsonObject.getInt("Idhospdoc"), jsonObject.getString("doctor"), image, jsonObject.getString("gender"), 
						jsonObject.getString("specialization"), jsonObject.getString("detail"),""));
			}
		} catch (JSONException e) {
			
			// Doctors read before a missing field stay in the list; a long Snackbar with yellow
			// text on gray reports the failure.
			Snackbar snackbar = Snackbar.make(mainLayout, R.string.connect_timeout, Snackbar.LENGTH_LONG);
			View sbView = snackbar.getView();
			TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
			textView.setTextColor(Color.YELLOW);
			sbView.setBackgroundColor(Color.GRAY);
			snackbar.show();
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		// The button runs the same path as submitting the query.
		case R.id.btn_search:
			searchResult(search.getQuery().toString());
			break;
		}

	}

}
