/*
 * Shows the doctors of one hospital for the specialization held in Constants, with the search bar
 * hidden and no paging. Creating the menu triggers the first load through startRefresh, whose
 * GetDoctor task fetches the list. onPostExecute parses the reply through loadListView and stores
 * it in SharedPreferences, keyed by hospital name and specialization; after a failure it shows the
 * stored copy, or a retry dialog if none exists. response and error are activity fields shared by
 * the task and loadListView, so a parse failure inside loadListView changes the branch
 * onPostExecute takes next.
 */
package com.pellezo.hamrohospital;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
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

public class HospDoctor extends AppCompatActivity{
	private SearchView search;
	private TextView hosName, hosAddress, noDetail;
	private ImageView hospitalImage;
	private RecyclerView doctorList;
	private RecyclerViewHeader listHeader;
	private JSONArray jsonArray;
	private JSONObject jsonObject;
	private ArrayList<Doctor> doctors = new ArrayList<Doctor>();
	private ProgressDialog progressDialog;
	private HospDoctorAdapter hospitalDrAdapter;
	/**
	 * Shared by every GetDoctor task and by loadListView; two requests running at once write the
	 * same pair.
	 */
	private String response, error;
	private SharedPreferences SP;
	private LinearLayoutManager linearLayoutManager;
	private RelativeLayout mainLayout;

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
		doctorList = (RecyclerView) findViewById(R.id.dr_list);
		listHeader = (RecyclerViewHeader) findViewById(R.id.list_header);
		Picasso.with(getApplicationContext())
				.load(Constants.hospital_image)
				.error(R.drawable.default_image).into(hospitalImage);
		hosName = (TextView) findViewById(R.id.hosp_name);
		hosAddress = (TextView) findViewById(R.id.hosp_address);
		// The hospital name is shown in upper case.
		hosName.setText(Constants.hospital_name.toUpperCase());
		hosAddress.setText(Constants.hospital_address);
		linearLayoutManager = new LinearLayoutManager(this);
		doctorList.setLayoutManager(linearLayoutManager);
		doctorList.setHasFixedSize(true);	
		listHeader.attachTo(doctorList);
		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);
		progressDialog.setMessage(getResources().getString(R.string.loading_data));
		// Hidden because this screen only lists one specialization's doctors.
		search.setVisibility(View.GONE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_home_refresh, menu);
		MenuItem menuItem = menu.findItem(R.id.action_refresh);
		// Handing the refresh item to onOptionsItemSelected starts the first load as soon as the
		// menu exists.
		onOptionsItemSelected(menuItem);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Each refresh fetches the whole list again; nothing here pages it.
		if (id == R.id.action_refresh) {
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
		// The static flag is cleared before the dialog appears, so each setting shows it once;
		// with both buttons hidden, the timer closes it after 2000 ms.
		if (Constants.check_doctorDetails) {
			Constants.check_doctorDetails = false;
			final Dialog dialog = new Dialog(HospDoctor.this);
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

	private void startRefresh() {
		String hospital = "";
		try {
			// The hospital name is URL-encoded, while the specialization only has its spaces
			// replaced by %20; if encoding throws, the hospital part stays empty.
			hospital = URLEncoder.encode(Constants.hospital_name, "utf-8");
		} catch (UnsupportedEncodingException e) {

		}
		new GetDoctor().execute(new String[] { Constants.hospital_doctor
				+ hospital + "&specialization="
				+ Constants.specialization.replace(" ", "%20") + "&"
				+ Constants.security_code });
	}

	private class GetDoctor extends AsyncTask<String, Void, Void> {
		protected void onPreExecute() {
			// Reset first so an earlier failure does not decide this request's outcome; the
			// blocking dialog shows for every request.
			error = null;
			progressDialog.show();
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
			progressDialog.dismiss();
			if (error == null) {
				// loadListView sets error when the reply does not parse, and that sends control
				// into the fallback below.
				loadListView(response);
				// The cache key is hospital name followed by specialization, so each pair has its
				// own entry. commit writes synchronously on the UI thread. A reply that does not
				// parse is not cached.
				if (error == null) {
					SharedPreferences.Editor editit = SP.edit();
					editit.putString(Constants.hospital_name
							+ Constants.specialization, response);
					editit.commit();
				}
			}
			// Reached after a network failure or after a fresh reply that did not parse.
			if (error != null) {
				if (SP.getString(
						Constants.hospital_name + Constants.specialization, "")
						.equals("")) {
					// With no stored copy, the dialog's retry runs startRefresh again and cancel
					// just closes it.
					final Dialog dialog = new Dialog(HospDoctor.this);
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog.setContentView(R.layout.no_internet_dialog);
					TextView cancel = (TextView) dialog
							.findViewById(R.id.btn_cancel);
					TextView tryAgain = (TextView) dialog
							.findViewById(R.id.btn_try_again);

					tryAgain.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							startRefresh();
							dialog.dismiss();
						}
					});
					cancel.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
					dialog.show();
				} else {
					// If the stored copy does not parse either, loadListView sets error again and
					// nothing more is shown.
					loadListView(SP.getString(Constants.hospital_name
							+ Constants.specialization, ""));
				}
			}
		}
	}

	/**
	 * Parses the JSON array into doctors and puts a new adapter on the list each time rather than
	 * notifying the old one.
	 */
	private void loadListView(String response) {
		try {
			jsonArray = new JSONArray(response);
			// The empty message follows the element count of the reply, before any element is
			// read.
			if (jsonArray.length() == 0) {
				noDetail.setVisibility(View.VISIBLE);
			} else {
				noDetail.setVisibility(View.GONE);
			}
			doctors.clear();
			for (int i = 0; i < jsonArray.length(); i++) {
				jsonObject = jsonArray.getJSONObject(i);
				// Each image name is put after a fixed base address to form the picture's address.
				String image = "http://www.medsite.example/MedSite/images/" + jsonObject.getString("image");

				doctors.add(new Doctor(jsonObject.getInt("Idhospdoc"), jsonObject.getString("doctor"), image, jsonObject.getString("gender"), 
						jsonObject.getString("specialization"), jsonObject.getString("detail"),""));

			}
			// A missing field throws before this point. The failure is kept in error, and the caller
			// then falls back to the kept reply, which replaces the half-filled list.
			hospitalDrAdapter = new HospDoctorAdapter(
					getApplicationContext(), doctors);
			doctorList.setAdapter(hospitalDrAdapter);
		} catch (JSONException e) {
			// The message is kept in the shared error field, which onPostExecute checks after this
			// returns.
			error = e.getMessage();
		}
	}

}
