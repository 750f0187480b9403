/*
 * Tests the SOS list screen, its static filter popup and the push filter that the server keeps per
 * device. Helpers open the popup from the menu, set the distance seek bar and place the user and
 * threads at two cities. They also read the server's device store by reflection. Tests cover
 * paging, pull-to-refresh, the empty view, popup show and hide, brand and distance filters, and
 * filters surviving a restart. They also cover a reset that clears only the current phone's push
 * filter, a new-SOS item hidden from company accounts, and a one-time offline toast.
 */
package com.stfalcon.zalraria;

import static com.stfalcon.zalraria.ListSteps.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.*;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.zalraria.R;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ListSOSActivityTest {
    @Before public void up() { AppHost.startServer(); }
    @After public void down() { AppHost.stopServer(); }

    /** Opens the filter popup from the action bar and returns its view. */
    static View filter(ListSOSActivity a) {
        a.onOptionsItemSelected(item(a, R.id.btn_filter));
        return ListSOSActivity.popup.getContentView();
    }

    /**
     * The progress is the raw seek bar value, and the label text is derived from it.
     */
    static void distance(View popup, int progress) {
        ((SeekBar) popup.findViewById(R.id.seekBar_far)).setProgress(progress);
    }

    /** A user at Kyiv with an SOS thread there and one in Lviv; the list opened. */
    static ListSOSActivity nearAndFar() {
        // The user is placed in Kyiv. The "Near" thread is a few hundredths of a degree away, and
        // "Far" is in Lviv.
        at(50.4501, 30.5234);
        Fixtures.user("alice");
        Fixtures.thread("sos", "Far", "latitude", "49.84", "longitude", "24.03");
        Fixtures.thread("sos", "Near", "latitude", "50.46", "longitude", "30.52");
        return AppHost.launch(ListSOSActivity.class);
    }

    @Test public void listsSosThreadsPageByPage() {
        Fixtures.user("alice");
        // 25 SOS threads at a page size of 20 leave 5 for the second page. The repair thread must
        // not appear.
        for (int i = 1; i <= 25; i++) Fixtures.thread("sos", "Help " + i);
        Fixtures.thread("repair", "Brakes");
        ListView list = list(AppHost.launch(ListSOSActivity.class), 0);
        assertEquals(20, titles(list).size());
        assertEquals("Help 25", titles(list).get(0));
        // Row 20 is the paging footer. It is shown while more pages remain and gone once all 25
        // are loaded.
        assertEquals(View.VISIBLE, row(list, 20).getVisibility());
        scrollToEnd(list);
        assertEquals(25, titles(list).size());
        assertEquals("Help 1", titles(list).get(24));
        assertEquals(View.GONE, row(list, 25).getVisibility());
    }

    @Test public void pullAtTheTopReloadsTheListAndATapOpensAThread() {
        Fixtures.user("alice");
        Fixtures.thread("sos", "Old");
        ListView list = list(AppHost.launch(ListSOSActivity.class), 0);
        int id = Fixtures.thread("sos", "Fresh");
        pull(list);
        assertEquals(asList("Fresh", "Old"), titles(list));
        list.performItemClick(row(list, 0), 0, 0);
        Intent topic = opened(TopicActivity.class);
        assertEquals(id, topic.getIntExtra("id", 0));
        assertEquals("sos", topic.getStringExtra("type"));
    }

    @Test public void anEmptyListSaysSo() {
        ListView list = list(AppHost.launch(ListSOSActivity.class), 0);
        assertEquals(View.VISIBLE, list.getEmptyView().getVisibility());
        assertEquals(str(R.string.no_messages), ((TextView) list.getEmptyView()).getText().toString());
    }

    @Test public void filterButtonShowsAndHidesThePopupBackAndHomeCloseIt() {
        ListSOSActivity a = AppHost.launch(ListSOSActivity.class);
        filter(a);
        assertTrue(ListSOSActivity.popup.isShowing());
        // The same menu item toggles the popup, so a second press hides it.
        filter(a);
        assertFalse(ListSOSActivity.popup.isShowing());
        filter(a);
        a.onBackPressed();
        // Back with the popup open only closes the popup and does not finish the screen.
        assertFalse(ListSOSActivity.popup.isShowing() || a.isFinishing());
        filter(a);
        a.onOptionsItemSelected(item(a, android.R.id.home));
        assertFalse(ListSOSActivity.popup.isShowing());
    }

    @Test public void carBrandFilterKeepsThatBrand() throws Exception {
        Fixtures.user("alice");
        catalogs();
        Fixtures.thread("sos", "Audi stuck", "brand", "1");
        Fixtures.thread("sos", "BMW stuck", "brand", "2");
        ListSOSActivity a = AppHost.launch(ListSOSActivity.class);
        View popup = filter(a);
        click(popup, R.id.ll_filter_car);
        pick(a, "Audi");
        assertEquals("Audi", text(popup, R.id.tv_car_item));
        click(popup, R.id.btn_filter_submit);
        assertEquals(asList("Audi stuck"), titles(list(a, 0)));
        // Submitting also sends the brand choice to the server, which keeps brand id "1" for the
        // device.
        assertEquals("1", pushFilterBrands());
    }

    /** The brands of the push filter that the server keeps for the user's device. */
    static String pushFilterBrands() throws Exception {
        Object store = get(server.ApiServer.class, "store");
        java.lang.reflect.Field devices = store.getClass().getDeclaredField("devices");
        devices.setAccessible(true);
        // The first device in the map is taken, so this expects a single registered device.
        Object device = ((java.util.Map<?, ?>) devices.get(store)).values().iterator().next();
        java.lang.reflect.Field brands = device.getClass().getDeclaredField("brands");
        brands.setAccessible(true);
        return (String) brands.get(device);
    }

    @Test public void distanceFilterLeavesFarThreadsOut() {
        ListSOSActivity a = nearAndFar();
        View popup = filter(a);
        distance(popup, 100);
        // A progress of 100 reads as "62mi", and 500 reads as "310mi", so the label scales
        // progress by about 0.62. Lviv lies beyond that radius from Kyiv.
        assertEquals("62mi", text(popup, R.id.filter_far));
        click(popup, R.id.btn_filter_submit);
        assertEquals(asList("Near"), titles(list(a, 0)));
    }

    @Test public void appliedFilterIsKeptAcrossRestarts() {
        Fixtures.user("alice");
        View popup = filter(AppHost.launch(ListSOSActivity.class));
        ((Spinner) popup.findViewById(R.id.sp_filter_actual)).setSelection(3);
        distance(popup, 500);
        click(popup, R.id.btn_filter_submit);
        // The saved spinner choice and distance are checked after freshProcess and a new launch,
        // to show they were persisted.
        freshProcess();
        popup = filter(AppHost.launch(ListSOSActivity.class));
        assertEquals(3, ((Spinner) popup.findViewById(R.id.sp_filter_actual)).getSelectedItemPosition());
        assertEquals(500, ((SeekBar) popup.findViewById(R.id.seekBar_far)).getProgress());
        assertEquals("310mi", text(popup, R.id.filter_far));
    }

    @Test public void resetShowsEverythingAndForgetsTheFilter() {
        ListSOSActivity a = nearAndFar();
        View popup = filter(a);
        distance(popup, 100);
        click(popup, R.id.btn_filter_submit);
        // Submitting sets the stored FILTER flag, and reset clears it again.
        assertEquals(true, ZalraRiaApp.getFilterSettings().get(ListSOSActivity.FILTER));
        filter(a);
        click(popup, R.id.btn_filter_cancel);
        assertEquals(asList("Near", "Far"), titles(list(a, 0)));
        // Reset moves the seek bar to its end, whose label is the open-ended maximum.
        assertEquals("621+ mi", text(popup, R.id.filter_far));
        assertEquals(false, ZalraRiaApp.getFilterSettings().get(ListSOSActivity.FILTER));
    }

    /** Whether the server keeps a push filter for the device with this push registration id. */
    static boolean pushFilterOn(String uid) throws Exception {
        Object store = get(server.ApiServer.class, "store");
        java.lang.reflect.Field devices = store.getClass().getDeclaredField("devices");
        devices.setAccessible(true);
        // The device is looked up by its push registration id.
        Object device = ((java.util.Map<?, ?>) devices.get(store)).get(uid);
        java.lang.reflect.Field filter = device.getClass().getDeclaredField("filter");
        filter.setAccessible(true);
        return (Boolean) filter.get(device);
    }

    /** The app runs on the phone with this push registration id. */
    static void phone(String uid) {
        // The filter requests read this registration id, so changing it makes the app act as a
        // different phone.
        RuntimeEnvironment.getApplication().getSharedPreferences("gcm", Context.MODE_PRIVATE).edit().putString("registration_id", uid).commit();
    }

    @Test public void resetForgetsThePushFilterOfThisPhoneOnly() throws Exception {
        ListSOSActivity a = nearAndFar();
        phone("phone-a");
        // Both phones submit a filter, and then only phone-b, the current one, resets.
        click(filter(a), R.id.btn_filter_submit);
        phone("phone-b");
        View popup = filter(a);
        click(popup, R.id.btn_filter_submit);
        filter(a);
        click(popup, R.id.btn_filter_cancel);
        assertFalse(pushFilterOn("phone-b"));
        assertTrue(pushFilterOn("phone-a"));
    }

    @Test public void newSosOpensTheEditorButNotForACompany() {
        Fixtures.user("alice");
        ListSOSActivity a = AppHost.launch(ListSOSActivity.class);
        a.onOptionsItemSelected(item(a, R.id.btn_sos));
        assertEquals("newsos", opened(NewThreadActivity.class).getStringExtra("type"));
        // After logging in as a company account, a newly launched screen builds its menu with the
        // new-SOS item hidden.
        Fixtures.login("service@autofix.example", "autofix");
        MenuBuilder menu = new MenuBuilder(a);
        AppHost.launch(ListSOSActivity.class).onCreateOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.btn_sos).isVisible());
    }

    @Test public void offlineNoticeOnlyOnTheFirstOpen() {
        set(ListSOSActivity.class, "toastOffline", true);
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        AppHost.launch(ListSOSActivity.class);
        assertEquals(str(R.string.check_internet_connection), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        AppHost.launch(ListSOSActivity.class);
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
