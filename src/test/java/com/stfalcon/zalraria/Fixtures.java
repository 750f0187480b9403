/*
 * Builds test data by calling DataService directly, so that accounts, logins, threads and cars
 * exist on the server before a screen opens. Every account shares PASSWORD. login also runs
 * MainActivity.loadSession, so the app's stored session matches the server's. car reloads
 * ZalraRiaApp.MyCarMap so screens see the new car. Ids come back from the service as strings and
 * are parsed to int.
 */
package com.stfalcon.zalraria;

import com.stfalcon.zalraria.services.DataService;

import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

import static org.junit.Assert.assertFalse;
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
        // The name is passed as both of the first two arguments and also builds the e-mail
        // address.
        DataService.getInstance().registerUser(name, name, name + "@example.com", PASSWORD);
    }

    /** Logs in as the user and lets the app store who it is, as MainActivity does on start. */
    public static void login(String name, String password) {
        assertTrue("login " + name, DataService.getInstance().loginUser(name, password));
        // loadSession must return true after a login, so a failed login or a failed session load
        // fails the calling test.
        assertTrue(MainActivity.loadSession(RuntimeEnvironment.getApplication()));
    }

    /** Logs out: no one is logged in, as the app finds it on its next start. */
    public static void guest() {
        DataService.getInstance().logoutUser();
        // After logout, loadSession must report that there is no session.
        assertFalse(MainActivity.loadSession(RuntimeEnvironment.getApplication()));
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
        // createThread answers with the new id as text; parseInt throws NumberFormatException on
        // any other answer, which fails the test.
        return Integer.parseInt(DataService.getInstance().createThread(params));
    }

    /** A thread as thread(type, title), with more form fields as name, value pairs (e.g. "brand", "1"). */
    public static int thread(String type, String title, String... fields) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("type", type);
        params.put("title", title);
        params.put("content", title + " text");
        params.put("visibilities[]", new String[]{"2"});
        // fields is read in pairs, so an odd count throws ArrayIndexOutOfBoundsException on the
        // last name, and a pair named type, title or content replaces the value set above; for
        // example, "brand", "1" adds brand = 1.
        for (int i = 0; i < fields.length; i += 2) {
            params.put(fields[i], fields[i + 1]);
        }
        return Integer.parseInt(DataService.getInstance().createThread(params));
    }

    /**
     * A car of the logged-in user from catalogue ids (brand, model, series) and a description, then the
     * user's cars reloaded into ZalraRiaApp.MyCarMap as EditCarActivity does after a save; returns its id.
     */
    public static int car(int brand, int model, int series, String description) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("brand", String.valueOf(brand));
        params.put("model", String.valueOf(model));
        params.put("series", String.valueOf(series));
        params.put("description", description);
        int id = Integer.parseInt(DataService.getInstance().addUserCar(params));
        HashMap<String, Object> user = new HashMap<String, Object>();
        user.put("%id%", "0");
        // Cleared first, so that MyCarMap holds exactly the server's list and no stale cars.
        ZalraRiaApp.MyCarMap.clear();
        ZalraRiaApp.MyCarMap.addAll(DataService.getInstance().getAllUserCar(user, false));
        return id;
    }
}
