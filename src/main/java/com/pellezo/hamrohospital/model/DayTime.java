/*
 * Holds one day's schedule entry as strings: a day, two start/end pairs, a limit, a date and
 * slots, with getters only.
 */
package com.pellezo.hamrohospital.model;

public class DayTime {
    String day,limit,date,slots,start1,end1,start2,end2;

    /**
     * The constructor order differs from the field declaration: day, start1, end1, start2, end2,
     * limit, date, slots. All are Strings, so a wrong order still compiles.
     */
    public DayTime(String day, String start1, String end1, String start2, String end2, String limit,String date,String slots){
        this.day = day;
        this.start1 = start1;
        this.end1 = end1;
        this.start2 = start2;
        this.end2 = end2;
        this.limit = limit;
        this.date = date;
        this.slots = slots;
    }

    public String getDay() {
        return this.day;
    }

    public String getStart1() {
        return this.start1;
    }

    public String getEnd1() {
        return this.end1;
    }

    public String getStart2() {
        return this.start2;
    }
    public String getEnd2() {
        return this.end2;
    }

    public String getLimit() {
        return this.limit;
    }

    public String getDate() {
        return this.date;
    }

    public String getSlots() {
        return this.slots;
    }
}
