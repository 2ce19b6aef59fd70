package com.pellezo.hamrohospital.model;

/**
 * A pharmacy, ambulance, funeral vehicle or blood bank with up to three phone numbers. An unused
 * number is the empty string.
 */
public class Emergency {
    String id, name, address, contact1, contact2, contact3;

    public Emergency(String id, String name, String address, String contact1, String contact2, String contact3) {
        this.id = id;
        this.name = name;
        this.address = address;
        this.contact1 = contact1;
        this.contact2 = contact2;
        this.contact3 = contact3;
    }

    public String getName() {
        return this.name;
    }
    public String getAddress() {
        return this.address;
    }
    public String getContact1() {
        return this.contact1;
    }
    public String getContact2() {
        return this.contact2;
    }
    public String getContact3() {
        return this.contact3;
    }

}
