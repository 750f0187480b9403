/*
 * Settings holder whose package-private fields start at the values shown. Each setter only stores
 * its argument, with no range or null check, so the reading code sees exactly what the app last
 * set.
 */
package com.twotoasters.clusterkraf;

import android.view.animation.Interpolator;

/**
 * Stand-in for Clusterkraf (Options): the settings Clusterkraf takes. The stand-in draws no
 * marker transitions and clusters every point, so the transition settings and the expand-bounds
 * factor are kept but unused; there are no info-window clicks, so that behaviour is unused too.
 */
public class Options {
    public enum SinglePointClickBehavior {
        SHOW_INFO_WINDOW, NO_OP
    }

    public enum ClusterClickBehavior {
        ZOOM_TO_BOUNDS, SHOW_INFO_WINDOW, NO_OP
    }

    public enum ClusterInfoWindowClickBehavior {
        ZOOM_TO_BOUNDS, HIDE_INFO_WINDOW, NO_OP
    }

    int transitionDuration = 500;
    Interpolator transitionInterpolator;
    int pixelDistanceToJoinCluster = 100;
    int zoomToBoundsAnimationDuration = 500;
    int showInfoWindowAnimationDuration = 500;
    double expandBoundsFactor = 0.5;
    SinglePointClickBehavior singlePointClickBehavior = SinglePointClickBehavior.SHOW_INFO_WINDOW;
    ClusterClickBehavior clusterClickBehavior = ClusterClickBehavior.ZOOM_TO_BOUNDS;
    ClusterInfoWindowClickBehavior clusterInfoWindowClickBehavior = ClusterInfoWindowClickBehavior.ZOOM_TO_BOUNDS;
    int zoomToBoundsPadding = 50;
    MarkerOptionsChooser markerOptionsChooser;
    OnMarkerClickDownstreamListener onMarkerClickDownstreamListener;

    public void setTransitionDuration(int transitionDuration) {
        this.transitionDuration = transitionDuration;
    }

    /** May be null. */
    public void setTransitionInterpolator(Interpolator transitionInterpolator) {
        this.transitionInterpolator = transitionInterpolator;
    }

    /** Points closer than this on screen, at the current zoom, join one cluster. */
    public void setPixelDistanceToJoinCluster(int pixelDistanceToJoinCluster) {
        this.pixelDistanceToJoinCluster = pixelDistanceToJoinCluster;
    }

    public void setZoomToBoundsAnimationDuration(int zoomToBoundsAnimationDuration) {
        this.zoomToBoundsAnimationDuration = zoomToBoundsAnimationDuration;
    }

    public void setShowInfoWindowAnimationDuration(int showInfoWindowAnimationDuration) {
        this.showInfoWindowAnimationDuration = showInfoWindowAnimationDuration;
    }

    public void setExpandBoundsFactor(double expandBoundsFactor) {
        this.expandBoundsFactor = expandBoundsFactor;
    }

    /** null: a tap on a single point does nothing more. */
    public void setSinglePointClickBehavior(SinglePointClickBehavior singlePointClickBehavior) {
        this.singlePointClickBehavior = singlePointClickBehavior;
    }

    /** null: a tap on a cluster does nothing more. */
    public void setClusterClickBehavior(ClusterClickBehavior clusterClickBehavior) {
        this.clusterClickBehavior = clusterClickBehavior;
    }

    /** May be null. */
    public void setClusterInfoWindowClickBehavior(ClusterInfoWindowClickBehavior clusterInfoWindowClickBehavior) {
        this.clusterInfoWindowClickBehavior = clusterInfoWindowClickBehavior;
    }

    public void setZoomToBoundsPadding(int zoomToBoundsPadding) {
        this.zoomToBoundsPadding = zoomToBoundsPadding;
    }

    public void setMarkerOptionsChooser(MarkerOptionsChooser markerOptionsChooser) {
        this.markerOptionsChooser = markerOptionsChooser;
    }

    public void setOnMarkerClickDownstreamListener(OnMarkerClickDownstreamListener listener) {
        this.onMarkerClickDownstreamListener = listener;
    }
}
