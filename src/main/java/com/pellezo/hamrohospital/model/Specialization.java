package com.pellezo.hamrohospital.model;

/**
 * A specialization with the name of its icon among the drawables.
 */
public class Specialization {
    String icon, name;

    public Specialization(String icon, String name) {
        this.icon = icon;
        this.name = name;
    }

    public String getIcon() {
        return this.icon;
    }
    public String getName() {
        return this.name;
    }

}
