/*
 * Follows one sos push from the broadcast to the screen it opens. A fixture user and an sos thread
 * are created on the server. The RECEIVE broadcast carries the thread's id, and the test settles
 * and reads the first notification. MainActivity is then launched with that notification's saved
 * intent. The activity MainActivity starts is launched by hand and must show the thread's title in
 * its first row.
 */
package com.stfalcon.zalraria;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zalraria.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The hand-off of a push: GcmBroadcastReceiver, GcmIntentService, the notification, and its tap through
 * MainActivity to the screen it names. (The push types, ids and sounds: PushNotificationTest.)
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    @Before public void up() {
        AppHost.startServer();
    }
    @After public void down() { AppHost.stopServer(); }

    @Test public void sosPushShowsANotificationWhoseTapOpensTheThreadAboveTheList() {
        Fixtures.user("bob");
        int id = Fixtures.thread("sos", "Flat tyre");
        // The thread id is sent as a String, because push extras are strings.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory("com.zalraria").putExtra("type", "sos-filter")
                .putExtra("message", "Help needed near you").putExtra("thread_id", String.valueOf(id)));
        AppHost.settle();
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Help needed near you", shadowOf(n).getContentText().toString());

        AppHost.launch(MainActivity.class, shadowOf(n.contentIntent).getSavedIntent());
        // The first intent MainActivity started is kept and launched at the TopicActivity launch
        // below. AppHost.next must yield the list screen, which the test name places beneath the
        // thread.
        Intent top = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(AppHost.next() instanceof ListGeneralActivity);
        TopicActivity topic = AppHost.launch(TopicActivity.class, top);
        ListView lv = (ListView) topic.findViewById(R.id.lv_topic);
        // A null convertView makes the adapter inflate row 0 fresh.
        View row = lv.getAdapter().getView(0, null, lv);
        assertEquals("Flat tyre", ((TextView) row.findViewById(R.id.tv_topic_title)).getText().toString());
    }
}
