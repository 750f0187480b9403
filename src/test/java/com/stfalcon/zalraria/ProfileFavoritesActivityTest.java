/*
 * Robolectric tests of the favourites screen that opens from a user profile. bookmark adds a
 * thread or a company to the logged-in user's favourites through DataService. bobsFavourites
 * builds the shared scene and follows the profile's favourites count to the screen it opens. Page
 * 0 of the pager lists threads and page 1 lists companies. Tapping a row starts the thread or
 * company screen, and on one's own favourites the card checkbox removes the company and adds it
 * again.
 */
package com.stfalcon.zalraria;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.CheckBox;
import android.widget.ListView;

import com.stfalcon.zalraria.entity.CompanyProfileData;
import com.stfalcon.zalraria.entity.ItemMessage;
import com.stfalcon.zalraria.services.DataService;
import com.zalraria.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class ProfileFavoritesActivityTest {
    @Before public void up() { AppHost.startServer(); }
    @After public void down() { AppHost.stopServer(); }

    /** The logged-in user bookmarks a thread or company as the app's cards do. */
    static void bookmark(String type, String id) {
        HashMap<String, Object> hm = ProfileUserActivityTest.map("type", type);
        hm.put("id", id);
        // addToFavorite returns a boolean, so asserting it stops the test early if the server
        // refused the bookmark.
        assertTrue(DataService.getInstance().addToFavorite(hm));
    }

    /** alice writes a thread; bob bookmarks it and the company autofix; the viewer opens bob's favourites. */
    static FragmentActivity bobsFavourites(String viewer) {
        Fixtures.user("alice");
        int thread = Fixtures.thread("repair", "Noisy brakes");
        // idOf registers and logs in bob, so both bookmarks below belong to bob, while the thread
        // itself was written by alice just before.
        int bob = ProfileUserActivityTest.idOf("bob");
        bookmark("thread", String.valueOf(thread));
        bookmark("company", "autofix");
        // When the viewer is bob no login is needed, because idOf left him logged in.
        if (!viewer.equals("bob")) {
            Fixtures.login(viewer, Fixtures.PASSWORD);
        }
        ProfileUserActivity profile = ProfileUserActivityTest.profile(bob);
        // The count of 2 confirms that both bookmarks reached the server before the list is
        // opened.
        assertEquals("2", ProfileUserActivityTest.text(profile, R.id.tv_user_favorites));
        profile.findViewById(R.id.rl_user_favorites).performClick();
        return (FragmentActivity) AppHost.next();
    }

    @Test public void listsAnotherUsersFavouriteThreadAndOpensIt() {
        FragmentActivity a = bobsFavourites("alice");
        assertTrue(a instanceof ProfileFavoritesActivity);
        ListView lv = ProfileListMessageActivityTest.page(a, 0, 1);
        // The adapter count includes footer views, so they are subtracted to expect exactly one
        // thread row.
        assertEquals(1, lv.getAdapter().getCount() - lv.getFooterViewsCount());
        ItemMessage thread = (ItemMessage) lv.getAdapter().getItem(0);
        assertEquals("Noisy brakes", thread.getTitle());
        shadowOf(lv).performItemClick(0);
        Intent topic = shadowOf(a).getNextStartedActivity();
        assertEquals(TopicActivity.class.getName(), topic.getComponent().getClassName());
        assertEquals(thread.getId(), topic.getIntExtra("id", 0));
    }

    @Test public void listsFavouriteCompanyAndOpensIt() {
        FragmentActivity a = bobsFavourites("alice");
        ListView lv = ProfileListMessageActivityTest.page(a, 1, 1);
        assertEquals("AutoFix", ((CompanyProfileData) lv.getAdapter().getItem(0)).getTitle());
        shadowOf(lv).performItemClick(0);
        Intent company = shadowOf(a).getNextStartedActivity();
        assertEquals(ProfileCompanyActivity.class.getName(), company.getComponent().getClassName());
        assertEquals("autofix", company.getStringExtra("slug"));
    }

    @Test public void ownFavouriteCompanyIsRemovedAndAddedAgain() {
        FragmentActivity a = bobsFavourites("bob");
        ListView lv = ProfileListMessageActivityTest.page(a, 1, 1);
        CompanyProfileData company = (CompanyProfileData) lv.getAdapter().getItem(0);
        CheckBox box = (CheckBox) lv.getChildAt(0).findViewById(R.id.cb_add_to_favorite);
        assertTrue(box.isChecked());
        box.performClick();
        // The checkbox handler updates this same CompanyProfileData instance, so settling on its
        // isFavorite waits for the reply. The server's count then drops from 2 to 1, and it
        // returns to 2 after the second click.
        AppHost.settleUntil(() -> !company.isFavorite());
        assertEquals(1, DataService.getInstance().getProfileData(ProfileUserActivityTest.map("%id%", "0"), false).getFavoritesCount());
        box.performClick();
        AppHost.settleUntil(() -> company.isFavorite());
        assertEquals(2, DataService.getInstance().getProfileData(ProfileUserActivityTest.map("%id%", "0"), false).getFavoritesCount());
    }
}
