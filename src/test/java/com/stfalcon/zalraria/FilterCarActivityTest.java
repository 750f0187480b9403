/*
 * Exercises FilterCarActivity, opened with a type extra of "car" or "category", through its result
 * intent. The tests check which extras come back for no ticks, all ticks or some ticks, and that
 * cancel or back restore the ticks that were there before. ListSteps.catalogs runs before each
 * test.
 */
package com.stfalcon.zalraria;

import static com.stfalcon.zalraria.ListSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;

import com.zalraria.R;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** The brand / category multi-select picker. */
@RunWith(RobolectricTestRunner.class)
public class FilterCarActivityTest {
    @Before public void up() { AppHost.startServer(); catalogs(); }
    @After public void down() { AppHost.stopServer(); }

    static FilterCarActivity picker(String type) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), FilterCarActivity.class).putExtra("type", type);
        return AppHost.launch(FilterCarActivity.class, i);
    }

    static CheckBox box(Activity picker, int row) {
        // getChildAt counts only the rows the ListView has laid out, so row is a position among
        // its attached children.
        return (CheckBox) ((ListView) picker.findViewById(R.id.listCars)).getChildAt(row).findViewById(R.id.checkBox);
    }

    static void tap(Activity picker, int id) {
        picker.findViewById(id).performClick();
    }

    @Test public void allOrNoneTickedMeansAll() {
        FilterCarActivity f = picker("car");
        tap(f, R.id.btn_select);
        // With nothing ticked, the brand picker answers as all: isAll is true and the label is
        // filter_car_all.
        assertTrue(shadowOf(f).getResultIntent().getBooleanExtra("isAll", false));
        assertEquals(str(R.string.filter_car_all), shadowOf(f).getResultIntent().getStringExtra("string"));
        f = picker("category");
        tap(f, R.id.btn_all);
        tap(f, R.id.btn_select);
        // The category picker with every box ticked finishes with result code 2 and an "all"
        // marker instead of a category array.
        assertEquals(2, shadowOf(f).getResultCode());
        assertEquals("all", shadowOf(f).getResultIntent().getStringExtra("all"));
        assertFalse(shadowOf(f).getResultIntent().hasExtra("category"));
    }

    @Test public void cancelAndBackRollTheTicksBack() {
        FilterCarActivity f = picker("category");
        tap(f, R.id.btn_all);
        // Cancel sets RESULT_CANCELED; the reopened picker shows row 0 ticked again, and back
        // after a btn_all tap restores it the same way.
        tap(f, R.id.btn_cancel);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(f).getResultCode());
        f = picker("category");
        assertTrue(box(f, 0).isChecked());
        tap(f, R.id.btn_all);
        f.onBackPressed();
        assertTrue(box(picker("category"), 0).isChecked());
    }

    @Test public void aSecondPickerLeavesTheFirstOnesLabels() {
        FilterCarActivity categories = picker("category");
        // Opening a brand picker second must not change the labels of the category picker opened
        // before it.
        picker("car");
        box(categories, 0).performClick();
        tap(categories, R.id.btn_select);
        // Unticking row 0 leaves entries 1 to 4 of getRepairCategoriesArray; subList(1, 5) stops
        // before index 5.
        assertEquals(Arrays.asList(ZalraRiaApp.getRepairCategoriesArray()).subList(1, 5),
                Arrays.asList(shadowOf(categories).getResultIntent().getStringArrayExtra("category")));
    }

    @Test public void withoutBrandsThePickerCloses() {
        // With no brand catalogue, the car picker finishes at once.
        ZalraRiaApp.BRANDS = null;
        assertTrue(picker("car").isFinishing());
    }
}
