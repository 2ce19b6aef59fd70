package com.pellezo.hamrohospital.model;

/**
 * One free appointment slot, kept as the start and end strings the server gives.
 */
public class Time {
    String startTime, endTime;

    public Time(String startTime, String endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public String getStartTime() {
        return this.startTime;
    }
    public String getEndTime() {
        return this.endTime;
    }

}
