/*
 * Lists the dates available for a health package, each row showing "date, day" with its time text
 * and second card hidden. Tapping the first card checks Constants.isLogged. When logged in, it
 * stores the hospital address and package category in the doctor fields of Constants and opens
 * SubmitPackage with the day and date as extras. Otherwise it shows a Snackbar anchored on the
 * static PackageDay.mainLayout, whose login action sets Constants.check_logged and opens
 * BeforeLogin.
 */
package com.pellezo.hamrohospital.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.pellezo.hamrohospital.BeforeLogin;
import com.pellezo.hamrohospital.PackageDay;
import com.pellezo.hamrohospital.R;
import com.pellezo.hamrohospital.SubmitPackage;
import com.pellezo.hamrohospital.activity.Constants;
import com.pellezo.hamrohospital.model.DayTime;

import java.util.ArrayList;

public class PackageDayTimeAdapter extends RecyclerView.Adapter<PackageDayTimeAdapter.TimeHolder>{
    Context context ;
    LayoutInflater inflater;
    ArrayList<DayTime> dayTimes;

    public PackageDayTimeAdapter(Context context, ArrayList<DayTime> dayTimes){
        this.context = context;
        this.dayTimes = dayTimes;
        inflater = LayoutInflater.from(context);
    }
    @Override
    public TimeHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.doctor_time_row, parent, false);
        TimeHolder holder = new TimeHolder(v);
        return holder;
    }

    @Override
    public int getItemCount() {
        return dayTimes.size();
    }

    @Override
    public void onViewDetachedFromWindow(PackageDayTimeAdapter.TimeHolder holder) {
        super.onViewDetachedFromWindow(holder);
        //animation
        holder.itemView.clearAnimation();
    }

    @Override
    public void onBindViewHolder(TimeHolder holder, int pos) {

        // Reset to -1 on every bind while pos is never negative, so up_from_bottom is always
        // loaded.
        int lastPosition = -1;
        //animation
        Animation animation = AnimationUtils.loadAnimation(context, (pos > lastPosition) ? R.anim.up_from_bottom : R.anim.down_from_top);
        holder.itemView.startAnimation(animation);

        final DayTime time = dayTimes.get(pos);
        // The row layout has two time slots, but only the date and the first card are used here,
        // so the other two views are hidden on every bind.
        holder.time.setVisibility(View.GONE);
        holder.btnTime2.setVisibility(View.GONE);
        // With a date "12" and day "Monday" this shows "12, Monday"; the date comes first.
        holder.date.setText(time.getDate() +", "+time.getDay());
        holder.btnTime1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (Constants.isLogged){
                    // The package flow reuses the doctor_name and doctor_spec fields to hold the
                    // hospital address and package category before SubmitPackage starts.
                    Constants.doctor_name = Constants.hospital_address;
                    Constants.doctor_spec = Constants.health_package_category;
                    Intent currentIntent = new Intent(view.getContext(), SubmitPackage.class);
                    // The extras keys are "day" and "date", and both values come from the DayTime
                    // captured for this row.
                    currentIntent.putExtra("day", time.getDay());
                    currentIntent.putExtra("date", time.getDate());
                    view.getContext().startActivity(currentIntent);
                } else {
                    TextView textView;
                    // The message and action label come from string resources; the action runs
                    // only if the user taps it while the long Snackbar is shown.
                    Snackbar snackbar =  Snackbar
                            .make(PackageDay.mainLayout, R.string.login_need, Snackbar.LENGTH_LONG)
                            .setAction(R.string.action_login, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    Intent intent = new Intent(view.getContext(),BeforeLogin.class);
                                    // check_logged is set before the login screen is started, so
                                    // it is already true when BeforeLogin opens.
                                    Constants.check_logged = true;
                                    view.getContext().startActivity(intent);
                                }
                            });

                    snackbar.setActionTextColor(Color.RED);
                    // The message view is found through the design library's snackbar_text id so
                    // its color can be changed: the text turns yellow and the action red.
                    textView = (TextView) snackbar.getView().findViewById(android.support.design.R.id.snackbar_text);
                    textView.setTextColor(Color.YELLOW);
                    snackbar.show();


                }

            }
        });
    }


    /**
     * Caches the date text, time text and both cards of the row once per inflated layout.
     */
    static class TimeHolder extends RecyclerView.ViewHolder {
        TextView date;
        TextView time;
        CardView btnTime1;
        CardView btnTime2;
        public TimeHolder(View itemView) {
            super(itemView);
            date = (TextView) itemView.findViewById(R.id.date1);
            time = (TextView) itemView.findViewById(R.id.time1);
            btnTime1 = (CardView) itemView.findViewById(R.id.btn_time1);
            btnTime2 = (CardView) itemView.findViewById(R.id.btn_time2);
        }
    }
}
