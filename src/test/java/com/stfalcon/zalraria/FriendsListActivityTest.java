/*
 * Tests FriendsListActivity as opened from a user profile: alice's friends, with a friend-requests
 * section when alice views her own list and only friends when anyone else does. alicesFriends
 * builds the data on the server through DataService, logs in the viewer, opens alice's profile and
 * taps its friends row, then waits for the list adapter. Rows are read as ProfileData names,
 * headers included, so assertions compare captions and user names in order. Accept, decline and
 * remove taps are checked both in the list and in the counts the server reports.
 */
package com.stfalcon.zalraria;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.stfalcon.zalraria.entity.ProfileData;
import com.stfalcon.zalraria.services.DataService;
import com.zalraria.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FriendsListActivityTest {
    @Before public void up() { AppHost.startServer(); }
    @After public void down() { AppHost.stopServer(); }

    /**
     * Filled by alicesFriends, and alice also by quickTapsAfterARemovalHitTheirOwnRows; the
     * assertions read them.
     */
    private int alice, bob, carol;

    private Activity alicesFriends(String viewer) {
        return alicesFriends(viewer, 0);
    }

    /**
     * bob and as many more users are alice's friends, carol has asked alice; the viewer opens alice's friends
     * from her profile.
     */
    private Activity alicesFriends(String viewer, int more) {
        alice = ProfileUserActivityTest.idOf("alice");
        List<Integer> friends = new ArrayList<Integer>();
        // i runs from 0 to more inclusive, so more = 0 adds only bob, and more = 21 adds bob plus
        // friend1 to friend21, 22 users in all; each sends alice an invite just after idOf.
        for (int i = 0; i <= more; i++) {
            friends.add(ProfileUserActivityTest.idOf(i == 0 ? "bob" : "friend" + i));
            assertTrue(DataService.getInstance().inviteToFriends(ProfileUserActivityTest.map("%id%", String.valueOf(alice))));
        }
        bob = friends.get(0);
        carol = ProfileUserActivityTest.idOf("carol");
        // carol's invite is left unconfirmed, so she appears as a request.
        assertTrue(DataService.getInstance().inviteToFriends(ProfileUserActivityTest.map("%id%", String.valueOf(alice))));
        Fixtures.login("alice", Fixtures.PASSWORD);
        // alice confirms each invite in turn; carol's is skipped because she is not in friends.
        for (int friend : friends)
            assertTrue(DataService.getInstance().confirmInviteToFriends(ProfileUserActivityTest.map("%id%", String.valueOf(friend))));
        Fixtures.login(viewer, Fixtures.PASSWORD);
        ProfileUserActivity profile = ProfileUserActivityTest.profile(alice);
        profile.findViewById(R.id.rl_user_friends).performClick();
        Activity a = AppHost.next();
        // The list fills asynchronously, and waiting for an adapter avoids reading an empty view.
        AppHost.settleUntil(() -> list(a).getAdapter() != null);
        return a;
    }

    private static ListView list(Activity a) {
        return (ListView) a.findViewById(R.id.lv_list_friends);
    }

    /** The rows as the user reads them: header captions and user names. */
    private static List<String> rows(Activity a) {
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < list(a).getAdapter().getCount(); i++) {
            // Header rows are ProfileData items too, with the caption as their name.
            out.add(((ProfileData) list(a).getAdapter().getItem(i)).getName());
        }
        return out;
    }

    /** The row's view, as the list shows it. */
    private static View row(Activity a, int position) {
        // A null convertView makes the adapter build a new row from its current data.
        return list(a).getAdapter().getView(position, null, list(a));
    }

    @Test public void showsRequestsAndFriends() {
        Activity a = alicesFriends("alice");
        assertEquals(List.of("FRIEND REQUESTS", "carol", "FRIENDS", "bob"), rows(a));
    }

    @Test public void requestsStayWhenTheFriendsTakeTwoPages() {
        Activity a = alicesFriends("alice", 21);
        AppHost.settle();
        // 25 rows are two headers, carol and all 22 friends, so the list must also hold the
        // friends beyond the first page.
        assertEquals(25, rows(a).size());
        assertEquals(List.of("FRIEND REQUESTS", "carol", "FRIENDS"), rows(a).subList(0, 3));
    }

    @Test public void requestIsAccepted() {
        Activity a = alicesFriends("alice");
        row(a, 1).findViewById(R.id.btn_add_to_friend).performClick();
        // Accepting keeps carol in row 1 but sets her friendship status to 2; her row gains
        // rl_item_friend, and alice's friend count goes from 1 to 2.
        AppHost.settleUntil(() -> ((ProfileData) list(a).getAdapter().getItem(1)).getFriendshipStatus() == 2);
        assertNotNull(row(a, 1).findViewById(R.id.rl_item_friend));
        assertEquals(2, DataService.getInstance().getProfileData(ProfileUserActivityTest.map("%id%", "0"), false).getFriendsCount());
    }

    @Test public void requestIsDeclined() {
        Activity a = alicesFriends("alice");
        row(a, 1).findViewById(R.id.btn_remove_from_friend).performClick();
        AppHost.settleUntil(() -> !rows(a).contains("carol"));
        Fixtures.login("carol", Fixtures.PASSWORD);
        // After the decline, carol's view of alice shows friendship status 0.
        assertEquals(0, DataService.getInstance().getProfileData(ProfileUserActivityTest.map("%id%", String.valueOf(alice)), false).getFriendshipStatus());
    }

    @Test public void friendIsRemovedFromOwnListOnly() {
        Activity a = alicesFriends("alice");
        row(a, 3).findViewById(R.id.btn_remove_from_friend).performClick();
        AppHost.settleUntil(() -> !rows(a).contains("bob"));
        // Removing bob in row 3 drops alice's friend count to 0.
        assertEquals(0, DataService.getInstance().getProfileData(ProfileUserActivityTest.map("%id%", "0"), false).getFriendsCount());
    }

    @Test public void quickTapsAfterARemovalHitTheirOwnRows() {
        alice = ProfileUserActivityTest.idOf("alice");
        for (String name : new String[]{"dave", "erin"}) {
            Fixtures.user(name);
            assertTrue(DataService.getInstance().inviteToFriends(ProfileUserActivityTest.map("%id%", String.valueOf(alice))));
        }
        Activity a = alicesFriends("alice");
        // dave and erin asked before carol, and they are listed first.
        assertEquals(List.of("FRIEND REQUESTS", "dave", "erin", "carol", "FRIENDS", "bob"), rows(a));
        row(a, 1).findViewById(R.id.btn_remove_from_friend).performClick();
        // Only the reply to dave's removal is awaited; positions 2 and 3 were erin and carol in
        // the list as first shown.
        AppHost.awaitReplies();
        row(a, 2).findViewById(R.id.btn_remove_from_friend).performClick();
        row(a, 3).findViewById(R.id.btn_add_to_friend).performClick();
        AppHost.settle();
        // erin is gone and carol is accepted, so each tap reached the row it was made on, not the
        // row that moved up after dave's removal.
        assertEquals(List.of("FRIEND REQUESTS", "carol", "FRIENDS", "bob"), rows(a));
        assertEquals(2, ((ProfileData) list(a).getAdapter().getItem(1)).getFriendshipStatus());
    }

    @Test public void anotherUsersListHasNoRequestsNorRemoveButtons() {
        Activity a = alicesFriends("carol");
        assertEquals(List.of("FRIENDS", "bob"), rows(a));
        // For another viewer, the remove button is GONE.
        assertEquals(View.GONE, row(a, 1).findViewById(R.id.btn_remove_from_friend).getVisibility());
    }

    @Test public void friendRowOpensTheProfile() {
        Activity a = alicesFriends("alice");
        row(a, 3).findViewById(R.id.rl_item_friend).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(ProfileUserActivity.class.getName(), next.getComponent().getClassName());
        // Row 3 is bob, and his id travels as the int extra id.
        assertEquals(bob, next.getIntExtra("id", 0));
    }
}
