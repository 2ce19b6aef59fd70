/*
 * Fills one appointment_row card per Appointment, in list order, from a list the caller owns. The
 * list is kept by reference, so rows added to or removed from it by the caller show once the
 * adapter is notified. Binding only reads the appointment fields; the rows have no click handling.
 */
package com.pellezo.hamrohospital.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.pellezo.hamrohospital.R;
import com.pellezo.hamrohospital.model.Appointment;

import java.util.ArrayList;

/**
 * Lists the user's appointments: hospital, doctor, date, time, status and details. The reminders
 * for approved appointments are set by UserProfile while it reads the list.
 */
public class AppointmentAdapter extends RecyclerView.Adapter<AppointmentAdapter.AppointmentHolder> {
    private Context context;
    private LayoutInflater inflater;
    /**
     * The caller's list itself, not a copy; getItemCount and onBindViewHolder read it directly.
     */
    private ArrayList<Appointment> appointments;

    public AppointmentAdapter(Context context, ArrayList<Appointment> appointments) {
        this.context = context;
        this.appointments = appointments;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public AppointmentHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated against the parent without attaching it, since the RecyclerView attaches the
        // row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.appointment_row, parent, false);
        return new AppointmentHolder(view);
    }

    @Override
    public int getItemCount() {
        return appointments.size();
    }

    @Override
    public void onViewDetachedFromWindow(AppointmentHolder holder) {
        // Stops a row's entry animation when it scrolls off, so a recycled row does not come back
        // mid-slide.
        super.onViewDetachedFromWindow(holder);
        //animation
        holder.itemView.clearAnimation();
    }

    @Override
    public void onBindViewHolder(AppointmentHolder holder, int position) {
        // Reset to -1 on every bind, and positions start at 0, so each bound row takes the
        // up_from_bottom animation.
        int lastPosition = -1;
        //animation
        Animation animation = AnimationUtils.loadAnimation(context, (position > lastPosition) ? R.anim.up_from_bottom : R.anim.down_from_top);
        holder.itemView.startAnimation(animation);

        Appointment appointment = appointments.get(position);
        holder.hospital.setText(appointment.getHospital_name());
        holder.doctor.setText(appointment.getDoctor_name());
        holder.date.setText(appointment.getDate());
        // Start and end time are joined into one range, for example "10:00" and "10:30" show as
        // "10:00 - 10:30".
        holder.time.setText(appointment.getStart_time() + " - " + appointment.getEnd_time());
        holder.status.setText(appointment.getStatus());
        holder.details.setText(appointment.getPatient_detail());
    }

    static class AppointmentHolder extends RecyclerView.ViewHolder {
        TextView hospital, doctor, date, time, status, details;

        public AppointmentHolder(View itemView) {
            super(itemView);
            hospital = (TextView) itemView.findViewById(R.id.hosp_name);
            doctor = (TextView) itemView.findViewById(R.id.doctor_name);
            date = (TextView) itemView.findViewById(R.id.date);
            time = (TextView) itemView.findViewById(R.id.time);
            status = (TextView) itemView.findViewById(R.id.status);
            details = (TextView) itemView.findViewById(R.id.details);
        }
    }
}
