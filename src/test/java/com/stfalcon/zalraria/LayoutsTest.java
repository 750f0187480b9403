/*
 * Checks that every app layout inflates inside a real activity that carries the app theme. The
 * layout ids are found by reflecting over the fields of R.layout, and ActionBarSherlock's abs__
 * layouts are skipped. Each inflate failure is collected rather than thrown at once, so a single
 * run names every broken layout. The test also checks that at least 81 layouts were inflated.
 */
package com.stfalcon.zalraria;

import static org.junit.Assert.*;

import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.zalraria.R;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {
    @Before public void up() { AppHost.startServer(); }
    @After public void down() { AppHost.stopServer(); }

    /** Every layout of the app (ActionBarSherlock's own abs__ ones aside) inflates in a screen of the app's theme. */
    @Test public void everyLayoutInflates() throws IllegalAccessException {
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class);
        // The theme is set on the bare activity before setup() runs onCreate, so theme attributes
        // that the layouts refer to resolve during inflation.
        host.get().setTheme(R.style.AppTheme);
        FragmentActivity screen = host.setup().get();
        LayoutInflater inflater = screen.getLayoutInflater();
        List<String> failed = new ArrayList<String>();
        int count = 0;
        for (Field f : R.layout.class.getFields()) {
            if (f.getName().startsWith("abs__")) continue;
            try {
                // A throwaway FrameLayout parent gives the root's layout params something to
                // resolve against, and attachToRoot false keeps the view out of it.
                assertNotNull(inflater.inflate(f.getInt(null), new FrameLayout(screen), false));
                count++;
            } catch (RuntimeException e) {
                // Only RuntimeException is caught, so the loop goes on and the final assert lists
                // every name with its error.
                failed.add(f.getName() + ": " + e);
            }
        }
        assertTrue(failed.toString(), failed.isEmpty());
        // The count rules out a pass where reflection found no layouts at all and the failure list
        // was trivially empty.
        assertTrue(count > 80);
    }
}
