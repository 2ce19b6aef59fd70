/*
 * Shows doctors as animated cards with name, specialization and a Picasso-loaded photo, and opens
 * DocHospital when a card is tapped. Before starting that screen, the click handler logs an
 * analytics event named after the doctor. It then copies the doctor's fields into static Constants
 * fields, the only way the choice is passed on, since the intent carries no extras. lastPosition
 * picks each row's slide direction, and detached rows have their animation cleared.
 */
package com.pellezo.hamrohospital.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.pellezo.hamrohospital.DocHospital;
import com.pellezo.hamrohospital.R;
import com.pellezo.hamrohospital.activity.Constants;
import com.pellezo.hamrohospital.model.Doctor;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class DoctorAdapter extends RecyclerView.Adapter<DoctorAdapter.DoctorHolder> {
    LayoutInflater inflater;
    Context context;
    ArrayList<Doctor> doctors;
    private FirebaseAnalytics firebaseAnalytics;
    /**
     * Most recently bound position; a larger new position slides in from the bottom, a smaller one
     * from the top, e.g. binding 5 after 6 while scrolling back uses down_from_top.
     */
    private int lastPosition = -1;

    public DoctorAdapter(Context context, ArrayList<Doctor> doctors){
        this.context = context;
        this.doctors = doctors;
        inflater = LayoutInflater.from(context);
    }
    @Override
    public DoctorHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.doctor_row, parent, false);
        DoctorHolder doctorHolder = new DoctorHolder(view);
        return doctorHolder;
    }
    public void removeItem(int position){
        doctors.remove(position);
        notifyItemRemoved(position);
        // Rows from position onward are marked changed so they rebind with their new positions;
        // the count passed is the new list size, which covers every shifted row.
        notifyItemRangeChanged(position,doctors.size());
    }

    @Override
    public int getItemCount() {
        return doctors.size();
    }

    @Override
    public void onViewDetachedFromWindow(DoctorHolder holder) {
        super.onViewDetachedFromWindow(holder);
        holder.itemView.clearAnimation();
    }

    @Override
    public void onBindViewHolder(DoctorHolder holder, final int position) {

        // Apply animation for the doctor list item when loading
        Animation animation = AnimationUtils.loadAnimation(context,
                (position > lastPosition) ? R.anim.up_from_bottom
                        : R.anim.down_from_top);
        holder.itemView.startAnimation(animation);
        lastPosition = position;

        final Doctor doctor = doctors.get(position);
        // getInstance is called again on every bind and the result kept in the field, which the
        // click handler reads when tapped.
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        //  Sets whether analytics collection is enabled for this Application.
        firebaseAnalytics.setAnalyticsCollectionEnabled(true);
        //  Sets the minimum engagement time required before starting a Session.
        firebaseAnalytics.setMinimumSessionDuration(10000);   // in millisecond.

        holder.name.setText(doctor.getName());
        holder.specialization.setText(doctor.getSpecialization());

        // If the photo fails to load, doc_default is shown instead.
        Picasso.with(context).load(doctor.getImage()).error(R.drawable.doc_default).into(holder.image);

        holder.btnClick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For Firebase
                Bundle bundle = new Bundle();
                //  Retrieves the ID for the button pressed.
                bundle.putInt("ButtonId", v.getId());
                //  Logs an app event.
                firebaseAnalytics.logEvent(doctor.getName(), bundle);

                Constants.doctor_id = doctor.getId();
                Constants.doctor_name = doctor.getName();
                Constants.doctor_image = doctor.getImage();
                // getGender must not return null here, or toLowerCase throws when the card is
                // tapped.
                Constants.doctor_gender = doctor.getGender().toLowerCase();
                Constants.doctor_spec = doctor.getSpecialization();
                Constants.doctor_info = doctor.getDetail();

                Intent intent = new Intent(v.getContext(), DocHospital.class);
                v.getContext().startActivity(intent);
            }
        });

    }

    static class DoctorHolder extends RecyclerView.ViewHolder {

        CircleImageView image;
        TextView name,specialization;
        CardView btnClick;
        public DoctorHolder(View itemView) {
            super(itemView);

            image = (CircleImageView) itemView.findViewById(R.id.doctor_img);
            name = (TextView) itemView.findViewById(R.id.name);
            specialization = (TextView) itemView.findViewById(R.id.specialization);
            btnClick = (CardView) itemView.findViewById(R.id.btn_click);
        }
    }
}
