/*
 * Lists City names in animated cards and records the tapped city's name in the shared static
 * Constants.city_name; tapping does not navigate anywhere here. The adapter holds the caller's
 * list directly, so removeItem edits that same list. lastPosition carries across binds to pick the
 * slide direction. onViewDetachedFromWindow stops any animation still running when a row leaves
 * the screen, so a recycled view does not resume it.
 */
package com.pellezo.hamrohospital.adapter;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.pellezo.hamrohospital.R;
import com.pellezo.hamrohospital.activity.Constants;
import com.pellezo.hamrohospital.model.City;

import java.util.ArrayList;

public class CityAdapter extends RecyclerView.Adapter<CityAdapter.CityHolder> {
    LayoutInflater inflater;
    Context context;
    ArrayList<City> cities = new ArrayList<>();
    /**
     * Index of the most recently bound row; -1 makes the first bind count as scrolling down.
     */
    int lastPosition = -1;

    public CityAdapter(Context context, ArrayList<City> cities) {
        this.context = context;
        this.cities = cities;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public CityHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.city_row, parent, false);
        CityHolder cityHolder = new CityHolder(view);

        return cityHolder;
    }
    public void removeItem(int position){
        cities.remove(position);
        notifyItemRemoved(position);
        // Later rows shift up by one, and rebinding them refreshes the position captured by each
        // click listener; without it a tapped row could read the wrong city or go past the end of
        // the list.
        notifyItemRangeChanged(position,cities.size());
    }
    @Override
    public int getItemCount() {
        return cities.size();
    }

    @Override
    public void onViewDetachedFromWindow(CityHolder holder) {
        super.onViewDetachedFromWindow(holder);
        holder.itemView.clearAnimation();
    }

    @Override
    public void onBindViewHolder(CityHolder holder, final int position) {
        // Apply animation for the city list item when loading: up when scrolling down, down when
        // scrolling back up
        Animation animation = AnimationUtils.loadAnimation(context,
                (position > lastPosition) ? R.anim.up_from_bottom
                        : R.anim.down_from_top);
        holder.itemView.startAnimation(animation);
        lastPosition = position;

        holder.title.setText(cities.get(position).getName());
        holder.btnClick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the list at click time with the position captured at bind, so it relies on
                // rows being rebound after any removal.
                Constants.city_name = cities.get(position).getName();
            }
        });
    }

    static class CityHolder extends RecyclerView.ViewHolder {
        TextView title;
        CardView btnClick;
        public CityHolder(View itemView) {
            super(itemView);

            title = (TextView) itemView.findViewById(R.id.title);
            btnClick = (CardView) itemView.findViewById(R.id.btn_click);
        }
    }
}
