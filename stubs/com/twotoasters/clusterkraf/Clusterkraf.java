package com.twotoasters.clusterkraf;

import android.graphics.Point;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Clusterkraf (com.twotoasters.clusterkraf): keeps a copy of the input points and
 * draws them on the map as markers, joining the points that lie within
 * pixelDistanceToJoinCluster of a cluster's first point on screen at the current zoom (greedy, in
 * input order). Each marker is styled by the MarkerOptionsChooser. Like the library, it becomes
 * the map's marker-click and camera-change listener: it re-clusters when the zoom changes, and a
 * tap on one of its markers goes to the OnMarkerClickDownstreamListener, then (when that returns
 * false) to the click behaviour of the Options. clear() removes only its own markers.
 */
public class Clusterkraf {

    /**
     * Nothing here ever calls it; in Clusterkraf the listener hears when each clustering starts
     * and finishes.
     */
    public interface ProcessingListener {
        void onClusteringStarted();

        void onClusteringFinished();
    }

    private final GoogleMap map;
    private final Options options;
    private final ArrayList<InputPoint> points = new ArrayList<InputPoint>();
    private final Map<Marker, ClusterPoint> markers = new HashMap<Marker, ClusterPoint>();
    private float clusteredZoom = Float.NaN;

    public Clusterkraf(GoogleMap map, Options options, ArrayList<InputPoint> points) {
        this.map = map;
        this.options = options;
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                return onClusterMarkerClick(marker);
            }
        });
        map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition position) {
                if (position.zoom != clusteredZoom) {
                    draw();
                }
            }
        });
        addAll(points);
    }

    /** Adds copies of the points and clusters all points anew. */
    public void addAll(ArrayList<InputPoint> inputPoints) {
        if (inputPoints != null) {
            points.addAll(inputPoints);
        }
        draw();
    }

    /** Removes Clusterkraf's markers and points; other markers on the map stay. */
    public void clear() {
        removeMarkers();
        points.clear();
    }

    private void removeMarkers() {
        for (Marker marker : markers.keySet()) {
            marker.remove();
        }
        markers.clear();
    }

    /**
     * Clusters and redraws at once on the calling thread, with no animation; Clusterkraf clusters
     * in a background task and animates markers between clusterings.
     */
    private void draw() {
        removeMarkers();
        clusteredZoom = map.getCameraPosition().zoom;
        Projection projection = map.getProjection();
        List<ClusterPoint> clusters = new ArrayList<ClusterPoint>();
        List<Point> anchors = new ArrayList<Point>();
        double join = options.pixelDistanceToJoinCluster;
        for (InputPoint point : points) {
            Point p = projection.toScreenLocation(point.getMapPosition());
            int i = 0;
            while (i < clusters.size() && Math.hypot(p.x - anchors.get(i).x, p.y - anchors.get(i).y) > join) {
                i++;
            }
            if (i < clusters.size()) {
                clusters.get(i).add(point);
            } else {
                clusters.add(new ClusterPoint(point));
                anchors.add(p);
            }
        }
        for (ClusterPoint cluster : clusters) {
            MarkerOptions markerOptions = new MarkerOptions().position(cluster.getMapPosition());
            if (options.markerOptionsChooser != null) {
                options.markerOptionsChooser.choose(markerOptions, cluster);
            }
            markers.put(map.addMarker(markerOptions), cluster);
        }
    }

    private boolean onClusterMarkerClick(Marker marker) {
        ClusterPoint cluster = markers.get(marker);
        if (cluster == null) {
            return false; // not ours: the map's own handling
        }
        if (options.onMarkerClickDownstreamListener != null
                && options.onMarkerClickDownstreamListener.onMarkerClick(marker, cluster)) {
            return true;
        }
        if (cluster.size() > 1) {
            if (options.clusterClickBehavior == Options.ClusterClickBehavior.ZOOM_TO_BOUNDS) {
                LatLngBounds.Builder bounds = LatLngBounds.builder();
                for (int i = 0; i < cluster.size(); i++) {
                    bounds.include(cluster.getPointAtOffset(i).getMapPosition());
                }
                map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), options.zoomToBoundsPadding),
                        options.zoomToBoundsAnimationDuration, null);
            } else if (options.clusterClickBehavior == Options.ClusterClickBehavior.SHOW_INFO_WINDOW) {
                marker.showInfoWindow();
            }
        } else if (options.singlePointClickBehavior == Options.SinglePointClickBehavior.SHOW_INFO_WINDOW) {
            marker.showInfoWindow();
            map.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()),
                    options.showInfoWindowAnimationDuration, null);
        }
        return true;
    }
}
