/*
 * Holds one doctor record: an int id plus name, image, gender, specialization, detail and clinic
 * strings. They are set in the constructor in that order and exposed through getters; no setters
 * are declared.
 */
package com.pellezo.hamrohospital.model;

public class Doctor {
    int id;
    String name,image,gender,specialization,detail,clinic;

    public Doctor(int id, String name, String image, String gender, String specialization, String detail, String clinic) {
        this.id = id;
        this.name = name;
        this.image = image;
        this.gender = gender;
        this.specialization = specialization;
        this.detail = detail;
        this.clinic = clinic;
    }

    public int getId() {
        return this.id;
    }
    public String getName() {
        return this.name;
    }
    public String getImage() {
        return this.image;
    }
    public String getGender() {
        return this.gender;
    }
    public String getSpecialization() {
        return this.specialization;
    }
    public String getDetail() {
        return this.detail;
    }
    public String getClinic() {
        return this.clinic;
    }

}
