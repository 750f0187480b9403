/*
 * Shared steps for the list, search and map tests. freshProcess puts the list screens', app's and
 * search's static fields back to empty or null, reaching private statics through the reflective
 * get and set. catalogs and at prepare what screens read when they start. The rest are gestures
 * and lookups, and those that act end with AppHost.settle. Row helpers build views with the
 * adapter's getView instead of reading laid-out children, so they also reach rows that are off
 * screen.
 */
package com.stfalcon.zalraria;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.stfalcon.zalraria.utils.MapPointsProvider;
import com.stfalcon.zalraria.utils.MyLocationListener;
import com.zalraria.R;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Steps the list, search and map tests share: a new process's static state, gestures, rows, a location fix. */
final class ListSteps {

    /** The static state of the lists, pickers, search and map as a new process has it (stored settings stay). */
    static void freshProcess() {
        // New maps are assigned rather than cleared, so a map a screen still holds from an earlier
        // test is left untouched.
        ListSOSActivity.filter_params = new HashMap<String, Object>();
        ListRepairActivity.filter_params = new HashMap<String, Object>();
        ListGeneralActivity.filter_params = new HashMap<String, Object>();
        ListSOSActivity.IS_FILTER_ON = ListRepairActivity.IS_FILTER_ON = ListGeneralActivity.IS_FILTER_ON = false;
        // FILTER_HASH_MAP is read by reflection and cleared in place, since this field is not
        // reassigned.
        for (Class<?> c : new Class<?>[]{ListSOSActivity.class, ListRepairActivity.class, ListGeneralActivity.class}) {
            ((Map<?, ?>) get(c, "FILTER_HASH_MAP")).clear();
        }
        ZalraRiaApp.BRANDS = null;
        ZalraRiaApp.categoriesMap.clear();
        ZalraRiaApp.checked_car_map = ZalraRiaApp.checked_categories_map = null;
        ZalraRiaApp.checked_categories = null;
        // Empties the stored search text and query so the search screen starts with no earlier
        // query.
        ListSearchActivity.search_string = "";
        ListSearchActivity.query_string.clear();
        set(MyLocationListener.class, "self", null);
        set(MapPointsProvider.class, "instance", null);
    }

    /** Loads the catalogues as the launcher does (brands and categories for the filters). */
    static void catalogs() {
        AppHost.launch(MainActivity.class);
        // Launching the launcher records the screen it starts. Clearing the recorded starts stops
        // opened() and getNextStartedActivity in later steps from seeing it.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
    }

    /** The device's location fix, from GPS. */
    static void at(double lat, double lng) {
        // The permission is granted first, before any location is read.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // GPS is enabled and its last known location set, so a read of that provider returns this
        // fix.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        // The fix carries only a latitude and a longitude.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        set(MyLocationListener.class, "self", null);
    }

    static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    static HashMap<String, Object> map(String... kv) {
        HashMap<String, Object> m = new HashMap<String, Object>();
        // Takes key, value pairs in order, so map("a", "1", "b", "2") gives {a=1, b=2}. A repeated
        // key keeps its last value, and an odd count throws ArrayIndexOutOfBoundsException at kv[i
        // + 1].
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    static ActionMenuItem item(Activity a, int id) {
        // A menu item with only its id set, for calling a screen's menu handler directly.
        return new ActionMenuItem(a, 0, id, 0, 0, "");
    }

    /** The screen the app asked for last, which must be of the type. */
    static Intent opened(Class<?> type) {
        // Each call takes one recorded start. If nothing was started, the intent is null and
        // getComponent throws.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    static void click(View root, int id) {
        root.findViewById(id).performClick();
        AppHost.settle();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The list of the pager's page. */
    static ListView list(FragmentActivity a, int page) {
        // Takes the fragment at the page index from the manager's list, which assumes the pages
        // were added in order.
        return ((ListFragment) a.getSupportFragmentManager().getFragments().get(page)).getListView();
    }

    static View row(ListView list, int position) {
        // A null convertView makes the adapter inflate a new view that is not attached to the
        // list. Clicks on it reach only the listeners of its own views.
        return list.getAdapter().getView(position, null, list);
    }

    /** The rows as drawn (their title text), without the footer. */
    static List<String> titles(ListView list) {
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null item is taken as the footer and left out rather than read.
            if (list.getAdapter().getItem(i) != null) out.add(text(row(list, i), R.id.tv_topic_title));
        }
        return out;
    }

    /** A slow one-finger drag (no fling), then the app settles. */
    static void drag(View v, float fromY, float toY) {
        // All events share the down time t0 and get event times after it.
        long t0 = SystemClock.uptimeMillis();
        long t = t0;
        float x = v.getWidth() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t0, t, MotionEvent.ACTION_DOWN, x, fromY, 0));
        for (int i = 1; i <= 10; i++) {
            t += 50;
            // Ten moves, 50 ms apart, split the distance evenly: from 5 to 505 the steps are 50 px
            // each.
            v.dispatchTouchEvent(MotionEvent.obtain(t0, t, MotionEvent.ACTION_MOVE, x, fromY + (toY - fromY) * i / 10, 0));
        }
        // A last move at the end point 300 ms later leaves no speed before the up, so the lift is
        // not a fling.
        t += 300;
        v.dispatchTouchEvent(MotionEvent.obtain(t0, t, MotionEvent.ACTION_MOVE, x, toY, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t0, t, MotionEvent.ACTION_UP, x, toY, 0));
        AppHost.settle();
    }

    /** Pulls the list down from its top. */
    static void pull(ListView list) {
        // From 5 px below the top to 5 px above the bottom covers almost the whole height.
        drag(list, 5, list.getHeight() - 5);
    }

    /** Scrolls to the last row and lets the list come to rest there. */
    static void scrollToEnd(ListView list) {
        // setSelection jumps to the last row. The upward drag that follows then goes through real
        // touch handling at the end of the list.
        list.setSelection(list.getCount() - 1);
        AppHost.settle();
        drag(list, list.getHeight() - 10, 10);
    }

    static void tap(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down and up at the same point, 50 ms apart.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        AppHost.settle();
    }

    /**
     * Runs the brand or category picker the caller started for a result: clears every tick, ticks the rows with
     * these labels, confirms, and hands the result back to the caller.
     */
    static void pick(Activity caller, String... labels) {
        // Takes the start-for-result the caller recorded. If there is none, started is null and
        // started.intent throws.
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        FilterCarActivity picker = AppHost.launch(FilterCarActivity.class, started.intent);
        picker.findViewById(R.id.btn_all).performClick();
        ListView rows = (ListView) picker.findViewById(R.id.listCars);
        for (String label : labels) {
            for (int i = 0; i < rows.getCount(); i++) {
                // A row is matched by its item, which must equal the label.
                if (label.equals(rows.getItemAtPosition(i))) {
                    // setSelection brings the row into view first, because only visible rows have
                    // child views.
                    rows.setSelection(i);
                    AppHost.settle();
                    // The child index is the position minus the first visible position. A label
                    // listed twice is clicked twice.
                    rows.getChildAt(i - rows.getFirstVisiblePosition()).performClick();
                }
            }
        }
        picker.findViewById(R.id.btn_select).performClick();
        // The picker's result code and intent are delivered to the caller as the result of the
        // intent it started.
        shadowOf(caller).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        AppHost.settle();
    }

    static Object get(Class<?> type, String name) {
        try {
            // getDeclaredField finds only fields declared on that class, not inherited ones.
            // get(null) requires a static field.
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            // Checked reflection errors, such as a missing field name, become unchecked, so the
            // helpers need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    static void set(Class<?> type, String name, Object value) {
        try {
            // Same lookup as get(), and set(null, value) again requires a static field.
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
