/*
 * Ignores map type and location layer calls, and draws with tilt and bearing left out. Unlike
 * Google Maps, every gesture, tap and camera step is handled here and in MapCanvasView on the main
 * looper, with no map service behind it.
 */
package com.google.android.gms.maps;

import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Google Play services maps (GoogleMap): a plain renderer. It keeps the camera,
 * markers and circles (copies of their options) and draws them on a plain background in its
 * view; one-finger pan and pinch zoom as UiSettings allow. Camera changes (moves, the end of an
 * animation or of a gesture) reach OnCameraChangeListener afterwards, posted to the main looper.
 * A tap on a marker goes to OnMarkerClickListener (when it returns false: the marker's title is
 * shown and the camera centres on it); a tap elsewhere goes to OnMapClickListener.
 */
public class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;

    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;
    private static final int ANIMATION_MS = 300;

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private MapCanvasView mView;
    private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
    private final Map<Marker, MarkerOptions> mMarkers = new LinkedHashMap<Marker, MarkerOptions>();
    private final Map<Circle, CircleOptions> mCircles = new LinkedHashMap<Circle, CircleOptions>();
    private final UiSettings mUiSettings = new UiSettings();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private OnCameraChangeListener mCameraChangeListener;
    private OnMapClickListener mMapClickListener;
    private OnMarkerClickListener mMarkerClickListener;
    private boolean mChangePosted;

    private CameraPosition mAnimFrom;
    private CameraPosition mAnimTo;
    private long mAnimStart;
    private int mAnimDuration;
    private CancelableCallback mAnimCallback;

    private final Runnable mDeliverChange = new Runnable() {
        @Override
        public void run() {
            mChangePosted = false;
            if (mCameraChangeListener != null) {
                mCameraChangeListener.onCameraChange(mCamera);
            }
        }
    };

    private final Runnable mAnimFrame = new Runnable() {
        @Override
        public void run() {
            if (mAnimTo == null) {
                return;
            }
            float t = Math.min(1f, (SystemClock.uptimeMillis() - mAnimStart) / (float) mAnimDuration);
            if (t >= 1f) {
                setCamera(mAnimTo);
                mAnimTo = null;
                CancelableCallback callback = mAnimCallback;
                mAnimCallback = null;
                postCameraChange();
                if (callback != null) {
                    callback.onFinish();
                }
                return;
            }
            float s = t * t * (3 - 2 * t);
            double dLng = mAnimTo.target.longitude - mAnimFrom.target.longitude;
            if (dLng > 180) {
                dLng -= 360;
            } else if (dLng < -180) {
                dLng += 360;
            }
            // Frames are built with tilt and bearing 0, unlike Google Maps, which animates those
            // as well.
            setCamera(new CameraPosition(new LatLng(
                    mAnimFrom.target.latitude + (mAnimTo.target.latitude - mAnimFrom.target.latitude) * s,
                    mAnimFrom.target.longitude + dLng * s),
                    mAnimFrom.zoom + (mAnimTo.zoom - mAnimFrom.zoom) * s, 0, 0));
            mHandler.postDelayed(this, 16);
        }
    };

    GoogleMap(MapCanvasView view) {
        setView(view);
    }

    /** The fragment's view was made anew: the same map is drawn in it. */
    void setView(MapCanvasView view) {
        mView = view;
        view.mMap = this;
    }

    /** The stand-in draws one plain map type. */
    public void setMapType(int type) {
    }

    /** The stand-in draws no location layer. */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public CameraPosition getCameraPosition() {
        return mCamera;
    }

    public Projection getProjection() {
        return new Projection(mCamera, mView.getWidth(), mView.getHeight(), density());
    }

    public Marker addMarker(MarkerOptions options) {
        final MarkerOptions copy = new MarkerOptions().position(options.getPosition()).title(options.getTitle())
                .draggable(options.isDraggable()).icon(options.getIcon())
                .anchor(options.getAnchorU(), options.getAnchorV());
        final Marker[] marker = new Marker[1];
        marker[0] = new Marker(copy, new Runnable() {
            @Override
            public void run() {
                if (!marker[0].isVisible()) {
                    mMarkers.remove(marker[0]);
                }
                mView.invalidate();
            }
        });
        mMarkers.put(marker[0], copy);
        mView.invalidate();
        return marker[0];
    }

    public Circle addCircle(CircleOptions options) {
        CircleOptions copy = new CircleOptions().center(options.getCenter()).radius(options.getRadius())
                .strokeWidth(options.getStrokeWidth()).strokeColor(options.getStrokeColor())
                .fillColor(options.getFillColor());
        final Circle[] circle = new Circle[1];
        circle[0] = new Circle(copy, new Runnable() {
            @Override
            public void run() {
                mCircles.remove(circle[0]);
                mView.invalidate();
            }
        });
        mCircles.put(circle[0], copy);
        mView.invalidate();
        return circle[0];
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        mCameraChangeListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mMapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mMarkerClickListener = listener;
    }

    /** Moves the camera at once; getCameraPosition shows the new camera right away. */
    public void moveCamera(CameraUpdate update) {
        cancelAnimation();
        setCamera(resolve(update));
        postCameraChange();
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, ANIMATION_MS, null);
    }

    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        CameraPosition target = resolve(update);
        cancelAnimation();
        // A duration of zero or less moves the camera at once and calls onFinish. Google Maps
        // instead throws IllegalArgumentException for a duration that is not positive.
        if (durationMs <= 0) {
            setCamera(target);
            postCameraChange();
            if (callback != null) {
                callback.onFinish();
            }
            return;
        }
        mAnimFrom = mCamera;
        mAnimTo = target;
        mAnimStart = SystemClock.uptimeMillis();
        mAnimDuration = durationMs;
        mAnimCallback = callback;
        mHandler.post(mAnimFrame);
    }

    /** Stops a running animation where the camera is now. */
    public void stopAnimation() {
        if (mAnimTo != null) {
            cancelAnimation();
            postCameraChange();
        }
    }

    private void cancelAnimation() {
        if (mAnimTo == null) {
            return;
        }
        mHandler.removeCallbacks(mAnimFrame);
        mAnimTo = null;
        CancelableCallback callback = mAnimCallback;
        mAnimCallback = null;
        if (callback != null) {
            callback.onCancel();
        }
    }

    private void setCamera(CameraPosition camera) {
        mCamera = camera;
        mView.invalidate();
    }

    private void postCameraChange() {
        if (!mChangePosted) {
            mChangePosted = true;
            mHandler.post(mDeliverChange);
        }
    }

    private float density() {
        return mView.getResources().getDisplayMetrics().density;
    }

    private static float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    private CameraPosition resolve(CameraUpdate update) {
        if (update.bounds == null) {
            return new CameraPosition(update.target != null ? update.target : mCamera.target,
                    clampZoom(Float.isNaN(update.zoom) ? mCamera.zoom : update.zoom), mCamera.tilt, mCamera.bearing);
        }
        LatLngBounds b = update.bounds;
        double ws = Projection.worldSize(0, density());
        double west = Projection.x(b.southwest.longitude, ws);
        double east = Projection.x(b.northeast.longitude, ws);
        double north = Projection.y(b.northeast.latitude, ws);
        double south = Projection.y(b.southwest.latitude, ws);
        double scale = Double.MAX_VALUE;
        if (east > west) {
            // A view that has not been laid out yet (size 0) still gives a zoom here, because of
            // the Math.max(1, ...) floor. Google Maps throws IllegalStateException for bounds on a
            // map that has not been measured.
            scale = Math.max(1, mView.getWidth() - 2 * update.padding) / (east - west);
        }
        if (south > north) {
            scale = Math.min(scale, Math.max(1, mView.getHeight() - 2 * update.padding) / (south - north));
        }
        float zoom = scale == Double.MAX_VALUE ? MAX_ZOOM : (float) (Math.log(scale) / Math.log(2));
        return new CameraPosition(Projection.toLatLng((west + east) / 2, (north + south) / 2, ws),
                clampZoom(zoom), mCamera.tilt, mCamera.bearing);
    }

    // Called by the map view.

    List<Map.Entry<Marker, MarkerOptions>> markers() {
        return new ArrayList<Map.Entry<Marker, MarkerOptions>>(mMarkers.entrySet());
    }

    List<CircleOptions> circles() {
        return new ArrayList<CircleOptions>(mCircles.values());
    }

    void panBy(float dx, float dy) {
        double ws = Projection.worldSize(mCamera.zoom, density());
        setCamera(new CameraPosition(Projection.toLatLng(Projection.x(mCamera.target.longitude, ws) + dx,
                Projection.y(mCamera.target.latitude, ws) + dy, ws), mCamera.zoom, mCamera.tilt, mCamera.bearing));
    }

    void zoomBy(float delta) {
        setCamera(new CameraPosition(mCamera.target, clampZoom(mCamera.zoom + delta), mCamera.tilt, mCamera.bearing));
    }

    void onGestureEnd() {
        postCameraChange();
    }

    void onTap(float x, float y) {
        Projection projection = getProjection();
        Marker hit = null;
        for (Map.Entry<Marker, MarkerOptions> e : markers()) {
            if (mView.hits(e.getValue(), projection, x, y)) {
                hit = e.getKey(); // the last one drawn is on top
            }
        }
        if (hit != null) {
            if (mMarkerClickListener != null && mMarkerClickListener.onMarkerClick(hit)) {
                return;
            }
            hit.showInfoWindow();
            animateCamera(CameraUpdateFactory.newLatLng(hit.getPosition()));
            return;
        }
        for (Map.Entry<Marker, MarkerOptions> e : markers()) {
            if (e.getKey().isInfoWindowShown()) {
                e.getKey().hideInfoWindow();
            }
        }
        if (mMapClickListener != null) {
            mMapClickListener.onMapClick(projection.fromScreenLocation(new Point((int) x, (int) y)));
        }
    }
}
