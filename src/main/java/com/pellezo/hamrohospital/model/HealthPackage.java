/*
 * Holds a package record with an int id and title, price, information and image strings. Price is
 * kept as text, not as a number.
 */
package com.pellezo.hamrohospital.model;

public class HealthPackage {
    int id;
    String title,price,information,image;

    public HealthPackage(int id,String title,String price,String information,String image){
        this.id = id;
        this.title = title;
        this.price = price;
        this.information = information;
        this.image = image;

    }
    public int getId(){
        return this.id;
    }
    public String getTitle(){
        return this.title;
    }
    public String getPrice(){
        return this.price;
    }
    public String getInformation(){
        return this.information;
    }
    public String getImage(){
        return this.image;
    }
}
