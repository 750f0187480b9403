/*
 * Holds one map position and its tag, unchanged.
 */
package com.twotoasters.clusterkraf;

import com.google.android.gms.maps.model.LatLng;

/**
 * Stand-in for Clusterkraf (InputPoint): one point given to Clusterkraf, with the app's tag.
 */
public class InputPoint {
    private final LatLng mapPosition;
    private final Object tag;

    public InputPoint(LatLng mapPosition, Object tag) {
        this.mapPosition = mapPosition;
        this.tag = tag;
    }

    public LatLng getMapPosition() {
        return mapPosition;
    }

    public Object getTag() {
        return tag;
    }
}
