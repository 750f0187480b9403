package com.stfalcon.zalraria;

import static org.junit.Assert.*;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Before public void up() { AppHost.startServer(); }
    @After public void down() { AppHost.stopServer(); }

    @Test public void launcherOpensGeneralList() {
        MainActivity main = AppHost.launch(MainActivity.class);
        Activity next = AppHost.next();
        assertTrue(String.valueOf(next), next instanceof ListGeneralActivity);
    }
}
