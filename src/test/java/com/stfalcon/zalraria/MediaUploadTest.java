/*
 * Tests media and profile picture uploads through DataService, with a test server and a logged-in
 * fixture user set up before each test. picture() writes a real PNG to the cache dir, media()
 * builds items from type and source pairs, and thread() fetches a thread back so its stored media
 * can be counted. Each uploaded item is expected to post one notification, whether it completed or
 * failed. A thread upload ends with a broadcast that carries refresh, type and id.
 */
package com.stfalcon.zalraria;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.graphics.*;

import com.stfalcon.zalraria.entity.*;
import com.stfalcon.zalraria.services.*;
import com.zalraria.R;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.io.*;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class MediaUploadTest {
    static final Application app() { return RuntimeEnvironment.getApplication(); }

    @Before public void up() {
        AppHost.startServer();
        Fixtures.user("erin");
    }
    @After public void down() { AppHost.stopServer(); }

    /** A small picture file, as the camera or gallery leaves it; returns its path. */
    static String picture(String name) throws IOException {
        File file = new File(app().getCacheDir(), name + ".png");
        FileOutputStream out = new FileOutputStream(file);
        // A solid 8 by 8 picture: small, but a real decodable PNG. PNG is lossless, so the quality
        // of 100 has no effect.
        Bitmap picture = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.rgb(40, 90, 160));
        picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file.getPath();
    }

    static List<String> notificationTexts() {
        List<String> texts = new ArrayList<String>();
        // Reads the text of every notification posted. String.valueOf turns a missing text into
        // "null" rather than failing.
        for (Notification n : shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
            texts.add(String.valueOf(shadowOf(n).getContentText()));
        return texts;
    }

    static ArrayList<ItemMedia> media(String... typeAndSource) {
        ArrayList<ItemMedia> list = new ArrayList<ItemMedia>();
        // Items come from consecutive type and source pairs. An odd count throws at
        // typeAndSource[i + 1].
        for (int i = 0; i < typeAndSource.length; i += 2) {
            ItemMedia item = new ItemMedia();
            item.setType(typeAndSource[i]);
            item.setSource(typeAndSource[i + 1]);
            list.add(item);
        }
        return list;
    }

    static ItemMessage thread(int id) {
        HashMap<String, Object> hm = new HashMap<String, Object>();
        // The id goes under the "%id%" key, the form the other DataService calls here also use.
        hm.put("%id%", String.valueOf(id));
        return DataService.getInstance().getThreadData(hm, false);
    }

    @Test public void threadMediaIsUploadedAndReported() throws IOException {
        int id = Fixtures.thread("repair", "Noisy wheel");
        // The thread id is passed for both id arguments, with an image and a YouTube link to
        // upload.
        DataService.getInstance().putMedia(id, id, media(HttpService.image, picture("wheel"), "youtube", "https://youtu.be/abc"), HttpService.thread);
        AppHost.settle();
        assertEquals(2, thread(id).getMedia().size());
        String done = app().getString(R.string.loadingCompl);
        // One completion notification per item, in item order.
        assertEquals(List.of(done, done), notificationTexts());
        List<Intent> sent = shadowOf(app()).getBroadcastIntents();
        // The last broadcast sent is the one that ends the upload.
        Intent end = sent.get(sent.size() - 1);
        assertEquals(HttpService.MEDIA_UPLOAD_RECEIVE_ACTION, end.getAction());
        assertTrue(end.getBooleanExtra("refresh", false));
        assertEquals(HttpService.thread, end.getIntExtra("type", 0));
        assertEquals(String.valueOf(id), end.getStringExtra("id"));
        // Once its uploads end, the thread's id is no longer in processedThread.
        assertFalse(ZalraRiaApp.processedThread.contains(String.valueOf(id)));
    }

    @Test public void aRefusedItemIsReportedAndTheRestStillGoes() throws IOException {
        int id = Fixtures.thread("general", "Roads");
        // The YouTube item has an empty source.
        DataService.getInstance().putMedia(id, id, media("youtube", "", HttpService.image, picture("road")), HttpService.thread);
        AppHost.settle();
        // The empty-source item's notification reports loadingException. The image after it is
        // still uploaded, leaving one stored item.
        assertEquals(List.of(app().getString(R.string.loadingException), app().getString(R.string.loadingCompl)), notificationTexts());
        assertEquals(1, thread(id).getMedia().size());
    }

    @Test public void profileImagesAreUploadedWithANotification() throws IOException {
        // Each call returns the string "true". One call passes 1 and the other 2, and afterwards
        // the profile's photo and background are both non-empty.
        assertEquals("true", DataService.getInstance().sendUserImage(picture("me"), 1));
        assertEquals("true", DataService.getInstance().sendUserImage(picture("bg"), 2));
        String done = app().getString(R.string.loadingCompl);
        assertEquals(List.of(done, done), notificationTexts());
        HashMap<String, Object> me = new HashMap<String, Object>();
        // Id "0" fetches the logged-in user's own profile.
        me.put("%id%", "0");
        ProfileData profile = DataService.getInstance().getProfileData(me, false);
        assertTrue(profile.getPhoto().length() > 0 && profile.getBg().length() > 0);
    }
}
