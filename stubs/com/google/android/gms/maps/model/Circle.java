package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Play services maps (Circle): a circle on the map, made by
 * GoogleMap.addCircle from a copy of its options; remove() takes it off the map.
 */
public final class Circle {
    private final CircleOptions mOptions;
    private final Runnable mOnChange;
    private boolean mRemoved;

    /** Made by GoogleMap.addCircle; onChange makes the map redraw. */
    public Circle(CircleOptions options, Runnable onChange) {
        mOptions = options;
        mOnChange = onChange;
    }

    public LatLng getCenter() {
        return mOptions.getCenter();
    }

    public double getRadius() {
        return mOptions.getRadius();
    }

    /** True while the circle is on the map. */
    public boolean isVisible() {
        // Only remove() makes this false here; in the maps library it reports the circle's visible
        // setting.
        return !mRemoved;
    }

    public void remove() {
        mRemoved = true;
        mOnChange.run();
    }
}
