/*
 * Robolectric tests of the image viewer, each run against a server that AppHost starts before
 * every test and stops after it. The first test reaches the viewer the way a user does: it creates
 * a thread, uploads its photo, waits until the topic's first row reports one media item, and taps
 * that thumbnail. The second test launches the viewer directly with an intent that carries three
 * URIs and a start position. Both tests read the position caption, which shows the one-based page
 * over the total.
 */
package com.stfalcon.zalraria;

import static org.junit.Assert.*;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.stfalcon.zalraria.entity.ItemMessage;
import com.zalraria.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class OpenImageActivityTest {
    @Before public void up() { AppHost.startServer(); }
    @After public void down() { AppHost.stopServer(); }

    @Test public void opensAThreadPhotoOnceItsUploadIsDone() throws Exception {
        Fixtures.user("alice");
        int id = Fixtures.thread("general", "Look at this");
        TopicActivity topic = TopicActivityTest.open(id).get();
        NewThreadActivityTest.upload(id);
        // The upload finishes asynchronously, so settleUntil keeps pumping until the adapter's
        // first item has exactly one media entry; without this wait the media layout read below
        // could still be empty.
        AppHost.settleUntil(() -> ((ItemMessage) ((ListView) topic.findViewById(R.id.lv_topic)).getAdapter().getItem(0)).getMediaCount() == 1);
        LinearLayout media = (LinearLayout) TopicActivityTest.row(topic, 0).findViewById(R.id.ll_media);
        assertEquals(1, media.getChildCount());
        media.getChildAt(0).performClick();
        OpenImageActivity viewer = (OpenImageActivity) AppHost.next();
        assertEquals("1/1", ((TextView) viewer.findViewById(R.id.tv_image_position)).getText().toString());
        // The viewer gets its image addresses from the uri string-list extra, and the first one
        // must equal the img of the thread's first media as DataService returns it.
        assertEquals(NewThreadActivityTest.thread(id).getMedia().get(0).getImg(),
                viewer.getIntent().getStringArrayListExtra("uri").get(0));
    }

    @Test public void startsAtTheGivenImageAndCountsThePages() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OpenImageActivity.class)
                .putStringArrayListExtra("uri", new ArrayList<String>(Arrays.asList("http://localhost:8070/a.jpg",
                        "http://localhost:8070/b.jpg", "http://localhost:8070/c.jpg")))
                .putExtra("position", 1);
        OpenImageActivity viewer = AppHost.launch(OpenImageActivity.class, intent);
        TextView position = (TextView) viewer.findViewById(R.id.tv_image_position);
        ViewPager pager = (ViewPager) viewer.findViewById(R.id.vp_images);
        // The position extra is zero-based, so 1 becomes the caption 2/3. Moving the pager to item
        // 2 must update the caption to 3/3 at once, with no settling in between.
        assertEquals("2/3", position.getText().toString());
        assertEquals(1, pager.getCurrentItem());
        pager.setCurrentItem(2);
        assertEquals("3/3", position.getText().toString());
    }
}
