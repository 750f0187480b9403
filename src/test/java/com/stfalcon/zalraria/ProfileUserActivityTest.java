/*
 * Robolectric tests of the user profile screen, along with helpers that the other profile tests
 * reuse. idOf registers a user, logs them in and returns the stored id, so calling it for two
 * users in turn leaves the second one logged in. profile launches the screen for an id. text and
 * shown read views, and click clicks one and settles until a condition holds. map builds the
 * single-entry maps that DataService calls take. The tests cover another user's profile and one's
 * own, the friend-request round trip from both sides, starting a talk, and a garage car with a
 * photo.
 */
package com.stfalcon.zalraria;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.stfalcon.zalraria.services.DataService;
import com.zalraria.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ProfileUserActivityTest {
    @Before public void up() { AppHost.startServer(); }
    @After public void down() { AppHost.stopServer(); }

    /** Registers and logs in the user and returns the id the app stored. */
    static int idOf(String name) {
        Fixtures.user(name);
        // getMyId is read right after the login, so it returns the id of the user just registered.
        return ZalraRiaApp.getMyId();
    }

    static ProfileUserActivity profile(int id) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ProfileUserActivity.class);
        i.putExtra("id", id);
        return AppHost.launch(ProfileUserActivity.class, i);
    }

    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static boolean shown(android.app.Activity a, int id) {
        // Only VISIBLE counts, so INVISIBLE and GONE both give false.
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Clicks the view and settles until the app shows the result. */
    static void click(android.app.Activity a, int id, BooleanSupplier done) {
        a.findViewById(id).performClick();
        // performClick only starts the request, and settleUntil then waits for the view change the
        // caller names.
        AppHost.settleUntil(done);
    }

    @Test public void showsAnotherUsersProfile() {
        int bob = idOf("bob");
        Fixtures.thread("sos", "Flat tyre");
        Fixtures.user("alice");
        ProfileUserActivity a = profile(bob);
        assertEquals("bob", text(a, R.id.profile_name));
        assertEquals("@bob", text(a, R.id.profile_nickName));
        // bob's single thread is counted on his profile, and a user who is not his friend sees the
        // add-to-friends row.
        assertEquals("1", text(a, R.id.tv_user_thread));
        assertTrue(shown(a, R.id.ll_add_to_friends));
    }

    @Test public void unknownUserIsToldAndClosed() {
        Fixtures.user("alice");
        // An id that matches no user makes the screen show a toast naming that id and then finish.
        ProfileUserActivity a = profile(9999);
        assertEquals("User by id 9999 does not exist", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }

    @Test public void ownProfileOffersLogOutAndNoFriendship() {
        int alice = idOf("alice");
        ProfileUserActivity a = profile(alice);
        assertEquals("alice", text(a, R.id.profile_name));
        MenuBuilder menu = new MenuBuilder(a);
        a.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.btn_log_out).isVisible());
        // On one's own profile only the log-out item is visible, and neither friendship row is
        // shown.
        assertFalse(menu.findItem(R.id.btn_send_pm).isVisible());
        assertFalse(shown(a, R.id.ll_add_to_friends) || shown(a, R.id.ll_remove_from_friends));
    }

    @Test public void friendRequestIsSent() {
        int bob = idOf("bob");
        int alice = idOf("alice");
        ProfileUserActivity a = profile(bob);
        // After the request is sent, the request-sent row replaces the add row.
        click(a, R.id.ll_add_to_friends, () -> shown(a, R.id.ll_request_sent));
        assertFalse(shown(a, R.id.ll_add_to_friends));
        // bob now sees the request: accept and decline
        Fixtures.login("bob", Fixtures.PASSWORD);
        ProfileUserActivity b = profile(alice);
        // A received request appears as the add and remove rows both visible at once.
        assertTrue(shown(b, R.id.ll_add_to_friends) && shown(b, R.id.ll_remove_from_friends));
    }

    @Test public void friendRequestIsAcceptedThenRemoved() {
        int alice = idOf("alice");
        int bob = idOf("bob");
        // idOf left bob logged in, so this invites alice as bob, and alice then logs back in to
        // answer.
        assertTrue(DataService.getInstance().inviteToFriends(map("%id%", String.valueOf(alice))));
        Fixtures.login("alice", Fixtures.PASSWORD);
        ProfileUserActivity a = profile(bob);
        // Clicking add on an incoming request accepts it. The add row hides, the remove row shows,
        // and a newly launched profile counts one friend. Clicking remove then brings the count
        // back to 0.
        click(a, R.id.ll_add_to_friends, () -> !shown(a, R.id.ll_add_to_friends));
        assertTrue(shown(a, R.id.ll_remove_from_friends));
        assertEquals("1", text(profile(bob), R.id.tv_user_friends));
        click(a, R.id.ll_remove_from_friends, () -> shown(a, R.id.ll_add_to_friends));
        assertEquals("0", text(profile(bob), R.id.tv_user_friends));
    }

    @Test public void requestFromTheViewedUserCanBeDeclined() {
        int alice = idOf("alice");
        int bob = idOf("bob");
        assertTrue(DataService.getInstance().inviteToFriends(map("%id%", String.valueOf(alice))));
        Fixtures.login("alice", Fixtures.PASSWORD);
        ProfileUserActivity a = profile(bob);
        // Clicking remove on an incoming request declines it. A fresh launch still shows the add
        // row, which proves the decline reached the server rather than only changing this screen.
        click(a, R.id.ll_remove_from_friends, () -> shown(a, R.id.ll_add_to_friends));
        assertFalse(shown(a, R.id.ll_remove_from_friends));
        assertTrue(shown(profile(bob), R.id.ll_add_to_friends));
    }

    @Test public void writeOpensANewTalk() {
        int bob = idOf("bob");
        Fixtures.user("alice");
        ProfileUserActivity a = profile(bob);
        MenuBuilder menu = new MenuBuilder(a);
        a.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.btn_send_pm).isVisible());
        a.onOptionsItemSelected(menu.findItem(R.id.btn_send_pm));
        AppHost.settleUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(NewAnswerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(bob, next.getIntExtra("id", 0));
        assertTrue(next.getBooleanExtra("isNew", false));
        assertEquals("bob", next.getStringExtra("title"));
    }

    @Test public void garageCarWithPhotoOpensTheImages() throws Exception {
        int bob = idOf("bob");
        // Fixtures.car returns the car's id, which the image upload below uses under %userCar%.
        int car = Fixtures.car(1, 101, 1001, "Silver");
        File png = File.createTempFile("car", ".png");
        FileOutputStream out = new FileOutputStream(png);
        out.write(new byte[]{1, 2, 3});
        out.close();
        // The upload only has to return non-null, so the file holds three bytes.
        assertNotNull(DataService.getInstance().addCarImage(map("%userCar%", String.valueOf(car)), png.getPath(), true));
        Fixtures.user("alice");
        ProfileUserActivity a = profile(bob);
        assertTrue(shown(a, R.id.rl_garage));
        TextView row = (TextView) ((LinearLayout) a.findViewById(R.id.ll_cars)).getChildAt(0);
        // The first child of ll_cars is the car's row. Clicking it starts the image viewer with
        // exactly one URI, the single uploaded photo.
        assertEquals("Audi A4 B7 Silver", row.getText().toString());
        row.performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(OpenImageActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getStringArrayListExtra("uri").size());
    }

    /**
     * Builds a one-entry HashMap for DataService calls. Keys are either names wrapped in percent
     * signs or plain field names, and callers add more entries with put.
     */
    static HashMap<String, Object> map(String key, Object value) {
        HashMap<String, Object> m = new HashMap<String, Object>();
        m.put(key, value);
        return m;
    }
}
