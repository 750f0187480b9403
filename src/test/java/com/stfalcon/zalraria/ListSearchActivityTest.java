/*
 * Drives the search screen end to end under Robolectric, against a test server that each test
 * starts and stops. The helpers put a query into the search field in one of two ways: they type it
 * and wait out the delay, or they send the keyboard's search action. They then read the tab labels
 * or switch tabs. data() seeds one thread, one comment and one user whose name all contain the
 * same word, so each of the three result tabs gets exactly one row. The tests check the tab
 * counts, paging of found users, what each row and card control opens, and the hashtag-link entry.
 * Every step calls AppHost.settle after its action, and the asserts only read state after that
 * call.
 */
package com.stfalcon.zalraria;

import static com.stfalcon.zalraria.ListSteps.*;
import static com.stfalcon.zalraria.ThreadCardsTest.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.*;

import com.stfalcon.zalraria.services.DataService;
import com.zalraria.R;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The tab host is shadowed by RealTabHost and its Spec for every test here, and tabs() and tab()
 * read and switch tabs through it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.Spec.class})
public class ListSearchActivityTest {
    // The server is started before and stopped after each test, so the fixtures a test creates are
    // set up for that test alone.
    @Before public void up() { AppHost.startServer(); }
    @After public void down() { AppHost.stopServer(); }

    static EditText field(ListSearchActivity a) {
        return (EditText) a.getWindow().getDecorView().findViewById(R.id.et_search);
    }

    /** Types the text and waits the two seconds after which the search starts. */
    static void type(ListSearchActivity a, String text) {
        // setText by itself is not expected to search: the search is started by a delayed task.
        field(a).setText(text);
        // idleFor moves the paused main looper's clock two seconds ahead and runs tasks posted
        // within that delay. With a shorter idle the search would not have started, and the tabs
        // would still be empty.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        AppHost.settle();
    }

    static void submit(ListSearchActivity a, String text) {
        field(a).setText(text);
        // IME_ACTION_SEARCH stands for the keyboard's search key. Unlike type(), no looper time
        // passes here, so a test using this shows the search runs without the delay.
        field(a).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppHost.settle();
    }

    static List<String> tabs(ListSearchActivity a) {
        TabHost host = (TabHost) a.findViewById(android.R.id.tabhost);
        List<String> out = new ArrayList<String>();
        // There is one entry per tab widget child. Only the tab count is used, not which tab is
        // current.
        for (int i = 0; i < host.getTabWidget().getTabCount(); i++) {
            // Each indicator's first child is a group whose first two text views hold the label
            // and the count.
            ViewGroup tab = (ViewGroup) ((ViewGroup) host.getTabWidget().getChildTabViewAt(i)).getChildAt(0);
            // The label and count are joined with a space, so the label Messages and the count (1)
            // read as "Messages (1)".
            out.add(((TextView) tab.getChildAt(0)).getText() + " " + ((TextView) tab.getChildAt(1)).getText());
        }
        return out;
    }

    /** The results tab, shown as the user taps it. */
    static ListView tab(ListSearchActivity a, int position) {
        ((TabHost) a.findViewById(android.R.id.tabhost)).setCurrentTab(position);
        // After switching, the list is read from the pager page with the same index, which relies
        // on tab index and fragment index matching.
        AppHost.settle();
        return list(a, position);
    }

    /** Data: user flatfixer, alice's thread "Flat tyre" and her comment "Flat again"; alice logged in. Ids. */
    static int[] data() {
        // The first user is created while no other user exists in the test.
        Fixtures.user("flatfixer");
        // The id is read before the second user is set up and becomes the logged-in one, so it
        // belongs to the first user. It is the id the Users row must open.
        int user = ZalraRiaApp.getMyId();
        Fixtures.user("alice");
        int thread = Fixtures.thread("general", "Flat tyre");
        // The comment is posted as the logged-in user, and the call's return value is parsed as
        // the new comment's id.
        int comment = Integer.parseInt(DataService.getInstance().sendThreadComment(
                map("%id%", String.valueOf(thread)), map("body", "Flat again")));
        // Callers index by position: [0] is the thread, [1] the comment and [2] the first user.
        return new int[]{thread, comment, user};
    }

    @Test public void typedTextFindsThreadsCommentsAndUsersInTabs() {
        data();
        ListSearchActivity a = AppHost.launch(ListSearchActivity.class);
        type(a, "flat");
        // One hit per tab, because the word appears in the thread title, the comment body and the
        // first username.
        assertEquals(asList("Messages (1)", "Comments (1)", "Users (1)"), tabs(a));
        assertEquals(asList("Flat tyre"), titles(list(a, 0)));
        assertEquals("Flat again", text(row(tab(a, 1), 0), R.id.tv_thread_content));
        assertEquals("flatfixer", text(row(tab(a, 2), 0), R.id.tv_name));
        // tab(a, 2) has left the pager on page 2. Moving the pager back to 0 must move the tab
        // host too, so the tabs and the pager follow each other in both directions.
        ViewPager pager = (ViewPager) a.findViewById(R.id.pager_seach);
        assertEquals(2, pager.getCurrentItem());
        pager.setCurrentItem(0);
        assertEquals(0, ((TabHost) a.findViewById(android.R.id.tabhost)).getCurrentTab());
    }

    @Test public void theKeyboardsSearchKeySearchesAtOnce() {
        data();
        ListSearchActivity a = AppHost.launch(ListSearchActivity.class);
        // Only the search key is used: no two-second idle comes before the assert.
        submit(a, "flat");
        assertEquals(asList("Flat tyre"), titles(list(a, 0)));
    }

    @Test public void hashtagLinkSearchesTheTagAndBackCloses() {
        Fixtures.user("alice");
        Fixtures.thread("general", "Worn out", "content", "My #tyres are worn");
        Fixtures.thread("general", "Tyres", "content", "Tyres for sale");
        // The link carries the tag, hash sign included, in its id query parameter.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("com.zalraria.hashtag://?id=#tyres"));
        ListSearchActivity a = AppHost.launch(ListSearchActivity.class, link);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        AppHost.settle();
        // The field shows the tag without its hash sign, after the usual two-second delay.
        assertEquals("tyres", field(a).getText().toString());
        // Only the thread whose content holds the tag is found. The thread with the word only as
        // plain title and content text is not.
        assertEquals(asList("Worn out"), titles(list(a, 0)));
        // Back on a search opened from a link finishes the screen.
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test public void foundUsersComePageByPage() {
        // 25 matching users: a first page of 20 and a second of 5.
        for (int i = 1; i <= 25; i++) Fixtures.register("flat" + i);
        ListSearchActivity a = AppHost.launch(ListSearchActivity.class);
        type(a, "flat");
        ListView users = tab(a, 2);
        // The footer is the loading row, not a result, so it is subtracted from the adapter count.
        assertEquals(20, users.getAdapter().getCount() - users.getFooterViewsCount());
        // Selecting the last position, the footer, is what asks for the next page.
        users.setSelection(users.getCount() - 1);
        AppHost.settle();
        assertEquals(25, users.getAdapter().getCount() - users.getFooterViewsCount());
    }

    @Test public void aPageOfUsersThatFailsHidesTheLoadingRow() {
        for (int i = 1; i <= 25; i++) Fixtures.register("flat" + i);
        ListSearchActivity a = AppHost.launch(ListSearchActivity.class);
        type(a, "flat");
        ListView users = tab(a, 2);
        // With the server stopped, the second page's request fails.
        AppHost.stopServer();
        users.setSelection(users.getCount() - 1);
        AppHost.settle();
        // No rows are added: the count stays at the first page of 20.
        assertEquals(20, users.getAdapter().getCount() - users.getFooterViewsCount());
        // The view at the last position, the loading footer, is GONE after the failure.
        assertEquals(View.GONE, users.getAdapter().getView(users.getCount() - 1, null, users).getVisibility());
    }

    @Test public void resultsOpenTheirThreadCommentUserAndAuthorAndCardsAct() {
        int[] ids = data();
        ListSearchActivity a = AppHost.launch(ListSearchActivity.class);
        type(a, "flat");
        ListView threads = list(a, 0);
        // The clicked view comes from row(), and opened() takes one recorded start per call, so
        // each open is checked in the order it happened.
        threads.performItemClick(row(threads, 0), 0, 0);
        Intent topic = opened(TopicActivity.class);
        assertEquals(ids[0], topic.getIntExtra("id", 0));
        // The thread's type goes along with its id.
        assertEquals("general", topic.getStringExtra("type"));
        ListView comments = tab(a, 1);
        comments.performItemClick(row(comments, 0), 0, 0);
        topic = opened(TopicActivity.class);
        assertEquals(ids[0], topic.getIntExtra("id", 0));
        // A comment row opens its thread and also passes the comment's id.
        assertEquals(ids[1], topic.getIntExtra("id_comment", 0));
        ListView users = tab(a, 2);
        users.performItemClick(row(users, 0), 0, 0);
        assertEquals(ids[2], opened(ProfileUserActivity.class).getIntExtra("id", 0));
        // The avatar on the thread row opens the author's profile. The author is the logged-in
        // user, because data() creates the thread after that user is set up.
        row(threads, 0).findViewById(R.id.iv_thread_avatar).performClick();
        assertEquals(ZalraRiaApp.getMyId(), opened(ProfileUserActivity.class).getIntExtra("id", 0));
        // The card actions use the list's laid-out first child rather than a view built by row().
        View card = threads.getChildAt(0);
        card.findViewById(R.id.cb_add_to_favorite).performClick();
        AppHost.settle();
        assertEquals(asList("Flat tyre"), favourites());
        // The logged-in user's own card offers copy link, edit and report, in that order.
        ListView menu = menu(card);
        assertEquals(asList(str(R.string.menu_copy_link), str(R.string.menu_edit), str(R.string.menu_report)), labels(menu));
        choose(menu, R.string.menu_edit);
        Intent edit = opened(NewThreadActivity.class);
        assertEquals(ids[0], edit.getIntExtra("id", 0));
        // The edit intent is launched as recorded, so the editor gets exactly the extras the card
        // sent.
        NewThreadActivity editor = AppHost.launch(NewThreadActivity.class, edit);
        assertEquals("Flat tyre", ((EditText) editor.findViewById(R.id.et_thread_title)).getText().toString());
        // The expected content shows that the thread fixture without content gets its title
        // followed by " text".
        assertEquals("Flat tyre text", ((EditText) editor.findViewById(R.id.et_thread_content)).getText().toString());
    }

}
