/*
 * Holds a height with lower and higher limit floats, returned unchanged by the getters. No range
 * or ordering between the limits is checked.
 */
package com.pellezo.hamrohospital.model;

public class WeightIndex {
    float height, lowerLimit, higherLimit;

    public WeightIndex(float height, float lowerLimit, float higherLimit) {
        this.height = height;
        this.lowerLimit = lowerLimit;
        this.higherLimit = higherLimit;
    }

    public float getHeight() {
        return height;
    }

    public float getLowerLimit() {
        return lowerLimit;
    }

    public float getHigherLimit() {
        return higherLimit;
    }
}
