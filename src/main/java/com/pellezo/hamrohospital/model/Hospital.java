/*
 * Holds one hospital row as plain fields set once by a constructor and read back through getters,
 * with nothing computed, checked or changed after construction.
 */
package com.pellezo.hamrohospital.model;

/**
 * A hospital or clinic row. The distance is in metres from the stored location; 0 means unknown,
 * which is what the constructor without a distance gives.
 */
public class Hospital {
    /**
     * featured, viewed and special are stored exactly as the caller passes them; this class gives
     * them no range or meaning.
     */
    int id, featured, viewed, special;
    String name, address, contact, image;
    double distance;

    /**
     * The parameter order differs from the field order: distance comes between featured and
     * viewed, so a caller must pass it in that place or the values shift.
     */
    public Hospital(int id, String name, String address, String contact, String image, int featured, double distance, int viewed, int special) {
        this.id = id;
        this.name = name;
        this.address = address;
        this.contact = contact;
        this.image = image;
        this.featured = featured;
        this.distance = distance;
        this.viewed = viewed;
        this.special = special;
    }

    /**
     * The int literal 0 widens to the double parameter, so distance becomes 0.0; the other
     * arguments pass through unchanged.
     */
    public Hospital(int id, String name, String address, String contact, String image, int featured, int viewed, int special) {
        this(id, name, address, contact, image, featured, 0, viewed, special);
    }

    public int getId() {
        return this.id;
    }
    public String getName() {
        return this.name;
    }
    public String getAddress() {
        return this.address;
    }
    public String getContact() {
        return this.contact;
    }
    public String getImage() {
        return this.image;
    }
    public int getFeatured() {
        return this.featured;
    }
    public double getDistance() {
        return this.distance;
    }
    public int getViewed() {
        return this.viewed;
    }
    public int getSpecial() {
        return this.special;
    }

}
