/*
 * Tests the repair-threads list screen. It checks that only "repair" threads are listed, that a
 * tap opens the thread, and that the menu opens a "newrepair" editor. The filter popup lives in a
 * static field of ListRepairActivity. It opens from the filter menu item, which is enabled only
 * after the catalogs are loaded. The popup has no distance section. Category and brand picks
 * narrow the list when submitted, and cancel resets the category text and shows every thread
 * again.
 */
package com.stfalcon.zalraria;

import static com.stfalcon.zalraria.ListSteps.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.zalraria.R;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ListRepairActivityTest {
    @Before public void up() { AppHost.startServer(); }
    @After public void down() { AppHost.stopServer(); }

    static View filter(ListRepairActivity a) {
        a.onOptionsItemSelected(item(a, R.id.btn_filter));
        // The popup is read from the static field after the menu item opens it.
        return ListRepairActivity.popup.getContentView();
    }

    @Test public void listsRepairThreadsOpensOneAndStartsANewOne() {
        Fixtures.user("alice");
        Fixtures.thread("sos", "Help");
        int id = Fixtures.thread("repair", "Brakes squeal");
        ListRepairActivity a = AppHost.launch(ListRepairActivity.class);
        ListView list = list(a, 0);
        assertEquals(asList("Brakes squeal"), titles(list));
        list.performItemClick(row(list, 0), 0, 0);
        Intent topic = opened(TopicActivity.class);
        assertEquals(id, topic.getIntExtra("id", 0));
        assertEquals("repair", topic.getStringExtra("type"));
        a.onOptionsItemSelected(item(a, R.id.btn_repair));
        assertEquals("newrepair", opened(NewThreadActivity.class).getStringExtra("type"));
    }

    @Test public void filterWaitsForTheBrandsAndHasNoDistance() {
        ListRepairActivity a = AppHost.launch(ListRepairActivity.class);
        MenuBuilder menu = new MenuBuilder(a);
        // The enabled state is read from a newly built menu each time, so the menu is built again
        // after catalogs() to see the change.
        a.onCreateOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.btn_filter).isEnabled());
        catalogs();
        a.onCreateOptionsMenu(menu = new MenuBuilder(a));
        assertTrue(menu.findItem(R.id.btn_filter).isEnabled());
        // Repair threads have no distance filter, so its row is hidden.
        assertEquals(View.GONE, filter(a).findViewById(R.id.ll_filter_far).getVisibility());
        assertTrue(ListRepairActivity.popup.isShowing());
        a.onBackPressed();
        assertFalse(ListRepairActivity.popup.isShowing());
    }

    @Test public void categoryFilterThenReset() {
        Fixtures.user("alice");
        catalogs();
        // Categories 1 and 2 are the ones picked below as "Engine" and "Transmission", and
        // category 3 is left out.
        Fixtures.thread("repair", "Engine knocks", "category", "1");
        Fixtures.thread("repair", "Gearbox whines", "category", "2");
        Fixtures.thread("repair", "Brakes squeal", "category", "3");
        ListRepairActivity a = AppHost.launch(ListRepairActivity.class);
        View popup = filter(a);
        click(popup, R.id.ll_filter_categories);
        pick(a, "Engine", "Transmission");
        assertEquals("Engine, Transmission", text(popup, R.id.tv_category_item));
        click(popup, R.id.btn_filter_submit);
        // Newest first, so Gearbox (category 2) comes before Engine (category 1), and Brakes is
        // filtered out.
        assertEquals(asList("Gearbox whines", "Engine knocks"), titles(list(a, 0)));
        filter(a);
        // Cancel must reset the label to the all-categories text and reload every thread.
        click(popup, R.id.btn_filter_cancel);
        assertEquals(str(R.string.filter_category_all), text(popup, R.id.tv_category_item));
        assertEquals(3, titles(list(a, 0)).size());
    }

    @Test public void carBrandFilterKeepsThatBrand() {
        Fixtures.user("alice");
        catalogs();
        Fixtures.thread("repair", "Audi knocks", "brand", "1");
        Fixtures.thread("repair", "BMW knocks", "brand", "2");
        ListRepairActivity a = AppHost.launch(ListRepairActivity.class);
        View popup = filter(a);
        click(popup, R.id.ll_filter_car);
        // Brand 2 is picked as "BMW", so only that brand's thread stays.
        pick(a, "BMW");
        click(popup, R.id.btn_filter_submit);
        assertEquals(asList("BMW knocks"), titles(list(a, 0)));
    }

}
