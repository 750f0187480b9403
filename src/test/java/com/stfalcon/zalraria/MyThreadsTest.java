/*
 * Checks, for each of the three thread types, that a list screen's first tab holds everyone's
 * threads of that type and its second tab holds only the current user's, and that tapping a row
 * there opens TopicActivity for that thread. Every test runs against a server started before it
 * and stopped after it, and all three go through the shared myTab steps.
 */
package com.stfalcon.zalraria;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.widget.ListView;

import com.zalraria.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/** The "my" tabs of the three lists: MySosFragment, MyRepairFragment, MyGeneralFragment. */
@RunWith(RobolectricTestRunner.class)
public class MyThreadsTest {
    @Before public void up() { AppHost.startServer(); }
    @After public void down() { AppHost.stopServer(); }

    @Test public void mySosTabShowsOnlyMySosThreadsAndOpensThem() {
        myTab(ListSOSActivity.class, "sos");
    }

    @Test public void myRepairTabShowsOnlyMyRepairThreadsAndOpensThem() {
        myTab(ListRepairActivity.class, "repair");
    }

    @Test public void myGeneralTabShowsOnlyMyGeneralThreadsAndOpensThem() {
        myTab(ListGeneralActivity.class, "general");
    }

    /**
     * Bob's thread is made first, then alice becomes the user, so the "my" tab must hold only
     * Alice's thread. Her thread of a second type (general when the type is sos, sos otherwise)
     * must show up in neither tab.
     */
    private static void myTab(Class<? extends FragmentActivity> listType, String type) {
        Fixtures.user("bob");
        Fixtures.thread(type, "Bob's " + type);
        Fixtures.user("alice");
        int mine = Fixtures.thread(type, "Alice's " + type);
        Fixtures.thread(type.equals("sos") ? "general" : "sos", "Alice's other");
        FragmentActivity list = AppHost.launch(listType);
        List<android.support.v4.app.Fragment> tabs = list.getSupportFragmentManager().getFragments();
        // The first tab must list both titles with the newest first, so Alice's comes before
        // Bob's.
        assertEquals(Arrays.asList("Alice's " + type, "Bob's " + type), NewThreadActivityTest.titles((ListFragment) tabs.get(0)));
        ListFragment my = (ListFragment) tabs.get(1);
        assertEquals(Arrays.asList("Alice's " + type), NewThreadActivityTest.titles(my));

        ListView rows = my.getListView();
        // The row view is built from the adapter so that the click carries a real view for
        // position 0, the only row in the tab.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        Activity topic = AppHost.next();
        assertTrue(topic instanceof TopicActivity);
        // The TopicActivity intent must carry the id returned when Alice's thread was made and the
        // type string unchanged, and the topic screen must show her title.
        assertEquals(mine, topic.getIntent().getIntExtra("id", 0));
        assertEquals(type, topic.getIntent().getStringExtra("type"));
        assertEquals("Alice's " + type, TopicActivityTest.text((TopicActivity) topic, 0, R.id.tv_topic_title));
    }
}
