/*
 * Holds one saved medication alarm as it is read from and written back to the "saved_alarms"
 * preference. The fields are package-private, so AlarmActivity and AlarmService read them and set
 * isEnabled directly. Gson serializes the object by field name, which is why the field names match
 * the JSON keys those classes parse back. The int flags are compared against 0 and 1 elsewhere.
 */
package com.pellezo.hamrohospital.alarm;

public class Alarm {

    int id;
    String title;
    /**
     * Epoch milliseconds; it is compared with System.currentTimeMillis() plus repeatFor days to
     * decide expiry.
     */
    long startTime;
    int isRepeating;
    int repeatFor;
    long interval;
    int refillRequest;
    int isEnabled;
    int instructionNumber;

    public Alarm(int id, String title, long startTime, int isRepeating, int repeatFor, long interval, int refillRequest, int isEnabled, int instructionNumber) {
        this.id = id;
        this.title = title;
        this.startTime = startTime;
        this.isRepeating = isRepeating;
        this.repeatFor = repeatFor;
        this.interval = interval;
        this.refillRequest = refillRequest;
        this.isEnabled = isEnabled;
        this.instructionNumber = instructionNumber;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public long getStartTime() {
        return startTime;
    }

    public int getIsRepeating() {
        return isRepeating;
    }

    public int getRepeatFor() {
        return repeatFor;
    }

    public long getInterval() {
        return interval;
    }

    public int getRefillRequest() {
        return refillRequest;
    }

    public int getIsEnabled() {
        return isEnabled;
    }

    public void setIsEnabled(int isEnabled) {
        this.isEnabled = isEnabled;
    }

    public int getInstructionNumber() {
        return instructionNumber;
    }
}
