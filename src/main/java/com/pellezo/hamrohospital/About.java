/*
 * Shows an about screen with the app's version name and three tappable web links. onCreate
 * inflates the layout, reads the installed package's version name into a label, and registers the
 * activity as click listener for the three link labels. onClick maps each label's view id to an
 * ACTION_VIEW intent for its web address, so whatever app handles that address opens it. The
 * options menu inflates an empty menu, and the Home (up) button just finishes the activity.
 */
package com.pellezo.hamrohospital;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class About extends AppCompatActivity implements View.OnClickListener{

    private RelativeLayout mainLayout;
    private TextView version, hhLink, pellezoLink, nepdatLink;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);

        mainLayout = (RelativeLayout) findViewById(R.id.main_layout);
        version = (TextView) findViewById(R.id.version_name);
        hhLink = (TextView) findViewById(R.id.web_hamro_hospital);
        pellezoLink = (TextView) findViewById(R.id.web_pellezo);
        nepdatLink = (TextView)findViewById(R.id.web_nepdat);

        hhLink.setOnClickListener(this);
        pellezoLink.setOnClickListener(this);
        nepdatLink.setOnClickListener(this);

        PackageInfo pInfo = null;
        try {
            // Flags 0 asks only for the basic package info, which is enough for versionName.
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        version.setText("Version: "+pInfo.versionName);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_no_item, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        boolean result ;
        switch (item.getItemId()){
            // android.R.id.home is the action bar's up button; finishing returns to whichever
            // activity launched this one.
            case android.R.id.home:
                finish();
                result = true;
                break;
            default :
                // Any other item is left to the superclass's default handling.
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.web_hamro_hospital:
                Intent hamroHospital = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://www.clinic-portal.example"));
                // Each link uses the same request code 0.
                startActivityForResult(hamroHospital, 0);
                break;
            case R.id.web_pellezo:
                Intent pellezo = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://www.dev-studio.example/"));
                startActivityForResult(pellezo, 0);
                break;
            case R.id.web_nepdat:
                Intent nepdat = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://partner-site.example/"));
                startActivityForResult(nepdat, 0);
                break;
        }
    }
}
