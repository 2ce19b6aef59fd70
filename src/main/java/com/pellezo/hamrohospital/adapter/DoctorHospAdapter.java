/*
 * Lists hospitals as animated cards showing a remotely loaded image, name, address, contact, an
 * optional distance and an appointment-available note, and opens DocTimeTable when a card is
 * tapped. The click handler logs an analytics event combining Constants.doctor_name with the
 * hospital name. It then writes the hospital's details into static Constants fields; the
 * hospital_feature set here is what DrTimeTableAdapter checks before allowing a booking. The same
 * name and address also go into the intent extras. lastPosition chooses each bound row's slide
 * direction, and detached rows have their animation cleared.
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

import com.pellezo.hamrohospital.DocTimeTable;
import com.pellezo.hamrohospital.R;
import com.pellezo.hamrohospital.activity.Constants;
import com.pellezo.hamrohospital.model.Hospital;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class DoctorHospAdapter extends RecyclerView.Adapter<DoctorHospAdapter.HospitalHolder> {
    private LayoutInflater inflater;
    private Context context;
    private ArrayList<Hospital> hospitals;
    private FirebaseAnalytics firebaseAnalytics;
    /**
     * Last bound position, starting at -1 so the first row counts as moving down the list.
     */
    private int lastPosition = -1;


    public DoctorHospAdapter(Context context, ArrayList<Hospital> hospitals) {
        this.context = context;
        this.hospitals = hospitals;
        inflater = LayoutInflater.from(context);
    }


    @Override
    public HospitalHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.hospital_row, parent, false);
        HospitalHolder hospitalHolder = new HospitalHolder(view);
        return hospitalHolder;
    }

    public void removeItem(int position) {
        hospitals.remove(position);
        notifyItemRemoved(position);
        // Marks the rows that shifted up so they rebind; the listeners themselves hold the
        // Hospital object captured at bind time.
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
        // Apply animation for the hospital list item when loading
        Animation animation = AnimationUtils.loadAnimation(context,
                (position > lastPosition) ? R.anim.up_from_bottom
                        : R.anim.down_from_top);
        holder.itemView.startAnimation(animation);
        lastPosition = position;

        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        //  Sets whether analytics collection is enabled for this Application.
        firebaseAnalytics.setAnalyticsCollectionEnabled(true);
        //  Sets the minimum engagement time required before starting a Session.
        firebaseAnalytics.setMinimumSessionDuration(10000);   // in millisecond.

        final Hospital hospital = hospitals.get(position);

        // The stored image value is appended to a fixed image-directory address; default_image
        // shows while it loads.
        Picasso.with(context).load("http://www.clinic-directory.example/images/" + hospital.getImage()).placeholder(R.drawable.default_image).into(holder.imgIcon);
        holder.txtTitle.setText(hospital.getName());
        holder.txtAddress.setText(hospital.getAddress());
        holder.txtContact.setText(hospitals.get(position).getContact());
        // A distance of exactly 0.0 hides the label; otherwise metres are shown as kilometres with
        // at most two decimals, e.g. 1500.0 gives 1.5 Km and 12000.0 gives 12 Km. The else branch
        // also makes the label visible again on a recycled row.
        if (hospital.getDistance() == 0.0) {
            holder.distance.setVisibility(View.GONE);
        } else {
            holder.distance.setVisibility(View.VISIBLE);
            holder.distance.setText(new DecimalFormat("##.##").format(hospital.getDistance() / 1000) + " Km");
        }
        // Only a featured value of 1 shows the note; the else clears any text a recycled row may
        // still carry.
        if (hospital.getFeatured() == 1) {
            holder.available.setText(R.string.appoint_available);
        } else {
            holder.available.setText("");
        }
        holder.btnClick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For Firebase
                Bundle bundle = new Bundle();
                //  Retrieves the ID for the button pressed.
                bundle.putInt("ButtonId", v.getId());
                //  Logs an app event.
                firebaseAnalytics.logEvent(Constants.doctor_name + "_" + hospital.getName(), bundle);

                Constants.hospital_id = hospital.getId();
                // Stores the prefixed image address rather than the raw image value.
                Constants.hospital_image = "http://www.clinic-directory.example/images/" + hospital.getImage();
                Constants.hospital_name = hospital.getName();
                Constants.hospital_address = hospital.getAddress();
                Constants.hospital_special = hospital.getSpecial();
                Constants.hospital_feature = hospital.getFeatured();

                // The intent is built from the application context but started from the tapped
                // view's context.
                Intent intent = new Intent(DoctorHospAdapter.this.context.getApplicationContext(), DocTimeTable.class);
                intent.putExtra("hospital_name", hospital.getName());
                intent.putExtra("address", hospital.getAddress());
                v.getContext().startActivity(intent);
            }
        });
    }

    public static class HospitalHolder extends RecyclerView.ViewHolder {

        TextView txtTitle, txtAddress, txtContact, available;
        ImageView imgIcon;
        CardView btnClick;
        TextView distance;

        public HospitalHolder(View itemView) {
            super(itemView);
            // Locate the views in the row layout
            imgIcon = (ImageView) itemView.findViewById(R.id.hosp_image);
            txtTitle = (TextView) itemView.findViewById(R.id.hosp_name);
            txtAddress = (TextView) itemView.findViewById(R.id.hosp_address);
            txtContact = (TextView) itemView.findViewById(R.id.hospital_contact);
            available = (TextView) itemView.findViewById(R.id.available);
            distance = (TextView) itemView.findViewById(R.id.hospital_distance);
            btnClick = (CardView) itemView.findViewById(R.id.btn_click);
        }
    }
}
