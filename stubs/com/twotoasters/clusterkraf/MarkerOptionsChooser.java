/*
 * Hook that styles each marker before it is drawn.
 */
package com.twotoasters.clusterkraf;

import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Stand-in for Clusterkraf (MarkerOptionsChooser): the app's styling of each marker that
 * Clusterkraf draws; the options come with the cluster's position already set.
 */
public abstract class MarkerOptionsChooser {
    public abstract void choose(MarkerOptions markerOptions, ClusterPoint clusterPoint);
}
