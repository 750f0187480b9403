/*
 * Holds input points, the constructor's first included, placed at their mean latitude and
 * longitude.
 */
package com.twotoasters.clusterkraf;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

/**
 * Stand-in for Clusterkraf (ClusterPoint): the input points drawn as one marker, placed at
 * their mean position.
 */
public class ClusterPoint {
    private final ArrayList<InputPoint> points = new ArrayList<InputPoint>();

    ClusterPoint(InputPoint first) {
        points.add(first);
    }

    void add(InputPoint point) {
        points.add(point);
    }

    public int size() {
        return points.size();
    }

    public InputPoint getPointAtOffset(int index) {
        return points.get(index);
    }

    public LatLng getMapPosition() {
        double lat = 0;
        double lng = 0;
        for (InputPoint p : points) {
            lat += p.getMapPosition().latitude;
            lng += p.getMapPosition().longitude;
        }
        return new LatLng(lat / points.size(), lng / points.size());
    }
}
