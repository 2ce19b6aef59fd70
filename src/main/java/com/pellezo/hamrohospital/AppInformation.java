/*
 * Runs a four-page intro walkthrough in a ViewFlipper, paged by horizontal flings. The activity's
 * onTouchEvent feeds touches to a GestureDetector, whose onFling calls SwipeLeft or SwipeRight and
 * then checks the indicator radio button that matches currentIndex. SwipeLeft and SwipeRight move
 * the flipper with direction-specific animations and keep currentIndex in step with it. Swiping
 * past the last page or tapping skip opens BeforeLogin, except that skip only finishes when
 * Constants.setting is set. On the first run, flagged by the static Constants.appInfoFirstRun, a
 * dialog asks for English or Nepali, saves the choice under "lang" in shared preferences and
 * applies that locale.
 */
package com.pellezo.hamrohospital;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.pellezo.hamrohospital.activity.Constants;

import java.util.Locale;

public class AppInformation extends Activity implements View.OnClickListener{

    /**
     * currentIndex must track the flipper's displayed child: maxIndex 3 means four pages, indices
     * 0 to 3, matching the four indicator buttons checked in onFling.
     */
    private int currentIndex = 0, maxIndex=3;
    private ViewFlipper page;
    private RadioGroup selection;
    private Animation animFlipInForward;
    private Animation animFlipOutForward;
    private Animation animFlipInBackward;
    private Animation animFlipOutBackward;

    private TextView btnSkip;

    /**
     * Opened on the file named by Constants.myFile; in this class it is written only by the
     * language dialog.
     */
    SharedPreferences SP;

    @Override
    public  void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_information);

        SP = getSharedPreferences(Constants.myFile, MODE_PRIVATE);

        selection = (RadioGroup)findViewById(R.id.indicator);
        page = (ViewFlipper)findViewById(R.id.flipper);
        btnSkip = (TextView)findViewById(R.id.btn_skip);

        selection.check(R.id.first);

        animFlipInForward = AnimationUtils.loadAnimation(this, R.anim.left_in);
        animFlipOutForward = AnimationUtils.loadAnimation(this, R.anim.left_out);
        animFlipInBackward = AnimationUtils.loadAnimation(this, R.anim.right_in);
        animFlipOutBackward = AnimationUtils.loadAnimation(this, R.anim.right_out);

        btnSkip.setOnClickListener(this);

        // On the first run, ask the user to pick the app language
        if(Constants.appInfoFirstRun == true) {
            // The static flag is cleared before the dialog is built, so a recreated instance, such
            // as the one the Nepali branch starts, does not ask again.
            Constants.appInfoFirstRun = false;
            // Both button handlers share this editor, and nothing is saved until commit runs.
            final SharedPreferences.Editor editit = SP.edit();
            new AlertDialog.Builder(AppInformation.this)
                    .setMessage(R.string.setting_subtitle_lang)
                    .setPositiveButton(R.string.setting_lang_english, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            editit.putString("lang", "en");
                            Locale locale_english = new Locale("en");
                            Locale.setDefault(locale_english);
                            Configuration configEn = new Configuration();
                            configEn.locale = locale_english;
                            // Updating the base context's resources affects resources loaded from
                            // now on; unlike the Nepali branch, this branch does not restart the
                            // activity.
                            getBaseContext().getResources().updateConfiguration(configEn, getBaseContext().getResources().getDisplayMetrics());
                            editit.commit();
                            dialog.cancel();
                        }
                    })
                    .setNegativeButton(R.string.setting_lang_nepali, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            editit.putString("lang", "ne");
                            Locale locale_nepali = new Locale("ne");
                            Locale.setDefault(locale_nepali);
                            Configuration config__nepali = new Configuration();
                            config__nepali.locale = locale_nepali;
                            getBaseContext().getResources().updateConfiguration(config__nepali, getBaseContext().getResources().getDisplayMetrics());
                            // Finishing and relaunching with the same intent inflates the layout
                            // again with Nepali resources, and the new instance skips the dialog
                            // because the flag is already false.
                            finish();
                            startActivity(getIntent());
                            editit.commit();
                            dialog.cancel();
                        }
                    })
                    .show();
        }
    }

    @Override
    protected void onResume() {
        // The flag is consumed here, so the right_in/right_out transition is applied only on the
        // first resume after it is set.
        if (Constants.check_before_login){
            overridePendingTransition(R.anim.right_in, R.anim.right_out );
            Constants.check_before_login = false;
        }
        super.onResume();
    }

    GestureDetector.SimpleOnGestureListener simpleOnGestureListener = new GestureDetector.SimpleOnGestureListener(){
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            // Only horizontal distance in pixels counts; velocity is ignored. For example, a fling
            // from x 300 to x 200 differs by 100, which is over 50, so SwipeLeft shows the next
            // page.
            float sensitvity = 50;
            if((e1.getX() - e2.getX()) > sensitvity){
                SwipeLeft();

            }else if((e2.getX() - e1.getX()) > sensitvity){
                SwipeRight();
            }if(currentIndex == 0){
                selection.check(R.id.first);
            }else if(currentIndex == 1){
                selection.check(R.id.second);
            }else if(currentIndex == 2){
                selection.check(R.id.third);
            }else if(currentIndex ==3){
                selection.check(R.id.fourth);
            }

            return true;
        }
    };

    /**
     * Built during field initialization, so it exists before any touch reaches onTouchEvent.
     */
    GestureDetector gestureDetector = new GestureDetector(simpleOnGestureListener);

    private void SwipeLeft(){

        // On the last page a left swipe does not advance the flipper but launches BeforeLogin, and
        // this activity is not finished.
        if (currentIndex < maxIndex){
            page.setInAnimation(animFlipInForward);
            page.setOutAnimation(animFlipOutForward);
            page.showNext();
            currentIndex++;

        }else if(currentIndex == maxIndex) {

            // When the page reaches in last page, load Before Login activity
            Intent intent = new Intent(getApplicationContext(), BeforeLogin.class);
            startActivity(intent);
        }
    }

    private void SwipeRight(){
        // On the first page a right swipe does nothing.
        if (currentIndex > 0){
            page.setInAnimation(animFlipInBackward);
            page.setOutAnimation(animFlipOutBackward);
            page.showPrevious();
            currentIndex--;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only touches not consumed by child views reach this method; the detector's return value
        // reports whether it used the event.
        return gestureDetector.onTouchEvent(event);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_skip:
                // When Constants.setting is set, skip just closes this screen and clears the flag;
                // otherwise it opens BeforeLogin, as swiping past the last page does.
                if(Constants.setting){
                    Constants.setting = false;
                    finish();
                }else {
                    Intent intent = new Intent(getApplicationContext(), BeforeLogin.class);
                    startActivity(intent);
                }
                break;

            default:
                break;
        }
    }
}
