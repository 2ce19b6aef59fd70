/*
 * Shows one health package whose details come from static fields in Constants, and reformats the
 * semicolon-separated description, price and title into display lines. The image is loaded with
 * Picasso, with a default drawable as the fallback. The submit button copies the shown title into
 * Constants.health_package_category, opens PackageDay and logs an analytics event named after the
 * hospital and the title. The action bar either jumps back to MainActivity or closes this screen.
 */
package com.pellezo.hamrohospital;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pellezo.hamrohospital.activity.Constants;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.Picasso;

public class PackageDetails extends AppCompatActivity implements View.OnClickListener
{
    private TextView hospName;
    private TextView hospAddress;
    private TextView title;
    private TextView price;
    private TextView information;

    private ImageView image;
    private Button btnSubmit;

    private FirebaseAnalytics firebaseAnalytics;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.package_detail);
        getSupportActionBar().setTitle(R.string.title_health_package);


        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        firebaseAnalytics.setAnalyticsCollectionEnabled(true);
        // The value is in milliseconds, so a session counts only after 10 seconds of engagement.
        firebaseAnalytics.setMinimumSessionDuration(10000);


        hospName = (TextView) findViewById(R.id.hosp_name);
        hospAddress = (TextView) findViewById(R.id.hosp_address);
        title = (TextView) findViewById(R.id.title);
        price = (TextView) findViewById(R.id.price);
        information = (TextView) findViewById(R.id.information);

        image = (ImageView) findViewById(R.id.image);
        btnSubmit = (Button) findViewById(R.id.btn_submit);

        hospName.setText(Constants.hospital_name);
        hospAddress.setText(Constants.hospital_address);
        String info = "- " + Constants.description;
        // Each semicolon starts a new dash line: "X-ray;ECG" becomes "- X-ray" and "- ECG" on two
        // lines.
        info = info.replaceAll(";", "\n" + "- ");
        String tempPrice = Constants.price;

        // Three cases: "500;700" shows "500 only for male" and "700 only for female" on two lines,
        // "500" shows "500 only", and an empty price shows the contact text.
        if(!tempPrice.equals(""))
        {
            if(tempPrice.contains(";"))
            {
                tempPrice = tempPrice.replace(";", " only for male \n");
                tempPrice = tempPrice + " only for female";
            }
            else
                tempPrice = tempPrice + " only";
        }
        else
        {
            tempPrice = "Contact Hospital for price";
        }
        String tempTitle = Constants.title;
        // Only a semicolon followed by a space is split, so "A; B" becomes two lines while "A;B"
        // stays as it is.
        if(tempTitle.contains(";"))
            tempTitle = tempTitle.replace("; ", "\n");

        title.setText(tempTitle);
        price.setText(tempPrice);
        information.setText(info);

        Picasso.with(getApplicationContext())
                .load(Constants.image)
                .error(R.drawable.default_image)
                .into(image);

        btnSubmit.setOnClickListener(this);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_home, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        int id = item.getItemId();

        if(id == R.id.action_home)
        {
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            // Clearing the task makes MainActivity the only activity left, so Back will not return
            // to this screen.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
        else if(id == android.R.id.home)
        {
            finish();
        }
        else
        {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onClick(View v)
    {
        Bundle params = new Bundle();
        // The clicked view's id is sent as the event parameter.
        params.putInt("ButtonId", v.getId());

        String btnName = null;
        switch(v.getId())
        {
            case R.id.btn_submit:
                btnName = Constants.hospital_name + "_" + title.getText().toString();
                Intent selection = new Intent(v.getContext(), PackageDay.class);
                // The title is shared through a static field rather than an Intent extra.
                Constants.health_package_category = title.getText().toString();
                startActivity(selection);
                break;
        }
        firebaseAnalytics.logEvent(btnName, params);
    }
}
