package com.stfalcon.zalraria;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * Does the host's part for the app under Robolectric, as a device would: the replacement REST server on the
 * port that the app's setting names, the services the app starts, the activities it opens, and the main
 * looper and background tasks until the app is quiet.
 */
public final class AppHost {

    private AppHost() {
    }

    /** Starts the replacement server with a fresh store. */
    public static void startServer() {
        try {
            server.ApiServer.start(server.ApiServer.DEFAULT_PORT);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void stopServer() {
        server.ApiServer.stop();
    }

    /** Starts, resumes and shows an activity, then lets the app settle. */
    public static <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        settle();
        return controller.get();
    }

    public static <T extends Activity> T launch(Class<T> type) {
        return launch(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    /** Starts the activity that the app asked for last, or returns null if it asked for none. */
    public static Activity next() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        Class<? extends Activity> type = classOf(intent.getComponent(), Activity.class);
        return launch(type, intent);
    }

    /**
     * Runs the main looper, the services the app started and its background tasks until none has work left.
     */
    public static void settle() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long quietSince = System.nanoTime();
        long deadline = System.nanoTime() + 30_000_000_000L;
        while (System.nanoTime() < deadline) {
            boolean busy = false;
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).idle();
                busy = true;
            }
            Intent service;
            while ((service = app.getNextStartedService()) != null) {
                runService(service);
                busy = true;
            }
            if (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) {
                busy = true;
            }
            if (busy) {
                quietSince = System.nanoTime();
            } else if (System.nanoTime() - quietSince > 150_000_000L) {
                return;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        throw new AssertionError("the app did not settle");
    }

    private static void runService(Intent intent) {
        Class<? extends Service> type = classOf(intent.getComponent(), Service.class);
        if (IntentService.class.isAssignableFrom(type)) {
            Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().handleIntent().destroy();
        } else {
            Robolectric.buildService(type, intent).create().startCommand(0, 1);
        }
    }

    private static <T> Class<? extends T> classOf(ComponentName component, Class<T> base) {
        try {
            return Class.forName(component.getClassName()).asSubclass(base);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
