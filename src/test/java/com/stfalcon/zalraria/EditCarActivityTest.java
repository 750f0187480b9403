/*
 * Drives EditCarActivity, the form that adds or edits a user's car, against the test server that
 * AppHost starts. Brand, model and series are chosen through rows that all fill one shared list,
 * the description is typed, and the ABS ok or cancel menu item ends the form. Results are checked
 * in ZalraRiaApp.MyCarMap and by reading the car back from the server through DataService. The
 * static helpers here are reused by the gallery tests.
 */
package com.stfalcon.zalraria;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.*;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.stfalcon.zalraria.entity.ItemCar;
import com.stfalcon.zalraria.services.DataService;
import com.zalraria.R;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class EditCarActivityTest {
    /**
     * The app keeps the user's cars and the brand catalogue in static fields, so each test empties
     * them before logging in a new user; with BRANDS cleared, the form has to fetch the brands
     * again.
     */
    @Before public void up() {
        AppHost.startServer();
        ZalraRiaApp.MyCarMap.clear();
        ZalraRiaApp.BRANDS = null;
        Fixtures.user("bob");
    }
    @After public void down() { AppHost.stopServer(); }

    /** Selects the ABS menu item with this id, as a tap on the action bar does, and lets the app settle. */
    static void menu(Activity a, int id) {
        ((SherlockActivity) a).onOptionsItemSelected(new ActionMenuItem(a, 0, id, 0, 0, ""));
        AppHost.settle();
    }

    /** Taps the row, then picks the entry with the given text from the list it opens. */
    static void pick(Activity a, int row, String text) {
        a.findViewById(row).performClick();
        AppHost.settle();
        ListView list = (ListView) a.findViewById(R.id.list_select);
        // The row's tap must show the shared list_select, so a row that opens nothing fails here
        // rather than at the item click.
        assertEquals(View.VISIBLE, list.getVisibility());
        // Entries are matched with equals on the adapter's items, so the text must be exact; the
        // first match is clicked, and if none matches the test fails.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (text.equals(list.getAdapter().getItem(i))) {
                list.performItemClick(null, i, i);
                AppHost.settle();
                return;
            }
        fail(text + " not offered");
    }

    static ItemCar serverCar(int id) {
        HashMap<String, Object> hm = new HashMap<String, Object>();
        // getCar takes the car id under the "%carId%" key, as a string.
        hm.put("%carId%", String.valueOf(id));
        return DataService.getInstance().getCar(hm);
    }

    /** The user's cars as the server holds them. */
    static ArrayList<ItemCar> myCars() {
        HashMap<String, Object> user = new HashMap<String, Object>();
        // This is the same "%id%" = "0" map that Fixtures.car uses to reload MyCarMap.
        user.put("%id%", "0");
        return DataService.getInstance().getAllUserCar(user, false);
    }

    /** The form for a saved car, as a garage row opens it. */
    static EditCarActivity open(int id, String name) {
        // The id travels as a String extra named carID, and the car's display name goes under
        // carName.
        return AppHost.launch(EditCarActivity.class, new Intent(RuntimeEnvironment.getApplication(), EditCarActivity.class)
                .putExtra("carID", String.valueOf(id)).putExtra("carName", name));
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test public void addsACarWithBrandModelSeriesAndDescription() {
        EditCarActivity a = AppHost.launch(EditCarActivity.class);
        assertEquals(View.GONE, a.findViewById(R.id.ll_select_model).getVisibility());
        a.findViewById(R.id.ll_select_brand).performClick();   // the first tap only loads the brands
        AppHost.settle();
        // After this first tap the list is still hidden, which is why pick, which expects a
        // visible list, is only used from the second tap on.
        assertEquals(View.GONE, a.findViewById(R.id.list_select).getVisibility());
        pick(a, R.id.ll_select_brand, "BMW");
        pick(a, R.id.ll_select_model, "X5");
        pick(a, R.id.ll_select_series, "E70");
        ((EditText) a.findViewById(R.id.et_car_description)).setText("Daily driver");
        menu(a, R.id.btn_ok);
        assertTrue(a.isFinishing());
        assertEquals(1, ZalraRiaApp.MyCarMap.size());
        // The saved name joins brand, model and series with spaces.
        assertEquals("BMW X5 E70", ZalraRiaApp.MyCarMap.get(0).getFullName());
        assertEquals("Daily driver", serverCar(ZalraRiaApp.MyCarMap.get(0).getId()).getDescription());
    }

    @Test public void modelRowOffersTheModelsAgainAfterTheSeriesList() {
        EditCarActivity a = AppHost.launch(EditCarActivity.class);
        a.findViewById(R.id.ll_select_brand).performClick();
        AppHost.settle();
        pick(a, R.id.ll_select_brand, "Audi");
        pick(a, R.id.ll_select_model, "A4");
        pick(a, R.id.ll_select_series, "B8");
        // Picking another model after a series resets the series row to its select_series prompt,
        // so the saved name has no series: Audi A6.
        pick(a, R.id.ll_select_model, "A6");
        assertEquals("A6", text(a, R.id.tv_model_item));
        assertEquals(a.getString(R.string.select_series), text(a, R.id.tv_series_item));
        menu(a, R.id.btn_ok);
        assertEquals("Audi A6", ZalraRiaApp.MyCarMap.get(0).getFullName());
    }

    @Test public void editsALoadedCarKeepingItsBrand() {
        // Fixtures.car saves the car straight to the server and reloads MyCarMap, so the form
        // opens an existing car that it must load by its id.
        int id = Fixtures.car(1, 101, 1002, "Old text");
        EditCarActivity a = open(id, "Audi A4 B8");
        assertEquals("Audi", text(a, R.id.tv_brand_item));
        assertEquals("B8", text(a, R.id.tv_series_item));
        assertEquals("Old text", text(a, R.id.et_car_description));
        // Only the series changes; brand and model stay as loaded, and the save updates this same
        // id instead of adding a second car.
        pick(a, R.id.ll_select_series, "B9");
        ((EditText) a.findViewById(R.id.et_car_description)).setText("New text");
        menu(a, R.id.btn_ok);
        ItemCar car = serverCar(id);
        assertEquals("Audi A4 B9", car.getFullName());
        assertEquals("New text", car.getDescription());
        assertEquals("Audi A4 B9", ZalraRiaApp.MyCarMap.get(0).getFullName());
    }

    @Test public void descriptionOf50CharactersIsRefused() {
        EditCarActivity a = AppHost.launch(EditCarActivity.class);
        ((EditText) a.findViewById(R.id.et_car_description)).setText("12345678901234567890123456789012345678901234567890");
        // The text is exactly 50 characters, and that length is already refused: a toast appears,
        // the form stays open and the server gets no car.
        menu(a, R.id.btn_ok);
        assertEquals(a.getString(R.string.msg_must_lest_50_chr), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        assertTrue(myCars().isEmpty());
    }

    @Test public void cancelLeavesWithoutSaving() {
        EditCarActivity a = AppHost.launch(EditCarActivity.class);
        ((EditText) a.findViewById(R.id.et_car_description)).setText("Not saved");
        // Cancel closes the form even with text typed, and the server still holds no cars for bob.
        menu(a, R.id.btn_cancel);
        assertTrue(a.isFinishing());
        assertTrue(myCars().isEmpty());
    }
}
