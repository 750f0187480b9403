/*
 * Receives marker clicks that clusterkraf passes on and always returns false, reporting the click
 * as not consumed here; the Context is kept only through a weak reference.
 */
package com.stfalcon.zalraria.utils;

import android.content.Context;

import com.google.android.gms.maps.model.Marker;
import com.twotoasters.clusterkraf.ClusterPoint;
import com.twotoasters.clusterkraf.OnMarkerClickDownstreamListener;

import java.lang.ref.WeakReference;

public class MapOnMarkerClickDownstreamListener implements
        OnMarkerClickDownstreamListener {
    private final WeakReference<Context> contextRef;

    public MapOnMarkerClickDownstreamListener(Context context) {
        contextRef = new WeakReference<>(context);
    }

    @Override
    public boolean onMarkerClick(Marker marker, ClusterPoint clusterPoint) {
        Context context = contextRef.get();

        return false;
    }

}
