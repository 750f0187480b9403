/*
 * Tests the app's default uncaught exception handler: a crash must be reported through ACRA and
 * MainActivity restarted. Setup routes ACRA's reports into the reports queue. Through reflection
 * it also swaps ACRA's chained default handler for one that records the throwable in ended instead
 * of ending the process. Teardown puts both back. The test calls the handler directly and waits on
 * the two queues.
 */
package com.stfalcon.zalraria;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.stfalcon.zalraria.utils.TopLevelExceptionHandler;

import org.acra.*;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.*;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {
    /**
     * These are bounded queues that the ACRA callbacks fill and the test drains with timed polls.
     */
    final BlockingQueue<CrashReportData> reports = new ArrayBlockingQueue<CrashReportData>(4);
    final BlockingQueue<Throwable> ended = new ArrayBlockingQueue<Throwable>(4);
    Thread.UncaughtExceptionHandler platform;

    @Before public void up() {
        AppHost.startServer();
        ErrorReporter acra = ACRA.getErrorReporter();
        acra.setReportSender(new ReportSender() {
            @Override public void send(CrashReportData report) { reports.add(report); }
        });
        // the platform's handler, which ends the process once ACRA is done
        platform = ReflectionHelpers.getField(acra, "mDfltExceptionHandler");
        ReflectionHelpers.setField(acra, "mDfltExceptionHandler", new Thread.UncaughtExceptionHandler() {
            @Override public void uncaughtException(Thread t, Throwable e) { ended.add(e); }
        });
    }
    @After public void down() {
        ReflectionHelpers.setField(ACRA.getErrorReporter(), "mDfltExceptionHandler", platform);
        ACRA.getErrorReporter().setDefaultReportSenders();
        AppHost.stopServer();
    }

    @Test public void aCrashIsReportedThroughAcraAndTheAppRestarts() throws InterruptedException {
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(handler instanceof TopLevelExceptionHandler);
        IllegalStateException crash = new IllegalStateException("boom");
        handler.uncaughtException(Thread.currentThread(), crash);

        // The chained handler must be reached within 20 seconds with the very same throwable. The
        // report is then expected within one more second.
        assertSame(crash, ended.poll(20, TimeUnit.SECONDS));
        CrashReportData report = reports.poll(1, TimeUnit.SECONDS);
        assertNotNull("no report sent", report);
        assertTrue(report.getProperty(ReportField.STACK_TRACE).contains("boom"));
        ErrorReporter acra = ACRA.getErrorReporter();
        // The crash report carries custom data: internet as "true", plus values for gps and local
        // time.
        assertEquals("true", acra.getCustomData("internet"));
        assertNotNull(acra.getCustomData("gps"));
        assertNotNull(acra.getCustomData("local time"));

        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // The restart must target MainActivity with FLAG_ACTIVITY_CLEAR_TOP set.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }
}
