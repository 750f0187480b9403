/*
 * Tests the settings list of the user's cars. up starts the server, empties MyCarMap, and creates
 * a fixture user. row builds list row i with no recycled view, so its contents reflect the
 * adapter's current data. Tests check the row label, the add and edit forms, removal through a
 * row's button, and two removals in quick succession.
 */
package com.stfalcon.zalraria;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;
import android.widget.*;

import com.zalraria.R;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingCarActivityTest {
    @Before public void up() {
        AppHost.startServer();
        // MyCarMap is a static list the screens read, so it is emptied before each test to drop
        // cars left by earlier tests.
        ZalraRiaApp.MyCarMap.clear();
        Fixtures.user("carol");
    }
    @After public void down() { AppHost.stopServer(); }

    static View row(ListView list, int i) {
        return list.getAdapter().getView(i, null, list);
    }

    @Test public void listsMyCarsAndOpensTheAddAndEditForms() {
        Fixtures.car(3, 301, 3002, "");
        SettingCarActivity a = AppHost.launch(SettingCarActivity.class);
        ListView list = (ListView) a.findViewById(R.id.lv_setting_cars);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Ford Focus Mk3", ((TextView) row(list, 0).findViewById(R.id.tv_label_car)).getText().toString());

        EditCarActivityTest.menu(a, R.id.btn_add);
        Activity add = AppHost.next();
        assertTrue(add instanceof EditCarActivity);
        assertEquals(a.getString(R.string.title_add_car), ((EditCarActivity) add).getSupportActionBar().getTitle());

        // A null view is enough, because only position 0 matters for opening the edit form of the
        // first car.
        list.performItemClick(null, 0, 0);
        Activity edit = AppHost.next();
        assertEquals("Ford Focus Mk3", ((EditCarActivity) edit).getSupportActionBar().getTitle());
        assertEquals("Focus", EditCarActivityTest.text(edit, R.id.tv_model_item));
    }

    @Test public void removeButtonDeletesTheCar() {
        Fixtures.car(3, 301, 3002, "");
        int kept = Fixtures.car(5, 501, 5001, "");
        SettingCarActivity a = AppHost.launch(SettingCarActivity.class);
        ListView list = (ListView) a.findViewById(R.id.lv_setting_cars);
        // Removing row 0 must leave only the second car, both on screen and in MyCarMap. On the
        // server only the id returned for that car may remain.
        row(list, 0).findViewById(R.id.btn_remove).performClick();
        AppHost.settle();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Toyota Camry XV40", ZalraRiaApp.MyCarMap.get(0).getFullName());
        assertEquals(kept, EditCarActivityTest.myCars().get(0).getId());
        assertEquals(1, EditCarActivityTest.myCars().size());
    }

    @Test public void quickDeletesOfTwoCarsDeleteBoth() {
        Fixtures.car(3, 301, 3002, "");
        Fixtures.car(5, 501, 5001, "");
        ListView list = (ListView) AppHost.launch(SettingCarActivity.class).findViewById(R.id.lv_setting_cars);
        row(list, 0).findViewById(R.id.btn_remove).performClick();
        // Only the server replies are awaited, not a full settle, so the second tap lands before
        // the list updates. Index 1 still addresses the second car.
        AppHost.awaitReplies();
        row(list, 1).findViewById(R.id.btn_remove).performClick();
        AppHost.settle();
        assertTrue(EditCarActivityTest.myCars().isEmpty());
    }
}
