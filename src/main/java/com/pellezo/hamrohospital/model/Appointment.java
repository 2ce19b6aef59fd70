/*
 * Holds one appointment record: an int id and eight strings for date, start and end time, status,
 * patient detail, hospital name, doctor name and hospital offer. All are set in the constructor
 * and read through getters.
 */
package com.pellezo.hamrohospital.model;

public class Appointment {
    int id;
    String date, start_time, end_time, status, patient_detail,hospital_name, doctor_name,hospital_offer;

    /**
     * Arguments follow the field order: id, date, start_time, end_time, status, patient_detail,
     * hospital_name, doctor_name, hospital_offer. Because they are all Strings after id, swapping
     * two of them still compiles.
     */
    public Appointment(int id, String date, String start_time, String end_time, String status, String patient_detail,String hospital_name, String doctor_name, String hospital_offer) {
        this.id = id;
        this.date = date;
        this.start_time = start_time;
        this.end_time = end_time;
        this.status = status;
        this.patient_detail = patient_detail;
        this.hospital_name = hospital_name;
        this.doctor_name = doctor_name;
        this.hospital_offer = hospital_offer;
    }

    public int getId() {
        return this.id;
    }

    public String getDate() {
        return this.date;
    }

    public String getStart_time() {
        return this.start_time;
    }

    public String getEnd_time() {
        return this.end_time;
    }

    public String getStatus() {
        return this.status;
    }

    public String getPatient_detail() {
        return this.patient_detail;
    }
    public String getHospital_name() {
        return this.hospital_name;
    }
    public String getDoctor_name() {
        return this.doctor_name;
    }
    public String getHospital_offer() {
        return this.hospital_offer;
    }
}
