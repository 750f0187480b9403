/*
 * Drives the thread screen (TopicActivity) against the server. Each test builds users, threads,
 * comments and offers through Fixtures and DataService, then opens the screen as a list opens it,
 * or frame by frame for a jump to one comment. It acts on list rows, row popups, dialogs and the
 * action bar menu, then checks both what the list shows and what the server stored. Replies arrive
 * asynchronously, so every action is followed by AppHost.settle or settleUntil before anything is
 * read. In the list, row 0 is the thread (or the offer when an offer is opened), then the offer
 * rows, then the comments or a load-more row.
 */
package com.stfalcon.zalraria;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.stfalcon.zalraria.adapters.TopicAdapter;
import com.stfalcon.zalraria.entity.ItemComment;
import com.stfalcon.zalraria.entity.ItemList;
import com.stfalcon.zalraria.entity.ItemMessage;
import com.stfalcon.zalraria.services.DataService;
import com.zalraria.R;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TopicActivityTest {
    @Before public void up() { AppHost.startServer(); }
    @After public void down() { AppHost.stopServer(); }

    @Test public void showsTheThreadWithItsOfferAndComments() {
        Fixtures.user("bob");
        int id = Fixtures.thread("general", "Noisy engine");
        comment(id, "Check the belt");
        // A login as the company account is needed to post an offer; the screen is then opened by
        // Alice, who sees the offer but not the offer action.
        Fixtures.login("autofix", "autofix");
        offer(id, "We fix it today");
        Fixtures.user("alice");
        TopicActivity topic = open(id).get();
        // Row order: the thread at 0, the offer at 1 and the only comment at 2.
        assertEquals("Noisy engine", text(topic, 0, R.id.tv_topic_title));
        assertEquals("We fix it today", text(topic, 1, R.id.tv_content));
        assertEquals("Check the belt", text(topic, 2, R.id.tv_thread_content));
        assertFalse(menu(topic).findItem(R.id.btn_topic_offer).isVisible());
    }

    @Test public void writesACommentWithAPhoto() throws Exception {
        Fixtures.user("alice");
        TopicActivity topic = open(Fixtures.thread("sos", "Flat tyre")).get();
        input(topic).setText("Found a jack");
        NewThreadActivityTest.pickPhoto(topic);
        topic.findViewById(R.id.btn_topic_send).performClick();
        // Waits until the sent comment is back with its photo attached, since the text may show up
        // before the upload finishes.
        AppHost.settleUntil(() -> comments(topic).size() == 1 && comments(topic).get(0).getMediaCount() == 1);
        assertEquals("Found a jack", text(topic, 1, R.id.tv_thread_content));
        assertEquals(1, comments(topic).get(0).getMediaCount());
        // A successful send clears the input.
        assertEquals("", input(topic).getText().toString());
    }

    @Test public void anEmptyCommentIsNotSentAndAGuestIsAskedToLogIn() {
        Fixtures.user("bob");
        int id = Fixtures.thread("general", "Winter tyres");
        Fixtures.guest();
        TopicActivity topic = open(id).get();
        // With an empty input the tap does nothing at all: no dialog and no request.
        topic.findViewById(R.id.btn_topic_send).performClick();
        assertNull(ShadowDialog.getLatestDialog());
        input(topic).setText("Me too");
        topic.findViewById(R.id.btn_topic_send).performClick();
        AppHost.settle();
        // Text from a guest brings up a dialog instead of a request, which is why the server still
        // holds no comments.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, serverComments(id).size());
    }

    @Test public void aCommentOnAThreadClosedMeanwhileGetsAnErrorAndKeepsTheText() {
        TopicActivity topic = bobsThreadOpenedByAlice("Parking");
        // Bob closes his thread on the server while Alice's screen still shows it as open, so the
        // screen only learns of it from the failed send.
        Fixtures.login("bob", Fixtures.PASSWORD);
        assertTrue(DataService.getInstance().editThread(params("%id%", id(topic)), params("commentable", "0")));
        Fixtures.login("alice", Fixtures.PASSWORD);
        input(topic).setText("Anyone?");
        topic.findViewById(R.id.btn_topic_send).performClick();
        AppHost.settleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        // A failed send shows the error toast, keeps the typed text and leaves the send button
        // visible so the user can try again.
        assertEquals(topic.getString(R.string.thread_send_error), ShadowToast.getTextOfLatestToast());
        assertEquals("Anyone?", input(topic).getText().toString());
        assertEquals(View.VISIBLE, topic.findViewById(R.id.btn_topic_send).getVisibility());
    }

    @Test public void votesUpAnotherUsersCommentThenChangesToDown() {
        TopicActivity topic = bobsThreadOpenedByAlice("Oil", "Use 5W-30");
        // Row 1 is Bob's only comment; Alice, not being its author, may vote on it.
        row(topic, 1).findViewById(R.id.btn_vote_up).performClick();
        AppHost.settleUntil(() -> comments(topic).get(0).getVoteUp() == 1);
        // The row is built again after settling because row returns a new view from the adapter,
        // which shows the updated comment.
        View row = row(topic, 1);
        assertEquals("1", ((TextView) row.findViewById(R.id.tv_likes_count)).getText().toString());
        // After an up vote the up button is disabled and down stays enabled, so a vote can be
        // changed but not repeated.
        assertFalse(row.findViewById(R.id.btn_vote_up).isEnabled());
        assertTrue(row.findViewById(R.id.btn_vote_down).isEnabled());
        row.findViewById(R.id.btn_vote_down).performClick();
        AppHost.settleUntil(() -> comments(topic).get(0).getVoteDown() == 1);
        assertEquals(1, serverComments(id(topic)).get(0).getVoteDown());
        // Changing to down replaces the up vote on the server instead of adding to it: down 1, up
        // 0.
        assertEquals(0, serverComments(id(topic)).get(0).getVoteUp());
    }

    @Test public void anSosThreadWithoutAFixShowsDistanceZeroAndItsPlaceInSeconds() {
        ShadowLocationManager location = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
        // With both providers disabled there is no location fix, so the screen is expected to show
        // a distance of "0".
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        Fixtures.user("alice");
        int id = Fixtures.thread("sos", "Flat tyre", "location", "Harbour St", "latitude", "-33.8688", "longitude", "151.2093");
        View row = row(open(id).get(), 0);
        assertEquals("0", ((TextView) row.findViewById(R.id.tv_distance)).getText().toString());
        // Three taps on the location area are expected to leave the place in degrees and minutes:
        // -33.8688 is 33 degrees and 0.8688 × 60 ≈ 52 minutes south, and 151.2093 is 151 degrees
        // and 0.2093 × 60 ≈ 12 minutes east.
        for (int i = 0; i < 3; i++) row.findViewById(R.id.rl_location).performClick();
        String place = ((TextView) row.findViewById(R.id.topic_location)).getText().toString();
        assertTrue(place, place.startsWith("S33:52:") && place.contains(" E151:12:"));
    }

    @Test public void editsOwnCommentButCannotVoteOnIt() {
        Fixtures.user("alice");
        int id = Fixtures.thread("general", "Oil");
        int commentId = comment(id, "Use 5W-3");
        TopicActivity topic = open(id).get();
        // The vote buttons on one's own comment are INVISIBLE rather than GONE, so the row keeps
        // its layout.
        assertEquals(View.INVISIBLE, row(topic, 1).findViewById(R.id.btn_vote_up).getVisibility());
        popup(row(topic, 1), R.id.ib_comment_menu, topic.getString(R.string.menu_edit));
        // Choosing edit loads the comment's text into the input, so the next send updates that
        // comment.
        assertEquals("Use 5W-3", input(topic).getText().toString());
        input(topic).setText("Use 5W-30");
        topic.findViewById(R.id.btn_topic_send).performClick();
        AppHost.settleUntil(() -> "Use 5W-30".equals(comments(topic).get(0).getContent()));
        assertEquals("Use 5W-30", text(topic, 1, R.id.tv_thread_content));
        assertEquals("Use 5W-30", serverComments(id).get(0).getContent());
        // The edit keeps the comment's id on the server, so the send updated the existing comment
        // instead of adding a second one.
        assertEquals(commentId, serverComments(id).get(0).getId());
    }

    @Test public void closesOwnThread() {
        Fixtures.user("alice");
        int id = Fixtures.thread("repair", "Gearbox");
        TopicActivity topic = open(id).get();
        String close = topic.getString(R.string.menu_close);
        popup(row(topic, 0), R.id.btn_topic_settings, close);
        // Closing hides the whole comment input area once the server has replied; the server flag
        // and the menu are checked after that.
        AppHost.settleUntil(() -> topic.findViewById(R.id.ll_topic_input).getVisibility() == View.GONE);
        assertEquals(View.GONE, topic.findViewById(R.id.ll_topic_input).getVisibility());
        assertFalse(NewThreadActivityTest.thread(id).isCommentable());
        // A null action only reads the offered entries and dismisses the popup.
        assertFalse(popup(row(topic, 0), R.id.btn_topic_settings, null).contains(close));
    }

    @Test public void editsOwnThreadFromItsMenuDroppingAPhoto() throws Exception {
        Fixtures.user("alice");
        int id = Fixtures.thread("general", "Old title");
        // The thread gets one photo before the screen opens, and the test waits until the server
        // reports it, so there is a photo to drop in the editor.
        NewThreadActivityTest.upload(id);
        AppHost.settleUntil(() -> NewThreadActivityTest.thread(id).getMediaCount() == 1);
        ActivityController<TopicActivity> topic = open(id);
        popup(row(topic.get(), 0), R.id.btn_topic_settings, topic.get().getString(R.string.menu_edit));
        // Choosing edit starts NewThreadActivity; AppHost.next hands over that started activity.
        NewThreadActivity edit = (NewThreadActivity) AppHost.next();
        assertEquals("Old title", ((EditText) edit.findViewById(R.id.et_thread_title)).getText().toString());
        ((LinearLayout) edit.findViewById(R.id.ll_thread_old_media)).getChildAt(0).performClick();
        NewThreadActivityTest.type(edit, "New title", "New text");
        NewThreadActivityTest.send(edit);
        // The thread screen is taken through stop and back to resume, as when returning from the
        // editor; the checks below rely on it then showing the edited thread.
        topic.pause().stop().restart().start().resume();
        AppHost.settle();
        assertEquals("New title", text(topic.get(), 0, R.id.tv_topic_title));
        assertEquals("New text", text(topic.get(), 0, R.id.tv_topic_content));
        // The server must hold no media any more, because the old-media entry was tapped before
        // sending.
        assertEquals(0, NewThreadActivityTest.thread(id).getMediaCount());
    }

    @Test public void reportsAnotherUsersThreadOnceAndTheirComment() {
        TopicActivity topic = bobsThreadOpenedByAlice("Spam", "Buy my pills");
        String report = topic.getString(R.string.menu_report);
        popup(row(topic, 0), R.id.btn_topic_settings, report);
        pickReason();
        assertEquals(topic.getString(R.string.your_report_accepted), ShadowToast.getTextOfLatestToast());
        assertFalse(popup(row(topic, 0), R.id.btn_topic_settings, null).contains(report));

        // The toast is reset so that pickReason waits for the new toast about the comment and does
        // not return at once on the thread report's toast.
        ShadowToast.reset();
        popup(row(topic, 1), R.id.ib_comment_menu, report);
        pickReason();
        AppHost.settleUntil(() -> comments(topic).get(0).isAbused());
        assertEquals(topic.getString(R.string.your_report_accepted), ShadowToast.getTextOfLatestToast());
        // A reported comment loses its menu button altogether, so it can be reported only once.
        assertEquals(View.GONE, row(topic, 1).findViewById(R.id.ib_comment_menu).getVisibility());
    }

    @Test public void aCompanyMakesAnOfferAndEditsIt() {
        Fixtures.user("bob");
        int id = Fixtures.thread("repair", "Clutch slips");
        Fixtures.login("autofix", "autofix");
        TopicActivity topic = open(id).get();
        // The offer action's title depends on whether this company already has an offer on the
        // thread: "new" before the first one, "edit" after it.
        assertEquals(topic.getString(R.string.topic_offer_new), menu(topic).findItem(R.id.btn_topic_offer).getTitle().toString());
        offerDialog(topic, "New clutch for 200");
        assertEquals("New clutch for 200", text(topic, 1, R.id.tv_content));
        assertEquals(topic.getString(R.string.topic_offer_edit), menu(topic).findItem(R.id.btn_topic_offer).getTitle().toString());
        offerDialog(topic, "New clutch for 180");
        // The second dialog replaces the text in the same row 1 instead of adding another offer
        // row.
        assertEquals("New clutch for 180", text(topic, 1, R.id.tv_content));
    }

    @Test public void anOfferOpensWithItsThreadWhichItLeadsTo() {
        Fixtures.user("bob");
        int bob = ZalraRiaApp.getMyId();
        int id = Fixtures.thread("repair", "Rust");
        Fixtures.login("autofix", "autofix");
        int offerId = offer(id, "Paint job 300");
        // Opening the screen with the offer's id shows a single row 0 that holds both the thread's
        // content and the offer's content.
        TopicActivity topic = open(offerId).get();
        // The expected thread content is the fixture's body for the title "Rust".
        assertEquals("Rust text", text(topic, 0, R.id.tv_thread_content));
        assertEquals("Paint job 300", text(topic, 0, R.id.tv_offer_content));
        offerDialog(topic, "Paint job 250");
        // Editing from the offer screen must reach the server, read back here through the offer's
        // own id.
        assertEquals("Paint job 250", NewThreadActivityTest.thread(offerId).getContent());
        assertEquals("Paint job 250", text(topic, 0, R.id.tv_offer_content));
        row(topic, 0).findViewById(R.id.ll_thread).performClick();
        // Tapping the thread part starts a screen for the parent thread, carrying its id and its
        // "repair" type.
        Intent thread = shadowOf(topic).getNextStartedActivity();
        assertEquals(id, thread.getIntExtra("id", 0));
        assertEquals("repair", thread.getStringExtra("type"));
        row(topic, 0).findViewById(R.id.iv_thread_avatar).performClick();
        // The avatar leads to the thread author's id (Bob), not to the company's.
        assertEquals(bob, shadowOf(topic).getNextStartedActivity().getIntExtra("id", 0));
    }

    @Test public void loadsTheOtherCommentsOnDemand() {
        Fixtures.user("bob");
        int id = Fixtures.thread("general", "Long talk");
        for (int i = 1; i <= 12; i++) comment(id, "Comment " + i);
        TopicActivity topic = open(id).get();
        // With 12 comments only 10 arrive at first; the load-more row at position 1 announces the
        // remaining 12 − 10 = 2.
        assertEquals(10, comments(topic).size());
        ListView list = (ListView) topic.findViewById(R.id.lv_topic);
        assertEquals(ItemList.TYPE_LOAD_MORE, ((ItemList) list.getAdapter().getItem(1)).getType());
        assertTrue(text(topic, 1, R.id.tv_load_more).contains(" 2 "));
        // The click goes through the list's item-click path with the load-more position.
        list.performItemClick(row(topic, 1), 1, 1);
        AppHost.settle();
        assertEquals(12, comments(topic).size());
        assertEquals("Comment 12", comments(topic).get(11).getContent());
        // Once all 12 comments are loaded, the load-more row is gone and position 1 is an ordinary
        // row again.
        assertNotEquals(ItemList.TYPE_LOAD_MORE, ((ItemList) list.getAdapter().getItem(1)).getType());
    }

    @Test public void jumpsToTheCommentItWasOpenedFor() {
        Fixtures.user("bob");
        int id = Fixtures.thread("general", "Long talk");
        int last = 0;
        // Keeps the id of the last comment created, the one the screen is asked to jump to.
        for (int i = 1; i <= 12; i++) last = comment(id, "Comment " + i);
        // the second time, the comments page is in the cache
        for (int visit = 0; visit < 2; visit++) {
            TopicActivity topic = openFrameByFrame(new Intent(RuntimeEnvironment.getApplication(),
                    TopicActivity.class).putExtra("id", id).putExtra("id_comment", last));
            // Opening for a given comment loads all 12 comments, including the ones past the first
            // page.
            assertEquals(12, comments(topic).size());
            ListView list = (ListView) topic.findViewById(R.id.lv_topic);
            // Moves the main looper on by 300 ms so that work the screen posts with a delay runs
            // before the visible range is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            // Position 12 is the last comment: row 0 is the thread and rows 1 to 12 are the
            // comments.
            assertEquals(12, list.getLastVisiblePosition());
            // getChildAt counts from the first visible row, so the adapter position is turned into
            // a child index by subtracting getFirstVisiblePosition.
            View row = list.getChildAt(12 - list.getFirstVisiblePosition());
            // The target comment's row must carry this background colour, which the test treats as
            // the highlight.
            assertEquals(0xFFFFF3C4, ((ColorDrawable) ((TopicAdapter.ViewHolderComment) row.getTag()).ll_comment.getBackground()).getColor());
            // The first screen is finished so that the second visit builds a fresh screen and is
            // served from the cache.
            topic.finish();
        }
    }

    // ---- helpers ----

    /**
     * Opens the thread as on a device, where the user taps (touch mode) and the replies come from the service's
     * own thread: the screen draws a frame after each service's replies, so the thread is on screen before its
     * comments come.
     */
    static TopicActivity openFrameByFrame(Intent intent) {
        // Touch mode must be set before the activity is built so the screen starts the way it does
        // after a tap.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        TopicActivity topic = Robolectric.buildActivity(TopicActivity.class, intent).setup().get();
        Intent service;
        do {
            // One 16 ms step lets the screen draw before the next service request is handled, so
            // the thread is on screen before its comments arrive.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            // Services started while a reply is handled are picked up on the next turn; the loop
            // stops only when a frame passes with no service started.
            if (service != null) AppHost.runService(service);
        } while (service != null);
        AppHost.settle();
        return topic;
    }

    /** The thread screen as a list opens it. */
    static ActivityController<TopicActivity> open(int id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TopicActivity.class)
                .putExtra("id", id).putExtra("type", "general").putExtra("fromParent", true);
        ActivityController<TopicActivity> c = Robolectric.buildActivity(TopicActivity.class, intent).setup();
        // Settling after setup lets the first loading requests finish, so the rows are in place
        // when open returns.
        AppHost.settle();
        return c;
    }

    /** Bob's general thread with his comments, opened by Alice. */
    static TopicActivity bobsThreadOpenedByAlice(String title, String... comments) {
        Fixtures.user("bob");
        int id = Fixtures.thread("general", title);
        for (String text : comments) comment(id, text);
        Fixtures.user("alice");
        // Ends logged in as Alice, so the caller acts as a user other than the author of the
        // thread and comments.
        return open(id).get();
    }

    static int id(TopicActivity topic) {
        // Reads the thread id the screen was opened with; it returns 0 if the extra is missing.
        return topic.getIntent().getIntExtra("id", 0);
    }

    /** The row at the position as the list draws it. */
    static View row(TopicActivity topic, int position) {
        ListView list = (ListView) topic.findViewById(R.id.lv_topic);
        // Passing null as the recycled view makes the adapter build a new row each time, whether
        // or not the list has laid that position out; a row read before an update therefore does
        // not show the update.
        return list.getAdapter().getView(position, null, list);
    }

    static String text(TopicActivity topic, int position, int viewId) {
        return ((TextView) row(topic, position).findViewById(viewId)).getText().toString();
    }

    static EditText input(TopicActivity topic) {
        return (EditText) topic.findViewById(R.id.et_topic_comment);
    }

    static List<ItemComment> comments(TopicActivity topic) {
        List<ItemComment> out = new ArrayList<ItemComment>();
        ListAdapter rows = ((ListView) topic.findViewById(R.id.lv_topic)).getAdapter();
        // Only comment items are kept, which skips the thread, offers and load-more rows, so index
        // 0 is the first comment.
        for (int i = 0; i < rows.getCount(); i++)
            if (rows.getItem(i) instanceof ItemComment) out.add((ItemComment) rows.getItem(i));
        return out;
    }

    /** The action bar menu as the screen builds it now. */
    static MenuBuilder menu(TopicActivity topic) {
        MenuBuilder menu = new MenuBuilder(topic);
        // The menu is rebuilt on every call, so it reflects the screen's state at that moment.
        topic.onCreateOptionsMenu(menu);
        return menu;
    }

    /** Opens the row's popup menu, taps the action (if any) and returns the actions offered. */
    static List<String> popup(View row, int buttonId, String action) {
        // Reads the most recent popup the application opened, which is the one this click just
        // showed.
        row.findViewById(buttonId).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = (ListView) popup.getContentView().findViewById(R.id.lv_actions);
        List<String> actions = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) actions.add((String) list.getAdapter().getItem(i));
        if (action == null) popup.dismiss();
        else list.getAdapter().getView(actions.indexOf(action), null, list).performClick();
        return actions;
    }

    /** Picks the first reason in the report dialog. */
    static void pickReason() {
        ListView reasons = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_abuse);
        reasons.performItemClick(reasons.getAdapter().getView(0, null, reasons), 0, 0);
        // The wait ends when any toast has been shown, so a caller reporting twice must reset the
        // toasts in between.
        AppHost.settleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
    }

    static void offerDialog(TopicActivity topic, String text) {
        // The dialog is opened by calling the item handler directly with a stand-alone menu item
        // for the offer action, without going through the action bar.
        topic.onOptionsItemSelected(new ActionMenuItem(topic, 0, R.id.btn_topic_offer, 0, 0, ""));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until some offer or thread row holds exactly the new text, which covers both a new
        // offer and an edited one.
        AppHost.settleUntil(() -> {
            ListAdapter rows = ((ListView) topic.findViewById(R.id.lv_topic)).getAdapter();
            for (int i = 0; i < rows.getCount(); i++)
                if (rows.getItem(i) instanceof ItemMessage && text.equals(((ItemMessage) rows.getItem(i)).getContent())) return true;
            return false;
        });
    }

    static HashMap<String, Object> params(Object... keysAndValues) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        // Arguments are read as key, value pairs; an odd count throws when the last key has no
        // value, and a repeated key keeps its last value.
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    /** A comment by the logged-in user; returns its id. */
    static int comment(int threadId, String text) {
        // The server's reply is the new comment's id as a string.
        return Integer.parseInt(DataService.getInstance().sendThreadComment(params("%id%", threadId), params("body", text)));
    }

    /** An offer by the logged-in company; returns its id. */
    static int offer(int threadId, String text) {
        return Integer.parseInt(DataService.getInstance().sendOffer(params("%id%", threadId), params("content", text)));
    }

    static ArrayList<ItemComment> serverComments(int threadId) {
        // Reads page 1 with up to 50 comments and caching off, so tests see what the server stores
        // rather than what the screen shows.
        return (ArrayList<ItemComment>) DataService.getInstance().getThreadComments(
                params("%id%", String.valueOf(threadId), "%page%", "1", "%perPage%", "50"), false).get("comments");
    }
}
