/*
 * Shows a fixed table of BMI categories from two string-array resources and highlights the single
 * row whose index equals the value passed in. onCreateViewHolder inflates a row, BmiHolder caches
 * its icon and two labels, and onBindViewHolder fills the labels. It then either colours the
 * matching row or resets any other row to black with the icon hidden. The highlighted index is set
 * only in the constructor, so highlighting a different row needs a new adapter.
 */
package com.pellezo.hamrohospital.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pellezo.hamrohospital.R;

public class BmiAdapter extends RecyclerView.Adapter<BmiAdapter.BmiHolder> {
    LayoutInflater inflater;
    Context context;
    String[] bmiValue;
    String[] bmiRange;
    int value;

    /**
     * value is a row index, not a BMI number; if it falls outside 0 to bmiValue.length - 1, no row
     * is highlighted. Both arrays are read once here.
     */
    public BmiAdapter(Context context, int value) {
        this.context = context;
        this.value = value;
        inflater = LayoutInflater.from(context);
        bmiValue = context.getResources().getStringArray(R.array.bmi_value);
        bmiRange = context.getResources().getStringArray(R.array.bmi_range);
    }

    @Override
    public BmiHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.bmi_result_row, parent, false);
        BmiHolder bmiHolder = new BmiHolder(view);
        return bmiHolder;
    }

    @Override
    public int getItemCount() {
        // The row count follows bmiValue only, so bmi_range needs at least as many entries, or
        // binding a later row throws ArrayIndexOutOfBoundsException.
        return bmiValue.length;
    }

    @Override
    public void onBindViewHolder(BmiHolder holder, int position) {
        holder.bmiValueTxt.setText(bmiValue[position]);
        holder.bmiRangeTxt.setText(bmiRange[position]);
        // Rows below index 2 take bmi_high, rows above take bmi_low and index 2 takes bmi_normal;
        // for example, value 3 colours row 3 with bmi_low and leaves rows 0 to 2 and 4 onward
        // black.
        if (value == position) {
            if (value < 2) {
                holder.bmiImage.setVisibility(View.VISIBLE);
                holder.bmiImage.setColorFilter(ContextCompat.getColor(context, R.color.bmi_high));
                holder.bmiValueTxt.setTextColor(context.getResources().getColor(R.color.bmi_high));
                holder.bmiRangeTxt.setTextColor(context.getResources().getColor(R.color.bmi_high));
            }
            if (value > 2) {
                holder.bmiImage.setVisibility(View.VISIBLE);
                holder.bmiImage.setColorFilter(ContextCompat.getColor(context, R.color.bmi_low));
                holder.bmiValueTxt.setTextColor(context.getResources().getColor(R.color.bmi_low));
                holder.bmiRangeTxt.setTextColor(context.getResources().getColor(R.color.bmi_low));
            }
            if (value == 2) {
                holder.bmiImage.setVisibility(View.VISIBLE);
                holder.bmiImage.setColorFilter(ContextCompat.getColor(context, R.color.bmi_normal));
                holder.bmiValueTxt.setTextColor(context.getResources().getColor(R.color.bmi_normal));
                holder.bmiRangeTxt.setTextColor(context.getResources().getColor(R.color.bmi_normal));
            }
        } else {
            // A recycled holder may carry another row's highlight.
            holder.bmiImage.setVisibility(View.INVISIBLE);
            holder.bmiValueTxt.setTextColor(context.getResources().getColor(android.R.color.black));
            holder.bmiRangeTxt.setTextColor(context.getResources().getColor(android.R.color.black));
        }

    }

    static class BmiHolder extends RecyclerView.ViewHolder {
        ImageView bmiImage;
        TextView bmiValueTxt, bmiRangeTxt;

        public BmiHolder(View itemView) {
            super(itemView);

            bmiImage = (ImageView) itemView.findViewById(R.id.bmi_img);
            bmiValueTxt = (TextView) itemView.findViewById(R.id.bmi_value);
            bmiRangeTxt = (TextView) itemView.findViewById(R.id.bmi_range);
        }
    }
}
