/*
 * Shows health packages as animated rows with an image, a title, a formatted price and two
 * buttons. Each bind fetches the FirebaseAnalytics instance, reformats the price and title text,
 * and loads the image with Picasso. Both buttons log an event named from Constants.hospital_name
 * and the package title. The details button then writes the package's image, title, price and
 * information into Constants and opens PackageDetails. The submit button stores the title as
 * Constants.health_package_category and opens PackageDay. The analytics field is reassigned on
 * every bind and read by both listeners.
 */
package com.pellezo.hamrohospital.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pellezo.hamrohospital.PackageDay;
import com.pellezo.hamrohospital.PackageDetails;
import com.pellezo.hamrohospital.R;
import com.pellezo.hamrohospital.activity.Constants;
import com.pellezo.hamrohospital.model.PackageArray;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class PackageAdapter extends RecyclerView.Adapter<PackageAdapter.PackageHolder> {
    Context context ;
    LayoutInflater inflater;
    ArrayList<PackageArray> packageArrays;
    /**
     * Only set in onBindViewHolder, so the click listeners can use it because a row has been bound
     * before it can be tapped.
     */
    private FirebaseAnalytics firebaseAnalytics;
    public PackageAdapter(Context context, ArrayList<PackageArray> packageArrays){
        this.context = context;
        this.packageArrays = packageArrays;
        inflater = LayoutInflater.from(context);
    }
    @Override
    public PackageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.package_row, parent, false);
        PackageHolder holder = new PackageHolder(v);
        return holder;
    }


    public void removeItem(int position) {
        packageArrays.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, packageArrays.size());
    }

    @Override
    public int getItemCount() {
        return packageArrays.size();
    }

    @Override
    public void onViewDetachedFromWindow(PackageHolder holder) {
        super.onViewDetachedFromWindow(holder);
        //animation
        holder.itemView.clearAnimation();
    }

    @Override
    public void onBindViewHolder(PackageHolder holder, final int pos) {

        // Reset to -1 on every bind while pos is never negative, so up_from_bottom is always
        // chosen.
        int lastPosition = -1;
        //animation
        Animation animation = AnimationUtils.loadAnimation(context, (pos > lastPosition) ? R.anim.up_from_bottom : R.anim.down_from_top);
        holder.itemView.startAnimation(animation);

        // setMinimumSessionDuration takes milliseconds, so 10000 is ten seconds; these settings
        // are reapplied on every bind.
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        firebaseAnalytics.setAnalyticsCollectionEnabled(true);
        firebaseAnalytics.setMinimumSessionDuration(10000);
        final PackageArray hospitalPackage = packageArrays.get(pos);
        // Price must be non-null. A semicolon splits male and female prices: "500;600" becomes
        // "500 only for male", a line break, then "600 only for female". "500" becomes "500 only",
        // and an empty price stays empty. Every semicolon is replaced, so "1;2;3" gives two male
        // lines before the female one.
        String price = hospitalPackage.getPrice();
        if (!price.equals("")) {
            if (price.contains(";")){
                price = price.replace(";", " only for male \n");
                price += " only for female";
            } else {
                price  += " only";
            }

        }
        String title = hospitalPackage.getTitle();
        // The check looks for ";" but only "; " with its space becomes a line break, so "A; B" is
        // shown on two lines while "A;B" stays unchanged.
        if (title.contains(";")){
            title = title.replace("; ", "\n");
        }
        Picasso.with(context).load(hospitalPackage.getImage())
                .error(R.drawable.default_image)
                .into(holder.image);

        // The views show the formatted strings, while the listeners below pass the model's raw
        // title and price.
        holder.title.setText(title);
        holder.price.setText(price);

        holder.btnClick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle params = new Bundle();
                params.putInt("ButtonId",view.getId());
                // Params carry the id of the clicked view, so both buttons log under the same
                // event name but with different ButtonId values.
                firebaseAnalytics.logEvent(Constants.hospital_name+"_"+hospitalPackage.getTitle(), params);
                Intent intent = new Intent(view.getContext(), PackageDetails.class);
                Constants.image = hospitalPackage.getImage();
                Constants.title = hospitalPackage.getTitle();
                Constants.price = hospitalPackage.getPrice();
                Constants.description = hospitalPackage.getInformation();
                view.getContext().startActivity(intent);

            }
        });


        holder.btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle params = new Bundle();
                params.putInt("ButtonId",view.getId());
                firebaseAnalytics.logEvent(Constants.hospital_name+"_"+hospitalPackage.getTitle(), params);
                Intent intent = new Intent(view.getContext(), PackageDay.class);
                Constants.health_package_category = hospitalPackage.getTitle();
                view.getContext().startActivity(intent);

            }
        });

    }

    /**
     * Caches the row's image, texts and two buttons once per inflated layout.
     */
    static class PackageHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView title;
        TextView price;
        Button btnSubmit;
        Button btnClick;


        public PackageHolder(View itemView) {
            super(itemView);

            image = (ImageView) itemView.findViewById(R.id.package_image);
            title = (TextView) itemView.findViewById(R.id.package_title);
            price = (TextView) itemView.findViewById(R.id.package_price);
            btnSubmit = (Button) itemView.findViewById(R.id.btn_submit);
            btnClick = (Button) itemView.findViewById(R.id.btn_time1);
        }
    }
}
