/*
 * Checks how push payloads become status-bar notifications. Each test starts the local server
 * through AppHost and stops it afterwards. push builds a GCM RECEIVE broadcast from alternating
 * key/value pairs and settles the app, so the receiver and service have finished before anything
 * is read. shown returns every notification the shadowed manager has posted, in posting order. tap
 * unwraps a notification's content intent and asserts that it targets MainActivity with the given
 * ntf and id extras. The second test stores sound settings through ZalraRiaApp between pushes, to
 * see which defaults each notification gets.
 */
package com.stfalcon.zalraria;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;

import com.stfalcon.zalraria.services.GcmIntentService;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.text.SimpleDateFormat;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {
    @Before public void up() {
        AppHost.startServer();
    }
    @After public void down() { AppHost.stopServer(); }

    /** Delivers a push as GCM does: a RECEIVE broadcast with the payload as extras. */
    static void push(String... keyValues) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "sender");
        // Arguments are read two at a time, so an odd count throws ArrayIndexOutOfBoundsException
        // on the last key; every value goes in as a String extra, as GCM data does.
        for (int i = 0; i < keyValues.length; i += 2) intent.putExtra(keyValues[i], keyValues[i + 1]);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // Without settling, the broadcast would still be queued when the caller reads the
        // notification list.
        AppHost.settle();
    }

    static List<Notification> shown() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** What a tap on the notification starts: MainActivity, told what to open. */
    static Intent tap(Notification n, String ntf, int id) {
        Intent intent = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(ntf, intent.getStringExtra("ntf"));
        // getIntExtra falls back to 0, so a missing id fails any nonzero expectation.
        assertEquals(id, intent.getIntExtra("id", 0));
        return intent;
    }

    @Test public void eachPushTypeBecomesItsNotificationAndBadIdsNone() {
        // The first three pushes carry a non-numeric thread id, no user id and an empty t_id; none
        // of them may post a notification.
        push("type", "sos-friend", "message", "x", "thread_id", "abc");
        push("type", "friendship-offer", "message", "x");
        push("type", "8", "message", "x", "t_id", "");
        push("type", "sos-filter", "message", "Help near you", "thread_id", "12");
        push("type", "all-reply", "message", "A reply", "thread_id", "7", "thread_type", "repair", "comment_id", "3");
        push("type", "friendship-offer", "message", "Be my friend", "user_id", "5");
        push("type", "8", "message", "Hi", "u_id", "9");
        push("type", "8", "message", "Hi all", "t_id", "4");
        List<Notification> n = shown();
        // Eight pushes minus the three invalid ones gives five, so indices 0 to 4 follow the valid
        // pushes in the order they were sent.
        assertEquals(5, n.size());
        assertEquals("Help near you", shadowOf(n.get(0)).getContentText().toString());
        // The sos-filter push carries no thread_type, yet the tap must say "sos", so that type
        // comes from the push type; all-reply takes it from thread_type instead.
        assertEquals("sos", tap(n.get(0), "comment", 12).getStringExtra("type"));
        assertEquals("repair", tap(n.get(1), "comment", 7).getStringExtra("type"));
        tap(n.get(2), "friend", 5);
        // Each fallback passed to getBooleanExtra is the opposite of the expected value, so an
        // absent isGroup extra fails the assert.
        assertFalse(tap(n.get(3), "pm", 9).getBooleanExtra("isGroup", true));
        assertTrue(tap(n.get(4), "pm", 4).getBooleanExtra("isGroup", false));
        // a talk push also tells the open screens
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Only the last broadcast is checked, and it must come from the final group push with t_id
        // 4.
        assertEquals(GcmIntentService.PM_RECEIVE_ACTION, sent.get(sent.size() - 1).getAction());
        assertEquals("4", sent.get(sent.size() - 1).getStringExtra("id"));
    }

    @Test public void soundFollowsTheTypesSettingAndQuietHoursOnlyVibrate() {
        HashMap<String, Object> settings = new HashMap<String, Object>();
        // Only all-reply has its sound turned off; the other types have no entry at all.
        settings.put("all-reply_sound", false);
        ZalraRiaApp.storeSoundSettings(settings);
        push("type", "all-reply", "message", "quiet", "thread_id", "7", "thread_type", "general");
        push("type", "sos-reply", "message", "loud", "thread_id", "7", "thread_type", "sos");
        push("type", "all-friend", "message", "no setting", "thread_id", "7", "thread_type", "sos");
        SimpleDateFormat hm = new SimpleDateFormat("HH:mm");
        settings.put("time", true);
        // This quiet window runs from an hour before now to an hour after, in HH:mm, so the
        // current time falls inside it.
        settings.put("timeFrom", hm.format(new Date(System.currentTimeMillis() - 3600000)));
        settings.put("timeTo", hm.format(new Date(System.currentTimeMillis() + 3600000)));
        ZalraRiaApp.storeSoundSettings(settings);
        push("type", "sos-reply", "message", "at night", "thread_id", "7", "thread_type", "sos");
        List<Notification> n = shown();
        // Notification 0 only vibrates because its type's sound is off, 1 sounds, 2 sounds because
        // a type with no setting defaults to sound, and 3 only vibrates because of quiet hours.
        assertEquals(Notification.DEFAULT_VIBRATE, n.get(0).defaults);
        assertEquals(Notification.DEFAULT_SOUND, n.get(1).defaults);
        assertEquals(Notification.DEFAULT_SOUND, n.get(2).defaults);
        assertEquals(Notification.DEFAULT_VIBRATE, n.get(3).defaults);
    }
}
