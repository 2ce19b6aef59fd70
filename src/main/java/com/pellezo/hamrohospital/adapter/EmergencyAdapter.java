/*
 * Shows a scrolling list of emergency entries, each with a name, an address and up to three phone
 * numbers, and opens the phone dialer for a tapped number. The adapter keeps the caller's own
 * list, so removeItem changes that same list. Each bind reads the entry at its position and fills
 * an EmergencyHolder whose views are looked up once, when the row is inflated. Every bind also
 * starts an entry animation, which onViewDetachedFromWindow clears, and installs three click
 * listeners that capture the bound position.
 */
package com.pellezo.hamrohospital.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pellezo.hamrohospital.R;
import com.pellezo.hamrohospital.model.Emergency;

import java.util.ArrayList;

public class EmergencyAdapter extends RecyclerView.Adapter<EmergencyAdapter.EmergencyHolder> {

    /**
     * After construction this holds the caller's list itself rather than a copy, so a removal made
     * through removeItem is seen by the caller, and the reverse.
     */
    ArrayList<Emergency> emergencies = new ArrayList<Emergency>();
    LayoutInflater inflater;
    private Context context;

    public EmergencyAdapter(Context context, ArrayList<Emergency> emergencies) {
        this.context = context;
        this.emergencies = emergencies;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public EmergencyHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Inflating against the parent with attachToRoot false gives the row its layout params
        // from the RecyclerView, while the RecyclerView itself does the attaching.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.emergency_row, viewGroup, false);
        EmergencyHolder emergencyHolder = new EmergencyHolder(view);
        return emergencyHolder;
    }

    /**
     * Position must be a valid index, or ArrayList.remove throws IndexOutOfBoundsException. After
     * notifyItemRemoved animates the gap, notifyItemRangeChanged rebinds the rows from position
     * onward; this matters because each row's click listeners hold the position they were bound
     * with, and the rows below have moved up by one.
     */
    public void removeItem(int position) {
        emergencies.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, emergencies.size());
    }

    @Override
    public int getItemCount() {
        return emergencies.size();
    }

    @Override
    public void onViewDetachedFromWindow(EmergencyHolder holder) {
        super.onViewDetachedFromWindow(holder);
        // Stops any entry animation still running when the row leaves the screen, so a recycled
        // view does not carry it into its next bind.
        holder.itemView.clearAnimation();
    }

    @Override
    public void onBindViewHolder(EmergencyHolder holder, final int position) {
        // lastPosition is a local that is reset to -1 on every bind, so for any position of 0 or
        // more the test is true and up_from_bottom is loaded.
        int lastPosition = -1;
        Animation animation = AnimationUtils.loadAnimation(context, (position > lastPosition) ? R.anim.up_from_bottom : R.anim.down_from_top);
        holder.itemView.startAnimation(animation);

        // The three phone texts are set whatever their value, so an empty contact shows an empty
        // field while its dial button is hidden below.
        holder.name.setText(emergencies.get(position).getName());
        holder.address.setText(emergencies.get(position).getAddress());
        holder.phone1.setText(emergencies.get(position).getContact1());
        holder.phone2.setText(emergencies.get(position).getContact2());
        holder.phone3.setText(emergencies.get(position).getContact3());

        // Recycled rows may have been hidden before, so visibility is set both ways
        if (emergencies.get(position).getContact1().toString().equals("")) {
            holder.dial1.setVisibility(View.GONE);
        } else {
            holder.dial1.setVisibility(View.VISIBLE);
        }
        if (emergencies.get(position).getContact2().toString().equals("")) {
            holder.dial2.setVisibility(View.GONE);
        } else {
            holder.dial2.setVisibility(View.VISIBLE);
        }
        if (emergencies.get(position).getContact3().toString().equals("")) {
            holder.dial3.setVisibility(View.GONE);
        } else {
            holder.dial3.setVisibility(View.VISIBLE);
        }

        // Each listener captures position and reads the number from the list at click time.
        // ACTION_DIAL opens the dialer with the tel: URI filled in and does not place the call
        // itself; for example, a contact of 12345 becomes tel:12345.
        holder.dial1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phn = emergencies.get(position).getContact1().toString();
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + phn));
                context.startActivity(intent);
            }
        });

        holder.dial2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phn = emergencies.get(position).getContact2().toString();
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + phn));
                context.startActivity(intent);
            }
        });

        holder.dial3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phn = emergencies.get(position).getContact3().toString();
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + phn));
                context.startActivity(intent);
            }
        });

    }

    /**
     * Caches the row's views so binding does not repeat findViewById; each phoneN shows a number,
     * and the matching dialN is the tappable container for that same contact.
     */
    static class EmergencyHolder extends RecyclerView.ViewHolder {
        TextView name;
        TextView address;
        TextView phone1;
        TextView phone2;
        TextView phone3;
        LinearLayout dial1;
        LinearLayout dial2;
        LinearLayout dial3;

        public EmergencyHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.name);
            address = (TextView) itemView.findViewById(R.id.address);
            phone1 = (TextView) itemView.findViewById(R.id.phone1);
            phone2 = (TextView) itemView.findViewById(R.id.phone2);
            phone3 = (TextView) itemView.findViewById(R.id.phone3);
            dial1 = (LinearLayout) itemView.findViewById(R.id.phnDial1);
            dial2 = (LinearLayout) itemView.findViewById(R.id.phnDial2);
            dial3 = (LinearLayout) itemView.findViewById(R.id.phnDial3);
        }
    }
}
