/*
 * Tests FindCompanionListActivity, the user search that starts a private message or picks a group
 * member. open builds the ABS options menu by hand to reach the search EditText inside its action
 * view, and type lets the one-second typing delay pass before settling. The user, message and
 * block helpers come from ListPrivateMessagesActivityTest. Each test checks where a tapped result
 * leads: a new or existing talk, nothing for a blocked user, or a result returned to the caller.
 */
package com.stfalcon.zalraria;

import static com.stfalcon.zalraria.ListPrivateMessagesActivityTest.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.*;
import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.zalraria.R;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import java.time.Duration;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class FindCompanionListActivityTest {
    @Before public void up() { AppHost.startServer(); }
    @After public void down() { AppHost.stopServer(); }

    /**
     * Set by open; every test calls open before it touches either field.
     */
    private FindCompanionListActivity screen;
    private EditText search;

    private void open(boolean isNewPM) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FindCompanionListActivity.class);
        // isNewPM is put only when true, so the group case sends the intent without that extra.
        screen = AppHost.launch(FindCompanionListActivity.class, isNewPM ? intent.putExtra("isNewPM", true) : intent);
        MenuBuilder menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        search = (EditText) menu.findItem(R.id.btn_search_interlocutors).getActionView().findViewById(R.id.et_search_interlocutors);
    }

    /** Types the text and waits as the user does: the search starts a second after typing stops. */
    private void type(String text) {
        search.setText(text);
        // idleFor moves the main looper's clock on by 1100 ms, past the one-second delay, so the
        // delayed search runs before the settle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        AppHost.settle();
    }

    private ListView list() { return (ListView) screen.findViewById(R.id.lv_list_find_interlocutors); }

    private List<String> rows() { return texts(list(), R.id.tv_username); }

    private void pickBob(boolean isNewPM) {
        open(isNewPM);
        type("bob");
        // Row 0 is bob, the only match in the tests that call this helper.
        list().performItemClick(list(), 0, 0);
        AppHost.settle();
    }

    @Test public void typingANameFindsThePeople() {
        Fixtures.register("bob");
        Fixtures.register("bobby");
        Fixtures.register("carol");
        Fixtures.user("alice");
        open(true);
        type("bob");
        assertEquals(asList("@bob", "@bobby"), rows());
    }

    @Test public void emptyTextAndTheSameQueryAreNotSearched() {
        Fixtures.register("bob");
        Fixtures.user("alice");
        open(true);
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppHost.settle();
        // With empty text, the IME search action starts no request, so no adapter is ever set.
        assertNull(list().getAdapter());
        type("bob");
        Fixtures.register("bobby");
        // The same "bob" query is not searched again, so bobby, registered after the first search,
        // does not appear.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppHost.settle();
        assertEquals(asList("@bob"), rows());
    }

    @Test public void pickingAPersonOpensANewMessage() {
        int bob = user("bob");
        Fixtures.user("alice");
        pickBob(true);
        Intent next = opened(NewAnswerActivity.class);
        assertEquals(bob, next.getIntExtra("id", 0));
        assertTrue(next.getBooleanExtra("isNew", false));
        assertEquals("bob", next.getStringExtra("title"));
        assertTrue(screen.isFinishing());
    }

    @Test public void pickingAPersonIAlreadyTalkToAnswersInThatTalk() {
        int bob = user("bob");
        Fixtures.user("alice");
        write(bob, "Hi Bob");
        pickBob(true);
        // After alice has written to bob, the pick answers in that existing talk, so isNew is
        // false.
        assertFalse(opened(NewAnswerActivity.class).getBooleanExtra("isNew", true));
    }

    @Test public void pickingAPersonIBlockedOpensNothing() {
        int bob = user("bob");
        Fixtures.user("alice");
        block(bob);
        pickBob(true);
        // For a blocked user no activity starts and the screen stays open.
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertFalse(screen.isFinishing());
    }

    @Test public void pickingAPersonForAGroupHandsThemBack() {
        int bob = user("bob");
        Fixtures.user("alice");
        pickBob(false);
        // Without isNewPM, the pick finishes with result code 1 and the user as JSON in "item";
        // the check expects a space after the colon.
        assertEquals(1, shadowOf(screen).getResultCode());
        String json = shadowOf(screen).getResultIntent().getStringExtra("item");
        assertTrue(json, json.contains("\"id\": " + bob));
        assertTrue(screen.isFinishing());
    }

    @Test public void avatarOpensThePersonsProfile() {
        int bob = user("bob");
        Fixtures.user("alice");
        open(true);
        type("bob");
        // The avatar tap opens bob's profile instead of picking him.
        list().getAdapter().getView(0, null, list()).findViewById(R.id.iv_avatar).performClick();
        assertEquals(bob, opened(ProfileUserActivity.class).getIntExtra("id", 0));
    }
}
