/*
 * Sends a feedback message for the signed-in user. onCreate shows the stored email in a plain
 * TextView and prepares a progress dialog that the user cannot dismiss. A submit click checks that
 * the message is not blank, then FeedbackOperation posts the email and message off the UI thread
 * through ChangePassword.postForm. onPostExecute closes the screen on success, shows the server's
 * status otherwise, and offers a retry dialog when the request fails. The fields params, response
 * and error carry one run's data between the task's steps and are reset at the start of each run.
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pellezo.hamrohospital.activity.Constants;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * POSTs the signed-in user's email and a message to Constants.feedback. On "success" the server's
 * message goes to Constants.status_info and Constants.check_feedback is set, so the home screen
 * shows it once.
 */
public class Feedback extends AppCompatActivity implements View.OnClickListener {
    private RelativeLayout mainLayout;
    private TextInputLayout inputMessage;
    private EditText message;
    private TextView email;
    private Button btnSubmit;
    private SharedPreferences SP;
    /**
     * Cleared in each onPreExecute, so resubmitting or retrying does not pile up duplicate pairs.
     */
    private List<NameValuePair> params = new ArrayList<>();
    private String response;
    private ProgressDialog progressDialog;
    private String error;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedback);

        getSupportActionBar().setTitle(R.string.feedback_title);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        SP = getSharedPreferences(Constants.myFile, MODE_PRIVATE);

        mainLayout = (RelativeLayout) findViewById(R.id.main_layout);
        inputMessage = (TextInputLayout) findViewById(R.id.input_message);
        message = (EditText) findViewById(R.id.message);
        email = (TextView) findViewById(R.id.email);
        btnSubmit = (Button) findViewById(R.id.btn_submit);

        // The email saved at sign-in by BeforeLogin.saveUser; with none stored, it is empty.
        email.setText(SP.getString("email", ""));

        //progress bar
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getResources().getString(R.string.processing_data));

        btnSubmit.setOnClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_no_item, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // android.R.id.home is the action bar's up arrow; finishing here leaves without sending
        // anything.
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_submit:
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                if (validateMessage()) {
                    registerUrl();
                }
                break;
        }
    }

    private boolean validateMessage() {
        boolean val;
        // The text is trimmed only for this check, so a whitespace-only message such as "   "
        // fails, while the message itself is sent untrimmed.
        if (message.getText().toString().trim().isEmpty()) {
            inputMessage.setError(getString(R.string.feedback_err_message));
            // Unlike BeforeLogin, this does not force the keyboard open.
            message.requestFocus();
            val = false;
        } else {
            inputMessage.setErrorEnabled(false);
            val = true;
        }
        return val;
    }

    private void registerUrl() {
        new FeedbackOperation().execute(Constants.feedback);
    }

    private class FeedbackOperation extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
            progressDialog.show();
            error = null;
            response = "";
            params.clear();
            // The email is read again from preferences rather than from the TextView, though both
            // come from the same key.
            params.add(new BasicNameValuePair("email", SP.getString("email", "")));
            params.add(new BasicNameValuePair("message", message.getText().toString()));
        }

        @Override
        protected Void doInBackground(String... urls) {
            try {
                // The same form post that sign-in uses; any exception becomes the error string and
                // skips parsing.
                response = ChangePassword.postForm(urls[0], params);
            } catch (Exception e) {
                error = e.toString();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            progressDialog.dismiss();
            if (error == null) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // A missing "status" or a reply that is not JSON throws JSONException and ends
                    // in the connect_timeout snackbar.
                    if (jsonObject.getString("status").equals("success")) {
                        //the home screen shows the message once
                        Constants.status_info = jsonObject.getString("message");
                        Constants.check_feedback = true;
                        Feedback.this.finish();
                    } else {
                        // Any status other than "success" is shown to the user word for word.
                        Snackbar snackbar = Snackbar
                                .make(mainLayout, jsonObject.getString("status"), Snackbar.LENGTH_LONG);
                        TextView textView = (TextView) (snackbar.getView().findViewById(R.id.snackbar_text));
                        textView.setTextColor(Color.YELLOW);
                        snackbar.show();
                    }
                } catch (JSONException e) {
                    Snackbar snackbar = Snackbar
                            .make(mainLayout, R.string.connect_timeout, Snackbar.LENGTH_LONG);
                    TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                    textView.setTextColor(Color.YELLOW);
                    snackbar.show();
                }
            } else {
                //display internet problem
                final Dialog dialog = new Dialog(Feedback.this);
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
}
