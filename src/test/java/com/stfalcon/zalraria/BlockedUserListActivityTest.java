/*
 * Tests the blocked-users screen against the app server that AppHost starts before and stops after
 * each test. aliceBlocks sets the stage: it registers the named users, logs in as alice, blocks
 * each of them and opens the screen, storing its ListView in list. So it must run before tapInRow
 * or any read of list. Rows are checked on screen with texts and on the server with
 * blockedOnServer.
 */
package com.stfalcon.zalraria;

import static com.stfalcon.zalraria.ListPrivateMessagesActivityTest.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import android.widget.ListView;
import com.stfalcon.zalraria.entity.ProfileData;
import com.stfalcon.zalraria.services.DataService;
import com.zalraria.R;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class BlockedUserListActivityTest {
    @Before public void up() { AppHost.startServer(); }
    @After public void down() { AppHost.stopServer(); }

    /**
     * The other users are registered before alice so that alice is the one left logged in when
     * block runs. The ids come back in the order of names.
     */
    private int[] aliceBlocks(String... names) {
        int[] ids = new int[names.length];
        for (int i = 0; i < names.length; i++) ids[i] = user(names[i]);
        Fixtures.user("alice");
        for (int id : ids) block(id);
        list = (ListView) AppHost.launch(BlockedUserListActivity.class).findViewById(R.id.lv_list_blocked_user);
        return ids;
    }

    private ListView list;

    /**
     * Builds a fresh row for the adapter position through getView instead of reading the on-screen
     * child, then clicks the view with the given id inside it.
     */
    private void tapInRow(int row, int id) {
        list.getAdapter().getView(row, null, list).findViewById(id).performClick();
        AppHost.settle();
    }

    /**
     * Reads only page 1 of the blocked users, from the "threads" entry of the reply, as usernames.
     */
    static List<String> blockedOnServer() {
        HashMap<String, Object> hm = new HashMap<String, Object>();
        hm.put("%page%", "1");
        List<String> out = new ArrayList<String>();
        for (Object p : (ArrayList<?>) DataService.getInstance().getAllBlockedUsersInTalks(hm).get("threads"))
            out.add(((ProfileData) p).getUsername());
        return out;
    }

    @Test public void showsEveryUserIBlockedOverAllPages() {
        String[] names = new String[12];
        // Builds twelve names, usera through userl, all of which the screen must list in that
        // order.
        for (int i = 0; i < names.length; i++) names[i] = "user" + (char) ('a' + i);
        aliceBlocks(names);
        assertEquals(asList(names), texts(list, R.id.tv_username));
    }

    @Test public void unblockRemovesTheRowAndTheBlock() {
        aliceBlocks("bob", "carol");
        tapInRow(0, R.id.btn_remove_from_blocked_users);
        assertEquals(asList("carol"), texts(list, R.id.tv_username));
        assertEquals(asList("carol"), blockedOnServer());
    }

    @Test public void quickUnblocksOfTwoRowsDropThoseTwo() {
        aliceBlocks("bob", "carol", "dave");
        // The first tap is only awaited, not settled, so row 1 is still carol when tapped. Of bob,
        // carol and dave, only dave must stay.
        list.getAdapter().getView(0, null, list).findViewById(R.id.btn_remove_from_blocked_users).performClick();
        AppHost.awaitReplies();
        tapInRow(1, R.id.btn_remove_from_blocked_users);
        assertEquals(asList("dave"), texts(list, R.id.tv_username));
    }

    @Test public void unblockThatFailsKeepsTheRow() {
        aliceBlocks("bob");
        // With the server down the unblock request fails, and the row must stay.
        AppHost.stopServer();
        tapInRow(0, R.id.btn_remove_from_blocked_users);
        assertEquals(asList("bob"), texts(list, R.id.tv_username));
    }

    @Test public void avatarOpensTheUsersProfile() {
        int bob = aliceBlocks("bob")[0];
        tapInRow(0, R.id.iv_avatar);
        assertEquals(bob, opened(ProfileUserActivity.class).getIntExtra("id", 0));
    }
}
