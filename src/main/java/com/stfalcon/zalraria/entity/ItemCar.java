/*
 * Describes a car as an id, three KeyValue parts, a description and a list of CarImage objects.
 * Callers fill the list through addCarImage or setCarImages, then read a cover image or a display
 * name built from the parts.
 */
package com.stfalcon.zalraria.entity;

import java.util.ArrayList;

public class ItemCar {
    private int id;
    private KeyValue brand;
    private KeyValue model;
    private KeyValue series;
    private String description;
    private ArrayList<CarImage> carImages = new ArrayList<>();

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public KeyValue getBrand() {
        return brand;
    }

    public void setBrand(KeyValue brand) {
        this.brand = brand;
    }

    public KeyValue getModel() {
        return model;
    }

    public void setModel(KeyValue model) {
        this.model = model;
    }

    public KeyValue getSeries() {
        return series;
    }

    public void setSeries(KeyValue series) {
        this.series = series;
    }

    /**
     * Scans in list order and returns the first image whose cover flag is Boolean.TRUE, so a null
     * flag never matches; returns null when none match or the list is empty.
     */
    public CarImage getCover() {
        for (CarImage carImage : carImages) {
            if (Boolean.TRUE.equals(carImage.isCover())) {
                return carImage;
            }
        }
        return null;
    }

    public ArrayList<CarImage> getCarImages() {
        return carImages;
    }

    public void setCarImages(ArrayList<CarImage> carImages) {
        this.carImages = carImages;
    }

    public void addCarImage(CarImage carImage) {
        carImages.add(carImage);
    }


    /**
     * Joins the present parts with single spaces, so brand and model without a series give "brand
     * model"; with no brand, the model title still keeps its leading space.
     */
    public String getFullName() {
        String res = "";
        if (getBrand() != null) {
            res += getBrand().getTitle();
        }
        if (getModel() != null) {
            res += " " + getModel().getTitle();
        }
        if (getSeries() != null) {
            res += " " + getSeries().getTitle();
        }
        return res;
    }
}
