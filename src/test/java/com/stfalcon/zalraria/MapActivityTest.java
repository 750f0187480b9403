/*
 * Opens an SOS thread that carries coordinates and taps the map link in the topic's first row. It
 * then checks that the map screen's camera is centred on the thread's point to within 1e-6 and set
 * to zoom 15.
 */
package com.stfalcon.zalraria;

import static org.junit.Assert.*;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.zalraria.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {
    @Before public void up() { AppHost.startServer(); }
    @After public void down() { AppHost.stopServer(); }

    @Test public void showsTheSosPlaceFromTheThread() {
        Fixtures.user("alice");
        int id = Fixtures.thread("sos", "Out of fuel", "latitude", "50.45", "longitude", "30.52");
        TopicActivity topic = TopicActivityTest.open(id).get();
        TopicActivityTest.row(topic, 0).findViewById(R.id.link_map).performClick();
        CameraPosition camera = camera((MapActivity) AppHost.next());
        assertEquals(50.45, camera.target.latitude, 1e-6);
        assertEquals(30.52, camera.target.longitude, 1e-6);
        assertEquals(15f, camera.zoom, 0f);
    }

    static CameraPosition camera(MapActivity map) {
        // The map fragment is found by its MAP tag, and the camera position is read from its map.
        return ((SupportMapFragment) map.getSupportFragmentManager().findFragmentByTag("MAP")).getMap().getCameraPosition();
    }
}
