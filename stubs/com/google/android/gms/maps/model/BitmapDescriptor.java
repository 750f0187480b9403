package com.google.android.gms.maps.model;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Stand-in for Google Play services maps (BitmapDescriptor): a marker image, from a drawable
 * resource (decoded on first draw) or from a Bitmap.
 */
public final class BitmapDescriptor {
    private final int mResId;
    private Bitmap mBitmap;

    BitmapDescriptor(int resId, Bitmap bitmap) {
        mResId = resId;
        mBitmap = bitmap;
    }

    /** For the stand-in renderer: the image, or null when it cannot be decoded. */
    public Bitmap getBitmap(Resources res) {
        if (mBitmap == null && mResId != 0) {
            try {
                mBitmap = BitmapFactory.decodeResource(res, mResId);
            } catch (RuntimeException e) {
                mBitmap = null;
            }
        }
        return mBitmap;
    }
}
