/*
 * Robolectric tests of the app-wide helpers on ZalraRiaApp: stored sound and filter settings,
 * relative time text, locale handling, copying a thread link, opening a map and the offline list
 * cache. Every test runs with the server that AppHost starts before it and stops after it. Screens
 * are opened with AppHost.launch after any Fixtures data is seeded. Results are read back through
 * Robolectric shadows: the clipboard, the latest toast, the next started activity and the network
 * state.
 */
package com.stfalcon.zalraria;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.ListView;
import android.widget.TextView;

import com.zalraria.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import static com.stfalcon.zalraria.SettingNotificationActivity.*;

@RunWith(RobolectricTestRunner.class)
public class ZalraRiaAppTest {
    /**
     * Runs before every test; the offline test also stops the server partway, so stopServer runs
     * twice in that test.
     */
    @Before public void up() { AppHost.startServer(); }
    @After public void down() { AppHost.stopServer(); }

    /**
     * Formats a millisecond time with whole seconds and a numeric zone offset, for example
     * "1970-01-01T00:00:00+0000" for 0 in a UTC zone. Locale.US keeps the digits ASCII whatever
     * the default locale is.
     */
    private static String stamp(long time) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(new Date(time));
    }

    /**
     * Checks the defaults, then stores three changed keys and reloads. The untouched
     * SETTINGS_OFFER_SOUND must still read true afterwards.
     */
    @Test public void soundSettingsDefaultToAllOnWithoutQuietHoursAndKeepWhatIsStored() {
        HashMap<String, Object> s = ZalraRiaApp.getSoundSettings();
        // The map holds boxed values, so assertEquals(Object, Object) is chosen. A Boolean or
        // Integer stored as another type would fail these checks.
        assertEquals(true, s.get(SETTINGS_LS_SOUND));
        assertEquals(true, s.get(SETTINGS_INVEITE));
        assertEquals(false, s.get(SETTINGS_TIME_ON));
        assertEquals("22:00", s.get(SETTINGS_TIME_FROM));
        // SETTINGS_OFFER_SOUND is left alone here so that the last assertion shows storing keeps
        // keys that were not changed.
        s.put(SETTINGS_LS_SOUND, false);
        s.put(SETTINGS_TIME_ON, true);
        s.put(SETTINGS_TIME_TO, "07:30");
        ZalraRiaApp.storeSoundSettings(s);
        s = ZalraRiaApp.getSoundSettings();
        assertEquals(false, s.get(SETTINGS_LS_SOUND));
        assertEquals(true, s.get(SETTINGS_TIME_ON));
        assertEquals("07:30", s.get(SETTINGS_TIME_TO));
        assertEquals(true, s.get(SETTINGS_OFFER_SOUND));
    }

    @Test public void filterSettingsDefaultToNoFilterAndAreKeptUntilDeleted() {
        HashMap<String, Object> f = ZalraRiaApp.getFilterSettings();
        assertEquals(false, f.get(ListSOSActivity.FILTER));
        assertEquals(0, f.get(ListSOSActivity.TIME));
        assertEquals(1001, f.get(ListSOSActivity.DISTANCE));
        assertEquals("", f.get("brands"));
        // FILTER itself is never put. The reload still expects true, so storing these non-default
        // values must turn the filter flag on.
        f.put(ListSOSActivity.TIME, 2);
        f.put(ListSOSActivity.DISTANCE, 50);
        f.put("brands", "Audi, BMW");
        ZalraRiaApp.storeFilterSettings(f);
        f = ZalraRiaApp.getFilterSettings();
        assertEquals(true, f.get(ListSOSActivity.FILTER));
        assertEquals(2, f.get(ListSOSActivity.TIME));
        assertEquals(50, f.get(ListSOSActivity.DISTANCE));
        assertEquals("Audi, BMW", f.get("brands"));
        // After deletion the same defaults come back as on the first read.
        ZalraRiaApp.deleteFilterSettings();
        assertEquals(false, ZalraRiaApp.getFilterSettings().get(ListSOSActivity.FILTER));
        assertEquals(1001, ZalraRiaApp.getFilterSettings().get(ListSOSActivity.DISTANCE));
    }

    @Test public void timeDifferenceIsRelativeToNow() {
        long now = System.currentTimeMillis();
        // The stamp keeps whole seconds only, so the age diffTime sees here is at least 301 s. The
        // expected text puts that at 5 minutes.
        assertEquals("5 minutes ago", ZalraRiaApp.diffTime(stamp(now - 5 * 60000 - 1000)));
        assertEquals("2 hours ago", ZalraRiaApp.diffTime(stamp(now - 2 * 3600000 - 1000)));
        // A server clock ahead of the device reads as just now, not as a time to come.
        assertEquals(ZalraRiaApp.diffTime(stamp(now)), ZalraRiaApp.diffTime(stamp(now + 3600000)));
        // A string that cannot be parsed as a stamp is returned unchanged.
        assertEquals("yesterday", ZalraRiaApp.diffTime("yesterday"));
    }

    @Test public void storedLanguageIsAppliedOnStartAndSentWithLogin() {
        // The default locale is restored in finally, even when an assertion fails, so a locale set
        // during launch cannot carry into later tests in the same JVM.
        Locale before = Locale.getDefault();
        try {
            // getLocale keeps only the language: "ru_RU" gives "ru", and a bare "uk" stays as it
            // is.
            assertEquals("ru", ZalraRiaApp.getLocale("ru_RU"));
            assertEquals("uk", ZalraRiaApp.getLocale("uk"));
            // The choice is written under "language" in SettingsActivity's preference file before
            // launch, because the test expects the stored value to be applied on start.
            RuntimeEnvironment.getApplication().getSharedPreferences(SettingsActivity.SETTINGS_PREF, 0).edit().putString("language", "ru").commit();
            AppHost.launch(MainActivity.class);
            assertEquals("ru", ZalraRiaApp.getLocale(ZalraRiaApp.context.getResources().getConfiguration().locale.toString()));
            // The system locale still reads "en" after the app's resources switched to Russian.
            assertEquals("en", ZalraRiaApp.getSystemLocale());
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test public void threadLinkIsCopiedAndShown() {
        MainActivity a = AppHost.launch(MainActivity.class);
        // The same link text is expected both on the clipboard and in a toast.
        ZalraRiaApp.copyThreadLink("sos", "5", a);
        ClipboardManager cb = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("http://localhost:8070/threads/sos/5", cb.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("http://localhost:8070/threads/sos/5", ShadowToast.getTextOfLatestToast());
    }

    @Test public void navigationFallsBackToAMapAppShowingThePlace() {
        MainActivity a = AppHost.launch(MainActivity.class);
        // Drops the activities queued during launch, so the next started activity is the one that
        // navigateToPosition starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        ZalraRiaApp.navigateToPosition(50.45, 30.52, a);
        Intent map = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertEquals("geo:50.45,30.52?q=50.45,30.52", map.getDataString());
    }

    @Test public void listsLoadedOnlineAreShownOfflineFromTheCache() {
        // Seeded before the first launch, which loads the list online while the server is up.
        Fixtures.user("bob");
        Fixtures.thread("general", "Flat tyre");
        AppHost.launch(ListGeneralActivity.class);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network and the server stopped, the second launch can show the thread
        // only from the cache.
        shadowOf(cm).setActiveNetworkInfo(null);
        AppHost.stopServer();
        ListGeneralActivity offline = AppHost.launch(ListGeneralActivity.class);
        // Called directly with the offline activity; the test expects the no-connection toast.
        ZalraRiaApp.CheckLinkStatus(offline, 1);
        assertEquals(offline.getString(R.string.check_internet_connection), ShadowToast.getTextOfLatestToast());
        ListView list = (ListView) offline.findViewById(android.R.id.list);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built without a convertView. Rows that have no tv_topic_title view are
            // skipped, so only thread titles are compared.
            TextView title = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tv_topic_title);
            if (title != null) titles.add(title.getText().toString());
        }
        assertEquals("[Flat tyre]", titles.toString());
    }
}
