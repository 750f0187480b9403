/*
 * Tests the company profile's offer and favourite-thread pages as a regular user sees them.
 * autofixSeenByAlice builds the shared state: alice posts a thread, and the seeded company account
 * autofix answers with an offer and bookmarks the thread. alice then logs in again and opens the
 * autofix profile. Each test follows a profile entry into a pager screen, finds one page's list
 * with page and opens a row's thread with open. The login order matters: the offer and bookmark
 * are made as autofix, the viewing as alice.
 */
package com.stfalcon.zalraria;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.stfalcon.zalraria.services.DataService;
import com.zalraria.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class CompanyPagesTest {
    @Before public void up() { AppHost.startServer(); }
    @After public void down() { AppHost.stopServer(); }

    /** alice writes a thread; autofix offers help on it and follows it; alice opens the company's profile. */
    static ProfileCompanyActivity autofixSeenByAlice() {
        Fixtures.user("alice");
        // Fixtures.thread returns the new thread's id, which the offer and the bookmark both refer
        // to.
        int thread = Fixtures.thread("sos", "Dead battery");
        Fixtures.login("autofix", "autofix");
        HashMap<String, Object> id = new HashMap<String, Object>();
        // The thread id fills the "%id%" placeholder. The offer's reply must be numeric and the
        // bookmark call must succeed.
        id.put("%id%", String.valueOf(thread));
        HashMap<String, Object> offer = new HashMap<String, Object>();
        offer.put("content", "We come in 20 minutes");
        assertTrue(ZalraRiaApp.isNumeric(DataService.getInstance().sendOffer(id, offer)));
        HashMap<String, Object> bookmark = new HashMap<String, Object>();
        bookmark.put("type", "thread");
        bookmark.put("id", String.valueOf(thread));
        assertTrue(DataService.getInstance().addToFavorite(bookmark));
        Fixtures.login("alice", Fixtures.PASSWORD);
        return AppHost.launch(ProfileCompanyActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ProfileCompanyActivity.class).putExtra("slug", "autofix"));
    }

    /** The list of the pager's page of that type. */
    static ListView page(CompanyOffersActivity pager, Class<?> type) {
        // The first attached fragment of the given type wins. When none is attached, the test
        // fails with an AssertionError naming the type.
        for (Fragment f : pager.getSupportFragmentManager().getFragments())
            if (type.isInstance(f)) return ((ListFragment) f).getListView();
        throw new AssertionError("no page " + type);
    }

    /** Taps the row and returns the screen it opened. */
    static TopicActivity open(ListView list, int row) {
        // The row view is built through the adapter and passed with its index as both position and
        // id.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        return (TopicActivity) AppHost.next();
    }

    @Test public void offersShowAndOpenTheirThread() {
        ProfileCompanyActivity profile = autofixSeenByAlice();
        profile.findViewById(R.id.ll_company_offers).performClick();
        CompanyOffersActivity offers = (CompanyOffersActivity) AppHost.next();
        assertEquals(offers.getString(R.string.company_offers_activity_title), offers.getSupportActionBar().getTitle());
        // Offers alone make a pager with a single page.
        assertEquals(1, ((ViewPager) offers.findViewById(R.id.pager)).getAdapter().getCount());
        ListView list = page(offers, CompanyOffersFragment.class);
        assertEquals(asList("Dead battery"), ChatActivityTest.rows(list, R.id.tv_title));
        assertEquals(asList("We come in 20 minutes"), ChatActivityTest.rows(list, R.id.tv_thread_content));

        TopicActivity topic = open(list, 0);
        ListView items = (ListView) topic.findViewById(R.id.lv_topic);
        // The topic's first row holds the thread's body, and the offer appears in its own rows.
        assertEquals("Dead battery text", ChatActivityTest.rows(items, R.id.tv_thread_content).get(0));
        assertEquals(asList("We come in 20 minutes"), ChatActivityTest.rows(items, R.id.tv_offer_content));
    }

    @Test public void favouriteThreadsShowAndOpenTheirThread() {
        ProfileCompanyActivity profile = autofixSeenByAlice();
        profile.findViewById(R.id.ll_company_messages).performClick();
        CompanyFavoriteThreadsActivity pager = (CompanyFavoriteThreadsActivity) AppHost.next();
        // This pager opens on its second page, index 1, while the offers page is still attached
        // and filled.
        assertEquals(1, ((ViewPager) pager.findViewById(R.id.pager)).getCurrentItem());
        assertEquals(asList("We come in 20 minutes"), ChatActivityTest.rows(page(pager, CompanyOffersFragment.class), R.id.tv_thread_content));
        ListView list = page(pager, CompanyFavoriteThreadsFragment.class);
        assertEquals(asList("Dead battery"), ChatActivityTest.rows(list, R.id.tv_topic_title));

        TopicActivity topic = open(list, 0);
        assertEquals("Dead battery", ChatActivityTest.rows((ListView) topic.findViewById(R.id.lv_topic), R.id.tv_topic_title).get(0));
    }
}

