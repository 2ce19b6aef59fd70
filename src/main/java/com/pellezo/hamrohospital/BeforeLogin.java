/*
 * Decides what the launch does and handles email and password sign-in. onCreate first applies any
 * stored language. It then forwards a stored login to MainActivity, sends a first start to
 * AppInformation, or builds the form. A sign-in click checks both fields in order, then
 * LoginOperation posts them off the UI thread through ChangePassword.postForm. Its onPostExecute
 * parses the JSON reply and hands a successful one to saveUser. The Constants flags check_logged,
 * check_before_login, check_logout and isLogged are shared with other screens. The fields params,
 * response and error carry one request from onPreExecute through doInBackground to onPostExecute,
 * and each run resets them first.
 */
package com.pellezo.hamrohospital;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Patterns;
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
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Launcher and sign-in screen. A stored login goes straight on to MainActivity, a first start with
 * no language stored opens the tour. Sign-in POSTs email and password to Constants.login and on
 * "success" stores the user's fields in Constants.myFile.
 */
public class BeforeLogin extends AppCompatActivity implements View.OnClickListener {
    /**
     * Anchor view for every snackbar this screen shows.
     */
    private RelativeLayout mainLayout;
    private TextInputLayout inputEmail, inputPassword;
    private EditText email, password;
    private Button btnSignIn;
    private TextView btnSkip;
    private SharedPreferences SP;
    /**
     * Reused by every LoginOperation run; onPreExecute clears it so a retry does not send the
     * pairs twice.
     */
    private List<NameValuePair> params = new ArrayList<>();
    /**
     * response and error are written on the background thread and read in onPostExecute; error
     * left null is the only sign that the request completed.
     */
    private String response;
    private ProgressDialog progressDialog;
    private String error;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // SP has to be set here, before the language and login checks below read it.
        SP = getSharedPreferences(Constants.myFile, MODE_PRIVATE);

        //Set Language (none stored keeps the default)
        if (!SP.getString("lang", "").equals("")) {
            // The stored string is used as the language code of the new default locale.
            Locale locale_lang = new Locale(SP.getString("lang", ""));
            Locale.setDefault(locale_lang);
            Configuration configLang = new Configuration();
            configLang.locale = locale_lang;
            // This runs before setContentView, so the layout and strings inflated afterwards come
            // from that language's resources.
            getBaseContext().getResources().updateConfiguration(configLang, getBaseContext().getResources().getDisplayMetrics());
        }

        // A stored login skips this screen.
        if (SP.getString("logged_in", "").equals("1")) {
            Constants.isLogged = true;
            startActivity(new Intent(getApplicationContext(), MainActivity.class));
            finish();
            // finish() does not end onCreate, so the return keeps the form from being built for a
            // screen that is closing.
            return;
        }
        // No language chosen yet means the first start: the tour comes first, and its skip and
        // last swipe open this screen again. The tour clears appInfoFirstRun, so coming back
        // from it without a choice does not open it again.
        if (SP.getString("lang", "").equals("") && Constants.appInfoFirstRun) {
            startActivity(new Intent(getApplicationContext(), AppInformation.class));
            finish();
            return;
        }

        setContentView(R.layout.before_login);
        getSupportActionBar().setTitle(R.string.signin_title);
        // The keyboard starts hidden; requestFocus forces it visible only when a field fails
        // validation.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        mainLayout = (RelativeLayout) findViewById(R.id.main_layout);
        inputEmail = (TextInputLayout) findViewById(R.id.input_email);
        inputPassword = (TextInputLayout) findViewById(R.id.input_password);
        email = (EditText) findViewById(R.id.email);
        password = (EditText) findViewById(R.id.password);
        btnSignIn = (Button) findViewById(R.id.btn_sign_in);
        btnSkip = (TextView) findViewById(R.id.btn_skip);

        //progress bar
        progressDialog = new ProgressDialog(this);
        // The dialog cannot be dismissed by the user; only onPostExecute closes it, which keeps a
        // second sign-in from starting mid-request.
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getResources().getString(R.string.processing_data));

        btnSignIn.setOnClickListener(this);
        btnSkip.setOnClickListener(this);

        // Set by a logout, so the message shows once.
        if (Constants.check_logout) {
            Constants.check_logout = false;
            Snackbar snackbar = Snackbar.make(mainLayout, R.string.signin_logged_out, Snackbar.LENGTH_LONG);
            TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
            textView.setTextColor(Color.YELLOW);
            snackbar.show();
        }
    }

    @Override
    public void onBackPressed() {
        // A sign-in opened for a task is given up; otherwise Back returns into the tour, which
        // plays its right-side transition once.
        Constants.check_logged = false;
        Constants.check_before_login = true;
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_sign_in:
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the keyboard before validation, so only a failing field brings it back
                // through requestFocus.
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                // && stops at the first failing check, so only that field shows an error.
                if (validateEmail() && validatePassword()) {
                    registerUrl();
                }
                break;
            case R.id.btn_skip:
                // A pending return to a task is given up, and MainActivity opens without a login;
                // Constants.isLogged is left as it is.
                Constants.check_logged = false;
                startActivity(new Intent(getApplicationContext(), MainActivity.class));
                finish();
                break;
        }
    }

    private boolean validateEmail() {
        boolean val;
        String mail = email.getText().toString().trim();
        if (mail.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(mail).matches()) {
            inputEmail.setError(getString(R.string.signin_err_email));
            requestFocus(email);
            val = false;
        } else {
            // Clears an error left from an earlier failed attempt.
            inputEmail.setErrorEnabled(false);
            val = true;
        }
        return val;
    }

    /**
     * Counts characters after trimming: "12345" fails with 5, and "  abcdef  " passes with 6.
     */
    private boolean validatePassword() {
        boolean val;
        String pass = password.getText().toString().trim();
        // At least 6 characters after trimming, as ChangePassword checks the old password.
        if (pass.isEmpty() || pass.length() < 6) {
            inputPassword.setError(getString(R.string.err_msg_password));
            requestFocus(password);
            val = false;
        } else {
            inputPassword.setErrorEnabled(false);
            val = true;
        }
        return val;
    }

    /**
     * Only when the view accepts focus is the keyboard forced visible, so the user can correct the
     * field at once.
     */
    private void requestFocus(View view) {
        if (view.requestFocus()) {
            this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    private void registerUrl() {
        // The URL is the task's only argument; doInBackground reads it as urls[0].
        new LoginOperation().execute(Constants.login);
    }

    /**
     * Stores the user's fields under the keys the other screens read, then returns to the screen
     * that asked for sign-in (Constants.check_logged) or opens MainActivity.
     */
    private void saveUser(JSONObject user) throws JSONException {
        // Each getInt or getString throws JSONException if its key is missing, and commit comes
        // last, so a reply missing any field saves nothing; onPostExecute then shows the
        // connect_timeout snackbar.
        SharedPreferences.Editor editit = SP.edit();
        editit.putInt("user_id", user.getInt("user_id"));
        editit.putString("name", user.getString("name"));
        editit.putString("lName", user.getString("lName"));
        editit.putString("email", user.getString("email"));
        editit.putString("phone", user.getString("phone"));
        editit.putString("dob", user.getString("dob"));
        editit.putString("blood_group", user.getString("blood_group"));
        editit.putString("height_feet", user.getString("height_feet"));
        editit.putString("height_inch", user.getString("height_inch"));
        editit.putString("profile_pic", user.getString("profile_pic"));
        // This is the value onCreate checks on the next launch to skip this screen.
        editit.putString("logged_in", "1");
        editit.putBoolean("new_appointment", true);
        // commit writes synchronously, so the profile is stored before the next screen reads it.
        editit.commit();
        Constants.isLogged = true;

        // When another screen asked for sign-in, finishing alone returns to it; the flag is reset
        // so a later sign-in opens MainActivity.
        if (Constants.check_logged) {
            Constants.check_logged = false;
        } else {
            startActivity(new Intent(getApplicationContext(), MainActivity.class));
        }
        finish();
    }

    private class LoginOperation extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
            // onPreExecute runs on the UI thread, so the EditTexts are read here rather than in
            // doInBackground.
            progressDialog.show();
            error = null;
            response = "";
            params.clear();
            // The email is trimmed as in validateEmail; the password is sent as typed.
            params.add(new BasicNameValuePair("email", email.getText().toString().trim()));
            params.add(new BasicNameValuePair("password", password.getText().toString()));
        }

        @Override
        protected Void doInBackground(String... urls) {
            try {
                // Any exception from the post becomes the error string, and response then keeps
                // the "" set in onPreExecute.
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
                    // A reply that is not a JSON object, or that has no "status", throws
                    // JSONException and ends in the connect_timeout snackbar.
                    JSONObject jsonObject = new JSONObject(response);
                    // Any status other than "success" is shown word for word.
                    if (jsonObject.getString("status").equals("success")) {
                        saveUser(jsonObject);
                    } else {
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
                final Dialog dialog = new Dialog(BeforeLogin.this);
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
