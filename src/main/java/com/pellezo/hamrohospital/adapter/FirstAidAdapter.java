/*
 * Lists first-aid topics by name and, when a row's card is tapped, opens FirstAidDetail with that
 * topic's title and steps. The adapter holds the caller's list and inflates each row from the
 * city_row layout. On every bind it installs a new click listener that captures the row position,
 * and removeItem keeps the list and the shown rows in step.
 */
package com.pellezo.hamrohospital.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.pellezo.hamrohospital.FirstAidDetail;
import com.pellezo.hamrohospital.R;
import com.pellezo.hamrohospital.activity.Constants;
import com.pellezo.hamrohospital.model.Aid;

import java.util.ArrayList;

public class FirstAidAdapter extends RecyclerView.Adapter<FirstAidAdapter.FirstAidHolder> {
    ArrayList<Aid> aids;
    Context context;
    LayoutInflater inflater;

    public FirstAidAdapter(Context context, ArrayList<Aid> aids) {
        this.aids = aids;
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public FirstAidHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // The rows come from city_row, which FirstAidHolder expects to contain a TextView with id
        // title and a CardView with id btn_click.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.city_row, viewGroup, false);
        FirstAidHolder firstAidHolder = new FirstAidHolder(view);
        return firstAidHolder;
    }

    /**
     * Position must be in range for ArrayList.remove. The rows from position onward are rebound so
     * their click listeners pick up their shifted positions.
     */
    public void removeItem(int position) {
        aids.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, aids.size());
    }

    @Override
    public int getItemCount() {
        return aids.size();
    }

    @Override
    public void onViewDetachedFromWindow(FirstAidHolder holder) {
        super.onViewDetachedFromWindow(holder);
        holder.itemView.clearAnimation();
    }

    @Override
    public void onBindViewHolder(FirstAidHolder holder, final int position) {
        // lastPosition is always -1 here, so every bind loads up_from_bottom.
        int lastPosition = -1;
        Animation animation = AnimationUtils.loadAnimation(context, (position > lastPosition) ? R.anim.up_from_bottom : R.anim.down_from_top);
        holder.itemView.startAnimation(animation);

        holder.title.setText(aids.get(position).getName());

        holder.btnClick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A static flag in Constants is set to true before the detail screen opens; the
                // topic itself travels only as the title and steps extras.
                Constants.check_alarm_edit = true;
                Intent intent = new Intent(v.getContext(), FirstAidDetail.class);
                intent.putExtra("title", aids.get(position).getName());
                intent.putExtra("steps", aids.get(position).getSteps());
                v.getContext().startActivity(intent);
            }
        });
    }

    public static class FirstAidHolder extends RecyclerView.ViewHolder {

        public TextView title;
        public CardView btnClick;

        public FirstAidHolder(View v) {
            super(v);
            title = (TextView) v.findViewById(R.id.title);
            btnClick = (CardView) v.findViewById(R.id.btn_click);
        }
    }
}
