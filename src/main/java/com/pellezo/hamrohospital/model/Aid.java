package com.pellezo.hamrohospital.model;

/**
 * A first aid topic: its title and its steps as one text.
 */
public class Aid {
    int id;
    String name, steps;

    public Aid(int id, String name, String steps) {
        this.id = id;
        this.name = name;
        this.steps = steps;
    }

    public String getName() {
        return this.name;
    }
    public String getSteps() {
        return this.steps;
    }

}
