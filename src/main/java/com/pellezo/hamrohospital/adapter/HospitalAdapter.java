/*
 * Lists hospitals with a photo, name, address, contact, an optional distance and an appointment
 * note, and opens HospSpecialization when a hospital card is tapped. Each bind reads its Hospital
 * from the caller's list by position. A tap copies that hospital's fields into static Constants
 * fields, and HospSpecializationAdapter and HospDoctorAdapter later build their event names from
 * Constants.hospital_name. Photos are fetched by Picasso from a fixed base path joined with the
 * model's image name, and the same full path is stored for later screens.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.pellezo.hamrohospital.HospSpecialization;
import com.pellezo.hamrohospital.R;
import com.pellezo.hamrohospital.activity.Constants;
import com.pellezo.hamrohospital.model.Hospital;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class HospitalAdapter extends RecyclerView.Adapter<HospitalAdapter.HospitalHolder> {

    private ArrayList<Hospital> hospitals;
    private LayoutInflater inflater;
    private Context context;
    private FirebaseAnalytics firebaseAnalytics;

    /**
     * The list is kept by reference, so removeItem changes the caller's own list.
     */
    public HospitalAdapter(Context context, ArrayList<Hospital> hospitals) {
        this.context = context;
        this.context = context;
        this.hospitals = hospitals;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public HospitalHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // The rows come from hospital_row, which HospitalHolder expects to hold all seven of its
        // view ids.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.hospital_row, viewGroup, false);
        HospitalHolder hospitalHolder = new HospitalHolder(view);
        return hospitalHolder;
    }

    /**
     * Position must be a valid index; the rows from position onward are rebound so that each click
     * listener, which holds its row's position, gets the shifted value.
     */
    public void removeItem(int position) {
        hospitals.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, hospitals.size());
    }

    @Override
    public int getItemCount() {
        return hospitals.size();
    }

    @Override
    public void onViewDetachedFromWindow(HospitalHolder holder) {
        super.onViewDetachedFromWindow(holder);
        holder.itemView.clearAnimation();
    }

    @Override
    public void onBindViewHolder(HospitalHolder holder, final int position) {
        // lastPosition is a local reset to -1, so up_from_bottom is loaded for every row.
        int lastPosition = -1;
        Animation animation = AnimationUtils.loadAnimation(context, (position > lastPosition) ? R.anim.up_from_bottom : R.anim.down_from_top);
        holder.itemView.startAnimation(animation);

        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        firebaseAnalytics.setAnalyticsCollectionEnabled(true);
        firebaseAnalytics.setMinimumSessionDuration(10000);

        // default_image is shown while the photo loads, so a recycled row does not keep the
        // previous hospital's photo.
        Picasso.with(context)
                .load("http://www.clinic-directory.example/media/images/"+hospitals.get(position).getImage())
                .placeholder(R.drawable.default_image)
                .into(holder.imgIcon);
        holder.hospitalName.setText(hospitals.get(position).getName());
        holder.hospitalAddress.setText(hospitals.get(position).getAddress());
        holder.hospitalContact.setText(hospitals.get(position).getContact());

        // An exact value of zero hides the distance label. Any other value is divided by 1000 and
        // shown as kilometres with at most two decimals, so 2750 becomes 2.75 Km and 1000 becomes
        // 1 Km. Visibility is set in both branches because rows are recycled.
        if(hospitals.get(position).getDistance() == 0.00){
            holder.hospitalDistance.setVisibility(View.GONE);
        }
        else {
            holder.hospitalDistance.setVisibility(View.VISIBLE);
            DecimalFormat df = new DecimalFormat("##.##");
            holder.hospitalDistance.setText(df.format(hospitals.get(position).getDistance() / 1000.0) +" Km");
        }

        // Only a featured value of exactly 1 shows the appointment note; any other value sets
        // empty text so that a recycled row loses an earlier note.
        if(hospitals.get(position).getFeatured() == 1){
            holder.available.setText(R.string.appoint_available);
        }else {
            holder.available.setText("");
        }

        // This listener captures position and reads the list at click time, unlike
        // HospDoctorAdapter, which captures the Doctor object.
        holder.btnClick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putInt("ButtonId", v.getId());
                // The event is named by the hospital name alone and carries the tapped view's id
                // as its only parameter.
                firebaseAnalytics.logEvent(hospitals.get(position).getName(), bundle);

                // All seven Constants fields are written before startActivity; the hospital_name
                // stored here is what the later screens' adapters put in their event names.
                Constants.hospital_id = hospitals.get(position).getId();
                Constants.hospital_name = hospitals.get(position).getName();
                Constants.hospital_address = hospitals.get(position).getAddress();
                Constants.hospital_contact = hospitals.get(position).getContact();
                Constants.hospital_image = "http://www.clinic-directory.example/media/images/"+hospitals.get(position).getImage();
                Constants.hospital_special = hospitals.get(position).getSpecial();
                Constants.hospital_feature = hospitals.get(position).getFeatured();

                // The application context here only names the target class; the activity is
                // started through the tapped view's context.
                Intent intent = new Intent(context.getApplicationContext(), HospSpecialization.class);
                v.getContext().startActivity(intent);
            }
        });
    }

    /**
     * Holds the row's views, looked up once when the row is created so that each bind only sets
     * their contents.
     */
    public static class HospitalHolder extends RecyclerView.ViewHolder {
        ImageView imgIcon;
        TextView hospitalName;
        TextView hospitalAddress;
        TextView hospitalContact;
        TextView hospitalDistance;
        TextView available;
        CardView btnClick;

        public HospitalHolder(View v) {
            super(v);
            imgIcon = (ImageView) v.findViewById(R.id.hosp_image);
            hospitalName = (TextView) v.findViewById(R.id.hosp_name);
            hospitalAddress = (TextView) v.findViewById(R.id.hosp_address);
            hospitalContact = (TextView) v.findViewById(R.id.hospital_contact);
            hospitalDistance = (TextView) v.findViewById(R.id.hospital_distance);
            available = (TextView)v.findViewById(R.id.available);
            btnClick = (CardView)v.findViewById(R.id.btn_click);
        }
    }
}
