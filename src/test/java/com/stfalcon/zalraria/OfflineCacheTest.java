/*
 * Tests behaviour without a network or location: the general list served from cached data with no
 * connection and no server, how MyLocationListener chooses the last fix and registers for updates,
 * the prompt when both providers are off, and the address text offline. Each test keeps the
 * application context and the shadow LocationManager, and configures the providers before asking
 * MyLocationListener for its instance.
 */
package com.stfalcon.zalraria;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;

import android.app.AlertDialog;
import android.content.*;
import android.location.*;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;

import com.stfalcon.zalraria.entity.*;
import com.stfalcon.zalraria.utils.MyLocationListener;
import com.zalraria.R;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class OfflineCacheTest {
    Context app;
    ShadowLocationManager location;

    @Before public void up() {
        AppHost.startServer();
        app = RuntimeEnvironment.getApplication();
        location = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
    }
    @After public void down() { AppHost.stopServer(); }

    static void offline() {
        // Setting the active network info to null leaves the app with no connection.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    static Location fix(String provider, double lat, double lng) {
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(lng);
        return l;
    }

    static List<String> generalTitles(ListGeneralActivity list) {
        List<String> titles = new ArrayList<String>();
        for (Fragment f : list.getSupportFragmentManager().getFragments())
            if (f instanceof AllGeneralFragment)
                for (ItemList item : ((AllGeneralFragment) f).messages) titles.add(((ItemMessage) item).getTitle());
        return titles;
    }

    @Test public void theGeneralListIsServedFromTheCacheOffline() {
        Fixtures.user("fay");
        Fixtures.thread("general", "Pothole on Main St");
        // The first launch, while online, must show the title; after the connection drops and the
        // server stops, the second launch can only get it from stored data.
        assertTrue(generalTitles(AppHost.launch(ListGeneralActivity.class)).contains("Pothole on Main St"));
        offline();
        AppHost.stopServer();
        assertTrue(generalTitles(AppHost.launch(ListGeneralActivity.class)).contains("Pothole on Main St"));
    }

    @Test public void theLastFixIsReadFromGpsOverNetworkAndUpdatesAreAsked() {
        location.setProviderEnabled(GPS_PROVIDER, true);
        location.setProviderEnabled(NETWORK_PROVIDER, true);
        // Both providers hold a fix with different values, so reading 50.45/30.52 shows that the
        // GPS fix wins over network.
        location.setLastKnownLocation(NETWORK_PROVIDER, fix(NETWORK_PROVIDER, 50.40, 30.50));
        location.setLastKnownLocation(GPS_PROVIDER, fix(GPS_PROVIDER, 50.45, 30.52));
        MyLocationListener gps = MyLocationListener.getInstance();
        assertTrue(gps.canGetLocation());
        assertEquals(50.45, gps.getLatitude(), 1e-9);
        assertEquals(30.52, gps.getLongitude(), 1e-9);
        // The listener must be registered with both providers, and no dialog may appear while
        // providers are on.
        assertTrue(location.getLocationUpdateListeners(GPS_PROVIDER).contains(gps));
        assertTrue(location.getLocationUpdateListeners(NETWORK_PROVIDER).contains(gps));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test public void withBothProvidersOffTheUserIsAskedOnceToOpenTheSettings() {
        location.setProviderEnabled(GPS_PROVIDER, false);
        location.setProviderEnabled(NETWORK_PROVIDER, false);
        ListGeneralActivity list = AppHost.launch(ListGeneralActivity.class);
        MyLocationListener gps = MyLocationListener.getInstance();
        assertFalse(gps.canGetLocation());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The positive button must open the system location-source settings.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(list).getNextStartedActivity().getAction());
        ShadowAlertDialog.reset();
        // A second getInstance after the reset must not show the dialog again, so the prompt
        // appears only once.
        MyLocationListener.getInstance();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test public void offlineAnAddressIsTheCoordinatesOrTheSearchNotice() {
        location.setProviderEnabled(GPS_PROVIDER, true);
        MyLocationListener gps = MyLocationListener.getInstance();
        offline();
        // Offline, an address is the coordinates with four decimals, so 50.45 becomes "50.4500".
        // The point 0.0, 0.0 gives the satellites_are_found text instead.
        assertEquals("Lat: 50.4500  :  Lon: 30.5200", gps.getAddress(50.45, 30.52));
        assertEquals(app.getString(R.string.satellites_are_found), gps.getAddress(0.0, 0.0));
    }
}
