/*
 * Lists doctors with each one's name, specialization and photo, and opens HospDrTimeTable for a
 * tapped doctor. On a tap it logs an analytics event whose name is built from the hospital chosen
 * earlier through HospitalAdapter, then stores the doctor in static Constants fields before
 * starting the next screen. Analytics is fetched and configured on every bind, and all rows'
 * listeners use the instance held in the field. removeItem edits the caller's own list and
 * refreshes the rows that shift.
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

import com.pellezo.hamrohospital.HospDrTimeTable;
import com.pellezo.hamrohospital.R;
import com.pellezo.hamrohospital.activity.Constants;
import com.pellezo.hamrohospital.model.Doctor;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class HospDoctorAdapter extends RecyclerView.Adapter<HospDoctorAdapter.DoctorHolder> {
    Context context;
    ArrayList<Doctor> doctors;
    LayoutInflater inflater;
    /**
     * Assigned on each bind, not in the constructor, so it is null until the first row is bound;
     * FirebaseAnalytics.getInstance hands back a shared instance, so reassigning it does not
     * create a new tracker.
     */
    private FirebaseAnalytics firebaseAnalytics;


    public HospDoctorAdapter(Context context, ArrayList<Doctor> doctors) {
        this.context = context;
        this.doctors = doctors;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public DoctorHolder onCreateViewHolder(ViewGroup parent, int viewType) {


        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.doctor_row, parent, false);

        DoctorHolder dataObjectHolder = new DoctorHolder(view);
        return dataObjectHolder;
    }

    /**
     * Position must be a valid index; the rows from position onward are rebound after the removal
     * so their bindings match their new places.
     */
    public void removeItem(int position) {
        doctors.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, doctors.size());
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
    public void onBindViewHolder(final DoctorHolder holder, final int position) {
        int lastPosition = -1;
        Animation animation = AnimationUtils.loadAnimation(context, (position > lastPosition) ? R.anim.up_from_bottom : R.anim.down_from_top);
        holder.itemView.startAnimation(animation);


        // Turns collection on and sets a minimum session of 10000 ms each time a row is bound;
        // every call sets the same values.
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        firebaseAnalytics.setAnalyticsCollectionEnabled(true);
        firebaseAnalytics.setMinimumSessionDuration(10000);

        // Read once into a final local so that the click listener uses this Doctor object itself,
        // not whatever sits at this position when the tap happens.
        final Doctor doctor = doctors.get(position);
        holder.name.setText(doctor.getName());
        holder.specialization.setText(doctor.getSpecialization());

        // There is no placeholder; doc_default takes the photo's place only when loading
        // doctor.getImage() fails.
        Picasso.with(context)
                .load(doctor.getImage())
                .error(R.drawable.doc_default)
                .into(holder.image);

        holder.btnClick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                // The bundle carries one parameter, the tapped view's id under the key ButtonId.
                bundle.putInt("ButtonId", v.getId());
                // The event name is Constants.hospital_name, set when a hospital card is tapped,
                // plus "_" and the doctor's name. The selected doctor reaches HospDrTimeTable only
                // through the static Constants fields, so all five are written before
                // startActivity.
                firebaseAnalytics.logEvent(Constants.hospital_name+"_"+doctor.getName(), bundle);                Constants.doctor_id = doctor.getId();
                Constants.doctor_name = doctor.getName();
                Constants.doctor_gender = doctor.getGender();
                Constants.doctor_image = doctor.getImage();
                Constants.specialization = doctor.getSpecialization();

                Intent intent = new Intent(v.getContext(), HospDrTimeTable.class);
                v.getContext().startActivity(intent);
            }
        });
    }

    /**
     * Holds the doctor_row views, looked up once when the row is created so that binds can reuse
     * them.
     */
    static class DoctorHolder extends RecyclerView.ViewHolder {

        TextView name;
        TextView specialization;
        CircleImageView image;
        CardView btnClick;

        public DoctorHolder(View itemView) {
            super(itemView);
            image = (CircleImageView) itemView.findViewById(R.id.doctor_img);
            name = (TextView) itemView.findViewById(R.id.name);
            specialization = (TextView) itemView.findViewById(R.id.specialization);
            btnClick = (CardView)itemView.findViewById(R.id.btn_click);
        }
    }
}
