/*
 * Works without Google Play services, so getMap is never null once the view exists, unlike
 * Google's fragment.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for Google Play services maps (SupportMapFragment): a support Fragment whose view is
 * the stand-in map view; getMap() gives the same GoogleMap from the first onCreateView on.
 */
public class SupportMapFragment extends Fragment {
    private GoogleMap mMap;

    public SupportMapFragment() {
    }

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MapCanvasView view = new MapCanvasView(getActivity());
        if (mMap == null) {
            mMap = new GoogleMap(view);
        } else {
            mMap.setView(view);
        }
        return view;
    }

    /** The map, or null before the fragment's view was made. */
    public GoogleMap getMap() {
        return mMap;
    }
}
