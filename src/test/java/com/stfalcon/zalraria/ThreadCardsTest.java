/*
 * Checks the thread cards in the SOS list against the server: the favourite box, the author
 * avatar, the copy link, edit, close and report entries of the card menu, and the distance label.
 * Each test logs in users and creates threads through Fixtures, opens ListSOSActivity through
 * card, and acts on the first card. It then reads the result back from the server through
 * DataService, from the clipboard or toast, or from the intent the card started. Menu actions go
 * through menu, labels and choose, which assume the popup is the latest one the application
 * opened.
 */
package com.stfalcon.zalraria;

import static com.stfalcon.zalraria.ListSteps.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.view.View;
import android.widget.ListView;

import com.stfalcon.zalraria.entity.ItemList;
import com.stfalcon.zalraria.entity.ItemMessage;
import com.stfalcon.zalraria.services.DataService;
import com.zalraria.R;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.*;

/** The thread cards of the lists (ItemListMessagesAdapter): favourite, author, and the card menu. */
@RunWith(RobolectricTestRunner.class)
public class ThreadCardsTest {
    @Before public void up() { AppHost.startServer(); }
    @After public void down() { AppHost.stopServer(); }

    /** The first card of the SOS list. */
    static View card() {
        // Launches a new ListSOSActivity on every call, so a test that needs the same card twice
        // keeps the returned view instead of calling this again.
        return list(AppHost.launch(ListSOSActivity.class), 0).getChildAt(0);
    }

    /** Opens the card's menu (the last one closed when an entry was chosen) and returns its entries. */
    static ListView menu(View card) {
        card.findViewById(R.id.btn_topic_settings).performClick();
        // Only the most recent popup window is read, so this must be called right after the click
        // that opened it.
        return (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.lv_actions);
    }

    static List<String> labels(ListView menu) {
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) out.add((String) menu.getAdapter().getItem(i));
        return out;
    }

    static void choose(ListView menu, int label) {
        // The label must be one of the current entries; labels gives the order of the rows, and
        // the row at that index is clicked. Settling afterwards lets the server reply to the
        // action arrive before the test checks anything.
        row(menu, labels(menu).indexOf(str(label))).performClick();
        AppHost.settle();
    }

    @SuppressWarnings("unchecked")
    static List<String> favourites() {
        // Asks the server for page 1 of the logged-in user's favourite threads with caching off
        // (the false argument), so each call shows the bookmark state right after a click.
        HashMap<String, Object> page = DataService.getInstance().getProfileFavoritesThreads(
                map("%id%", String.valueOf(ZalraRiaApp.getMyId()), "%page%", "1", "%type%", "thread"), false);
        List<String> out = new ArrayList<String>();
        // Every entry under "threads" is cast to ItemMessage to read its title; the list holds
        // ItemList values.
        for (ItemList t : (ArrayList<ItemList>) page.get("threads")) out.add(((ItemMessage) t).getTitle());
        return out;
    }

    @Test public void favouriteBoxAddsAndRemovesTheBookmark() {
        // Bob writes the thread and Alice bookmarks it, so the favourite belongs to someone other
        // than the author.
        Fixtures.user("bob");
        Fixtures.thread("sos", "Help");
        Fixtures.user("alice");
        View box = card().findViewById(R.id.cb_add_to_favorite);
        // The first click should add the bookmark and the second should remove it; the test
        // settles after each click so the server has finished before favourites is queried.
        box.performClick();
        AppHost.settle();
        assertEquals(asList("Help"), favourites());
        box.performClick();
        AppHost.settle();
        assertEquals(0, favourites().size());
    }

    @Test public void copyLinkPutsTheThreadsLinkOnTheClipboard() {
        Fixtures.user("alice");
        int id = Fixtures.thread("sos", "Help");
        choose(menu(card()), R.string.menu_copy_link);
        // The expected link is the configured server URL, then "/threads/sos/", then the thread
        // id; the same text must reach both the clipboard and the toast.
        String link = str(R.string.server_url) + "/threads/sos/" + id;
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(link, ShadowToast.getTextOfLatestToast());
    }

    @Test public void authorEditsTheThreadInTheEditor() {
        Fixtures.user("alice");
        int id = Fixtures.thread("sos", "Help");
        ListView menu = menu(card());
        // The author sees three entries in this order: copy link, edit and close, but not report.
        assertEquals(asList(str(R.string.menu_copy_link), str(R.string.menu_edit), str(R.string.menu_close)), labels(menu));
        choose(menu, R.string.menu_edit);
        Intent editor = opened(NewThreadActivity.class);
        assertTrue(editor.getBooleanExtra("isEdit", false));
        // The editor is opened in edit mode and gets the thread's id and the type "newsos" for an
        // SOS thread.
        assertEquals("newsos", editor.getStringExtra("type"));
        assertEquals(id, editor.getIntExtra("id", 0));
    }

    @Test public void othersOpenTheAuthorAndReportTheThreadOnce() {
        Fixtures.user("bob");
        // Bob's id is read while Bob is still logged in, before the login switches to Alice.
        int bob = ZalraRiaApp.getMyId();
        Fixtures.thread("sos", "Help");
        Fixtures.user("alice");
        View card = card();
        card.findViewById(R.id.iv_thread_avatar).performClick();
        // Tapping the avatar is expected to open Bob's profile, not the profile of the viewer.
        assertEquals(bob, opened(ProfileUserActivity.class).getIntExtra("id", 0));
        ListView menu = menu(card);
        assertEquals(asList(str(R.string.menu_copy_link), str(R.string.menu_report)), labels(menu));
        choose(menu, R.string.menu_report);
        ListView reasons = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_abuse);
        // Picks the first reason in the report dialog's list.
        reasons.performItemClick(row(reasons, 0), 0, 0);
        AppHost.settle();
        assertEquals(str(R.string.your_report_accepted), ShadowToast.getTextOfLatestToast());
        // Once a thread has been reported, opening the menu again offers only copy link, so a
        // thread can be reported only once.
        assertEquals(asList(str(R.string.menu_copy_link)), labels(menu(card)));
    }

    @Test public void authorClosesTheThreadToComments() {
        Fixtures.user("alice");
        int id = Fixtures.thread("sos", "Help");
        View card = card();
        choose(menu(card), R.string.menu_close);
        // Closing the thread must clear its commentable flag on the server (read here with caching
        // off) and drop close from the author's menu, while edit stays.
        assertFalse(DataService.getInstance().getThreadData(map("%id%", String.valueOf(id)), false).isCommentable());
        assertEquals(asList(str(R.string.menu_copy_link), str(R.string.menu_edit)), labels(menu(card)));
    }

    @Test public void sosCardsShowTheDistanceInTheLanguagesUnit() {
        at(50.4501, 30.5234);
        Fixtures.user("alice");
        Fixtures.thread("sos", "In Lviv", "latitude", "49.8397", "longitude", "24.0297");
        View card = card();
        // The card is expected to label the distance in miles and to show it as a whole number
        // with no decimals.
        assertEquals("mi", text(card, R.id.label_km));
        assertEquals("290", text(card, R.id.tv_distance));
    }
}
