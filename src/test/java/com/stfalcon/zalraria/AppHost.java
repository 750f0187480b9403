/*
 * Lets Robolectric tests run the app end to end. startServer and stopServer bracket each test; in
 * between, launch and next open activities, and settle pumps the main looper, started services and
 * background tasks until all have been quiet for a while. All AsyncTasks go through one counting
 * executor, and its shared counter is what settle, settleUntil and awaitReplies consult to know
 * whether background work is still pending.
 */
package com.stfalcon.zalraria;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import com.stfalcon.zalraria.services.DataService;
import com.stfalcon.zalraria.services.HttpService;
import com.stfalcon.zalraria.utils.NotificationBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Does the host's part for the app under Robolectric, as a device would: the replacement REST server on the
 * port that the app's setting names, the services the app starts, the activities it opens, and the main
 * looper and background tasks until the app is quiet.
 */
public final class AppHost {

    /** AsyncTasks handed to the pool and not finished yet. */
    private static final AtomicInteger tasks = new AtomicInteger();

    /**
     * Runs every AsyncTask on the platform's pool, side by side as on the old devices the app was made for, and
     * counts the tasks that have not finished, so that settle() knows when the app is quiet.
     */
    private static final Executor COUNTING = new Executor() {
        // The count rises before hand-off, so a task queued but not yet running already keeps
        // settle busy; finally lowers it even when the task throws.
        @Override
        public void execute(final Runnable task) {
            tasks.incrementAndGet();
            AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        task.run();
                    } finally {
                        tasks.decrementAndGet();
                    }
                }
            });
        }
    };

    /**
     * Only static helpers; no instances.
     */
    private AppHost() {
    }

    /**
     * Starts the replacement server with a fresh store, and gives the app the static state of a new process, as
     * each test is a new start of the app (Robolectric keeps the classes, and so their statics, between tests).
     */
    public static void startServer() {
        // Set before anything runs, so every AsyncTask of this test is counted.
        ShadowPausedAsyncTask.overrideExecutor(COUNTING);
        ListSteps.freshProcess();
        ListSteps.set(DataService.class, "self", null);
        ListSteps.set(NotificationBuilder.class, "instance", null);
        ListSteps.set(HttpService.class, "isAuth", false);
        ZalraRiaApp.isCompany = false;
        try {
            // A failed start is rethrown unchecked, so @Before methods calling this fail the test
            // at once.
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
        // setup() runs create, start, postCreate, resume and visible in turn.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        settle();
        return controller.get();
    }

    public static <T extends Activity> T launch(Class<T> type) {
        return launch(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    /** Starts the activity that the app asked for last, or returns null if it asked for none. */
    public static Activity next() {
        // Taking the intent removes it, so each started activity is launched at most once.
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
        ShadowPausedAsyncTask.overrideExecutor(COUNTING);
        long quietSince = System.nanoTime();
        // At most 30 s in all; a settle that never goes quiet fails with an AssertionError.
        long deadline = System.nanoTime() + 30_000_000_000L;
        while (System.nanoTime() < deadline) {
            boolean busy = false;
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                // Runs everything queued on the main looper, including results posted by finished
                // tasks.
                shadowOf(Looper.getMainLooper()).idle();
                busy = true;
            }
            Intent service;
            // Started services run here on the test thread, and one may start more, which this
            // inner loop also drains.
            while ((service = app.getNextStartedService()) != null) {
                runService(service);
                busy = true;
            }
            if (tasks.get() > 0) {
                busy = true;
            }
            if (busy) {
                quietSince = System.nanoTime();
            } else if (System.nanoTime() - quietSince > 150_000_000L) {
                return;
            }
            try {
                // A 5 ms pause between rounds gives pool threads time to run.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set for the caller and stops waiting.
                Thread.currentThread().interrupt();
                return;
            }
        }
        throw new AssertionError("the app did not settle");
    }

    /**
     * Settles again until the condition holds, for up to 10 s: on a loaded machine a task handed to the
     * pool may not have started yet when settle() finds the app quiet.
     */
    public static void settleUntil(java.util.function.BooleanSupplier done) {
        long deadline = System.nanoTime() + 10_000_000_000L;
        // Settles at least once even if done already holds.
        settle();
        // After 10 s it returns without checking further, leaving the assertion to the caller.
        while (!done.getAsBoolean() && System.nanoTime() < deadline) {
            settle();
        }
    }

    /**
     * Waits, without running the main looper, until the background tasks started so far have handed their
     * results to it: their replies then come in before those of the user's next taps.
     */
    public static void awaitReplies() {
        long deadline = System.nanoTime() + 10_000_000_000L;
        // Unlike settle, the main looper is not run, so results posted here wait until the next
        // idle.
        while (tasks.get() > 0 && System.nanoTime() < deadline) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Runs a service the app started, to its end, on this thread. */
    static void runService(Intent intent) {
        Class<? extends Service> type = classOf(intent.getComponent(), Service.class);
        if (IntentService.class.isAssignableFrom(type)) {
            // An IntentService runs its handler on this thread and is then destroyed.
            Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().handleIntent().destroy();
        } else {
            // Other services get one start with flags 0 and start id 1 and are not destroyed.
            Robolectric.buildService(type, intent).create().startCommand(0, 1);
        }
    }

    private static <T> Class<? extends T> classOf(ComponentName component, Class<T> base) {
        try {
            // Loads the component's class by name; asSubclass throws ClassCastException if it is
            // not of the given base.
            return Class.forName(component.getClassName()).asSubclass(base);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
