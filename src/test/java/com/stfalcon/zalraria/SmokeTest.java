/*
 * Quick checks that the test setup works: launching MainActivity must lead straight on to
 * ListGeneralActivity, and the fixtures must log a user in and create a thread on the server that
 * is started before and stopped after every test.
 */
package com.stfalcon.zalraria;

import static org.junit.Assert.*;

import android.app.Activity;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Before public void up() { AppHost.startServer(); }
    @After public void down() { AppHost.stopServer(); }

    @Test public void launcherOpensGeneralList() {
        AppHost.launch(MainActivity.class);
        Activity next = AppHost.next();
        assertTrue(String.valueOf(next), next instanceof ListGeneralActivity);
    }

    @Test public void fixturesMakeALoggedInUserWithAThread() {
        Fixtures.user("alice");
        // A logged-in user shows up as a positive "id" in the default shared preferences; 0 is
        // only the fallback for a missing key, so it counts as not logged in.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getInt("id", 0) > 0);
        assertTrue(Fixtures.thread("sos", "Flat tyre") > 0);
    }
}
