/*
 * Lets a user change a password: three fields are checked locally, then an AsyncTask posts the
 * stored email with the old and new passwords as a form to Constants.change_password. The task
 * phases share state through the params, response and error fields. onPreExecute resets and fills
 * them on the UI thread, doInBackground fills response or error, and onPostExecute reads them. A
 * JSON status of success sets Constants.check_passChanged and closes the screen; any other status
 * appears in a snackbar, and a transport or HTTP failure opens a dialog offering a retry. The
 * static postForm and getQuery helpers do the same form post outside the task.
 */
package com.pellezo.hamrohospital;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pellezo.hamrohospital.activity.Constants;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpException;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ChangePassword extends AppCompatActivity implements View.OnClickListener {
    private RelativeLayout mainLayout ;
    private TextInputLayout inputOldPass, inputNewPass, inputNewCPass;
    private EditText oldPass, newPass, newCPass;
    private Button btnChngPass;
    private ImageView showOldPass,showNewPass,showNewCPass;
    private SharedPreferences SP;
    /**
     * Cleared and refilled on every task run before the background post reads it.
     */
    private List<NameValuePair> params = new ArrayList<>();
    /**
     * Response body, built up line by line in doInBackground.
     */
    private String response;
    private ProgressDialog progressDialog;
    /**
     * Null after a run means the request returned 200 and the body was read; otherwise it holds
     * the caught exception message.
     */
    private String error;
    /**
     * Each flag records whether its field currently shows plain text; all three start masked.
     */
    private Boolean showOldPassClicked = false;
    private Boolean showNewPassClicked = false;
    private Boolean showNewCPassClicked = false;
    private FirebaseAnalytics firebaseAnalytics;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_password);

        getSupportActionBar().setTitle(R.string.title_change_password);
        SP = getSharedPreferences(Constants.myFile, MODE_PRIVATE);
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        firebaseAnalytics.setAnalyticsCollectionEnabled(true);
        firebaseAnalytics.setMinimumSessionDuration(10000);

        mainLayout = (RelativeLayout) findViewById(R.id.main_layout);
        inputOldPass = (TextInputLayout) findViewById(R.id.input_old_password);
        inputNewPass = (TextInputLayout) findViewById(R.id.input_new_password);
        inputNewCPass = (TextInputLayout) findViewById(R.id.input_new_c_password);
        oldPass = (EditText) findViewById(R.id.old_pass);
        newPass = (EditText) findViewById(R.id.new_pass);
        newCPass = (EditText) findViewById(R.id.new_c_password);
        btnChngPass = (Button)findViewById(R.id.btn_chng_pass);
        showOldPass = (ImageView) findViewById(R.id.show_old_pass);
        showNewPass = (ImageView) findViewById(R.id.show_new_pass);
        showNewCPass = (ImageView) findViewById(R.id.show_new_c_pass);

        //progress bar
        progressDialog = new ProgressDialog(this);
        // The user cannot dismiss it; onPostExecute dismisses it unless the activity has already
        // been destroyed.
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getResources().getString(R.string.processing_data));
        // The confirm field's keyboard action runs the same processChange as the button.
        newCPass.setOnEditorActionListener(new ChangePassword.DoneOnEditorActionListener());

        btnChngPass.setOnClickListener(this);
        showOldPass.setOnClickListener(this);
        showNewPass.setOnClickListener(this);
        showNewCPass.setOnClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_no_item, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean result = true;

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // The up arrow closes the screen; other items go to the default handling.
            finish();
        }else{
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * The trimmed old password needs at least 6 characters, so abc12 fails and shows
     * err_msg_password.
     */
    private boolean validateOldPassword() {
        boolean val;
        String password = oldPass.getText().toString().trim();
        if (password.isEmpty() || password.length() < 6) {
            inputOldPass.setError(getString(R.string.err_msg_password));
            requestFocus(oldPass);
            val = false;
        } else {
            inputOldPass.setErrorEnabled(false);
            val = true;
        }
        return val;
    }

    /**
     * The new password only has to be non-blank after trimming; no length rule applies here.
     */
    private boolean validateNewPassword() {
        boolean val;
        String password = newPass.getText().toString().trim();
        if (password.isEmpty()) {
            inputNewPass.setError(getString(R.string.err_msg_password));
            requestFocus(newPass);
            val = false;
        } else {
            inputNewPass.setErrorEnabled(false);
            val = true;
        }
        return val;
    }

    /**
     * The blank check uses trimmed text, but the match compares raw text, so a trailing space on
     * only one side fails with err_match_password.
     */
    private boolean validateNewCPassword() {
        boolean val;
        String password = newCPass.getText().toString().trim();
        if (password.isEmpty()) {
            inputNewCPass.setError(getString(R.string.err_msg_password));
            requestFocus(newCPass);
            val = false;
        }else if (!newPass.getText().toString().equals(newCPass.getText().toString())) {
            inputNewCPass.setError(getString(R.string.err_match_password));
            requestFocus(newCPass);
            val = false;
        } else {
            inputNewCPass.setErrorEnabled(false);
            val = true;
        }
        return val;
    }

    private void requestFocus(View view) {
        if (view.requestFocus()) {
            this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_chng_pass:
                // Logs the tap, with the button id as its only parameter, before validating.
                Bundle bundle = new Bundle();
                bundle.putInt("ButtonId", v.getId());
                firebaseAnalytics.logEvent("HH_change_password", bundle);
                processChange(v);
                break;
            case R.id.show_old_pass:
                // Flips the flag; when true the field shows plain text and the icon switches to
                // the hide image, otherwise the field is masked again.
                showOldPassClicked = !showOldPassClicked;
                if (showOldPassClicked) {
                    showOldPass.setImageDrawable(getResources().getDrawable(R.drawable.ic_hide_password));
                    oldPass.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    showOldPass.setImageDrawable(getResources().getDrawable(R.drawable.ic_show_password));
                    oldPass.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                break;
            case R.id.show_new_pass:
                showNewPassClicked = !showNewPassClicked;
                if (showNewPassClicked) {
                    showNewPass.setImageDrawable(getResources().getDrawable(R.drawable.ic_hide_password));
                    newPass.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    showNewPass.setImageDrawable(getResources().getDrawable(R.drawable.ic_show_password));
                    newPass.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                break;
            case R.id.show_new_c_pass:
                showNewCPassClicked = !showNewCPassClicked;
                if (showNewCPassClicked) {
                    showNewCPass.setImageDrawable(getResources().getDrawable(R.drawable.ic_hide_password));
                    newCPass.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    showNewCPass.setImageDrawable(getResources().getDrawable(R.drawable.ic_show_password));
                    newCPass.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                break;
        }
    }

    /**
     * Reached both from the button and from the confirm field's editor action.
     */
    private void processChange(View v) {
        if(v!=null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
        // && stops at the first failing field, so later fields are not checked and keep any
        // earlier error display.
        if ((validateOldPassword()) && (validateNewPassword()) && (validateNewCPassword())){
            registerUrl();
        }
    }

    private void registerUrl() {
        // Creates a new task on every call, since an AsyncTask instance can run only once; the
        // retry in the error dialog also comes through here.
        new ChangePasswordOperation().execute(Constants.change_password);
    }

    private class ChangePasswordOperation extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread, so the field text is read here and handed to the background
            // step through params. Passwords are sent untrimmed, although validation trimmed them,
            // and the email falls back to the default when none is stored.
            progressDialog.show();
            error = null;
            response = "";
            params.clear();
            params.add(new BasicNameValuePair("email", SP.getString("email", "")));
            params.add(new BasicNameValuePair("oldPassword", oldPass.getText().toString()));
            params.add(new BasicNameValuePair("newPassword", newPass.getText().toString()));
        }

        @Override
        protected Void doInBackground(String... urls) {
            try {
                // Uses 15 second connect and read timeouts; the body is the UTF-8 form text from
                // getQuery.
                URL url = new URL(urls[0]);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                conn.setReadTimeout(15000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(getQuery(params));
                writer.flush();
                // Closing the writer sends the body; the response code is read only after that.
                writer.close();
                os.close();

                int responseCode = conn.getResponseCode();
                // A non-200 code is thrown as an HttpException whose message is the code, so error
                // ends up as, for example, 500.
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    response = "";
                    throw new HttpException(responseCode + "");
                } else {
                    String line;
                    // The body is read with the platform default charset, and lines are joined
                    // with no separator.
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    while ((line = br.readLine()) != null) {
                        response += line;
                    }
                }
            } catch (Exception e) {
                // Any failure, including a bad URL or a timeout, lands here and is reported in
                // onPostExecute through error.
                error = e.getMessage();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Skips all view work if the activity was destroyed while the request ran.
            if (isDestroyed()) {
                return;
            }
            progressDialog.dismiss();
            if (error == null) {
                try {
                    // The body must be a JSON object with a status string; a non-JSON body or a
                    // missing key throws JSONException.
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.getString("status").equals("success")){
                        //set password change flag to true..
                        Constants.check_passChanged = true;
                        // The success flag is set in a static field, which outlives this activity,
                        // before the screen closes.
                        ChangePassword.this.finish();
                    }
                    else{
                        // Any status other than success is shown as the message itself, in yellow
                        // text.
                        Snackbar snackbar = Snackbar
                                .make(mainLayout, jsonObject.getString("status") , Snackbar.LENGTH_LONG);
                        TextView textView = (TextView) (snackbar.getView().findViewById(R.id.snackbar_text));
                        // Changing message text color
                        textView.setTextColor(Color.YELLOW);
                        snackbar.show();
                    }
                } catch (JSONException e) {
                    // A body that cannot be parsed is reported with the connect_timeout message.
                    Snackbar snackbar = Snackbar
                            .make(mainLayout, R.string.connect_timeout, Snackbar.LENGTH_LONG);
                    View sbView = snackbar.getView();
                    TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
                    textView.setTextColor(Color.YELLOW);
                    snackbar.show();
                }
            } else {
                //display internet problem
                final Dialog dialog = new Dialog(ChangePassword.this);
                // On a transport or HTTP failure, Try again starts a new task, which re-reads the
                // fields without validating them again.
                dialog.setContentView(R.layout.no_internet_dialog);

                TextView cancel = (TextView) dialog.findViewById(R.id.btn_cancel);
                TextView tryAgain = (TextView) dialog.findViewById(R.id.btn_try_again);

                tryAgain.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        registerUrl();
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
     * Posts params, form-encoded by getQuery, to address as ChangePasswordOperation does, and
     * returns the body. A status other than 200 throws an HttpException with the code as message.
     */
    public static String postForm(String address, List<NameValuePair> params) throws Exception {
        // Uses the same timeouts and form body as doInBackground, but returns the body or throws
        // instead of setting fields.
        HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
        conn.setReadTimeout(15000);
        conn.setConnectTimeout(15000);
        conn.setRequestMethod("POST");
        conn.setDoInput(true);
        conn.setDoOutput(true);

        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream(), "UTF-8"));
        writer.write(getQuery(params));
        // Closing the writer flushes the body before the response code is requested.
        writer.close();

        // getResponseCode is called a second time to build the exception message.
        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new HttpException(conn.getResponseCode() + "");
        }
        // Lines are joined with no separator, so line breaks in the body are dropped.
        String response = "", line;
        BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
        while ((line = br.readLine()) != null) {
            response += line;
        }
        return response;
    }

    public static String getQuery(List<NameValuePair> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for (NameValuePair pair : params) {
            if (first) first = false;
            else result.append("&");

            result.append(URLEncoder.encode(pair.getName(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
        }

        return result.toString();
    }

    //Action Listener*******************************
    class DoneOnEditorActionListener implements TextView.OnEditorActionListener {
        /**
         * Runs processChange for any editor action or Enter key on the confirm field, then returns
         * false so the field's default action handling still runs.
         */
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            processChange(v);
            return false;
        }
    }
}
