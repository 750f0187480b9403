/*
 * Immutable pair of an id and a title, both set only in the constructor. ZalraRiaApp.titles reads
 * only the title, keeping the list's order.
 */
package com.stfalcon.zalraria.entity;

/**
 * An id with its title: a category, a car brand, model or series.
 */
public class KeyValue {
    private int id;
    private String title;

    public KeyValue(int id, String title) {
        this.id = id;
        this.title = title;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }
}
