/*
 * Maps between month text, Calendar field values and localized day and month names, with no shared
 * state beyond the fixed month table. getMonthInt and getMonthName share Calendar.MONTH's
 * zero-based numbering, so getMonthName(context, getMonthInt("Mar")) gives the March resource.
 * getDayName instead takes Calendar.DAY_OF_WEEK values, where SUNDAY is 1.
 */
package com.pellezo.hamrohospital.activity;

import android.content.Context;

import com.pellezo.hamrohospital.R;

import java.util.Calendar;

/**
 * Converts month names to Calendar.MONTH values, and Calendar day and month values to the
 * localized names the alarm screens show.
 */
public class DateTimeConversion {

    /**
     * Each entry's index is the value getMonthInt returns, so reordering the table would shift
     * every result.
     */
    private static final String[] months = {"jan", "feb", "mar", "apr", "may", "jun",
            "jul", "aug", "sep", "oct", "nov", "dec"};

    /**
     * Zero-based like Calendar.MONTH: "Jan" gives 0 and "Mar" gives 2. Only the first three
     * letters count and case is ignored, so "March" and "Sept" work too. Any other text gives -1.
     */
    public static int getMonthInt(String month) {
        // Lowercasing makes the match ignore case; a null month throws NullPointerException here.
        String name = month.toLowerCase();
        for (int i = 0; i < months.length; i++) {
            // This is a prefix match: "September" starts with "sep" and gives 8. Text must hold
            // all three letters, so "ju" matches nothing and falls through to -1.
            if (name.startsWith(months[i])) {
                return i;
            }
        }
        return -1;
    }

    public static String getDayName(Context context, int day) {
        // Stays empty for any value outside SUNDAY through SATURDAY (1 to 7), such as 0 or 8.
        String day_name = "";
        switch (day) {
            case Calendar.SUNDAY:
                day_name = context.getResources().getString(R.string.sunday);
                break;
            case Calendar.MONDAY:
                day_name = context.getResources().getString(R.string.monday);
                break;
            case Calendar.TUESDAY:
                day_name = context.getResources().getString(R.string.tuesday);
                break;
            case Calendar.WEDNESDAY:
                day_name = context.getResources().getString(R.string.wednesday);
                break;
            case Calendar.THURSDAY:
                day_name = context.getResources().getString(R.string.thursday);
                break;
            case Calendar.FRIDAY:
                day_name = context.getResources().getString(R.string.friday);
                break;
            case Calendar.SATURDAY:
                day_name = context.getResources().getString(R.string.saturday);
                break;
        }

        return day_name;
    }

    public static String getMonthName(Context context, int month) {
        String month_name = "";
        // Adding one turns the zero-based Calendar.MONTH into the 1 to 12 of the cases: 0 gives
        // case 1 and the jan string, and 11 gives case 12. A -1 from getMonthInt, or 12, matches
        // no case and returns the empty string.
        switch (month + 1) {
            case 1:
                month_name = context.getResources().getString(R.string.jan);
                break;
            case 2:
                month_name = context.getResources().getString(R.string.feb);
                break;
            case 3:
                month_name = context.getResources().getString(R.string.mar);
                break;
            case 4:
                month_name = context.getResources().getString(R.string.apr);
                break;
            case 5:
                month_name = context.getResources().getString(R.string.may);
                break;
            case 6:
                month_name = context.getResources().getString(R.string.jun);
                break;
            case 7:
                month_name = context.getResources().getString(R.string.jul);
                break;
            case 8:
                month_name = context.getResources().getString(R.string.aug);
                break;
            case 9:
                month_name = context.getResources().getString(R.string.sept);
                break;
            case 10:
                month_name = context.getResources().getString(R.string.oct);
                break;
            case 11:
                month_name = context.getResources().getString(R.string.nov);
                break;
            case 12:
                month_name = context.getResources().getString(R.string.dec);
                break;
        }

        return month_name;
    }
}
