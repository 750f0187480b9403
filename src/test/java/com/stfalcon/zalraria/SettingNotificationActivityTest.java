/*
 * Tests the notification settings screen against a test server that is started before each test
 * with alice signed in. The helpers open the screen, read a checkbox or a button label, press
 * back, and enter a time through the picker dialog. The tests then check three things: the on/off
 * switches reach the server's device settings, the sound choices come back through getSoundStatus,
 * and quiet hours are kept in ZalraRiaApp's sound settings. Nothing is saved per click; leaving
 * the screen by back or home does the saving. AppHost.settle must run after leaving and before any
 * assertion.
 */
package com.stfalcon.zalraria;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.widget.*;
import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.stfalcon.zalraria.services.*;
import com.zalraria.R;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class SettingNotificationActivityTest {
    /**
     * Eight setting keys. The loops below always use all of them together and never pick one by
     * its index.
     */
    static final String[] KEYS = {"sos-filter", "sos-friend", "offer-company", "sos-reply", "all-reply", "friendship-offer",
            "talk-reply", "all-mention"};
    static final int[] SOUNDS = {R.id.sp_notif_newsos, R.id.sp_notif_frand_make_sos, R.id.sp_notif_company, R.id.sp_comment_sos,
            R.id.sp_notif_new_comment, R.id.sp_notif_frand_invayt, R.id.sp_notif_ls, R.id.sp_notif_about_me};

    @Before public void up() { AppHost.startServer(); Fixtures.user("alice"); }
    @After public void down() { AppHost.stopServer(); }

    /**
     * Reads the settings the server holds for this device. The %uid% placeholder in the URL is
     * filled with the registration id, so the read targets the same device the activity saved for.
     * The map's values are Boolean objects, which is why the tests compare them with true and
     * false.
     */
    static HashMap<String, Object> onServer() {
        HashMap<String, Object> hm = new HashMap<String, Object>();
        hm.put("%uid%", ZalraRiaApp.getRegistrationId(ZalraRiaApp.context));
        return DataService.getInstance().getNotificationSettings(UrlBuilder.buildUrlJson("/api/1.0/users/devices.json?uid=%uid%", hm));
    }

    static SettingNotificationActivity open() { return AppHost.launch(SettingNotificationActivity.class); }

    static boolean checked(SettingNotificationActivity a, int id) { return ((CheckBox) a.findViewById(id)).isChecked(); }

    static String label(SettingNotificationActivity a, int id) { return ((Button) a.findViewById(id)).getText().toString(); }

    static void back(SettingNotificationActivity a) {
        a.onBackPressed();
        AppHost.settle();
    }

    /**
     * The latest dialog is the one this click opened. Setting hour and minute on its picker and
     * pressing ok must close it. A dialog that stays open, for example after rejecting the time,
     * fails here.
     */
    static void time(SettingNotificationActivity a, int button, int hour, int minute) {
        a.findViewById(button).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        TimePicker picker = (TimePicker) d.findViewById(R.id.timePicker);
        picker.setCurrentHour(hour);
        picker.setCurrentMinute(minute);
        d.findViewById(R.id.ok).performClick();
        assertFalse(d.isShowing());
    }

    @Test public void opensWithTheSwitchesTheServerHolds() {
        HashMap<String, Object> saved = new HashMap<String, Object>();
        // Every key is stored as true except talk-reply. The "true" string is the server's reply
        // to the save. Below, only cb_notif_ls comes up unchecked, so it is the box that follows
        // talk-reply.
        for (String key : KEYS) saved.put(key, !key.equals("talk-reply"));
        assertEquals("true", DataService.getInstance().setNotificationSettings(saved));
        SettingNotificationActivity a = open();
        assertFalse(checked(a, R.id.cb_notif_ls));
        assertTrue(checked(a, R.id.cb_notif_newsos));
        assertTrue(checked(a, R.id.cb_ntf_comment_sos));
    }

    @Test public void switchesAreSentToTheServerOnBack() {
        SettingNotificationActivity a = open();
        // Each click flips a box from the state the server sent. Afterwards talk-reply and
        // all-mention read false, while the untouched sos-filter stays true.
        a.findViewById(R.id.cb_notif_ls).performClick();
        a.findViewById(R.id.cb_notif_about_me).performClick();
        back(a);
        assertTrue(a.isFinishing());
        HashMap<String, Object> server = onServer();
        assertEquals(false, server.get("talk-reply"));
        assertEquals(false, server.get("all-mention"));
        assertEquals(true, server.get("sos-filter"));
    }

    /**
     * Every sound button starts as with_sound. One click each turns all eight to without_a_sound.
     */
    @Test public void eachSoundIsSwitchedAndKept() {
        SettingNotificationActivity a = open();
        assertEquals(a.getString(R.string.with_sound), label(a, R.id.sp_notif_newsos));
        for (int b : SOUNDS) a.findViewById(b).performClick();
        for (int b : SOUNDS) assertEquals(a.getString(R.string.without_a_sound), label(a, b));
        back(a);
        // getSoundStatus is static and is read after the activity has finished, so the choices
        // outlive the screen.
        for (String key : KEYS) assertFalse(key, SettingNotificationActivity.getSoundStatus(key));
        // The reopened screen reads the stored choices. One click on sp_notif_ls turns only that
        // one back on, and sp_notif_newsos stays without sound.
        a = open();
        a.findViewById(R.id.sp_notif_ls).performClick();
        assertEquals(a.getString(R.string.with_sound), label(a, R.id.sp_notif_ls));
        assertEquals(a.getString(R.string.without_a_sound), label(a, R.id.sp_notif_newsos));
    }

    @Test public void quietHoursAreSwitchedOnWithTheirTimesAndKept() {
        SettingNotificationActivity a = open();
        // The quiet-hours box is ticked before the times are entered.
        a.findViewById(R.id.cb_dont_destorb).performClick();
        time(a, R.id.spinner_ot, 23, 15);
        time(a, R.id.spinner_do, 7, 5);
        assertEquals("23:15", label(a, R.id.spinner_ot));
        // The hour is shown unpadded and the minutes with two digits: 7 and 5 give "7:05". This is
        // the same "%d:%02d" shape that at() writes.
        assertEquals("7:05", label(a, R.id.spinner_do));
        back(a);
        assertEquals(true, ZalraRiaApp.getSoundSettings().get(SettingNotificationActivity.SETTINGS_TIME_ON));
        a = open();
        assertTrue(checked(a, R.id.cb_dont_destorb));
        assertEquals("23:15", label(a, R.id.spinner_ot));
        assertEquals("7:05", label(a, R.id.spinner_do));
    }

    @Test public void homeSavesLikeBackAndTheSwitchesAreStored() {
        SettingNotificationActivity a = open();
        a.findViewById(R.id.cb_notif_ls).performClick();
        a.findViewById(R.id.sp_notif_ls).performClick();
        // A menu item carrying android.R.id.home stands for the action bar's home button. On this
        // screen it saves and finishes, just as back does.
        a.onOptionsItemSelected(new ActionMenuItem(a, 0, android.R.id.home, 0, 0, ""));
        AppHost.settle();
        assertTrue(a.isFinishing());
        assertEquals(false, onServer().get("talk-reply"));
        assertFalse(SettingNotificationActivity.getSoundStatus("talk-reply"));
        assertEquals(false, ZalraRiaApp.getSoundSettings().get("talk-reply"));
    }

    /** Quiet hours on from now plus one number of minutes to now plus the other; tells whether a push may sound. */
    static boolean mayNotifyWithQuietHours(int from, int to) {
        // Writes the window straight into the stored sound settings, bypassing the screen. isTime
        // then reads it back and returns true when a push may sound.
        HashMap<String, Object> quiet = ZalraRiaApp.getSoundSettings();
        quiet.put(SettingNotificationActivity.SETTINGS_TIME_ON, true);
        quiet.put(SettingNotificationActivity.SETTINGS_TIME_FROM, at(from));
        quiet.put(SettingNotificationActivity.SETTINGS_TIME_TO, at(to));
        ZalraRiaApp.storeSoundSettings(quiet);
        return SettingNotificationActivity.isTime();
    }

    /**
     * The minutes may be negative, and Calendar.add carries the change into the hour and day. At
     * 00:30, for example, at(-60) gives "23:30". Locale.US keeps the digits ASCII.
     */
    static String at(int minutes) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MINUTE, minutes);
        return String.format(Locale.US, "%d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
    }

    @Test public void pushesAreQuietOnlyWithinTheQuietHours() {
        // With no quiet hours switched on, a push may always sound.
        assertTrue(SettingNotificationActivity.isTime());
        // Now falls inside a window from an hour ago to an hour ahead. Within an hour of midnight
        // that window wraps, say 23:30 to 1:30, and the test still expects isTime to report quiet.
        assertFalse(mayNotifyWithQuietHours(-60, 60));
        // A window starting an hour from now has not begun yet, so a push may sound.
        assertTrue(mayNotifyWithQuietHours(60, 120));
    }
}
