/*
 * Wraps a single name string set in the constructor.
 */
package com.pellezo.hamrohospital.model;

public class Report {
    String name;

    public Report(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }
}
