/*
 * Callback that sees marker taps before default handling.
 */
package com.twotoasters.clusterkraf;

import com.google.android.gms.maps.model.Marker;

/**
 * Stand-in for Clusterkraf (OnMarkerClickDownstreamListener): gets taps on Clusterkraf's
 * markers first; returning false lets Clusterkraf apply the click behaviour of its Options.
 */
public interface OnMarkerClickDownstreamListener {
    boolean onMarkerClick(Marker marker, ClusterPoint clusterPoint);
}
