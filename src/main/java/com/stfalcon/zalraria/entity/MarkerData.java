/*
 * Data attached to one map marker. The position and label are fixed when it is constructed, while
 * type and distance can be set afterwards. Label and type together say which thread or company the
 * marker belongs to.
 */
package com.stfalcon.zalraria.entity;

import com.google.android.gms.maps.model.LatLng;

/**
 * What a map point stands for. The label is the thread id of an SOS point and the slug of a
 * company point.
 */
public class MarkerData {
    private LatLng latLng;
    private String label;
    /**
     * 0 for an SOS thread (the default), 1 for a company.
     */
    private int type = 0;
    /**
     * Distance text exactly as the caller supplies it; it is null until set.
     */
    private String distance;

    public MarkerData(LatLng latLng, String label) {
        this.latLng = latLng;
        this.label = label;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public String getLabel() {
        return label;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }
}
