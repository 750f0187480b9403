/*
 * Picks the map icon for each clusterkraf point: a single point gets a fixed pin chosen by its
 * MarkerData type, and a cluster gets a group background with its member count drawn on it. The
 * constructor prepares three text paints that differ only in size. For a cluster, choose passes
 * the size to getClusterBitmap, which picks one of the paints by digit count and paints the number
 * onto a freshly decoded copy of the drawable. Only a weak reference to the Context is kept, so
 * once it is collected choose leaves the options unchanged.
 */
package com.stfalcon.zalraria.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.zalraria.R;
import com.stfalcon.zalraria.entity.MarkerData;
import com.twotoasters.clusterkraf.ClusterPoint;
import com.twotoasters.clusterkraf.MarkerOptionsChooser;

import java.lang.ref.WeakReference;

public class MapMarkerOptionsChooser extends MarkerOptionsChooser {

    /**
     * Held weakly so the chooser does not keep the Context alive; choose reads it again on every
     * call.
     */
    private final WeakReference<Context> contextRef;
    private final Paint clusterPaintMedium;
    private final Paint clusterPaintSmall;
    private final Paint clusterPaintLarge;

    public MapMarkerOptionsChooser(Context context) {
        contextRef = new WeakReference<>(context);

        Resources res = context.getResources();

        clusterPaintMedium = new Paint();
        clusterPaintMedium.setColor(Color.BLACK);
        clusterPaintMedium.setAlpha(255);
        clusterPaintMedium.setTextAlign(Paint.Align.CENTER);
        clusterPaintMedium.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
        clusterPaintMedium.setTextSize(res.getDimension(R.dimen.cluster_text_size_medium));

        // Copies of the medium paint, so small and large share its color, alignment and typeface
        // and differ only in text size.
        clusterPaintSmall = new Paint(clusterPaintMedium);
        clusterPaintSmall.setTextSize(res
                .getDimension(R.dimen.cluster_text_size_small));

        clusterPaintLarge = new Paint(clusterPaintMedium);
        clusterPaintLarge.setTextSize(res
                .getDimension(R.dimen.cluster_text_size_large));

    }

    /*
     * This method sets logic to choice color of cluster
     */
    @Override
    public void choose(MarkerOptions markerOptions, ClusterPoint clusterPoint) {

        Context context = contextRef.get();
        if (context != null) {
            Resources res = context.getResources();
            // A point holding one marker is drawn as a pin; two or more are drawn as a cluster.
            boolean isCluster = clusterPoint.size() > 1;
            BitmapDescriptor descriptor;
            if (isCluster) {
                int countSoS = 0;
                int countCompany = 0;

                int clusterSize = clusterPoint.size();
                //count type of pins
                for (int i = 0; i < clusterSize; i++) {
                    // Types other than 0 and 1 count toward neither total; a cluster made only of
                    // type 2 markers leaves both counts at zero and falls through to the mixed
                    // icon.
                    if (((MarkerData) clusterPoint.getPointAtOffset(i).getTag()).getType() == 0)
                        countSoS++;
                    if (((MarkerData) clusterPoint.getPointAtOffset(i).getTag()).getType() == 1)
                        countCompany++;
                }

                // E.g. 5 type-0 markers and 0 type-1 give the SOS group icon with white text,
                // while 3 and 2 give the mixed icon with black text.
                if (countSoS > 0 && countCompany == 0) {
                    //if there is only pins SOS
                    descriptor = BitmapDescriptorFactory
                            .fromBitmap(getClusterBitmap(res, R.drawable.ic_map_group, clusterSize, Color.WHITE));
                } else if (countCompany > 0 && countSoS == 0) {
                    //if there is only pins company
                    descriptor = BitmapDescriptorFactory
                            .fromBitmap(getClusterBitmap(res, R.drawable.ic_map_group_companies, clusterSize, Color.BLACK));
                } else {
                    //if there is pins SoS & pins company
                    descriptor = BitmapDescriptorFactory
                            .fromBitmap(getClusterBitmap(res, R.drawable.ic_map_group_of_groups, clusterSize, Color.BLACK));
                }
            } else {
                // If there is only one pin present - set custom icon for him
                MarkerData data = ((MarkerData) clusterPoint.getPointAtOffset(0).getTag());
                // Only type 0 gets the SOS pin; every other type shows the company pin.
                if (data.getType() == 0)
                    descriptor = BitmapDescriptorFactory
                            .fromResource(R.drawable.ic_map_sos_pin);
                else
                    descriptor = BitmapDescriptorFactory
                            .fromResource(R.drawable.ic_map_company_pin);

            }
            markerOptions.icon(descriptor);
            // Anchors the icon's bottom center on the position, so the pin tip marks the point.
            markerOptions.anchor(0.5f, 1f);
        }

    }

    /*
     * Gets the cluster icon
     */
    @SuppressLint("NewApi")
    private Bitmap getClusterBitmap(Resources res, int id, int clusterSize, int color) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // Canvas can draw only into a mutable bitmap; from Honeycomb on the decoder is asked for
        // one directly, and otherwise the decoded image is copied into a mutable ARGB_8888 bitmap.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            options.inMutable = true;
        }
        Bitmap resPic = BitmapFactory.decodeResource(res, id, options);
        if (!resPic.isMutable()) {
            resPic = resPic.copy(Bitmap.Config.ARGB_8888, true);
        }

        Canvas curCanvas = new Canvas(resPic);
        float textPosition;
        Paint curPaint;
        // Fewer digits get larger text and a lower baseline: 42 uses the large paint at 64% of the
        // height, 250 the medium paint at 60%, and 1500 the small paint at 56%.
        if (clusterSize < 100) {
            curPaint = clusterPaintLarge;
            textPosition = resPic.getHeight() * 0.64f;
        } else {
            if (clusterSize < 1000) {
                curPaint = clusterPaintMedium;
                textPosition = resPic.getHeight() * 0.6f;
            } else {
                curPaint = clusterPaintSmall;
                textPosition = resPic.getHeight() * 0.56f;
            }
        }

        // The paints are shared across calls, so the color is set each time before drawing; with
        // center alignment, an x of half the width centers the number horizontally.
        curPaint.setColor(color);
        curCanvas.drawText(String.valueOf(clusterSize), resPic.getWidth() * 0.5f,
                textPosition, curPaint);
        return resPic;
    }

}
