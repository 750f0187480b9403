package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Stand-in for Google Play services maps (CameraUpdate): a camera move made by
 * CameraUpdateFactory: a new target and/or zoom, or bounds to fit with a padding.
 */
public final class CameraUpdate {
    /** null: keep the target. */
    final LatLng target;
    /** NaN: keep the zoom. */
    final float zoom;
    final LatLngBounds bounds;
    final int padding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }
}
