/*
 * Tests creating a group talk in NewGroupTalkActivity: picking companions, the checks made before
 * creation, removing picked people, and what the resulting ChatActivity and another member's talk
 * list show. The pick helper answers the FindCompanionListActivity request itself: it looks the
 * user up through DataService's autocomplete and returns the profile as JSON. The create helper
 * fills the title and first message and taps the create item. Each test starts and stops the
 * server around itself.
 */
package com.stfalcon.zalraria;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.google.gson.Gson;
import com.stfalcon.zalraria.entity.ProfileData;
import com.stfalcon.zalraria.services.DataService;
import com.zalraria.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class NewGroupTalkActivityTest {
    @Before public void up() { AppHost.startServer(); }
    @After public void down() { AppHost.stopServer(); }

    /** Picks a user in FindCompanionListActivity, started by the screen's add button: its result 1 with "item". */
    static void pick(Activity screen, int addButton, String username) {
        // Tapping add must start FindCompanionListActivity for a result. The intent captured here
        // is handed back to receiveResult so the result answers that same request.
        screen.findViewById(addButton).performClick();
        Intent asked = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(FindCompanionListActivity.class.getName(), asked.getComponent().getClassName());
        HashMap<String, Object> term = new HashMap<String, Object>();
        term.put("term", username);
        // The first autocomplete hit for the term is taken as the pick, so an empty result throws
        // IndexOutOfBoundsException here. The profile is flagged with setNew(true), serialized
        // with Gson under "item" and delivered with result code 1.
        ProfileData found = DataService.getInstance().autoCompleteUser(term).get(0);
        found.setNew(true);
        shadowOf(screen).receiveResult(asked, 1, new Intent().putExtra("item", new Gson().toJson(found)));
        AppHost.settle();
    }

    static void create(NewGroupTalkActivity screen, String title, String message) {
        ((EditText) screen.findViewById(R.id.et_group_title)).setText(title);
        ((EditText) screen.findViewById(R.id.et_group_message)).setText(message);
        screen.onOptionsItemSelected(new ActionMenuItem(screen, 0, R.id.group_create, 0, 0, ""));
        AppHost.settle();
    }

    @Test public void startsAGroupTalkWithTwoOthers() {
        ChatActivityTest.user("bob");
        ChatActivityTest.user("carol");
        ChatActivityTest.user("alice");
        ListPrivateMessagesActivity list = AppHost.launch(ListPrivateMessagesActivity.class);
        list.onOptionsItemSelected(new ActionMenuItem(list, 0, R.id.create_chat, 0, 0, ""));
        NewGroupTalkActivity screen = (NewGroupTalkActivity) AppHost.next();
        pick(screen, R.id.btn_group_add_companion, "bob");
        pick(screen, R.id.btn_group_add_companion, "carol");
        // Picking bob a second time must not add a second row: the list stays bob, carol.
        pick(screen, R.id.btn_group_add_companion, "bob");
        assertEquals(asList("bob", "carol"), ChatActivityTest.rows((ListView) screen.findViewById(R.id.lv_group_companions), R.id.tv_name));
        create(screen, "Weekend", "Who drives?");
        assertTrue(screen.isFinishing());

        ChatActivity chat = (ChatActivity) AppHost.next();
        assertEquals("Weekend", chat.getSupportActionBar().getTitle());
        assertEquals(asList("Who drives?"), ChatActivityTest.messages(chat));
        assertEquals(asList("bob", "carol"), ChatActivityTest.rows((ListView) chat.findViewById(R.id.lv_companions), R.id.tv_name));

        // Logging in as carol checks the talk from another member's side: her list shows only
        // "Weekend", with a badge reading "1".
        Fixtures.login("carol", Fixtures.PASSWORD);
        list = AppHost.launch(ListPrivateMessagesActivity.class);
        assertEquals(asList("Weekend"), ChatActivityTest.rows((ListView) list.findViewById(R.id.listPrivateMessages), R.id.tv_chat_theme));
        assertEquals("1", ChatActivityTest.badge(list));
    }

    @Test public void needsAParticipantAndAMessage() {
        ChatActivityTest.user("bob");
        ChatActivityTest.user("alice");
        NewGroupTalkActivity screen = AppHost.launch(NewGroupTalkActivity.class);
        create(screen, "Weekend", "Who drives?");
        // With no companion picked, create is refused with talk_need_companions. Once bob is
        // added, a blank message is refused with talk_enter_message, and the screen never
        // finishes.
        assertEquals(screen.getString(R.string.talk_need_companions), ShadowToast.getTextOfLatestToast());
        pick(screen, R.id.btn_group_add_companion, "bob");
        create(screen, "Weekend", "  ");
        assertEquals(screen.getString(R.string.talk_enter_message), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
    }

    @Test public void quickRemovalsOfTwoPickedPeopleDropThoseTwo() {
        for (String name : new String[]{"bob", "carol", "dave", "alice"}) ChatActivityTest.user(name);
        NewGroupTalkActivity screen = AppHost.launch(NewGroupTalkActivity.class);
        for (String name : new String[]{"bob", "carol", "dave"}) pick(screen, R.id.btn_group_add_companion, name);
        ListView lv = (ListView) screen.findViewById(R.id.lv_group_companions);
        // Row 0 is bob. Only awaitReplies runs before the second tap, not a full settle, so the
        // test expects the adapter still to hold bob, carol, dave and the tap on row 1 to hit
        // carol. Both tapped people must be gone, leaving dave alone.
        lv.getAdapter().getView(0, null, lv).findViewById(R.id.btn_remove_from_interlocutor).performClick();
        AppHost.awaitReplies();
        lv.getAdapter().getView(1, null, lv).findViewById(R.id.btn_remove_from_interlocutor).performClick();
        AppHost.settle();
        assertEquals(asList("dave"), ChatActivityTest.rows(lv, R.id.tv_name));
    }

    @Test public void removingAPickedPersonBeforeCreatingStaysLocal() {
        ChatActivityTest.user("bob");
        ChatActivityTest.user("carol");
        ChatActivityTest.user("alice");
        NewGroupTalkActivity screen = AppHost.launch(NewGroupTalkActivity.class);
        pick(screen, R.id.btn_group_add_companion, "bob");
        pick(screen, R.id.btn_group_add_companion, "carol");
        ListView lv = (ListView) screen.findViewById(R.id.lv_group_companions);
        // Bob is removed before the talk exists, and the created chat lists only carol, so the
        // removal carried into creation.
        lv.getAdapter().getView(0, null, lv).findViewById(R.id.btn_remove_from_interlocutor).performClick();
        AppHost.settle();
        create(screen, "Weekend", "Who drives?");
        ChatActivity chat = (ChatActivity) AppHost.next();
        assertEquals(asList("carol"), ChatActivityTest.rows((ListView) chat.findViewById(R.id.lv_companions), R.id.tv_name));
    }
}
