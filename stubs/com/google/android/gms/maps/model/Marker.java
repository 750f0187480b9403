package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Play services maps (Marker): a marker on the map, made by
 * GoogleMap.addMarker from a copy of its options; remove() takes it off the map.
 */
public final class Marker {
    private final MarkerOptions mOptions;
    private final Runnable mOnChange;
    private boolean mRemoved;
    private boolean mInfoWindowShown;

    /** Made by GoogleMap.addMarker; onChange makes the map redraw. */
    public Marker(MarkerOptions options, Runnable onChange) {
        mOptions = options;
        mOnChange = onChange;
    }

    public LatLng getPosition() {
        return mOptions.getPosition();
    }

    public String getTitle() {
        return mOptions.getTitle();
    }

    /** True while the marker is on the map. */
    public boolean isVisible() {
        // Only remove() makes this false here; in the maps library it reports the marker's visible
        // setting.
        return !mRemoved;
    }

    public void remove() {
        mRemoved = true;
        mInfoWindowShown = false;
        mOnChange.run();
    }

    /** Shows the title above the marker (nothing for a marker without a title). */
    public void showInfoWindow() {
        mInfoWindowShown = !mRemoved && mOptions.getTitle() != null;
        mOnChange.run();
    }

    public void hideInfoWindow() {
        mInfoWindowShown = false;
        mOnChange.run();
    }

    public boolean isInfoWindowShown() {
        return mInfoWindowShown;
    }
}
