/*
 * Drives the general-threads list screen. It checks that only "general" threads are listed and not
 * "sos" ones, and that tapping a row opens TopicActivity with the thread's id and type. It checks
 * that the menu's new-thread item opens NewThreadActivity with type "newgeneral". A separate test
 * checks that pressing back finishes the activity and calls System.exit(0).
 */
package com.stfalcon.zalraria;

import static com.stfalcon.zalraria.ListSteps.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.ListView;

import com.zalraria.R;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.Permission;

@RunWith(RobolectricTestRunner.class)
public class ListGeneralActivityTest {
    @Before public void up() { AppHost.startServer(); }
    @After public void down() { AppHost.stopServer(); }

    @Test public void listsGeneralThreadsOpensOneAndStartsANewOne() {
        Fixtures.user("alice");
        // The sos thread is there to prove the list filters by type.
        Fixtures.thread("sos", "Help");
        int id = Fixtures.thread("general", "Winter tyres?");
        ListGeneralActivity a = AppHost.launch(ListGeneralActivity.class);
        ListView list = list(a, 0);
        assertEquals(asList("Winter tyres?"), titles(list));
        // The row's click handler builds the topic intent from the row's thread.
        list.performItemClick(row(list, 0), 0, 0);
        Intent topic = opened(TopicActivity.class);
        assertEquals(id, topic.getIntExtra("id", 0));
        assertEquals("general", topic.getStringExtra("type"));
        a.onOptionsItemSelected(item(a, R.id.btn_general));
        assertEquals("newgeneral", opened(NewThreadActivity.class).getStringExtra("type"));
    }

    @Test public void backLeavesTheApp() {
        ListGeneralActivity a = AppHost.launch(ListGeneralActivity.class);
        SecurityManager before = System.getSecurityManager();
        // A security manager whose checkExit throws turns System.exit into an exception the test
        // can catch, instead of ending the JVM. The no-op checkPermission lets every other call,
        // including restoring the manager, go through.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission perm) { }
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try {
            a.onBackPressed();
            fail("the process goes on");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            // The previous manager is always restored so a thrown exit cannot leak into later
            // tests.
            System.setSecurityManager(before);
        }
        // The exit status is checked before this, so finish() must have been called before exit.
        assertTrue(a.isFinishing());
    }
}
