/*
 * Builds the home screen: a health tip and five shortcuts, each of which opens its own activity
 * and logs a Firebase Analytics event. onCreateView sets up analytics, looks up the views, fills
 * the tip through setTips and registers the fragment as click listener for all five shortcuts. A
 * tip stored in MainActivity.SP under "tips" is shown once and then cleared; otherwise a random
 * built-in tip is used. The slider and page-change callbacks have empty bodies.
 */
package com.pellezo.hamrohospital.fragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pellezo.hamrohospital.ClinicMain;
import com.pellezo.hamrohospital.DirectAppointment;
import com.pellezo.hamrohospital.DoctorMain;
import com.pellezo.hamrohospital.HospitalMain;
import com.pellezo.hamrohospital.MainActivity;
import com.pellezo.hamrohospital.R;
import com.pellezo.hamrohospital.alarm.BrowseAlarm;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.Tricks.ViewPagerEx;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Random;

public class HomeFragment extends Fragment implements BaseSliderView.OnSliderClickListener, ViewPagerEx.OnPageChangeListener, View.OnClickListener {
    private SliderLayout advertImage;
    private LinearLayout mainLayout;
    private TextView tipMsg;
    private CardView btnHospital, btnDoctor, btnClinic, btnMedReminder;
    private Button btnAppoitment;
    private FirebaseAnalytics firebaseAnalytics;
    /**
     * Built-in tips in Nepali; setTips picks one index at random.
     */
    private String tipsArray[] = {"स्वस्थ रहन प्रशोधन खाद्य पदार्थ, चिनी, नुन र बोसो भएको खानमा काम गर्नु पर्छ ।",
                    "दिनको ३० - ६० मिनेट हिंड्नाले छाती रोग, क्यानसर, मधुमेह र अरु थुप्रै रोग हुने जोखिम बाट बचाउछ ।",
                    "ग्रिन टि सेवन गर्नाले शरीरको तौल घटाऊछ ।", "लसुनले मधुमेह रोगिहरुको लागि धेरै फाइदा पुर्याउछ ।", "शरीरमा बढी पसिना आउन नदिन शरीरलाई सितल पर्नु पर्दछ ।",
                    "पत्थरी र मुत्र रोगहरु बाट बच्न धेरै पानी प्युने गर्नुहोस ।"};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_home, container, false);

        firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
        firebaseAnalytics.setAnalyticsCollectionEnabled(true);
        // The value is in milliseconds, so sessions shorter than 10 seconds are not counted.
        firebaseAnalytics.setMinimumSessionDuration(10000);

        mainLayout = layout.findViewById(R.id.main_layout);
        tipMsg = layout.findViewById(R.id.tip_msg);
        btnAppoitment = layout.findViewById(R.id.btn_appointment);
        btnHospital = layout.findViewById(R.id.btn_hospital);
        btnDoctor = layout.findViewById(R.id.btn_doctor);
        btnClinic = layout.findViewById(R.id.btn_clinic);
        btnMedReminder = layout.findViewById(R.id.btn_med_remind);

        setTips();
        btnAppoitment.setOnClickListener(this);
        btnHospital.setOnClickListener(this);
        btnDoctor.setOnClickListener(this);
        btnClinic.setOnClickListener(this);
        btnMedReminder.setOnClickListener(this);

        return layout;
    }

    private void setTips() {
        // A missing or empty "tips" entry falls back to the built-in list; with six tips,
        // nextInt(6) returns an index from 0 to 5.
        if (MainActivity.SP.getString("tips", "").equals("")) {
            Random rand = new Random();
            int int_random = rand.nextInt(tipsArray.length);
            tipMsg.setText(tipsArray[int_random]);
        } else {
            tipMsg.setText(MainActivity.SP.getString("tips", ""));
            // Clearing the entry right after showing it means a stored tip appears only on the
            // first view creation after it was saved. commit writes synchronously.
            SharedPreferences.Editor editit = MainActivity.SP.edit();
            editit.putString("tips", "");
            editit.commit();
        }
    }

    @Override
    public void onSliderClick(BaseSliderView slider) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onClick(View v) {
        Intent intent;
        String btnName = null;
        Bundle bundle = new Bundle();
        // Every event carries the clicked view's resource id under "ButtonId".
        bundle.putInt("ButtonId", v.getId());

        // Each case sets the analytics event name for its shortcut and starts the matching
        // activity.
        switch (v.getId()) {
            case R.id.btn_appointment:
                btnName = "direct_appointment";
                intent = new Intent(getActivity(), DirectAppointment.class);
                startActivity(intent);
                break;
            case R.id.btn_hospital:
                btnName = "main_hospital";
                intent = new Intent(getActivity(), HospitalMain.class);
                startActivity(intent);
                break;
            case R.id.btn_clinic:
                btnName = "main_clinic";
                intent = new Intent(getActivity(), ClinicMain.class);
                startActivity(intent);
                break;
            case R.id.btn_doctor:
                btnName = "main_doctor";
                intent = new Intent(getActivity(), DoctorMain.class);
                startActivity(intent);
                break;
            case R.id.btn_med_remind:
                btnName = "main_alarm";
                intent = new Intent(getActivity(), BrowseAlarm.class);
                startActivity(intent);
                break;
            default:
                break;
        }
        // Logging happens after the switch, so the event name is the one set by the case that ran.
        firebaseAnalytics.logEvent(btnName, bundle);
    }
}
