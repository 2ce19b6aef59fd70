package com.pellezo.hamrohospital.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.pellezo.hamrohospital.R;
import com.pellezo.hamrohospital.activity.Constants;
import com.pellezo.hamrohospital.activity.DateTimeConversion;
import com.pellezo.hamrohospital.alarm.Alarm;
import com.pellezo.hamrohospital.alarm.AlarmReceiver;
import com.pellezo.hamrohospital.alarm.BrowseAlarm;
import com.pellezo.hamrohospital.alarm.CreateAlarm;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Lists the saved medicine alarms of BrowseAlarm. A tap opens the alarm for editing, the switch
 * enables or disables it, and the row buttons duplicate or delete it. Every change rewrites
 * "saved_alarms" and reloads BrowseAlarm so the next alarm on top stays current.
 */
public class AlarmAdapter extends RecyclerView.Adapter<AlarmAdapter.AlarmHolder> {
    private Context context;
    private LayoutInflater inflater;
    /**
     * The same list as BrowseAlarm.alarms, so positions here are the positions CreateAlarm edits.
     */
    private ArrayList<Alarm> alarms;
    private static final long HOURS = 60 * 60 * 1000L;

    public AlarmAdapter(Context context, ArrayList<Alarm> alarms) {
        this.context = context;
        this.alarms = alarms;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public AlarmHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.alarm_row, parent, false);
        AlarmHolder holder = new AlarmHolder(view);
        return holder;
    }

    @Override
    public int getItemCount() {
        return alarms.size();
    }

    @Override
    public void onViewDetachedFromWindow(AlarmHolder holder) {
        super.onViewDetachedFromWindow(holder);
        //animation
        holder.itemView.clearAnimation();
    }

    @Override
    public void onBindViewHolder(AlarmHolder holder, final int position) {
        int lastPosition = -1;
        //animation
        Animation animation = AnimationUtils.loadAnimation(context, (position > lastPosition) ? R.anim.up_from_bottom : R.anim.down_from_top);
        holder.itemView.startAnimation(animation);

        final Alarm alarm = alarms.get(position);
        holder.title.setText(alarm.getTitle());

        // A repeating alarm shows its next occurrence, found the way BrowseAlarm finds it: the start
        // moved on by whole intervals until it is no longer in the past.
        long next = alarm.getStartTime();
        if (alarm.getIsRepeating() == 1 && alarm.getInterval() > 0) {
            while (next < System.currentTimeMillis()) {
                next = next + alarm.getInterval();
            }
        }
        holder.time.setText(formatTime(next));

        if (alarm.getIsRepeating() == 1) {
            holder.repeat.setText(context.getResources().getString(R.string.alarm_row_repeat,
                    alarm.getInterval() / HOURS, alarm.getRepeatFor()));
        } else {
            holder.repeat.setText(R.string.alarm_row_once);
        }

        // The listener is removed before setChecked, so binding a recycled row does not act as a
        // user's change.
        holder.switchEnable.setOnCheckedChangeListener(null);
        holder.switchEnable.setChecked(alarm.getIsEnabled() == 1);
        holder.switchEnable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                alarm.setIsEnabled(isChecked ? 1 : 0);
                updateAlarm();
                if (isChecked) {
                    AlarmReceiver.setAlarm(context, alarm.getStartTime(), alarm.getInterval(), alarm.getId(), alarm.getIsRepeating() == 1);
                } else {
                    AlarmReceiver.cancelAlarm(context, alarm.getId());
                }
                BrowseAlarm.reloadActivity();
            }
        });

        // Edit: CreateAlarm reads the position as alarm_id.
        holder.btnClick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Constants.check_alarm_edit = true;
                Intent intent = new Intent(v.getContext(), CreateAlarm.class);
                intent.putExtra("alarm_id", position);
                v.getContext().startActivity(intent);
            }
        });

        // Duplicate: a new alarm (-1) filled from this one through the alarm_* extras.
        holder.btnDuplicate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Constants.check_alarm_edit = false;
                Constants.check_alarm_duplicate = true;
                Intent intent = new Intent(v.getContext(), CreateAlarm.class);
                intent.putExtra("alarm_id", -1);
                intent.putExtra("alarm_title", alarm.getTitle());
                intent.putExtra("alarm_enabled", alarm.getIsEnabled());
                intent.putExtra("alarm_repeating", alarm.getIsRepeating());
                // CreateAlarm reads the interval back as a long of milliseconds.
                intent.putExtra("alarm_interval", alarm.getInterval());
                intent.putExtra("alarm_repeatFor", alarm.getRepeatFor());
                intent.putExtra("alarm_refill", alarm.getRefillRequest());
                intent.putExtra("alarm_startTime", alarm.getStartTime());
                intent.putExtra("alarm_instruction", alarm.getInstructionNumber());
                v.getContext().startActivity(intent);
            }
        });

        holder.btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alarms.remove(position);
                updateAlarm();
                AlarmReceiver.cancelAlarm(context, alarm.getId());
                BrowseAlarm.reloadActivity();
            }
        });
    }

    /**
     * Writes the whole list under "saved_alarms" through BrowseAlarm's Gson fields.
     */
    private void updateAlarm() {
        SharedPreferences.Editor editit = context.getSharedPreferences(Constants.myFile, Context.MODE_PRIVATE).edit();
        BrowseAlarm.gson = new GsonBuilder().create();
        BrowseAlarm.asJsonArray = BrowseAlarm.gson.toJsonTree(alarms).getAsJsonArray();
        editit.putString("saved_alarms", BrowseAlarm.asJsonArray.toString());
        editit.commit();
    }

    /**
     * Example: 8:05 pm on 3 March 2026 shows as "8:05 pm, 03 Mar 2026". The month names end with
     * a space, as CreateAlarm and BrowseAlarm use them.
     */
    private String formatTime(long time) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        int day = cal.get(Calendar.DAY_OF_MONTH);
        String timeSet;
        if (hour == 0) {
            hour = 12;
            timeSet = "am";
        } else if (hour == 12) {
            timeSet = "pm";
        } else if (hour > 12) {
            hour = hour - 12;
            timeSet = "pm";
        } else {
            timeSet = "am";
        }
        return hour + ":" + (minute < 10 ? "0" + minute : String.valueOf(minute)) + " " + timeSet + ", "
                + (day < 10 ? "0" + day : String.valueOf(day)) + " "
                + DateTimeConversion.getMonthName(context, cal.get(Calendar.MONTH)) + cal.get(Calendar.YEAR);
    }

    static class AlarmHolder extends RecyclerView.ViewHolder {
        CardView btnClick;
        TextView title, time, repeat;
        SwitchCompat switchEnable;
        Button btnDuplicate, btnDelete;

        public AlarmHolder(View itemView) {
            super(itemView);
            btnClick = (CardView) itemView.findViewById(R.id.btn_click);
            title = (TextView) itemView.findViewById(R.id.alarm_title);
            time = (TextView) itemView.findViewById(R.id.alarm_time);
            repeat = (TextView) itemView.findViewById(R.id.alarm_repeat);
            switchEnable = (SwitchCompat) itemView.findViewById(R.id.alarm_switch);
            btnDuplicate = (Button) itemView.findViewById(R.id.btn_duplicate);
            btnDelete = (Button) itemView.findViewById(R.id.btn_delete);
        }
    }
}
