/*
 * Stands in for Google's tiled map view with a flat drawing. A marker's info window becomes a
 * white box holding only its title, and only pan and pinch gestures are read.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Map;

/**
 * Stand-in for Google Play services maps: the view of the stand-in GoogleMap. Draws a plain
 * background with a tile grid, the circles, the markers (their icons, or dots) and the titles of
 * markers whose info window is shown; turns touches into pan, pinch zoom and taps.
 */
final class MapCanvasView extends View {
    GoogleMap mMap;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ScaleGestureDetector mScaleDetector;
    private final int mTouchSlop;
    private final float mDensity;
    private float mDownX, mDownY, mLastX, mLastY;
    private boolean mMoved, mMultiTouch, mChanged, mResetLast;

    MapCanvasView(Context context) {
        super(context);
        setBackgroundColor(0xffe8e4d8);
        mDensity = getResources().getDisplayMetrics().density;
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (mMap.getUiSettings().isZoomGesturesEnabled()) {
                    mMap.zoomBy((float) (Math.log(detector.getScaleFactor()) / Math.log(2)));
                    mChanged = true;
                }
                return true;
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mMap == null) {
            return;
        }
        int w = getWidth();
        int h = getHeight();
        CameraPosition camera = mMap.getCameraPosition();
        Projection projection = mMap.getProjection();
        double ws = Projection.worldSize(camera.zoom, mDensity);

        double tile = ws / Math.pow(2, Math.floor(camera.zoom));
        float x0 = (float) (w / 2.0 - Projection.x(camera.target.longitude, ws) % tile);
        float y0 = (float) (h / 2.0 - Projection.y(camera.target.latitude, ws) % tile);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(1);
        mPaint.setColor(0xffd6d0c0);
        for (float x = x0 - (float) tile; x < w; x += tile) {
            canvas.drawLine(x, 0, x, h, mPaint);
        }
        for (float y = y0 - (float) tile; y < h; y += tile) {
            canvas.drawLine(0, y, w, y, mPaint);
        }

        for (CircleOptions c : mMap.circles()) {
            Point center = projection.toScreenLocation(c.getCenter());
            double metresPerPx = Math.cos(Math.toRadians(c.getCenter().latitude)) * 2 * Math.PI * 6378137 / ws;
            float r = (float) (c.getRadius() / metresPerPx);
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(c.getFillColor());
            canvas.drawCircle(center.x, center.y, r, mPaint);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(c.getStrokeWidth());
            mPaint.setColor(c.getStrokeColor());
            canvas.drawCircle(center.x, center.y, r, mPaint);
        }

        mPaint.setTextSize(14 * mDensity);
        for (Map.Entry<Marker, MarkerOptions> e : mMap.markers()) {
            MarkerOptions o = e.getValue();
            float[] box = bounds(o, projection);
            Bitmap icon = o.getIcon() != null ? o.getIcon().getBitmap(getResources()) : null;
            if (icon != null) {
                canvas.drawBitmap(icon, box[0], box[1], null);
            } else {
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setColor(0xffcc1f1e);
                canvas.drawCircle((box[0] + box[2]) / 2, (box[1] + box[3]) / 2, 6 * mDensity, mPaint);
            }
            if (e.getKey().isInfoWindowShown()) {
                String title = o.getTitle();
                float tw = mPaint.measureText(title);
                float cx = (box[0] + box[2]) / 2;
                float pad = 6 * mDensity;
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setColor(0xffffffff);
                // Only the title is drawn, painted onto the map itself. Google Maps shows the
                // snippet under the title in a separate info window.
                canvas.drawRect(cx - tw / 2 - pad, box[1] - 14 * mDensity - 2 * pad, cx + tw / 2 + pad, box[1], mPaint);
                mPaint.setColor(0xff000000);
                canvas.drawText(title, cx - tw / 2, box[1] - pad - 2 * mDensity, mPaint);
            }
        }
    }

    /** left, top, right, bottom of the marker's image (a 24 dp square for a dot). */
    private float[] bounds(MarkerOptions o, Projection projection) {
        Point p = projection.toScreenLocation(o.getPosition());
        Bitmap icon = o.getIcon() != null ? o.getIcon().getBitmap(getResources()) : null;
        float bw = icon != null ? icon.getWidth() : 24 * mDensity;
        float bh = icon != null ? icon.getHeight() : 24 * mDensity;
        float left = p.x - o.getAnchorU() * bw;
        float top = p.y - o.getAnchorV() * bh;
        return new float[] {left, top, left + bw, top + bh};
    }

    boolean hits(MarkerOptions o, Projection projection, float x, float y) {
        float[] box = bounds(o, projection);
        return x >= box[0] && x <= box[2] && y >= box[1] && y <= box[3];
    }

    /**
     * Handles only one-finger pan, pinch zoom and single taps. Google Maps also zooms on double
     * tap and two-finger tap, and rotates and tilts with two fingers.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mMap == null) {
            return false;
        }
        mScaleDetector.onTouchEvent(ev);
        float x = ev.getX();
        float y = ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = x;
                mDownY = mLastY = y;
                mMoved = mMultiTouch = mChanged = mResetLast = false;
                mMap.stopAnimation();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                mMultiTouch = true;
                mResetLast = true;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mMoved && Math.hypot(x - mDownX, y - mDownY) > mTouchSlop) {
                    mMoved = true;
                }
                if (mMoved && !mResetLast && ev.getPointerCount() == 1 && !mScaleDetector.isInProgress()
                        && mMap.getUiSettings().isScrollGesturesEnabled()) {
                    mMap.panBy(mLastX - x, mLastY - y);
                    mChanged = true;
                }
                mResetLast = false;
                mLastX = x;
                mLastY = y;
                break;
            case MotionEvent.ACTION_UP:
                if (!mMoved && !mMultiTouch) {
                    mMap.onTap(x, y);
                } else if (mChanged) {
                    mMap.onGestureEnd();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (mChanged) {
                    mMap.onGestureEnd();
                }
                break;
            default:
                break;
        }
        return true;
    }
}
