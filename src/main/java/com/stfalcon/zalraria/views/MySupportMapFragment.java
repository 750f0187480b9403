/*
 * Returns the map's view wrapped in a TouchableWrapper, so the wrapper, not the map view, is this
 * fragment's root view.
 */
package com.stfalcon.zalraria.views;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.SupportMapFragment;

/**
 * The map fragment of OnMapActivity: its map sits in a TouchableWrapper, so the activity hears
 * when the user lets go of the map.
 */
public class MySupportMapFragment extends SupportMapFragment {

    /**
     * The framework recreates fragments through a public no-argument constructor.
     */
    public MySupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mapView = super.onCreateView(inflater, container, savedInstanceState);
        TouchableWrapper wrapper = new TouchableWrapper(getActivity());
        wrapper.addView(mapView);
        return wrapper;
    }
}
