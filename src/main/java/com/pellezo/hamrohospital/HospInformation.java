/*
 * Shows one page of hospital text, either information or services, from the "title", "info" and
 * "phone" extras. The name and address come from Constants, and the image is copied from
 * HospSpecialization's static image view. If info is "N/A", the screen sets a Constants flag and
 * closes. The phone button opens the dialer with the number that was passed in.
 */
package com.pellezo.hamrohospital;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.pellezo.hamrohospital.activity.Constants;

public class HospInformation extends AppCompatActivity implements View.OnClickListener{

    private WebView hospIntroduction;
    private ImageView hospImage;
    private TextView hospName, hospAddress;

    private ImageButton btnPhone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hosp_information);
        // Requires the title, info and phone extras, which HospSpecialization puts in before it
        // starts this screen.
        setTitle(getIntent().getExtras().getString("title"));

        hospIntroduction = (WebView) findViewById(R.id.hosp_detail);
        hospImage = (ImageView) findViewById(R.id.hosp_image);
        hospName = (TextView) findViewById(R.id.hosp_name);
        hospAddress = (TextView) findViewById(R.id.hosp_address);

        btnPhone = (ImageButton) findViewById(R.id.btn_phn);

        hospName.setText(Constants.hospital_name.toUpperCase());
        hospAddress.setText(Constants.hospital_address);

        // Copies whatever drawable HospSpecialization's view shows, so that screen must have been
        // created first. No new image load happens here.
        hospImage.setImageDrawable(HospSpecialization.hospitalImage.getDrawable());

        // "N/A" means there is nothing to show. The flag makes HospSpecialization.onResume show a
        // snackbar: no services for the services page, else no information. finish() does not
        // return early, so the lines below still run.
        if(getIntent().getExtras().getString("info").equals("N/A")){
            // The title decides which flag is set. Only the services title string selects
            // check_hosp_service.
            if(getIntent().getExtras().getString("title").equals(getResources().getString(R.string.title_service)))
                Constants.check_hosp_service = true;
            else
                Constants.check_hosp_info =true;
            HospInformation.this.finish();
        }

        // loadDataWithBaseURL takes the HTML as it is; loadData would read "#" and "%" as URL
        // escapes.
        hospIntroduction.loadDataWithBaseURL(null, getIntent().getExtras().getString("info"), "text/html; charset=utf-8", "UTF-8", null);

        btnPhone.setOnClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // This screen uses only the home menu, with no refresh item.
        getMenuInflater().inflate(R.menu.menu_home, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if(id == R.id.action_home){
            Intent intent = new Intent(getApplicationContext(),MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }

        else if (id == android.R.id.home) {
            this.finish();
        }

        else
            return super.onOptionsItemSelected(item);

        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_phn:
                // ACTION_DIAL opens the dialer with the number filled in and places no call, so no
                // call permission is needed.
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:"+getIntent().getExtras().getString("phone")));
                startActivity(intent);
                break;
        }
    }
}
