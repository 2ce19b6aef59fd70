/*
 * Lists a doctor's schedule as dated rows with one or two bookable time slots and decides what
 * happens when a slot is tapped. A tap by a logged-in user when Constants.hospital_feature is 1
 * opens SubmitAppointment with the day, date and that slot's start and end times. Any other
 * featured value shows a not-available snackbar, and a logged-out user gets a snackbar whose
 * action opens BeforeLogin. The activity string given to the constructor picks which screen's
 * static mainLayout the snackbar attaches to: DirectAppointment, HospDrTimeTable or DocTimeTable.
 * All these choices read static Constants state at tap time, not at bind time.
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
import com.pellezo.hamrohospital.DirectAppointment;
import com.pellezo.hamrohospital.DocTimeTable;
import com.pellezo.hamrohospital.HospDrTimeTable;
import com.pellezo.hamrohospital.R;
import com.pellezo.hamrohospital.SubmitAppointment;
import com.pellezo.hamrohospital.activity.Constants;
import com.pellezo.hamrohospital.model.DayTime;

import java.util.ArrayList;

public class DrTimeTableAdapter extends RecyclerView.Adapter<DrTimeTableAdapter.TimeTableHolder> {
    LayoutInflater inflater;
    Context context;
    ArrayList<DayTime> dayTimes;
    /**
     * Must be one of direct_appoint, hospital_appoint or doctor_appoint for the snackbar helpers
     * to pick an anchor layout.
     */
    String activity;
    /**
     * Shared by both snackbar helpers; each call replaces it with a new Snackbar before showing
     * it.
     */
    Snackbar snackbar;

    public DrTimeTableAdapter(Context context, ArrayList<DayTime> dayTimes,String activity) {
        this.context = context;
        this.dayTimes = dayTimes;
        this.activity = activity;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public TimeTableHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.doctor_time_row, parent, false);
        TimeTableHolder timeTableHolder = new TimeTableHolder(view);

        return timeTableHolder;
    }

    public void removeItem(int position) {
        dayTimes.remove(position);
        notifyItemRemoved(position);
        // Rows after the removed one rebind so their listeners capture new positions, since the
        // click handlers look up dayTimes by the captured index.
        notifyItemRangeChanged(position, dayTimes.size());
    }

    @Override
    public int getItemCount() {
        return dayTimes.size();
    }

    @Override
    public void onViewDetachedFromWindow(TimeTableHolder holder) {
        super.onViewDetachedFromWindow(holder);
        holder.itemView.clearAnimation();
    }

    @Override
    public void onBindViewHolder(TimeTableHolder holder, final int position) {
        // Apply animation for the time table list item when loading
        int lastPosition = -1;
        Animation animation = AnimationUtils.loadAnimation(context,
                (position > lastPosition) ? R.anim.up_from_bottom
                        : R.anim.down_from_top);
        holder.itemView.startAnimation(animation);

        // A second start of N/A means one slot: the second card is hidden and day and date are
        // joined by a comma, while with two slots both cards show day and date on separate lines.
        // In the one-slot case date2 and time2 are left untouched, since their card is hidden.
        if (dayTimes.get(position).getStart2().equals("N/A")) {
            holder.btnTime2.setVisibility(View.GONE);
            holder.date1.setText(dayTimes.get(position).getDay() + ", " + dayTimes.get(position).getDate());
            holder.time1.setText(dayTimes.get(position).getStart1() + " - " + dayTimes.get(position).getEnd1());
        } else {
            // Shown again explicitly because a recycled holder may have had it hidden.
            holder.btnTime2.setVisibility(View.VISIBLE);
            holder.date1.setText(dayTimes.get(position).getDay() + "\n" + dayTimes.get(position).getDate());
            holder.date2.setText(dayTimes.get(position).getDay() + "\n" + dayTimes.get(position).getDate());
            holder.time1.setText(dayTimes.get(position).getStart1() + " - " + dayTimes.get(position).getEnd1());
            holder.time2.setText(dayTimes.get(position).getStart2() + " - " + dayTimes.get(position).getEnd2());
        }

        holder.btnTime1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Constants.isLogged) {
                    // hospital_feature is whatever value was last stored in Constants; only 1
                    // allows booking here.
                    if (Constants.hospital_feature == 1) {
                        Intent intent = new Intent(v.getContext(), SubmitAppointment.class);
                        intent.putExtra("day", dayTimes.get(position).getDay());
                        intent.putExtra("date", dayTimes.get(position).getDate());
                        intent.putExtra("starttime", dayTimes.get(position).getStart1());
                        intent.putExtra("endtime", dayTimes.get(position).getEnd1());
                        v.getContext().startActivity(intent);
                    } else {
                        checkAppointmentAvailable();
                    }

                } else {
                    checkLogin();
                }
            }
        });

        holder.btnTime2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Constants.isLogged) {
                    if (Constants.hospital_feature == 1) {
                        Intent intent = new Intent(v.getContext(), SubmitAppointment.class);
                        intent.putExtra("day", dayTimes.get(position).getDay());
                        intent.putExtra("date", dayTimes.get(position).getDate());
                        // The second card books the second slot, so its extras use start2 and end2
                        // while the day and date stay the same.
                        intent.putExtra("starttime", dayTimes.get(position).getStart2());
                        intent.putExtra("endtime", dayTimes.get(position).getEnd2());
                        v.getContext().startActivity(intent);
                    } else {
                        checkAppointmentAvailable();
                    }
                } else {
                    checkLogin();
                }
            }
        });

    }
    // Tell the user that appointments are not available at this hospital
    private void checkAppointmentAvailable() {
        // The three branches differ only in the anchor layout, each a static field of the screen
        // that hosts this list.
        if (activity.equals("direct_appoint")) {
            snackbar = Snackbar.make(DirectAppointment.mainLayout, R.string.appoint_not_avail, Snackbar.LENGTH_LONG);
        } else if(activity.equals("hospital_appoint")){
            snackbar = Snackbar.make(HospDrTimeTable.mainLayout, R.string.appoint_not_avail, Snackbar.LENGTH_LONG);
        } else if(activity.equals("doctor_appoint")) {
            snackbar = Snackbar.make(DocTimeTable.mainLayout, R.string.appoint_not_avail, Snackbar.LENGTH_LONG);
        }
        // The Snackbar's own message view is found by the snackbar_text id so its text can be
        // recoloured yellow.
        TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.YELLOW);
        snackbar.show();
    }

    private void checkLogin() {
        if (activity.equals("direct_appoint")) {
            snackbar = Snackbar.make(DirectAppointment.mainLayout, R.string.login_need, Snackbar.LENGTH_LONG);
        } else if(activity.equals("hospital_appoint")){
            snackbar = Snackbar.make(HospDrTimeTable.mainLayout, R.string.login_need, Snackbar.LENGTH_LONG);
        } else if(activity.equals("doctor_appoint")) {
            snackbar = Snackbar.make(DocTimeTable.mainLayout, R.string.login_need, Snackbar.LENGTH_LONG);
        }
        // The action raises the static check_logged flag and then opens BeforeLogin, so the flag
        // is already set when that screen starts.
        snackbar.setAction(R.string.action_login, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Constants.check_logged = true;
                v.getContext().startActivity(new Intent(v.getContext(), BeforeLogin.class));
            }
        });
        snackbar.setActionTextColor(Color.RED);
        View sbView = snackbar.getView();
        TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.YELLOW);
        snackbar.show();
    }

    static class TimeTableHolder extends RecyclerView.ViewHolder {
        TextView date1, date2, time1, time2;
        CardView btnTime1, btnTime2;

        public TimeTableHolder(View itemView) {
            super(itemView);

            date1 = (TextView) itemView.findViewById(R.id.date1);
            date2 = (TextView) itemView.findViewById(R.id.date2);
            time1 = (TextView) itemView.findViewById(R.id.time1);
            time2 = (TextView) itemView.findViewById(R.id.time2);
            btnTime1 = (CardView) itemView.findViewById(R.id.btn_time1);
            btnTime2 = (CardView) itemView.findViewById(R.id.btn_time2);
        }
    }
}
