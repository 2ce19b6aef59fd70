/*
 * Fills an adapter-backed list with time slots, each row showing the start and end time of one
 * Time entry. Rows use a view holder: a new row is inflated once and its views are stored in its
 * tag, then a reused row only gets its texts updated.
 */
package com.pellezo.hamrohospital.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pellezo.hamrohospital.R;
import com.pellezo.hamrohospital.model.Time;

import java.util.ArrayList;

public class TimeSlotAdapter extends ArrayAdapter<Time> {

    Context context;
    ArrayList<Time> time = new ArrayList<>();

    /**
     * The same list goes to ArrayAdapter, which counts from it, and to the time field read by
     * getView; context must be an Activity because getView casts it.
     */
    public TimeSlotAdapter(Context context, ArrayList<Time> time) {
        super(context, R.layout.slot_single,time);
        this.context = context;
        this.time = time;

    }

    @NonNull
    @Override
    public View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        View row = convertView;
        AppHolder holder = null;
        // convertView is null when no recycled row is available, so only then is the layout
        // inflated and its holder created.
        if (row == null) {
            LayoutInflater inflater = ((Activity) context)
                    .getLayoutInflater();
            row = inflater.inflate(R.layout.slot_single,
                    parent, false);
            holder = new AppHolder();

            holder.layMain = (LinearLayout) row.findViewById(R.id.lay_main);
            holder.txtStartTime = (TextView) row.findViewById(R.id.start_time);
            holder.txtEndTime = (TextView) row.findViewById(R.id.end_time);
            row.setTag(holder);
        } else {
            holder = (AppHolder) row.getTag();
        }

        // Both texts are set on every call, so a reused row never keeps the times of an earlier
        // slot.
        holder.txtEndTime.setText(time.get(position).getEndTime());
        holder.txtStartTime.setText(time.get(position).getStartTime());
        return row;
    }
    class AppHolder {
        LinearLayout layMain;
        TextView txtStartTime, txtEndTime;
    }
}
