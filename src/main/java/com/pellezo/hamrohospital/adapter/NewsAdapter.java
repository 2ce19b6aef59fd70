/*
 * Shows news items as animated cards in a RecyclerView, hiding the card whose title equals the one
 * given to the constructor. Each bind loads the item's image with Picasso, turns the HTML title,
 * summary and date into plain text, and sets a tap listener on the card. A tap copies that item's
 * fields and the whole list into static fields of Constants, then opens NewsDetail. removeItem
 * edits the list in place and notifies the adapter so that later rows rebind with their new
 * positions.
 */
package com.pellezo.hamrohospital.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.pellezo.hamrohospital.NewsDetail;
import com.pellezo.hamrohospital.R;
import com.pellezo.hamrohospital.activity.Constants;
import com.pellezo.hamrohospital.model.NewsArray;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class NewsAdapter extends RecyclerView.Adapter<NewsAdapter.NewsHolder> {
    Context context ;
    LayoutInflater inflater;
    ArrayList<NewsArray> newsArray ;
    String title;
    /**
     * title must be non-null because every bind calls equals on it; the list is kept by reference,
     * so removeItem also shrinks the caller's list.
     */
    public NewsAdapter(Context context, ArrayList<NewsArray> newsArray , String title){
        this.context = context;
        this.newsArray = newsArray;
        this.title = title;
        inflater = LayoutInflater.from(context);
    }
    @Override
    public NewsHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.news_row, parent, false);
        NewsHolder holder = new NewsHolder(v);
        return holder;
    }


    /**
     * After the removal every row from position onward is rebound, so the pos captured by each
     * click listener matches the shifted items; with 5 items and position 2 removed, the range
     * starts at 2 with count 4.
     */
    public void removeItem(int position) {
        newsArray.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, newsArray.size());
    }

    @Override
    public int getItemCount() {
        return newsArray.size();
    }

    @Override
    public void onViewDetachedFromWindow(NewsHolder holder) {
        super.onViewDetachedFromWindow(holder);
        //animation
        holder.itemView.clearAnimation();
    }

    @Override
    public void onBindViewHolder(NewsHolder holder, final int pos) {
        // Only the card is hidden in this branch; the image and text fields keep whatever they
        // were last bound to. The other branch shows the card again for a recycled row.
        if (title.equals(newsArray.get(pos).getTitle())){
            holder.btnClick.setVisibility(View.GONE);
        } else {
            holder.btnClick.setVisibility(View.VISIBLE);
            // lastPosition is reset to -1 on every bind and pos is never negative, so
            // up_from_bottom is the animation loaded.
            int lastPosition = -1;
            //animation
            Animation animation = AnimationUtils.loadAnimation(context, (pos > lastPosition) ? R.anim.up_from_bottom : R.anim.down_from_top);
            holder.itemView.startAnimation(animation);


            Picasso.with(context).load(newsArray.get(pos).getImage())
                    .error(R.drawable.default_image)
                    .into(holder.image);
            // The next line drops the last five characters of the plain-text date, so a
            // 20-character date keeps its first 15; a date shorter than five characters throws
            // StringIndexOutOfBoundsException.
            String fullDate = String.valueOf(Html.fromHtml(newsArray.get(pos).getDate()));
            String date = fullDate.substring(0,fullDate.length()-5);
            holder.title.setText(Html.fromHtml(newsArray.get(pos).getTitle()));
            holder.content.setText(Html.fromHtml(newsArray.get(pos).getShortContent()));
            holder.date.setText(date);
        }

        // The listener is set in both branches and reads the list at tap time with the pos
        // captured at this bind.
        holder.btnClick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(view.getContext(), NewsDetail.class);
                Constants.news_title = newsArray.get(pos).getTitle();
                Constants.news_image = newsArray.get(pos).getImage();
                Constants.news_date = newsArray.get(pos).getDate();
                Constants.news_url = newsArray.get(pos).getUrl();
                Constants.news_content = newsArray.get(pos).getContent();
                Constants.news_shortContent = newsArray.get(pos).getShortContent();
                Constants.newsArray = newsArray;
                view.getContext().startActivity(intent);

            }
        });
    }

    /**
     * Looks up the row's views once per inflated layout, so later binds reuse them without calling
     * findViewById again.
     */
    static class NewsHolder extends RecyclerView.ViewHolder {
        CardView btnClick;
        ImageView image;
        TextView title;
        TextView date;
        TextView content ;
        public NewsHolder(View itemView) {
            super(itemView);
            btnClick = (CardView) itemView.findViewById(R.id.btn_click);
            image = (ImageView) itemView.findViewById(R.id.image);
            title= (TextView) itemView.findViewById(R.id.title);
            content= (TextView) itemView.findViewById(R.id.content);
            date = (TextView) itemView.findViewById(R.id.date1);
        }
    }
}
