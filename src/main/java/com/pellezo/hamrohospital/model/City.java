/*
 * Holds a city's id and name; only the name has a getter.
 */
package com.pellezo.hamrohospital.model;

public class City {
    int id;
    String name;

    public City(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

}
