/*
 * Checks the launcher's start-up: restoring a stored session and the catalogs, the stored app
 * language, a session the server has forgotten, keeping the session offline, routing notification
 * extras, and logging out from the profile. After each launch, AppHost.next yields the list screen
 * the launcher starts. The default locale read when the test instance is made is put back after
 * each test, so the language test leaves no locale behind.
 */
package com.stfalcon.zalraria;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.View;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.stfalcon.zalraria.services.DataService;
import com.stfalcon.zalraria.services.HttpService;
import com.zalraria.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Captured per test instance, before any test runs.
     */
    private final java.util.Locale locale = java.util.Locale.getDefault();

    @Before public void up() { AppHost.startServer(); }
    @After public void down() { AppHost.stopServer(); java.util.Locale.setDefault(locale); }

    private static Intent main() {
        return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
    }

    @Test public void launcherRestoresSessionAndCatalogs() {
        Fixtures.user("bob");
        // A new process: no user data and no catalogs yet, only the stored credentials.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
        // With the catalogs gone, their presence afterwards shows the launcher loaded them again.
        ZalraRiaApp.BRANDS = null;
        ZalraRiaApp.categoriesMap.clear();
        AppHost.launch(MainActivity.class);
        assertTrue(HttpService.isAuthorized());
        assertTrue(ZalraRiaApp.getMyId() > 0);
        assertTrue(ZalraRiaApp.BRANDS.length > 0);
        assertFalse(ZalraRiaApp.categoriesMap.isEmpty());
        assertTrue(AppHost.next() instanceof ListGeneralActivity);
    }

    @Test public void theAppStartsInTheStoredAppLanguage() {
        // Stores "ru" under the language key in the settings preferences before launch.
        RuntimeEnvironment.getApplication().getSharedPreferences(SettingsActivity.SETTINGS_PREF, 0).edit()
                .putString("language", "ru").commit();
        AppHost.launch(MainActivity.class);
        // The next screen's resources resolve in the stored language, so the search label comes
        // out in Russian.
        assertEquals("Поиск", AppHost.next().getString(R.string.side_menu_search));
    }

    @Test public void sessionTheServerNoLongerKnowsTurnsToGuest() {
        Fixtures.user("bob");
        // Restarting the server drops its sessions while the app keeps its stored credentials.
        AppHost.stopServer();
        AppHost.startServer();
        AppHost.launch(MainActivity.class);
        assertFalse(HttpService.isAuthorized());
        assertEquals(0, ZalraRiaApp.getMyId());
        assertFalse(DataService.getInstance().getStatusUser()); // the stored credentials are gone
    }

    @Test public void offlineTheStoredSessionCounts() {
        Fixtures.user("bob");
        // With no active network and no server, the launcher keeps the stored session and still
        // opens the lists.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        AppHost.stopServer();
        AppHost.launch(MainActivity.class);
        assertTrue(HttpService.isAuthorized());
        assertTrue(AppHost.next() instanceof ListGeneralActivity);
    }

    @Test public void friendNotificationOpensTheProfileAboveTheList() {
        // A friend notification starts the profile with the given id.
        Activity screen = AppHost.launch(MainActivity.class, main().putExtra("ntf", "friend").putExtra("id", 7));
        Intent top = shadowOf(screen).getNextStartedActivity();
        assertEquals(ProfileUserActivity.class.getName(), top.getComponent().getClassName());
        assertEquals(7, top.getIntExtra("id", 0));
        // The list is still started under it.
        assertTrue(AppHost.next() instanceof ListGeneralActivity);
    }

    @Test public void notificationWhileRunningArrivesAsNewIntent() {
        // setup() creates, starts and resumes the screen and keeps the controller, so a new intent
        // can reach the running screen.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, main()).setup();
        AppHost.settle();
        // Takes the list started on first launch, so the later check sees only what the new intent
        // starts.
        AppHost.next();
        // A pm notification with isGroup opens the chat, and the id becomes chatId.
        controller.newIntent(main().putExtra("ntf", "pm").putExtra("id", 3).putExtra("isGroup", true));
        AppHost.settle();
        Intent chat = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(3, chat.getIntExtra("chatId", 0));
        assertTrue(AppHost.next() instanceof ListGeneralActivity);
    }

    @Test public void userLogsOutFromOwnProfileAndIsGuestAgain() {
        Fixtures.user("bob");
        SharedPreferences keys = RuntimeEnvironment.getApplication().getSharedPreferences("HttpService", 0);
        // The session keys are copied before logout so they can be written back afterwards.
        Map<String, ?> session = new HashMap<String, Object>(keys.getAll());
        // Id 0 with fromMenu opens the logged-in user's own profile.
        ProfileUserActivity profile = AppHost.launch(ProfileUserActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ProfileUserActivity.class).putExtra("id", 0).putExtra("fromMenu", true));
        // The options menu is built by hand and the logout item handed to the handler directly.
        MenuBuilder menu = new MenuBuilder(profile);
        profile.onCreateOptionsMenu(menu);
        profile.onOptionsItemSelected(menu.findItem(R.id.btn_log_out));
        AppHost.settle();
        assertTrue(AppHost.next() instanceof MainActivity);
        ListGeneralActivity list = (ListGeneralActivity) AppHost.next();
        assertFalse(HttpService.isAuthorized());
        assertEquals(View.VISIBLE, SideMenuTest.item(list, R.string.side_menu_login).getVisibility());
        // The server has ended the session too: the old credentials open none.
        for (String key : new String[]{"username", "digest", "nonce", "created"}) {
            // Writes back the four saved session values under their old keys.
            keys.edit().putString(key, (String) session.get(key)).commit();
        }
        DataService.getInstance().getStatusUser();
        assertFalse(HttpService.isAuthorized());
    }
}
