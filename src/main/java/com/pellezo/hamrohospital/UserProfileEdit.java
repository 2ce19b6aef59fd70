/*
 * Lets the signed-in user edit their stored profile (first and last name, phone, date of birth,
 * blood group, height and photo) and posts the changes to the server. onCreate binds the views and
 * setData fills them from the shared preferences file. The date field, the photo button and the
 * submit button all route through onClick. Submit runs four validators in order, then starts
 * UpdateUserData: it collects form values on the UI thread, posts them as a form-encoded body in
 * the background, then on a "success" status copies the values back into preferences and the
 * profile screen's static views before closing. The fields response, error and params carry state
 * between that task's three phases.
 */
package com.pellezo.hamrohospital;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.pellezo.hamrohospital.activity.Constants;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.HttpException;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class UserProfileEdit extends AppCompatActivity implements View.OnClickListener{

    /**
     * Starts as a copy of the profile screen's picture and is replaced by a gallery image in
     * onActivityResult; on success its drawable is pushed back to UserProfile.profilePic.
     */
    private ImageView profilePic;
    private TextView
            dateOfBirth,
            email;
    private TextView uName;
    private EditText
            fName,
            lName,
            phone;
    private ImageButton btnChangePic;
    private Spinner bloodGrp,heightFt,heightInch;
    private Button btnSubmit;
    private ArrayAdapter<String> arrayAdapter;
    private ProgressDialog progressDialog;
    /**
     * Shared preferences file that both seeds the form in setData and receives the saved values
     * after a successful update.
     */
    private SharedPreferences SP;
    /**
     * Written by doInBackground and read by onPostExecute; error stays null when the request and
     * body read complete, otherwise it holds the exception text.
     */
    private String response,error;
    /**
     * Reused by every UpdateUserData run, so onPreExecute clears it before adding the current form
     * values.
     */
    private List<NameValuePair> params=new ArrayList<>();
    private FirebaseAnalytics firebaseAnalytics;
    private Calendar cal;
    private TextInputLayout
            inputFname,
            inputLname,
            inputPhone,
            inputDOB;
    /**
     * Age in whole years, computed only as current year minus birth year; validateDOB rejects
     * anything below 1 and the success path stores it as "age".
     */
    private int dateDiff;
    private RelativeLayout mainLayout;
    private String KEY_IMAGE="image";
    private Bitmap bitmap;
    private byte[] bytes;
    private static final int CAMERA_REQUEST = 0;
    private static final int RESULT_LOAD_IMAGE = 1;
    /**
     * GALLERY_PICTURE, RESULT_LOAD_IMAGE and PICK_IMAGE_REQUEST all equal 1, so the gallery
     * request sent with RESULT_LOAD_IMAGE is the one matched by PICK_IMAGE_REQUEST in
     * onActivityResult.
     */
    private final static int GALLERY_PICTURE = 1;
    private static final int PICK_IMAGE_REQUEST = 1;
    /**
     * Set only after a gallery bitmap loads; while false the request sends an empty image value.
     */
    private boolean change_profile_pic=false;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_edit);

        getSupportActionBar().setTitle(R.string.title_profile);

        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        firebaseAnalytics.setAnalyticsCollectionEnabled(true);
        firebaseAnalytics.setMinimumSessionDuration(10000);

        cal=Calendar.getInstance();

        SP = getSharedPreferences(Constants.myFile, Context.MODE_PRIVATE);

        //Text fields validation
        inputFname = (TextInputLayout) findViewById(R.id.input_fname);
        inputLname = (TextInputLayout) findViewById(R.id.input_lname);
        inputPhone = (TextInputLayout) findViewById(R.id.input_phone);
        inputDOB = (TextInputLayout) findViewById(R.id.input_dob);

        fName = (EditText) findViewById(R.id.f_name);
        lName = (EditText) findViewById(R.id.l_name);
        phone = (EditText) findViewById(R.id.phone);
        profilePic = (ImageView) findViewById(R.id.profile_pic);
        dateOfBirth= (TextView) findViewById(R.id.dob);
        uName= (TextView) findViewById(R.id.name);
        email= (TextView) findViewById(R.id.email);
        bloodGrp = (Spinner) findViewById(R.id.blood_grp);
        heightFt = (Spinner) findViewById(R.id.ht_feet);
        heightInch = (Spinner) findViewById(R.id.ht_inch);
        btnChangePic = (ImageButton) findViewById(R.id.btn_edit_pic);
        btnSubmit = (Button) findViewById(R.id.btn_submit);
        mainLayout= (RelativeLayout) findViewById(R.id.main_layout);


        //Adding items to spinner
        arrayAdapter = new ArrayAdapter<String>(this,R.layout.spinner_item, getResources().getStringArray(R.array.blood_grp));
        bloodGrp.setAdapter(arrayAdapter);
        arrayAdapter = new ArrayAdapter<String>(this,R.layout.spinner_item, getResources().getStringArray(R.array.height_ft));
        heightFt.setAdapter(arrayAdapter);
        arrayAdapter = new ArrayAdapter<String>(this,R.layout.spinner_item, getResources().getStringArray(R.array.height_inch));
        heightInch.setAdapter(arrayAdapter);

        progressDialog=new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getResources().getString(R.string.processing_data));


        // Reads the drawable straight from the static view on UserProfile, so that screen's view
        // must already exist when this one opens.
        profilePic.setImageDrawable(UserProfile.profilePic.getDrawable());
        uName.setText(SP.getString("name", ""));
        email.setText(SP.getString("email", ""));

        // Must run after all views and spinner adapters are set, since it writes text into the
        // fields and selects spinner positions.
        setData();

        dateOfBirth.setOnClickListener(this);
        btnSubmit.setOnClickListener(this);
        btnChangePic.setOnClickListener(this);
    }

    private void setData() {
        fName.setText(SP.getString("name",""));
        lName.setText(SP.getString("lName",""));
        phone.setText(SP.getString("phone",""));

        // "0000-00-00" marks a birth date that was never set; in that case today's date is shown
        // instead, which makes dateDiff 0 so validateDOB fails until an earlier year is picked.
        if (!SP.getString("dob","").equals("0000-00-00")){
            dateOfBirth.setText(SP.getString("dob",""));

            // The stored date is expected as year-month-day, so the first dash-separated part is
            // the year; a stored year two below the current one gives dateDiff 2.
            String[] dob=SP.getString("dob","").split("-");
            int year=Integer.parseInt(dob[0]);
            dateDiff=cal.get(Calendar.YEAR)-year;
        }else{
            setDate(cal.get(Calendar.YEAR),cal.get(Calendar.MONTH),cal.get(Calendar.DAY_OF_MONTH));
        }

        // Each loop selects the spinner index whose array entry equals the stored string; with no
        // match the spinner keeps its default first item, and with repeated entries the last match
        // wins.
        String[] tempBloodGrp=getResources().getStringArray(R.array.blood_grp);
        for(int i=0;i<tempBloodGrp.length;i++){
            if (SP.getString("blood_group","").equals(tempBloodGrp[i])){
                bloodGrp.setSelection(i);
            }
        }

        String[] tempHtFeet=getResources().getStringArray(R.array.height_ft);
        for(int i=0;i<tempHtFeet.length;i++){
            if (SP.getString("height_feet","").equals(tempHtFeet[i])){
                heightFt.setSelection(i);
            }
        }

        String[] tempHtInch=getResources().getStringArray(R.array.height_inch);
        for(int i=0;i<tempHtInch.length;i++){
            if (SP.getString("height_inch","").equals(tempHtInch[i])){
                heightInch.setSelection(i);
            }
        }

    }

    //Actionbar back button, home
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_no_item, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean status = true;
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                break;
            default:
                status = super.onOptionsItemSelected(item);
                break;
        }
        return status;
    }


    /**
     * Forces the soft keyboard to show only when the view actually took focus.
     */
    private void requestFocus(View view) {
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    //Validation
    private boolean validateFname(){
        // Each validator shows its error on the matching TextInputLayout and returns false, or
        // clears the error state and returns true.
        boolean status=true;
        if (fName.getText().toString().trim().isEmpty()) {
            inputFname.setError(getString(R.string.err_msg_fname));
            requestFocus(fName);
            status=false;
        } else {
            inputFname.setErrorEnabled(false);
        }
        return status;
    }
    private boolean validateLname(){
        boolean status=true;
        if (lName.getText().toString().trim().isEmpty()) {
            inputLname.setError(getString(R.string.err_msg_lname));
            requestFocus(lName);
            status=false;
        } else {
            inputLname.setErrorEnabled(false);
        }
        return status;
    }
    private boolean validateContact(){
        boolean status=true;
        // Only the trimmed length is checked, so any ten or more characters pass, while "98123"
        // (length 5) fails.
        if (phone.getText().toString().trim().length()<10) {
            inputPhone.setError(getString(R.string.err_msg_mobile));
            requestFocus(phone);
            status=false;
        } else {
            inputPhone.setErrorEnabled(false);
        }
        return status;
    }
    private boolean validateDOB(){
        boolean status=true;
        // A value below 1 means the chosen birth year is the current year or later.
        if (dateDiff<1) {
            inputDOB.setError(getString(R.string.err_msg_age));
            status=false;
        } else {
            inputDOB.setErrorEnabled(false);
        }
        return status;
    }

    @Override
    public void onClick(View v) {
        // The view id goes into the analytics bundle, and the event name is set per case; the
        // submit case returns early on a failed check, so no event is logged then.
        Bundle bundle = new Bundle();
        bundle.putInt("ButtonId",v.getId());

        String btnName = null;
        switch (v.getId()){
            case R.id.btn_submit:
                btnName="profile_edit";
                // Hides the keyboard before validating so errors and the progress dialog are not
                // covered.
                if (v != null) {
                    InputMethodManager input = (InputMethodManager) getSystemService( Context.INPUT_METHOD_SERVICE);
                    input.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }

                // Validation stops at the first failing field, so only that field shows an error
                // and takes focus.
                if (!validateFname())
                    return;
                if (!validateLname())
                    return;
                if (!validateContact())
                    return;
                if (!validateDOB())
                    return;

                startRefresh();
                break;
            case R.id.btn_edit_pic:
                Intent gallery =
                        new Intent(Intent.ACTION_PICK,
                                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(gallery, RESULT_LOAD_IMAGE);
                break;
            case R.id.dob:
                // Parses the displayed "year-month-day" text so the picker opens on the current
                // value; the month is reduced by one because DatePickerDialog counts months from
                // zero.
                String[] date=dateOfBirth.getText().toString().split("-");
                int year=Integer.parseInt(date[0]);
                int month=Integer.parseInt(date[1]);
                int day=Integer.parseInt(date[2]);
                changeDate(year,month-1,day);
                break;
        }
        firebaseAnalytics.logEvent(btnName, bundle);
    }

    /**
     * Opens a date picker at the given date; the chosen date goes through setDate, which updates
     * both the text and dateDiff.
     */
    private void changeDate(int yearInt,int monthInt,int dayInt) {
        DatePickerDialog datePickerDialog=new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                setDate(year,monthOfYear,dayOfMonth);
            }
        } , yearInt, monthInt, dayInt);
        datePickerDialog.show();
    }

    /**
     * Formats the date as year-month-day with two-digit month and day, e.g. year 1995, monthOfYear
     * 2, dayOfMonth 7 gives "1995-03-07", then recomputes dateDiff from the year only.
     */
    private void setDate(int year, int monthOfYear, int dayOfMonth){
        String mon,day;
        // monthOfYear is zero-based
        if (monthOfYear+1<10){
            mon="0"+(monthOfYear+1);
        }else {
            mon=String.valueOf(monthOfYear+1);
        }
        if (dayOfMonth<10){
            day="0"+dayOfMonth;
        }else {
            day=String.valueOf(dayOfMonth);
        }
        dateOfBirth.setText(year + "-" + mon + "-" + day);

        dateDiff=cal.get(Calendar.YEAR)-year;
    }

    /**
     * Each call builds a new task instance, since an AsyncTask instance can be executed only once;
     * the retry button depends on this.
     */
    private void startRefresh() {
        new UpdateUserData().execute(Constants.update_user);
    }

    /**
     * Sends the form to the update endpoint whose URL is passed to execute, then applies or
     * reports the server's answer.
     */
    private class UpdateUserData extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {
            // Runs on the UI thread, so widget values are read here rather than in doInBackground;
            // the progress dialog is not cancelable and blocks input until onPostExecute.
            progressDialog.show();
            error=null;
            response="";

            //Parameters
            params.clear();
            // The user id comes from preferences with 0 as the fallback and is sent as text.
            params.add(new BasicNameValuePair("user_id", ""+SP.getInt("user_id",0)));
            params.add(new BasicNameValuePair("first_name", fName.getText().toString()));
            params.add(new BasicNameValuePair("last_name", lName.getText().toString()));
            params.add(new BasicNameValuePair("phone", phone.getText().toString()));
            params.add(new BasicNameValuePair("dob", dateOfBirth.getText().toString()));
            params.add(new BasicNameValuePair("blood_group", bloodGrp.getSelectedItem().toString()));
            params.add(new BasicNameValuePair("height_ft", heightFt.getSelectedItem().toString()));
            params.add(new BasicNameValuePair("height_inch", heightInch.getSelectedItem().toString()));

            // The image is sent as a Base64 JPEG string when a new picture was chosen; the key is
            // still sent with an empty value otherwise.
            String encoded_image="";
            if (change_profile_pic){
                encoded_image=getStringImage(bitmap);
            }


            params.add(new BasicNameValuePair(KEY_IMAGE,encoded_image));
        }

        @Override
        protected Void doInBackground(String... urls) {
            URL url;
            HttpURLConnection conn;
            OutputStream os;

            // Any failure (bad URL, timeout, I/O, non-200 status) is caught below and turned into
            // the error string instead of a result.
            try {
                url = new URL(urls[0]);
                conn = (HttpURLConnection) url.openConnection();
                // Connecting and reading each time out after 15 seconds.
                conn.setReadTimeout(15000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                // The body is the form-encoded string built by getQuery from params, written as
                // UTF-8.
                writer.write(getQuery(params));
                writer.flush();
                writer.close();
                os.close();

                int responseCode = conn.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    String line;
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    // Lines are joined without their line breaks, which JSON parsing does not
                    // need.
                    while ((line = br.readLine()) != null) {
                        response += line;
                    }
                } else {
                    response = "";
                    // A non-200 status is turned into an exception, so it takes the same error
                    // path as network failures.
                    throw new HttpException("" + responseCode);
                }

            } catch (Exception exp) {
                error = exp.toString();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            progressDialog.dismiss();

            // A null error means a 200 response was read, so the body is parsed as JSON with a
            // "status" field.
            if (error == null) {
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(response);

                    if (jsonObject.getString("status").equals("success")) {
                        // Sets the shared flag in Constants and updates the profile screen's
                        // static name and picture views before this screen closes.
                        Constants.check_updateUser=true;

                        UserProfile.uName.setText(fName.getText().toString());
                        UserProfile.profilePic.setImageDrawable(profilePic.getDrawable());

                        //Writting values to shared preferences
                        SharedPreferences.Editor editit = SP.edit();
                        // Saves the submitted values under the same keys setData reads, so
                        // reopening the editor shows them; apply writes asynchronously.
                        editit.putString("name", fName.getText().toString());
                        editit.putString("lName", lName.getText().toString());
                        editit.putString("phone", phone.getText().toString());
                        editit.putString("dob", dateOfBirth.getText().toString());
                        editit.putInt("age", dateDiff);
                        editit.putString("blood_group", bloodGrp.getSelectedItem().toString());
                        editit.putString("height_feet", heightFt.getSelectedItem().toString());
                        editit.putString("height_inch", heightInch.getSelectedItem().toString());
                        editit.apply();

                        finish();
                    } else {
                        // Any status other than "success" is shown to the user as is, in yellow
                        // text on a long snackbar.
                        Snackbar snackbar = Snackbar.make(mainLayout, jsonObject.getString("status"), Snackbar.LENGTH_LONG);
                        TextView tv = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                        tv.setTextColor(Color.YELLOW);
                        snackbar.show();
                    }
                } catch (JSONException e) {
                    e.getMessage();
                }
            } else {
                // On a failed request a custom dialog offers retry, which starts a fresh task with
                // the current form values, or cancel, which just closes it.
                final Dialog dialog = new Dialog(UserProfileEdit.this);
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

    /**
     * Compresses the bitmap to JPEG at quality 60 and returns it as Base64 text; DEFAULT mode
     * inserts line breaks, which getQuery then URL-encodes with the rest of the body.
     */
    public String getStringImage(Bitmap bmp){
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 60, baos);
        byte[] imageBytes = baos.toByteArray();
        return Base64.encodeToString(imageBytes, Base64.DEFAULT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Accepts only a successful result for request code 1 that carries a content Uri; a
        // canceled pick leaves the current picture and flag unchanged.
        if (requestCode == PICK_IMAGE_REQUEST && resultCode == RESULT_OK
                && data != null && data.getData() != null )
        {

            Uri filePath = data.getData();
            try {
                //Getting the Bitmap from Gallery
                bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), filePath);

                profilePic.setImageBitmap(bitmap);
                change_profile_pic=true;
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Joins pairs as name=value separated by "&", each side URL-encoded as UTF-8, so
     * ("first_name", "Ana Maria") becomes "first_name=Ana+Maria"; an empty list gives an empty
     * string.
     */
    public static String getQuery(List<NameValuePair> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for (NameValuePair pair : params) {
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(pair.getName(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
        }

        return result.toString();
    }

}
