/*
 * Tests the car picker opened from the new-thread screen. openPicker taps the car row and takes
 * the started activity. pick taps a brand, model or series row, waits for the shared selection
 * list, then clicks the entry whose item equals the given text. answer passes the picker's result
 * code and intent to the thread screen through receiveResult, since nothing else delivers it here.
 * sent types a title and body, sends, and reads the new thread back from the server to see the
 * stored car. The paths covered are a three-level pick, a saved car, and leaving with no car.
 */
package com.stfalcon.zalraria;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.stfalcon.zalraria.entity.ItemMessage;
import com.zalraria.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.Spec.class})
public class SelectCarActivityTest {
    @Before public void up() { AppHost.startServer(); }
    @After public void down() { AppHost.stopServer(); }

    @Test public void picksBrandModelAndSeriesForAThread() {
        Fixtures.user("alice");
        NewThreadActivity screen = NewThreadActivityTest.open("newrepair");
        SelectCarActivity picker = openPicker(screen);
        pick(picker, R.id.ll_select_brand, "BMW");
        pick(picker, R.id.ll_select_model, "X5");
        // The series row only becomes visible after a model is chosen, so the test waits for it.
        AppHost.settleUntil(() -> picker.findViewById(R.id.ll_select_series).getVisibility() == View.VISIBLE);
        pick(picker, R.id.ll_select_series, "F15");
        picker.findViewById(R.id.btn_select).performClick();
        answer(screen, picker);
        // The label and the stored car both use the three picked names joined by spaces.
        assertEquals("BMW X5 F15", text(screen, R.id.tv_thread_car));
        assertEquals("BMW X5 F15", sent(screen).getCar().getFullName());
    }

    @Test public void picksOneOfMyCars() {
        Fixtures.user("alice");
        Fixtures.car(1, 101, 1001, "");
        NewThreadActivity screen = NewThreadActivityTest.open("newsos");
        SelectCarActivity picker = openPicker(screen);
        ListView cars = (ListView) picker.findViewById(R.id.listMyCars);
        // A fresh row view is passed with position 0 and id 0, as a real tap on the first saved
        // car would be.
        cars.performItemClick(cars.getAdapter().getView(0, null, cars), 0, 0);
        answer(screen, picker);
        // The expected name is read from MyCarMap, so it is whatever the fixture car resolves to.
        String name = ZalraRiaApp.MyCarMap.get(0).getFullName();
        assertEquals(name, text(screen, R.id.tv_thread_car));
        assertEquals(name, sent(screen).getCar().getFullName());
    }

    @Test public void selectWithoutABrandOrResetLeavesNoCar() {
        Fixtures.user("alice");
        NewThreadActivity screen = NewThreadActivityTest.open("newgeneral");
        SelectCarActivity picker = openPicker(screen);
        // Select with no brand chosen answers RESET in the type extra; the fallback of 0 keeps a
        // missing extra from matching.
        picker.findViewById(R.id.btn_select).performClick();
        assertEquals(SelectCarActivity.RESET, shadowOf(picker).getResultIntent().getIntExtra("type", 0));
        // The first answer is never handed back; the screen only receives the second picker's
        // cancel.
        picker = openPicker(screen);
        pick(picker, R.id.ll_select_brand, "Audi");
        picker.findViewById(R.id.btn_cancel_tab2).performClick();
        answer(screen, picker);
        // After a brand is chosen and then cancelled, the screen still shows the no-car text and
        // the thread is stored with a null car.
        assertEquals(screen.getString(R.string.thread_car_none), text(screen, R.id.tv_thread_car));
        assertNull(sent(screen).getCar());
    }

    static SelectCarActivity openPicker(NewThreadActivity screen) {
        screen.findViewById(R.id.tv_thread_car).performClick();
        return (SelectCarActivity) AppHost.next();
    }

    /** Taps the row, then the entry in the list it opens. */
    static void pick(SelectCarActivity picker, int rowId, String entry) {
        picker.findViewById(rowId).performClick();
        ListView list = (ListView) picker.findViewById(R.id.list_select);
        AppHost.settleUntil(() -> list.getVisibility() == View.VISIBLE);
        int i = 0;
        while (!entry.equals(list.getAdapter().getItem(i))) i++;
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        AppHost.settle();
    }

    /** Hands the picker's answer back to the thread screen, as the system does when it closes. */
    static void answer(NewThreadActivity screen, SelectCarActivity picker) {
        // isFinishing confirms the picker has finished, with its result already set.
        assertTrue(picker.isFinishing());
        shadowOf(screen).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Sends the thread and reads it back from the server. */
    static ItemMessage sent(NewThreadActivity screen) {
        NewThreadActivityTest.type(screen, "Which oil?", "For my car");
        NewThreadActivityTest.send(screen);
        assertTrue(screen.isFinishing());
        // substring(3) drops the leading "new" from the type extra, for example "newrepair"
        // becomes "repair". Each test sends one thread, so the first of the user's threads is that
        // one.
        return NewThreadActivityTest.thread(NewThreadActivityTest.mine(screen.getIntent().getStringExtra("type").substring(3)).get(0).getId());
    }
}
