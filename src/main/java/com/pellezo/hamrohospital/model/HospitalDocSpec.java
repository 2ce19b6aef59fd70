/*
 * Pairs a hospital with a doctor and a specialization in one record. It has two int ids and six
 * strings, all private and read only through getters.
 */
package com.pellezo.hamrohospital.model;

public class HospitalDocSpec {
    private int hospital_id,doctor_id;
    private String hospital_name,hospital_image,hospital_address,doctor_name,doctor_image,specialization;

    /**
     * Arguments are grouped by owner: the four hospital values come first, then doctor_id,
     * doctor_name, doctor_image and specialization. Because doctor_id is an int among Strings,
     * misplacing it fails to compile, while swapped Strings do not.
     */
    public HospitalDocSpec(int hospital_id,String hospital_name,String hospital_image,String hospital_address,int doctor_id ,String doctor_name,String doctor_image,String specialization){
        this.hospital_id = hospital_id;
        this.hospital_name = hospital_name;
        this.hospital_image = hospital_image;
        this.hospital_address = hospital_address;
        this.doctor_id = doctor_id;
        this.doctor_name = doctor_name;
        this.doctor_image = doctor_image;
        this.specialization = specialization;
    }
    public int getHospital_id(){
        return this.hospital_id;
    }
    public String getHospital_name(){
        return this.hospital_name;
    }
    public String getHospital_image(){
        return this.hospital_image;
    }
    public String getHospital_address(){
        return this.hospital_address;
    }
    public int getDoctor_id(){
        return this.doctor_id;
    }
    public String getDoctor_name(){
        return this.doctor_name;
    }
    public String getDoctor_image(){
        return this.doctor_image;
    }
    public String getSpecialization(){
        return this.specialization;
    }

}
