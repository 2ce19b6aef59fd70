/*
 * Shows specialization icons in a list. Tapping one logs an analytics event named after the
 * hospital chosen earlier and the specialization, then opens HospDoctor after storing the
 * specialization's name in Constants.specialization. At bind time each row's icon is found by a
 * drawable resource name taken from the model, and the click listener captures that row's
 * Specialization object. removeItem edits the caller's own list and refreshes the rows that shift.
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

import com.pellezo.hamrohospital.HospDoctor;
import com.pellezo.hamrohospital.R;
import com.pellezo.hamrohospital.activity.Constants;
import com.pellezo.hamrohospital.model.Specialization;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;

public class HospSpecializationAdapter extends RecyclerView.Adapter<HospSpecializationAdapter.SpecializationHolder> {
    private ArrayList<Specialization> specializations;
    private LayoutInflater inflater;
    private Context context;
    private FirebaseAnalytics firebaseAnalytics;

    public HospSpecializationAdapter(Context context, ArrayList<Specialization> specializations) {
        this.specializations = specializations;
        this.context = context;
        inflater = LayoutInflater.from(context);

    }

    @Override
    public SpecializationHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // The rows come from spec_row, which SpecializationHolder expects to contain spec_image
        // and btn_click.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.spec_row, viewGroup, false);
        SpecializationHolder dataObjectHolder = new SpecializationHolder(view);
        return dataObjectHolder;
    }

    @Override
    public int getItemCount() {
        return specializations.size();
    }

    /**
     * Position must be in range for ArrayList.remove; rows from position onward are rebound after
     * the item is removed.
     */
    public void removeItem(int position) {
        specializations.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, specializations.size());
    }

    @Override
    public void onViewDetachedFromWindow(SpecializationHolder holder) {
        super.onViewDetachedFromWindow(holder);
        holder.itemView.clearAnimation();
    }

    @Override
    public void onBindViewHolder(SpecializationHolder holder, int position) {
        // With lastPosition fixed at -1, every non-negative position loads up_from_bottom.
        int lastPosition = -1;
        Animation animation = AnimationUtils.loadAnimation(context, (position > lastPosition) ? R.anim.up_from_bottom : R.anim.down_from_top);
        holder.itemView.startAnimation(animation);

        // The shared analytics instance is fetched and configured on every bind, and each listener
        // uses the one stored in the field.
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        firebaseAnalytics.setAnalyticsCollectionEnabled(true);
        firebaseAnalytics.setMinimumSessionDuration(10000);
        final Specialization spec = specializations.get(position);

        // getIcon() must be the name of a drawable in this app's package, given without its file
        // extension; a name of heart, for example, resolves to the id of R.drawable.heart.
        // getIdentifier returns 0 when no drawable has that name.
        int id = context.getResources().getIdentifier(specializations.get(position).getIcon(), "drawable", context.getPackageName());
        holder.imgView.setImageResource(id);

        holder.btnClick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putInt("ButtonId", v.getId());
                // The event name joins Constants.hospital_name, set by HospitalAdapter's click,
                // and the specialization name with an underscore; a hospital City and a
                // specialization Cardiology give City_Cardiology.
                firebaseAnalytics.logEvent(Constants.hospital_name+"_"+spec.getName(), bundle);

                // The intent carries no extras, so the choice is passed only through
                // Constants.specialization, which is written before startActivity runs even though
                // the intent is built first.
                Intent intent = new Intent(v.getContext(), HospDoctor.class);
                Constants.specialization = spec.getName();
                v.getContext().startActivity(intent);
            }
        });
    }

    public static class SpecializationHolder extends RecyclerView.ViewHolder {
        public ImageView imgView;
        public CardView btnClick;

        public SpecializationHolder(View v) {
            super(v);
            imgView = (ImageView) v.findViewById(R.id.spec_image);
            btnClick = (CardView) v.findViewById(R.id.btn_click);

        }
    }
}
