/*
 * Robolectric tests of the screen that lists a user's threads and comments, reached by tapping a
 * count on a profile. page returns a pager page's list once enough rows that are not footers have
 * loaded. fromBobsProfile posts bob's two threads and one comment, switches to alice, and taps the
 * chosen count. The tests check row order, the intent a tapped row starts, favouriting from a
 * card, and closing a thread from its card menu.
 */
package com.stfalcon.zalraria;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.CheckBox;
import android.widget.ListView;

import com.stfalcon.zalraria.entity.ItemComment;
import com.stfalcon.zalraria.entity.ItemMessage;
import com.stfalcon.zalraria.services.DataService;
import com.zalraria.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class ProfileListMessageActivityTest {
    @Before public void up() { AppHost.startServer(); }
    @After public void down() { AppHost.stopServer(); }

    /** The list of the pager's page (0 threads, 1 comments), once it has the rows. */
    static ListView page(FragmentActivity a, int page, int rows) {
        // Fragments are picked by index from the support fragment manager, so page must match the
        // order in which the activity added them. Anything other than a ListFragment at that index
        // fails the cast.
        ListView lv = ((android.support.v4.app.ListFragment) a.getSupportFragmentManager().getFragments().get(page)).getListView();
        // Rows load asynchronously, so waiting for at least the given number of real rows, footers
        // excluded, lets callers index items right away.
        AppHost.settleUntil(() -> lv.getAdapter() != null && lv.getAdapter().getCount() - lv.getFooterViewsCount() >= rows);
        return lv;
    }

    /** bob writes two threads and a comment; alice opens bob's profile and taps the given count. */
    static FragmentActivity fromBobsProfile(int count) {
        // idOf leaves bob logged in, so both threads and the comment are posted as bob.
        int bob = ProfileUserActivityTest.idOf("bob");
        int first = Fixtures.thread("sos", "Flat tyre");
        Fixtures.thread("general", "Winter oil");
        HashMap<String, Object> body = ProfileUserActivityTest.map("body", "Use the spare");
        // The %id% entry selects the first thread and body holds the text. The returned value is
        // not checked.
        DataService.getInstance().sendThreadComment(ProfileUserActivityTest.map("%id%", String.valueOf(first)), body);
        Fixtures.user("alice");
        ProfileUserActivity profile = ProfileUserActivityTest.profile(bob);
        profile.findViewById(count).performClick();
        return (FragmentActivity) AppHost.next();
    }

    @Test public void listsTheUsersThreadsAndOpensOne() {
        FragmentActivity a = fromBobsProfile(R.id.rl_user_message);
        assertTrue(a instanceof ProfileListMessageActivity);
        ListView lv = page(a, 0, 2);
        // The newer thread comes first: Winter oil was created after Flat tyre, so the older
        // thread is at row 1.
        assertEquals("Winter oil", ((ItemMessage) lv.getAdapter().getItem(0)).getTitle());
        assertEquals("Flat tyre", ((ItemMessage) lv.getAdapter().getItem(1)).getTitle());
        shadowOf(lv).performItemClick(1);
        Intent topic = shadowOf(a).getNextStartedActivity();
        assertEquals(TopicActivity.class.getName(), topic.getComponent().getClassName());
        assertEquals(((ItemMessage) lv.getAdapter().getItem(1)).getId(), topic.getIntExtra("id", 0));
    }

    @Test public void listsTheUsersCommentsAndOpensOneInItsThread() {
        FragmentActivity a = fromBobsProfile(R.id.rl_user_comments);
        ListView lv = page(a, 1, 1);
        ItemComment comment = (ItemComment) lv.getAdapter().getItem(0);
        assertEquals("Use the spare", comment.getContent());
        shadowOf(lv).performItemClick(0);
        Intent topic = shadowOf(a).getNextStartedActivity();
        assertEquals(TopicActivity.class.getName(), topic.getComponent().getClassName());
        assertEquals(comment.getThreadId(), topic.getIntExtra("id", 0));
        // A comment opens its thread: the intent carries the thread id under id and the comment's
        // own id under id_comment.
        assertEquals(comment.getId(), topic.getIntExtra("id_comment", 0));
    }

    @Test public void threadCardIsMadeAFavourite() {
        FragmentActivity a = fromBobsProfile(R.id.rl_user_message);
        ListView lv = page(a, 0, 2);
        CheckBox favourite = (CheckBox) lv.getChildAt(0).findViewById(R.id.cb_add_to_favorite);
        favourite.performClick();
        AppHost.settleUntil(() -> ((ItemMessage) lv.getAdapter().getItem(0)).isFavorite());
        // The viewer is alice, so after she marks bob's newer thread, the profile fetched with id
        // 0 reports one favourite.
        assertEquals(1, DataService.getInstance().getProfileData(ProfileUserActivityTest.map("%id%", "0"), false).getFavoritesCount());
    }

    @Test public void authorClosesTheirThreadFromItsCard() {
        // Here alice is both author and viewer, since idOf left her logged in, so her own thread
        // card offers the close item.
        int alice = ProfileUserActivityTest.idOf("alice");
        int id = Fixtures.thread("sos", "Flat tyre");
        ProfileUserActivityTest.profile(alice).findViewById(R.id.rl_user_message).performClick();
        ListView lv = page((FragmentActivity) AppHost.next(), 0, 1);
        ThreadCardsTest.choose(ThreadCardsTest.menu(lv.getChildAt(0)), R.string.menu_close);
        // The test checks the close on the server, where the thread must no longer be commentable.
        assertFalse(DataService.getInstance().getThreadData(ProfileUserActivityTest.map("%id%", String.valueOf(id)), false).isCommentable());
    }
}
