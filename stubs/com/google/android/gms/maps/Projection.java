/*
 * Ignores the camera's tilt and bearing, which Google's Projection takes into account, so screen
 * positions are right only for a flat, north-up camera.
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * Stand-in for Google Play services maps (Projection): converts between positions and the map
 * view's pixels for the camera at the time it was taken, by Web Mercator: the world is
 * 256 dp * 2^zoom wide, and the camera target sits at the centre of the view.
 */
public final class Projection {
    private final double centerX, centerY, worldSize;
    private final int width, height;

    Projection(CameraPosition camera, int width, int height, float density) {
        this.worldSize = worldSize(camera.zoom, density);
        this.centerX = x(camera.target.longitude, worldSize);
        this.centerY = y(camera.target.latitude, worldSize);
        this.width = width;
        this.height = height;
    }

    static double worldSize(float zoom, float density) {
        return 256.0 * density * Math.pow(2, zoom);
    }

    static double x(double longitude, double worldSize) {
        return (longitude + 180.0) / 360.0 * worldSize;
    }

    static double y(double latitude, double worldSize) {
        double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitude))));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
    }

    /** The position at world pixel (x, y) of a world worldSize px wide. */
    static LatLng toLatLng(double x, double y, double worldSize) {
        y = Math.max(0, Math.min(worldSize, y));
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / worldSize))));
        return new LatLng(lat, x / worldSize * 360.0 - 180.0);
    }

    public LatLng fromScreenLocation(Point point) {
        return toLatLng(centerX + point.x - width / 2.0, centerY + point.y - height / 2.0, worldSize);
    }

    public Point toScreenLocation(LatLng location) {
        double dx = x(location.longitude, worldSize) - centerX;
        // The nearest copy of the world, across the 180th meridian.
        if (dx > worldSize / 2) {
            dx -= worldSize;
        } else if (dx < -worldSize / 2) {
            dx += worldSize;
        }
        double dy = y(location.latitude, worldSize) - centerY;
        return new Point((int) Math.round(width / 2.0 + dx), (int) Math.round(height / 2.0 + dy));
    }
}
