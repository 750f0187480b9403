package com.stfalcon.zalraria;

import com.stfalcon.zalraria.services.DataService;

import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

import static org.junit.Assert.assertTrue;

/**
 * Data for the tests, made through the app's own DataService against the replacement server.
 */
public final class Fixtures {

    public static final String PASSWORD = "secret1";

    private Fixtures() {
    }

    /** Registers an account named so, with the e-mail name@example.com. */
    public static void register(String name) {
        DataService.getInstance().registerUser(name, name, name + "@example.com", PASSWORD);
    }

    /** Logs in as the user and lets the app store who it is, as MainActivity does on start. */
    public static void login(String name, String password) {
        assertTrue("login " + name, DataService.getInstance().loginUser(name, password));
        assertTrue(MainActivity.loadSession(RuntimeEnvironment.getApplication()));
    }

    /** A new account, logged in. */
    public static void user(String name) {
        register(name);
        login(name, PASSWORD);
    }

    /** A thread of the given type (sos, repair, general) by the logged-in user; returns its id. */
    public static int thread(String type, String title) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("type", type);
        params.put("title", title);
        params.put("content", title + " text");
        params.put("visibilities[]", new String[]{"2"});
        return Integer.parseInt(DataService.getInstance().createThread(params));
    }
}
