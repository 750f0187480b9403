/*
 * Tests the screen where a company's place and radius are picked on a map. Places shadows
 * Geocoder: it reports itself present and knows one place, found by a name containing "obolon" or
 * by nearby coordinates. up starts the server and sets the device position to ME through
 * ListSteps. open passes latitude, longitude and distance extras, with -1 for both coordinates
 * when there is no place. Helpers read the private fields mMarker, mCircle, popup and mEtSearch by
 * reflection, select menu items through a built ActionMenuItem, and tap the map at a projected
 * screen point.
 */
package com.stfalcon.zalraria;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.graphics.Point;
import android.location.*;
import android.view.inputmethod.EditorInfo;
import android.widget.*;
import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.google.android.gms.maps.*;
import com.google.android.gms.maps.model.*;
import com.zalraria.R;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import java.lang.reflect.Field;
import java.util.*;

/** The company place picker on the maps stand-in; the device stands at ME, AutoFix is at its seed place. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SettingLocationActivityTest.Places.class)
public class SettingLocationActivityTest {
    /**
     * Places are given as latitude and longitude pairs. near allows 1e-3 degrees, so ME and
     * AUTOFIX, 0.0011 apart in latitude, still tell apart.
     */
    static final double[] ME = {50.4490, 30.5220}, AUTOFIX = {50.4501, 30.5234}, NEARBY = {50.4530, 30.5260},
            OBOLON = {50.5010, 30.4980};

    /** The device's geocoding service: it knows one place, Obolon in Kyiv, by name and nearby. */
    @Implements(Geocoder.class)
    public static class Places {
        /**
         * Reporting true lets code that checks Geocoder.isPresent go on to the two lookups below.
         */
        @Implementation protected static boolean isPresent() { return true; }

        @Implementation protected List<Address> getFromLocationName(String name, int max) {
            // The match ignores case, so "Obolon" finds the place and "Atlantis" gets an empty
            // list.
            return name.toLowerCase().contains("obolon") ? obolon() : new ArrayList<Address>();
        }

        @Implementation protected List<Address> getFromLocation(double lat, double lng, int max) {
            // Uses the sum of the absolute degree differences, under 0.01. For example NEARBY is
            // 0.048 + 0.028 = 0.076 away and gets no address.
            return Math.abs(lat - OBOLON[0]) + Math.abs(lng - OBOLON[1]) < 0.01 ? obolon() : new ArrayList<Address>();
        }

        static List<Address> obolon() {
            Address a = new Address(java.util.Locale.ENGLISH);
            a.setLatitude(OBOLON[0]);
            a.setLongitude(OBOLON[1]);
            a.setCountryCode("UA");
            // This single address line is what the done test expects back as "loc".
            a.setAddressLine(0, "Obolonskyi Ave 1, Kyiv");
            List<Address> out = new ArrayList<Address>();
            out.add(a);
            return out;
        }
    }

    @Before public void up() { AppHost.startServer(); ListSteps.at(ME[0], ME[1]); }
    @After public void down() { AppHost.stopServer(); }

    static SettingLocationActivity open(double[] place, int distance) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingLocationActivity.class);
        intent.putExtra("latitude", place == null ? -1 : place[0]).putExtra("longitude", place == null ? -1 : place[1]);
        return AppHost.launch(SettingLocationActivity.class, intent.putExtra("distance", distance));
    }

    static GoogleMap map(SettingLocationActivity a) {
        return ((SupportMapFragment) a.getSupportFragmentManager().findFragmentByTag("MAP")).getMap();
    }

    static Object field(Object o, String name) throws Exception {
        // getDeclaredField only looks at the runtime class itself, so each named field must be
        // declared directly on SettingLocationActivity.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static LatLng marker(SettingLocationActivity a) throws Exception { return ((Marker) field(a, "mMarker")).getPosition(); }

    static Circle circle(SettingLocationActivity a) throws Exception { return (Circle) field(a, "mCircle"); }

    static void near(double[] place, LatLng at) {
        assertEquals(place[0], at.latitude, 1e-3);
        assertEquals(place[1], at.longitude, 1e-3);
    }

    static void menu(SettingLocationActivity a, int id) {
        // The handler is called directly with a built item carrying only the menu id, then the
        // test settles.
        a.onOptionsItemSelected(new ActionMenuItem(a, 0, id, 0, 0, ""));
        AppHost.settle();
    }

    static TextView distance(SettingLocationActivity a) {
        // The view is searched from the decor view, so it is found even outside the content area.
        return (TextView) a.getWindow().getDecorView().findViewById(R.id.tv_distance);
    }

    static void search(SettingLocationActivity a, String text) throws Exception {
        menu(a, R.id.btn_search);
        assertTrue(((PopupWindow) field(a, "popup")).isShowing());
        EditText field = (EditText) field(a, "mEtSearch");
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppHost.settle();
    }

    @Test public void showsThePlaceAndTheRadius() throws Exception {
        SettingLocationActivity a = open(AUTOFIX, 30);
        near(AUTOFIX, marker(a));
        near(AUTOFIX, map(a).getCameraPosition().target);
        near(AUTOFIX, circle(a).getCenter());
        // The radius extra is in kilometres and the circle is in metres: 30 gives 30000.
        assertEquals(30000, circle(a).getRadius(), 0);
        assertEquals("30", distance(a).getText().toString());
    }

    @Test public void withoutAPlaceItShowsMyPositionAndDoneHandsBackNothing() throws Exception {
        SettingLocationActivity a = open(null, 0);
        near(ME, map(a).getCameraPosition().target);
        // Without a place there is no marker, and the camera centres on the device position.
        assertNull(field(a, "mMarker"));
        menu(a, R.id.btn_done);
        assertTrue(a.isFinishing());
        // Result code 0 is RESULT_CANCELED, so done hands back nothing when no place was set.
        assertEquals(0, shadowOf(a).getResultCode());
    }

    @Test public void aTapMovesThePlace() throws Exception {
        SettingLocationActivity a = open(AUTOFIX, 5);
        // The projection turns NEARBY into the pixel point the tap must hit.
        Point p = map(a).getProjection().toScreenLocation(new LatLng(NEARBY[0], NEARBY[1]));
        ListSteps.tap(a.getSupportFragmentManager().findFragmentByTag("MAP").getView(), p.x, p.y);
        near(NEARBY, marker(a));
        near(NEARBY, circle(a).getCenter());
    }

    @Test public void searchingAnAddressMovesThePlaceThere() throws Exception {
        SettingLocationActivity a = open(AUTOFIX, 5);
        search(a, "Atlantis");
        // An unknown name shows the not-found toast and leaves the marker where it was.
        assertEquals(a.getString(R.string.location_not_faund), ShadowToast.getTextOfLatestToast());
        near(AUTOFIX, marker(a));
        search(a, "Obolon");
        near(OBOLON, marker(a));
    }

    @Test public void theRadiusIsChosenInItsDialog() throws Exception {
        SettingLocationActivity a = open(AUTOFIX, 5);
        distance(a).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((NumberPicker) ((FrameLayout) d.findViewById(R.id.fl_distance)).getChildAt(0)).setValue(12);
        d.findViewById(R.id.ok).performClick();
        assertFalse(d.isShowing());
        assertEquals("12", distance(a).getText().toString());
        assertEquals(12000, circle(a).getRadius(), 0);
    }

    @Test public void doneHandsBackThePlaceWithItsAddress() {
        SettingLocationActivity a = open(OBOLON, 7);
        menu(a, R.id.btn_done);
        assertTrue(a.isFinishing());
        // Result code 1 is RESULT_FIRST_USER. The address comes from reverse geocoding OBOLON
        // itself, which is at distance 0 from the stub's place.
        assertEquals(1, shadowOf(a).getResultCode());
        Intent result = shadowOf(a).getResultIntent();
        assertEquals("Obolonskyi Ave 1, Kyiv", result.getStringExtra("loc"));
        assertEquals(OBOLON[0], Double.parseDouble(result.getStringExtra("lat")), 1e-6);
        assertEquals(OBOLON[1], Double.parseDouble(result.getStringExtra("lng")), 1e-6);
        // Coordinates and distance are all handed back as strings.
        assertEquals("7", result.getStringExtra("distance"));
    }

    @Test public void homeClosesWithoutAResult() {
        SettingLocationActivity a = open(AUTOFIX, 5);
        menu(a, android.R.id.home);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        // Home leaves no result intent at all, while done without a place still finishes with code
        // 0.
        assertNull(shadowOf(a).getResultIntent());
    }
}
