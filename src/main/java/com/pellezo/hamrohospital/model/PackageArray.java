/*
 * Has the same five fields as HealthPackage, in the same constructor order: id, title, price,
 * information and image. Price is stored as a String, and there are getters only.
 */
package com.pellezo.hamrohospital.model;

public class PackageArray {
    int id;
    String title,price,information,image;
    public PackageArray(int id,String title,String price, String information, String image){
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
