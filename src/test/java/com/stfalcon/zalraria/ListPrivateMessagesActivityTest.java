/*
 * Tests the private-message list screen against the in-process server. The helpers act as the
 * logged-in user: they create users, send private messages, create group talks and block users
 * through DataService. Fixtures.login changes who is acting, so each test logs in and out in a set
 * order. Each row is reduced to "title|preview|badge", and tests check paging, pull-to-refresh,
 * push refresh, recycled row colours, empty states and the screens that rows and menu items open.
 * The opened helper reads started intents in order, one per call.
 */
package com.stfalcon.zalraria;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.*;
import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.stfalcon.zalraria.services.DataService;
import com.zalraria.R;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class ListPrivateMessagesActivityTest {
    @Before public void up() { AppHost.startServer(); }
    @After public void down() { AppHost.stopServer(); }

    /** A new user, logged in; returns the id. */
    static int user(String name) {
        Fixtures.user(name);
        // Fixtures.user logs the new user in, so the "id" preference now holds that user's id.
        // Zero is returned if it is missing.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getInt("id", 0);
    }

    /** The logged-in user writes to a user, as NewAnswerActivity sends it. */
    static void write(int userId, String text) {
        HashMap<String, Object> to = new HashMap<String, Object>(), message = new HashMap<String, Object>();
        // The percent-wrapped key is the recipient placeholder for the request. A numeric result
        // is taken as the id of the sent message.
        to.put("%userId%", userId);
        message.put("body", text);
        assertTrue(ZalraRiaApp.isNumeric(DataService.getInstance().sendPrivateMessage(to, message, true)));
    }

    /** A group talk of the logged-in user with a user, as NewGroupTalkActivity makes it. */
    static String group(String title, int user) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("title", title);
        params.put("body", title + " text");
        // Members go as a string array under "users[]", and a numeric reply is the new talk's id.
        params.put("users[]", new String[]{String.valueOf(user)});
        String id = DataService.getInstance().createGroupTalk(params);
        assertTrue(ZalraRiaApp.isNumeric(id));
        return id;
    }

    static ListView list(ListPrivateMessagesActivity a) {
        return (ListView) a.findViewById(R.id.listPrivateMessages);
    }

    static View row(ListPrivateMessagesActivity a, int i) {
        return list(a).getAdapter().getView(i, null, list(a));
    }

    /** Each talk row as "title|preview|unread badge" ("" when the badge is hidden). */
    static List<String> rows(ListPrivateMessagesActivity a) {
        List<String> out = new ArrayList<String>();
        // The adapter is checked for null because it is unset until the first load, and the count
        // is read again on each pass as pages arrive.
        for (int i = 0; list(a).getAdapter() != null && i < list(a).getAdapter().getCount(); i++) {
            View r = row(a, i);
            // Rows with no talk title, such as the paging footer, are skipped.
            if (r.findViewById(R.id.tv_chat_theme) == null) continue;
            TextView badge = (TextView) r.findViewById(R.id.tv_privat_messages_unreaded_count);
            out.add(ListSteps.text(r, R.id.tv_chat_theme) + "|" + ListSteps.text(r, R.id.tv_message_author_and_text)
                    + "|" + (badge.getVisibility() == View.VISIBLE ? badge.getText() : ""));
        }
        return out;
    }

    /** The screen the app opened last, which must be of this class. */
    static Intent opened(Class<?> screen) {
        // Each call takes the next recorded intent, so the order of checks must match the order in
        // which screens were opened.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    static List<String> texts(ListView list, int id) {
        List<String> out = new ArrayList<String>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
            out.add(ListSteps.text(list.getAdapter().getView(i, null, list), id));
        return out;
    }

    /** The logged-in user blocks a user in talks, as the chat screen's menu does. */
    static void block(int userId) {
        HashMap<String, Object> hm = new HashMap<String, Object>();
        hm.put("%id%", userId);
        // blockPrivateMsg must report success, or the test fails here.
        assertTrue(DataService.getInstance().blockPrivateMsg(hm));
    }

    @Test public void showsMyTalksWithUnreadMarks() {
        // Each user call logs in the user it makes, so after these lines alice is the one acting.
        int bob = user("bob"), carol = user("carol");
        user("alice");
        write(bob, "Hi Bob");
        Fixtures.login("bob", Fixtures.PASSWORD);
        write(carol, "Hi Carol");
        ListPrivateMessagesActivity a = AppHost.launch(ListPrivateMessagesActivity.class);
        // Bob sees his newest talk first. He wrote to carol, so there is no badge. Alice's message
        // to him is unread, so that row has badge 1.
        assertEquals(asList("carol|bob: Hi Carol|", "alice|alice: Hi Bob|1"), rows(a));
    }

    @Test public void noTalksSaysNoMessages() {
        user("alice");
        TextView empty = (TextView) list(AppHost.launch(ListPrivateMessagesActivity.class)).getEmptyView();
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_messages), empty.getText().toString());
    }

    /** Bob opens his list with his only talk, a group talk of Alice's; then Alice removes him from it. */
    private static ListPrivateMessagesActivity bobsListWhenAliceRemovesHimFromHisOnlyTalk() {
        // Bob's list is opened while the talk still exists, so it holds one stale row when Alice
        // removes him. Bob is logged in again on return, so any reload fetches his now empty list.
        int bob = user("bob");
        user("alice");
        HashMap<String, Object> member = new HashMap<String, Object>();
        member.put("%talkId%", group("Trip", bob));
        member.put("%userId%", bob);
        Fixtures.login("bob", Fixtures.PASSWORD);
        ListPrivateMessagesActivity a = AppHost.launch(ListPrivateMessagesActivity.class);
        Fixtures.login("alice", Fixtures.PASSWORD);
        assertTrue(DataService.getInstance().deleteUserFromGroupTalk(member));
        Fixtures.login("bob", Fixtures.PASSWORD);
        return a;
    }

    @Test public void aListThatBecomesEmptySaysNoMessages() {
        bobsListWhenAliceRemovesHimFromHisOnlyTalk().finish();
        ListPrivateMessagesActivity a = AppHost.launch(ListPrivateMessagesActivity.class);
        // Idling the main looper for a second lets delayed loads run before the count is read.
        shadowOf(a.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(0, list(a).getCount());
        assertEquals(View.VISIBLE, list(a).getEmptyView().getVisibility());
    }

    @Test public void scrollingToTheEndLoadsTheNextPage() {
        int bob = user("bob");
        user("alice");
        // There are 21 talks and a page holds 20, so exactly one talk is left for the second page.
        for (int i = 0; i < 21; i++) group("Talk " + i, bob);
        Fixtures.login("bob", Fixtures.PASSWORD);
        ListPrivateMessagesActivity a = AppHost.launch(ListPrivateMessagesActivity.class);
        assertEquals(20, rows(a).size());
        // The scroll listener loads more only when the last row is visible and scrolling stops.
        list(a).setSelection(list(a).getCount() - 1);
        AppHost.settle();
        a.onScrollStateChanged(list(a), AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        AppHost.settle();
        assertEquals(21, rows(a).size());
        // The oldest talk comes last, at index 20. The footer is removed once no page is left.
        assertEquals("Talk 0|alice: Talk 0 text|1", rows(a).get(20));
        assertEquals(0, list(a).getFooterViewsCount());
    }

    @Test public void anUnreadTalkInARecycledReadRowIsNotGrey() {
        int bob = user("bob"), alice = user("alice");
        Fixtures.login("bob", Fixtures.PASSWORD);
        // Bob creates 15 talks himself, so he has read them. Alice's talk, made afterwards, is the
        // only unread one and sits at the top.
        for (int i = 0; i < 15; i++) group("Read " + i, alice);
        Fixtures.login("alice", Fixtures.PASSWORD);
        group("Unread", bob);
        Fixtures.login("bob", Fixtures.PASSWORD);
        ListView list = list(AppHost.launch(ListPrivateMessagesActivity.class));
        // Scrolling down then back up makes the top row reuse a view that last showed a read talk.
        // Each loop stops after 20 steps.
        for (int i = 0; i < 20 && list.getLastVisiblePosition() < list.getCount() - 1; i++) list.scrollListBy(list.getHeight() / 2);
        for (int i = 0; i < 20 && list.getFirstVisiblePosition() > 0; i++) list.scrollListBy(-list.getHeight() / 2);
        assertEquals("Unread", ListSteps.text(list.getChildAt(0), R.id.tv_chat_theme));
        // A recycled view must not keep the grey title colour of read talks when it now shows an
        // unread one.
        assertNotEquals(Color.parseColor("#998F85"), ((TextView) list.getChildAt(0).findViewById(R.id.tv_chat_theme)).getCurrentTextColor());
    }

    @Test public void pullingDownReloadsTheList() {
        int bob = user("bob"), carol = user("carol");
        user("alice");
        write(bob, "Hi Bob");
        ListPrivateMessagesActivity a = AppHost.launch(ListPrivateMessagesActivity.class);
        write(carol, "Hi Carol");
        // A drag from near the top to near the bottom acts as a pull-down gesture.
        ListSteps.drag(list(a), 5, list(a).getHeight() - 5);
        // Carol's talk, written after the screen opened, appears first only if the list was
        // reloaded.
        assertEquals(asList("carol|alice: Hi Carol|", "bob|alice: Hi Bob|"), rows(a));
    }

    @Test public void pullingDownToAnEmptyListEndsTheSpinner() {
        ListPrivateMessagesActivity a = bobsListWhenAliceRemovesHimFromHisOnlyTalk();
        assertEquals(1, rows(a).size());
        // The one stale row is still there before the pull, and the reload must replace it with an
        // empty list and hide the pull text.
        ListSteps.drag(list(a), 5, list(a).getHeight() - 5);
        assertEquals(asList(), rows(a));
        assertFalse(a.findViewById(R.id.ptr_text).isShown());
    }

    @Test public void aPrivateMessagePushRefreshesTheList() {
        int bob = user("bob");
        user("alice");
        Fixtures.login("bob", Fixtures.PASSWORD);
        // The static flag is cleared so the activity registers its broadcast receiver again, as a
        // new process would.
        ListPrivateMessagesActivity.isReceiverRegisterLS = false; // as in a new process
        ListPrivateMessagesActivity a = AppHost.launch(ListPrivateMessagesActivity.class);
        Fixtures.login("alice", Fixtures.PASSWORD);
        write(bob, "Hi Bob");
        Fixtures.login("bob", Fixtures.PASSWORD);
        // This broadcast stands for a private-message push, and the receiver must reload the list
        // as Bob.
        a.sendBroadcast(new Intent("com.zalraria.checkpm").putExtra("id", "1"));
        AppHost.settle();
        assertEquals(asList("alice|alice: Hi Bob|1"), rows(a));
    }

    @Test public void rowsOpenThePrivateOrGroupTalk() {
        int bob = user("bob"), carol = user("carol");
        user("alice");
        group("Trip", bob);
        Fixtures.login("carol", Fixtures.PASSWORD);
        write(bob, "Hi Bob");
        Fixtures.login("bob", Fixtures.PASSWORD);
        ListPrivateMessagesActivity a = AppHost.launch(ListPrivateMessagesActivity.class);
        // Carol's message is newer than Alice's group talk, so row 0 is the private talk and row 1
        // is the group talk.
        list(a).performItemClick(list(a), 0, 0);
        Intent chat = opened(ChatActivity.class);
        assertFalse(chat.getBooleanExtra("isGroup", true));
        assertEquals(carol, chat.getIntExtra("userId", 0));
        list(a).performItemClick(list(a), 1, 1);
        chat = opened(ChatActivity.class);
        assertTrue(chat.getBooleanExtra("isGroup", false));
        assertTrue(chat.getIntExtra("chatId", 0) > 0);
    }

    @Test public void avatarOpensTheCompanionsProfile() {
        int bob = user("bob"), alice = user("alice");
        write(bob, "Hi Bob");
        Fixtures.login("bob", Fixtures.PASSWORD);
        ListPrivateMessagesActivity a = AppHost.launch(ListPrivateMessagesActivity.class);
        // The avatar opens the profile of the other user in the talk, here alice, not of Bob.
        row(a, 0).findViewById(R.id.author_avatarPM).performClick();
        assertEquals(alice, opened(ProfileUserActivity.class).getIntExtra("id", 0));
    }

    @Test public void menuOpensANewMessageAGroupTalkAndBlockedUsers() {
        user("alice");
        ListPrivateMessagesActivity a = AppHost.launch(ListPrivateMessagesActivity.class);
        // Menu items are built by hand, and the handler reads only their item id.
        a.onOptionsItemSelected(new ActionMenuItem(a, 0, R.id.send_pm, 0, 0, ""));
        assertTrue(opened(FindCompanionListActivity.class).getBooleanExtra("isNewPM", false));
        a.onOptionsItemSelected(new ActionMenuItem(a, 0, R.id.create_chat, 0, 0, ""));
        opened(NewGroupTalkActivity.class);
        a.onOptionsItemSelected(new ActionMenuItem(a, 0, R.id.btn_blck_user, 0, 0, ""));
        opened(BlockedUserListActivity.class);
    }
}
