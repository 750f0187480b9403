/*
 * Drives NewAnswerActivity, the screen that writes a message into a private or group talk, through
 * its menu and its link dialog, then checks what ChatActivity shows. The menu and attachLink
 * helpers call the screen directly and settle pending work after each step, so the next assertion
 * sees the result. hasMedia reads a chat row's attachment strip. The tests cover starting a new
 * private talk, answering in an existing group talk, and refusing a blank message while dropping a
 * tapped attachment.
 */
package com.stfalcon.zalraria;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.stfalcon.zalraria.services.DataService;
import com.zalraria.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class NewAnswerActivityTest {
    @Before public void up() { AppHost.startServer(); }
    @After public void down() { AppHost.stopServer(); }

    /**
     * Calls onOptionsItemSelected directly with an ActionMenuItem that carries only the given id.
     * It then settles, so work started by the item is done before the caller checks toasts or the
     * next activity.
     */
    static void menu(NewAnswerActivity screen, int id) {
        screen.onOptionsItemSelected(new ActionMenuItem(screen, 0, id, 0, 0, ""));
        AppHost.settle();
    }

    /**
     * The attach-link item opens an AlertDialog whose custom view is an EditText. The link is
     * typed there and the positive button confirms it, which adds it to the pending attachments;
     * the third test sees it as the first child of ll_attachments.
     */
    static void attachLink(NewAnswerActivity screen, String link) {
        menu(screen, R.id.answer_attach_link);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) org.robolectric.Shadows.shadowOf(dialog).getView()).setText(link);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle();
    }

    /** Whether the chat's row shows an attachment strip. */
    static boolean hasMedia(ChatActivity chat, int row) {
        ListView lv = (ListView) chat.findViewById(R.id.lv_chat);
        // The row view is built fresh from the adapter, so the visibility it shows reflects the
        // message's current data rather than a recycled view.
        return lv.getAdapter().getView(row, null, lv).findViewById(R.id.scroll_media).getVisibility() == View.VISIBLE;
    }

    @Test public void startsATalkWithALinkAttached() {
        int bob = ChatActivityTest.user("bob");
        ChatActivityTest.user("alice");
        // With isNew true and bob's id, the screen starts a new private talk with bob; the title
        // extra is what the chat's action bar shows afterwards.
        NewAnswerActivity screen = AppHost.launch(NewAnswerActivity.class, new Intent(RuntimeEnvironment.getApplication(), NewAnswerActivity.class)
                .putExtra("id", bob).putExtra("isGroup", false).putExtra("isNew", true).putExtra("title", "bob"));
        ((EditText) screen.findViewById(R.id.et_answer)).setText("Look at this");
        attachLink(screen, "http://youtu.be/abc");
        menu(screen, R.id.answer_send);
        // A successful send gives the talk_message_sent toast and finishes the screen, and the
        // next started activity is the ChatActivity for the new talk.
        assertEquals(screen.getString(R.string.talk_message_sent), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());

        ChatActivity chat = (ChatActivity) AppHost.next();
        assertEquals("bob", chat.getSupportActionBar().getTitle());
        assertEquals(asList("Look at this"), ChatActivityTest.messages(chat));
        assertTrue(hasMedia(chat, 0));
    }

    @Test public void answersInAGroupFromTheChat() {
        int bob = ChatActivityTest.user("bob");
        ChatActivityTest.user("alice");
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("title", "Weekend");
        params.put("body", "Who drives?");
        params.put("users[]", new String[]{String.valueOf(bob)});
        // The group talk is created directly through DataService with bob as the only other
        // member. The returned string is parsed as the talk id, so a non-numeric answer fails here
        // with NumberFormatException.
        int talk = Integer.parseInt(DataService.getInstance().createGroupTalk(params));
        // The chat is built with a controller so that the test can later pause and resume this
        // same instance.
        org.robolectric.android.controller.ActivityController<ChatActivity> chat = org.robolectric.Robolectric.buildActivity(ChatActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("isGroup", true).putExtra("chatId", talk)).setup();
        AppHost.settle();
        chat.get().findViewById(R.id.ib_chat_attach).performClick();
        NewAnswerActivity screen = (NewAnswerActivity) AppHost.next();
        // The answer screen opened from the group chat's attach button takes the group's title.
        assertEquals("Weekend", screen.getSupportActionBar().getTitle());
        ((EditText) screen.findViewById(R.id.et_answer)).setText("Me");
        attachLink(screen, "http://youtu.be/xyz");
        menu(screen, R.id.answer_send);
        assertTrue(screen.isFinishing());

        // Pausing and resuming makes the chat show the answer sent meanwhile: "Me" becomes row 1,
        // after "Who drives?", and carries the link's media.
        chat.pause().resume();
        AppHost.settle();
        assertEquals(asList("Who drives?", "Me"), ChatActivityTest.messages(chat.get()));
        assertTrue(hasMedia(chat.get(), 1));
    }

    @Test public void emptyMessageIsNotSentAndATappedAttachmentIsDropped() {
        int bob = ChatActivityTest.user("bob");
        ChatActivityTest.user("alice");
        NewAnswerActivity screen = AppHost.launch(NewAnswerActivity.class, new Intent(RuntimeEnvironment.getApplication(), NewAnswerActivity.class)
                .putExtra("id", bob).putExtra("isGroup", false).putExtra("isNew", true).putExtra("title", "bob"));
        attachLink(screen, "http://youtu.be/abc");
        LinearLayout attachments = (LinearLayout) screen.findViewById(R.id.ll_attachments);
        assertEquals("http://youtu.be/abc", ((TextView) attachments.getChildAt(0)).getText().toString());
        ((EditText) screen.findViewById(R.id.et_answer)).setText("  ");
        menu(screen, R.id.answer_send);
        assertEquals(screen.getString(R.string.talk_enter_message), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        // Tapping an attachment row removes it, leaving no children, so the later message "Hi"
        // goes out without media.
        attachments.getChildAt(0).performClick();
        assertEquals(0, attachments.getChildCount());

        ((EditText) screen.findViewById(R.id.et_answer)).setText("Hi");
        menu(screen, R.id.answer_send);
        ChatActivity chat = (ChatActivity) AppHost.next();
        assertFalse(hasMedia(chat, 0));
    }
}
