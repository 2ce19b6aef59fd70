/*
 * Shows specialization icons as animated cards, finding each icon by name among the app's drawable
 * resources. A tap logs a FirebaseAnalytics event named after the specialization, stores the name
 * in Constants.specialization and opens SpecializationDoctor. removeItem deletes from the shared
 * list and rebinds the rows after it.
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

import com.pellezo.hamrohospital.R;
import com.pellezo.hamrohospital.SpecializationDoctor;
import com.pellezo.hamrohospital.activity.Constants;
import com.pellezo.hamrohospital.model.Specialization;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;

public class SpecializationAdapter extends RecyclerView.Adapter<SpecializationAdapter.SpecializationHolder>{
    private LayoutInflater inflater;
    private ArrayList<Specialization> specializations;
    private Context context;
    private FirebaseAnalytics firebaseAnalytics;
    public SpecializationAdapter(Context context, ArrayList<Specialization> specializations){
      this.specializations = specializations;
      this.context = context;
        inflater = LayoutInflater.from(context);
    }



    @Override
    public SpecializationHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.spec_row, parent, false);
        SpecializationHolder holder = new SpecializationHolder(v);
        return holder;
    }

    @Override
    public int getItemCount() {
        return specializations.size();
    }

    /**
     * Removes from the caller's list and rebinds every row from position onward, so their
     * listeners, which capture the Specialization object at bind time, follow the shift.
     */
    public void removeItem(int position) {
        specializations.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, specializations.size());
    }

    @Override
    public void onViewDetachedFromWindow(SpecializationHolder holder) {
        super.onViewDetachedFromWindow(holder);
        //animation
        holder.itemView.clearAnimation();
    }

    @Override
    public void onBindViewHolder(SpecializationHolder holder, int pos) {
        // Reset to -1 on every bind while pos is never negative, so up_from_bottom is always
        // chosen.
        int lastPosition = -1;
        //animation
        Animation animation = AnimationUtils.loadAnimation(context, (pos > lastPosition) ? R.anim.up_from_bottom : R.anim.down_from_top);
        holder.itemView.startAnimation(animation);

        // The instance is fetched and configured on every bind; 10000 milliseconds sets a
        // ten-second minimum session.
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        firebaseAnalytics.setAnalyticsCollectionEnabled(true);
        firebaseAnalytics.setMinimumSessionDuration(10000);
        final Specialization spec = specializations.get(pos);
        // getIdentifier turns the icon string into a drawable resource id by name and returns 0
        // when no drawable has that name, so icon must match a drawable's resource name.
        int id = context.getResources().getIdentifier(specializations.get(pos).getIcon(), "drawable", context.getPackageName());
        holder.imgView.setImageResource(id);
        holder.btnClick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle params = new Bundle();
                params.putInt("ButtonId",view.getId());
                // The event name is the specialization name itself, and params carry the id of the
                // clicked card.
                firebaseAnalytics.logEvent(spec.getName(), params);
                Intent intent = new Intent(view.getContext(), SpecializationDoctor.class);
                Constants.specialization = spec.getName();
                view.getContext().startActivity(intent);

            }
        });

    }

    /**
     * Public holder that keeps the icon view and the clickable card of one row.
     */
    public static class SpecializationHolder extends RecyclerView.ViewHolder {
        public ImageView imgView;
        public CardView btnClick;
        public SpecializationHolder(View itemView) {
            super(itemView);
            imgView = (ImageView) itemView.findViewById(R.id.spec_image);
            btnClick = (CardView) itemView.findViewById(R.id.btn_click);
        }
    }

}
