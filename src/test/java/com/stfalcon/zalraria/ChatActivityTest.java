/*
 * Tests private and group talks end to end against the AppHost server, switching the logged-in
 * user through Fixtures to see both sides of a conversation. Static helpers set up data through
 * DataService (user, write), drive screens (chat, send, menu) and read what the screens draw
 * (rows, messages, badge, menuCount); other test classes reuse rows. Each test registers its users
 * first, and whoever is registered or logged in last is the one acting. So the order of user and
 * login calls decides who writes, blocks or reads.
 */
package com.stfalcon.zalraria;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.app.Dialog;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.stfalcon.zalraria.services.DataService;
import com.zalraria.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {
    @Before public void up() { AppHost.startServer(); }
    @After public void down() { AppHost.stopServer(); }

    /** Registers and logs in a user; returns the id. */
    static int user(String name) {
        Fixtures.user(name);
        // The id is read after the login from the default shared preferences under "id", with 0
        // when it is absent.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getInt("id", 0);
    }

    /** Writes to a user as the logged-in one, through the app's DataService; returns the reply. */
    static String write(int userId, String text, boolean isNew) {
        // The recipient id goes under the "%userId%" placeholder key and the text under "body". In
        // these tests isNew is true for a talk's first message and false for later ones.
        HashMap<String, Object> to = new HashMap<String, Object>();
        to.put("%userId%", userId);
        HashMap<String, Object> message = new HashMap<String, Object>();
        message.put("body", text);
        return DataService.getInstance().sendPrivateMessage(to, message, isNew);
    }

    /** The texts of a list's rows, as its adapter draws them. */
    static List<String> rows(ListView list, int textId) {
        List<String> out = new ArrayList<String>();
        Adapter a = list.getAdapter();
        // A null or empty adapter gives an empty list. Each row is built fresh through getView, so
        // rows off screen count too, and rows lacking the text view are skipped.
        for (int i = 0; a != null && i < a.getCount(); i++) {
            View row = a.getView(i, null, list);
            if (row != null && row.findViewById(textId) != null)
                out.add(((TextView) row.findViewById(textId)).getText().toString());
        }
        return out;
    }

    static List<String> messages(ChatActivity chat) {
        return rows((ListView) chat.findViewById(R.id.lv_chat), R.id.tv_chat_content);
    }

    static void menu(ChatActivity chat, int id) {
        // A bare ActionMenuItem carrying only the item id drives onOptionsItemSelected without
        // inflating the menu.
        chat.onOptionsItemSelected(new ActionMenuItem(chat, 0, id, 0, 0, ""));
        AppHost.settle();
    }

    static void send(ChatActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.et_chat_message)).setText(text);
        chat.findViewById(R.id.ib_chat_send).performClick();
        AppHost.settle();
    }

    /** The unread badge of the list's first talk, or "" when hidden. */
    static String badge(ListPrivateMessagesActivity list) {
        ListView lv = (ListView) list.findViewById(R.id.listPrivateMessages);
        // Only the first talk's row is read, so callers set up a single talk.
        View row = lv.getAdapter().getView(0, null, lv);
        TextView count = (TextView) row.findViewById(R.id.tv_privat_messages_unreaded_count);
        return count.getVisibility() == View.VISIBLE ? count.getText().toString() : "";
    }

    /** The unread count on the side menu's messages entry, or "" when hidden. */
    static String menuCount(ListPrivateMessagesActivity list) {
        TextView count = find(list.getSlidingMenu(), list.getString(R.string.side_menu_messages));
        return count.getVisibility() == View.VISIBLE ? count.getText().toString() : "";
    }

    private static TextView find(View view, String title) {
        // Depth-first search for the TextView whose text equals title; its count is the
        // side_menu_item_count view under the same parent. A null from one child lets the search
        // go on to the next, and null comes back when no branch finds one.
        if (view instanceof TextView && title.equals(((TextView) view).getText().toString()))
            return (TextView) ((View) view.getParent()).findViewById(R.id.side_menu_item_count);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), title);
            if (found != null) return found;
        }
        return null;
    }

    @Test public void twoUsersWriteToEachOtherAndTheListFollows() {
        int bob = user("bob");
        user("alice");
        // bob is registered first and alice last, so alice writes. A numeric reply is taken as
        // success.
        assertTrue(ZalraRiaApp.isNumeric(write(bob, "Hi Bob", true)));

        Fixtures.login("bob", Fixtures.PASSWORD);
        ActivityController<ListPrivateMessagesActivity> list = Robolectric.buildActivity(ListPrivateMessagesActivity.class).setup();
        AppHost.settle();
        // bob sees one unread message both on the talk's row and in the side menu.
        assertEquals("1", badge(list.get()));
        assertEquals("1", menuCount(list.get()));
        ListView lv = (ListView) list.get().findViewById(R.id.listPrivateMessages);
        lv.performItemClick(lv, 0, 0);
        ChatActivity chat = (ChatActivity) AppHost.next();
        assertEquals("alice", chat.getSupportActionBar().getTitle());
        assertEquals(asList("Hi Bob"), messages(chat));

        send(chat, "Hi Alice");
        assertEquals(asList("Hi Bob", "Hi Alice"), messages(chat));
        assertEquals("", ((EditText) chat.findViewById(R.id.et_chat_message)).getText().toString());
        // Pausing and resuming reloads the list. Once bob has read the chat, the badge and the
        // menu count must be hidden.
        list.pause().resume();
        AppHost.settle();
        assertEquals("", badge(list.get()));
        assertEquals("", menuCount(list.get()));

        Fixtures.login("alice", Fixtures.PASSWORD);
        list = Robolectric.buildActivity(ListPrivateMessagesActivity.class).setup();
        AppHost.settle();
        // alice now has bob's reply unread, shown with its author in front, as in "bob: Hi Alice".
        assertEquals("1", badge(list.get()));
        assertEquals(asList("bob: Hi Alice"), rows((ListView) list.get().findViewById(R.id.listPrivateMessages), R.id.tv_message_author_and_text));
    }

    @Test public void emptyMessageIsNotSent() {
        int bob = user("bob");
        user("alice");
        write(bob, "Hi Bob", true);
        ChatActivity chat = chat(bob);
        // Whitespace only must not be sent. Relaunching with the same intent shows that the server
        // stored nothing either.
        send(chat, "   ");
        assertEquals(asList("Hi Bob"), messages(chat));
        chat.finish();
        chat = AppHost.launch(ChatActivity.class, chat.getIntent());
        assertEquals(asList("Hi Bob"), messages(chat));
    }

    /**
     * Opens a one-to-one chat with userId as the logged-in user.
     */
    static ChatActivity chat(int userId) {
        return AppHost.launch(ChatActivity.class, new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra("isGroup", false).putExtra("userId", userId));
    }

    @Test public void blockedUserCannotWriteUntilUnblockedFromTheBlockedList() {
        int bob = user("bob");
        int alice = user("alice");
        write(bob, "Hi Bob", true);
        // alice blocks bob from the chat menu, and the toast confirms it.
        menu(chat(bob), R.id.chat_block_user);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.talk_user_blocked), ShadowToast.getTextOfLatestToast());

        Fixtures.login("bob", Fixtures.PASSWORD);
        ChatActivity bobs = chat(alice);
        // bob's send to alice is refused with the not-sent toast, and the message list stays
        // unchanged.
        send(bobs, "Still there?");
        assertEquals(bobs.getString(R.string.talk_not_sent), ShadowToast.getTextOfLatestToast());
        assertEquals(asList("Hi Bob"), messages(bobs));

        Fixtures.login("alice", Fixtures.PASSWORD);
        ListPrivateMessagesActivity list = AppHost.launch(ListPrivateMessagesActivity.class);
        // alice reaches the blocked list from the talks menu and unblocks bob there; the list then
        // empties.
        list.onOptionsItemSelected(new ActionMenuItem(list, 0, R.id.btn_blck_user, 0, 0, ""));
        BlockedUserListActivity blocked = (BlockedUserListActivity) AppHost.next();
        ListView lv = (ListView) blocked.findViewById(R.id.lv_list_blocked_user);
        assertEquals(asList("bob"), rows(lv, R.id.tv_name));
        lv.getAdapter().getView(0, null, lv).findViewById(R.id.btn_remove_from_blocked_users).performClick();
        AppHost.settle();
        assertEquals(asList(), rows(lv, R.id.tv_name));

        Fixtures.login("bob", Fixtures.PASSWORD);
        // The same bobs screen is reused after bob logs in again, and now the send goes through
        // and shows.
        send(bobs, "Still there?");
        assertEquals(asList("Hi Bob", "Still there?"), messages(bobs));
    }

    @Test public void olderMessagesLoadAtTheTopAndTheOpeningMessageComesLast() {
        int bob = user("bob");
        user("alice");
        write(bob, "m0", true);
        // This writes 22 messages in all, m0 through m21. The chat first shows the newest 20, m2
        // to m21.
        for (int i = 1; i <= 21; i++) write(bob, "m" + i, false);
        ChatActivity chat = chat(bob);
        List<String> shown = messages(chat);
        assertEquals(20, shown.size());
        assertEquals("m2", shown.get(0));
        assertEquals("m21", shown.get(19));

        ListView lv = (ListView) chat.findViewById(R.id.lv_chat);
        // Scrolling to the top and reporting an idle scroll state loads the older messages: the
        // remaining two, m0 and m1, go above m2, making 22.
        lv.setSelection(0);
        AppHost.settle();
        shadowOf(lv).getOnScrollListener().onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        AppHost.settle();
        shown = messages(chat);
        assertEquals(22, shown.size());
        assertEquals(asList("m0", "m1", "m2"), shown.subList(0, 3));
        assertEquals("m21", shown.get(21));
    }

    @Test public void groupIsRenamedGainsAndLosesMembers() {
        int bob = user("bob");
        int carol = user("carol");
        user("dave");
        user("alice");
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("title", "Weekend");
        params.put("body", "Who drives?");
        // The group starts with bob and carol. alice, logged in last, creates it, and the reply is
        // the new talk's id as text.
        params.put("users[]", new String[]{String.valueOf(bob), String.valueOf(carol)});
        int talk = Integer.parseInt(DataService.getInstance().createGroupTalk(params));
        ChatActivity chat = AppHost.launch(ChatActivity.class, new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra("isGroup", true).putExtra("chatId", talk));
        ListView members = (ListView) chat.findViewById(R.id.lv_companions);
        menu(chat, R.id.chat_members);
        assertEquals(View.VISIBLE, chat.findViewById(R.id.ll_companions).getVisibility());

        menu(chat, R.id.chat_rename);
        // Renaming goes through the dialog's editTheme field and ok button, and the action bar
        // title follows the saved name.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editTheme)).setText("Road trip");
        dialog.findViewById(R.id.ok).performClick();
        AppHost.settle();
        assertEquals("Road trip", chat.getSupportActionBar().getTitle());
        // The server refuses an empty title: the name stays.
        menu(chat, R.id.chat_rename);
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        AppHost.settle();
        assertEquals("Road trip", chat.getSupportActionBar().getTitle());

        // dave is added through the picker. Then row 1 of bob, carol and dave, which is carol, is
        // removed, leaving bob and dave.
        NewGroupTalkActivityTest.pick(chat, R.id.btn_add_companion, "dave");
        members.getAdapter().getView(1, null, members).findViewById(R.id.btn_remove_from_interlocutor).performClick();
        AppHost.settle();
        assertEquals(asList("bob", "dave"), rows(members, R.id.tv_name));

        Fixtures.login("bob", Fixtures.PASSWORD);
        // bob reopens the same talk and sees the new name. He sees the other members but not
        // himself, and no add button.
        chat = AppHost.launch(ChatActivity.class, chat.getIntent());
        assertEquals("Road trip", chat.getSupportActionBar().getTitle());
        assertEquals(asList("alice", "dave"), rows((ListView) chat.findViewById(R.id.lv_companions), R.id.tv_name));
        assertEquals(View.GONE, chat.findViewById(R.id.btn_add_companion).getVisibility());
        Fixtures.login("carol", Fixtures.PASSWORD);
        // carol, removed from the group, has no talks, so the list shows its empty view with the
        // no-messages text.
        ListPrivateMessagesActivity list = AppHost.launch(ListPrivateMessagesActivity.class);
        View empty = ((ListView) list.findViewById(R.id.listPrivateMessages)).getEmptyView();
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(list.getString(R.string.no_messages), ((TextView) empty).getText().toString());
    }

    @Test public void aPushForThisTalkShowsTheNewMessage() {
        int bob = user("bob");
        int alice = user("alice");
        write(bob, "Hi Bob", true);
        ChatActivity chat = chat(bob);
        Fixtures.login("bob", Fixtures.PASSWORD);
        // bob writes to alice while alice's chat with bob is open. alice is logged in again before
        // the push arrives.
        write(alice, "Hi Alice", false);
        Fixtures.login("alice", Fixtures.PASSWORD);
        // This is a broadcast shaped as a C2DM receive intent, with type "8", the message text and
        // the sender's id as u_id. It must make the open chat show the message without a reload.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory("com.zalraria").putExtra("type", "8").putExtra("message", "Hi Alice")
                .putExtra("u_id", String.valueOf(bob)));
        AppHost.settle();
        assertEquals(asList("Hi Bob", "Hi Alice"), messages(chat));
    }

    @Test public void aMessageAuthorsAvatarOpensTheirProfile() {
        int bob = user("bob");
        int alice = user("alice");
        write(bob, "Hi Bob", true);
        Fixtures.login("bob", Fixtures.PASSWORD);
        // This is bob's chat with alice, where row 0 is alice's message, so its avatar must open
        // alice's profile.
        ChatActivity chat = chat(alice);
        ListView lv = (ListView) chat.findViewById(R.id.lv_chat);
        lv.getAdapter().getView(0, null, lv).findViewById(R.id.iv_thread_avatar).performClick();
        Intent profile = shadowOf(chat).getNextStartedActivity();
        assertEquals(ProfileUserActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(alice, profile.getIntExtra("id", 0));
    }
}
