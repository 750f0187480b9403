/*
 * Robolectric tests of the company profile screen, launched by slug against a server that is
 * started before each test and stopped after it. Three static helpers are shared. company launches
 * the screen for a slug. open clicks a view and waits for the next started activity so that the
 * test can check its intent. favourite asks DataService directly whether the server now marks the
 * company as a favourite. Tests first log in as a plain user or as a company account, because the
 * favourite box and the write menu item depend on who is logged in.
 */
package com.stfalcon.zalraria;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.stfalcon.zalraria.services.DataService;
import com.zalraria.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProfileCompanyActivityTest {
    @Before public void up() { AppHost.startServer(); }
    @After public void down() { AppHost.stopServer(); }

    /**
     * Returns the activity even for an unknown or null slug, so callers check isFinishing for
     * those cases.
     */
    static ProfileCompanyActivity company(String slug) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ProfileCompanyActivity.class);
        i.putExtra("slug", slug);
        return AppHost.launch(ProfileCompanyActivity.class, i);
    }

    /** Clicks the view and returns the screen the app asked for. */
    static Intent open(Activity a, int id) {
        // Robolectric records started activities instead of running them. peek waits without
        // consuming the intent, and getNextStartedActivity then removes it from the queue, so each
        // later call to open sees only its own intent.
        a.findViewById(id).performClick();
        AppHost.settleUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    @Test public void showsTheCompanyAndHidesEmptyFields() {
        Fixtures.user("alice");
        ProfileCompanyActivity a = company("autofix");
        assertEquals("AutoFix", ProfileUserActivityTest.text(a, R.id.tv_company_name));
        // For this slug the screen shows one employee and zero reviews, and it hides the offers
        // row because no offer exists yet. For the second company the web-site and employee rows
        // are hidden rather than shown empty.
        assertEquals("+380441234567", ProfileUserActivityTest.text(a, R.id.tv_company_phone));
        assertEquals("1", ProfileUserActivityTest.text(a, R.id.tv_company_employees));
        assertEquals("0", ProfileUserActivityTest.text(a, R.id.tv_company_reviews));
        assertFalse(ProfileUserActivityTest.shown(a, R.id.ll_company_offers));
        ProfileCompanyActivity t = company("tyreking");
        assertEquals("Tyre King", ProfileUserActivityTest.text(t, R.id.tv_company_name));
        assertFalse(ProfileUserActivityTest.shown(t, R.id.rl_company_web_site));
        assertFalse(ProfileUserActivityTest.shown(t, R.id.ll_company_employees));
    }

    @Test public void unknownCompanyIsToldAndClosed() {
        Fixtures.user("alice");
        // An unknown slug shows a toast that names it and finishes the screen. A null slug must
        // also finish the screen, and the test checks no toast text for it.
        assertTrue(company("nope").isFinishing());
        assertEquals("Company nope does not exist", ShadowToast.getTextOfLatestToast());
        assertTrue(company(null).isFinishing());
    }

    @Test public void companyIsFavouritedAndUnfavourited() {
        Fixtures.user("alice");
        ProfileCompanyActivity a = company("autofix");
        assertTrue(ProfileUserActivityTest.shown(a, R.id.cb_add_to_favorite));
        a.findViewById(R.id.cb_add_to_favorite).performClick();
        // The click is answered asynchronously, so the test settles until the server itself
        // reports the change instead of trusting the checkbox state; the second click must then
        // clear it.
        AppHost.settleUntil(() -> favourite("autofix"));
        a.findViewById(R.id.cb_add_to_favorite).performClick();
        AppHost.settleUntil(() -> !favourite("autofix"));
        assertFalse(favourite("autofix"));
    }

    /** Whether the logged-in user has the company among the favourites, as the server now holds it. */
    static boolean favourite(String slug) {
        return DataService.getInstance().getCompanyProfileData(ProfileUserActivityTest.map("%slug%", slug), false).isFavorite();
    }

    @Test public void companyAccountsSeeNoFavouriteBox() {
        // A company account logs in with its slug as both name and password, and on another
        // company's page it must not see the favourite box.
        Fixtures.login("tyreking", "tyreking");
        assertFalse(ProfileUserActivityTest.shown(company("autofix"), R.id.cb_add_to_favorite));
    }

    @Test public void opensEmployeesOffersFollowedThreadsAndReviews() {
        Fixtures.user("alice");
        // The user writes a thread. The company account then posts an offer on it and bookmarks
        // it, so that the profile later counts one offer and one followed thread.
        int thread = Fixtures.thread("sos", "Dead battery");
        Fixtures.login("autofix", "autofix");
        assertNotNull(DataService.getInstance().sendOffer(ProfileUserActivityTest.map("%id%", String.valueOf(thread)),
                ProfileUserActivityTest.map("content", "We come in 20 minutes")));
        ProfileFavoritesActivityTest.bookmark("thread", String.valueOf(thread));
        // getMyId is read before logging back in as the user, since the followed-threads intent is
        // expected to carry the company account's id.
        int owner = ZalraRiaApp.getMyId();
        Fixtures.login("alice", Fixtures.PASSWORD);
        ProfileCompanyActivity a = company("autofix");
        assertEquals("1", ProfileUserActivityTest.text(a, R.id.tv_company_offers));
        assertEquals("1", ProfileUserActivityTest.text(a, R.id.tv_company_messages));

        // Each open call consumes one started intent. The act extra is 0 for offers and 1 for
        // followed threads, while the employee and review screens get the slug instead.
        Intent employees = open(a, R.id.ll_company_employees);
        assertEquals(EmployeeListActivity.class.getName(), employees.getComponent().getClassName());
        assertEquals("autofix", employees.getStringExtra("slug"));
        Intent offers = open(a, R.id.ll_company_offers);
        assertEquals(CompanyOffersActivity.class.getName(), offers.getComponent().getClassName());
        assertEquals("autofix", offers.getStringExtra("slug"));
        assertEquals(0, offers.getIntExtra("act", -1));
        Intent followed = open(a, R.id.ll_company_messages);
        assertEquals(CompanyFavoriteThreadsActivity.class.getName(), followed.getComponent().getClassName());
        assertEquals(owner, followed.getIntExtra("id", 0));
        assertEquals(1, followed.getIntExtra("act", -1));
        Intent reviews = open(a, R.id.ll_company_reviews);
        assertEquals(ReviewsActivity.class.getName(), reviews.getComponent().getClassName());
        assertEquals("autofix", reviews.getStringExtra("slug"));
    }

    @Test public void addressOpensTheMap() {
        Fixtures.user("alice");
        // Tapping the address starts MapActivity with latitude and longitude passed as strings.
        Intent map = open(company("autofix"), R.id.tv_company_address);
        assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals("50.4501", map.getStringExtra("latitude"));
        assertEquals("30.5234", map.getStringExtra("longitude"));
    }

    @Test public void phoneMailAndSiteAreLinks() {
        Fixtures.user("alice");
        ProfileCompanyActivity a = company("autofix");
        assertEquals("tel:+380441234567", link(a, R.id.tv_company_phone));
        assertEquals("mailto:info@autofix.example", link(a, R.id.tv_company_email));
        assertEquals("http://autofix.example", link(a, R.id.tv_company_website));
    }

    /**
     * Returns the URL of the first URLSpan on the view's text, or null when the text has no link.
     * The cast throws ClassCastException if the view holds text that is not Spanned.
     */
    private static String link(Activity a, int id) {
        CharSequence text = ((TextView) a.findViewById(id)).getText();
        URLSpan[] spans = ((Spanned) text).getSpans(0, text.length(), URLSpan.class);
        return spans.length == 0 ? null : spans[0].getURL();
    }

    @Test public void writeOpensATalkWithTheCompanyButNotOnItsOwnProfile() {
        Fixtures.user("alice");
        ProfileCompanyActivity a = company("autofix");
        // The menu is built by hand and passed through the activity's own callbacks, because the
        // test has no action bar to tap.
        MenuBuilder menu = new MenuBuilder(a);
        a.onCreateOptionsMenu(menu);
        a.onOptionsItemSelected(menu.findItem(R.id.btn_send_pm));
        AppHost.settleUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent talk = shadowOf(a).getNextStartedActivity();
        assertEquals(NewAnswerActivity.class.getName(), talk.getComponent().getClassName());
        // isNew marks a fresh conversation, and the title is the company's display name.
        assertTrue(talk.getBooleanExtra("isNew", false));
        assertEquals("AutoFix", talk.getStringExtra("title"));

        // On its own profile the item the menu holds is hidden when the profile arrives.
        Fixtures.login("autofix", "autofix");
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ProfileCompanyActivity.class).putExtra("slug", "autofix");
        ProfileCompanyActivity own = Robolectric.buildActivity(ProfileCompanyActivity.class, i).setup().get();
        MenuBuilder ownMenu = new MenuBuilder(own);
        own.onCreateOptionsMenu(ownMenu);
        // settle runs after onCreateOptionsMenu, so the profile arrives when the menu already
        // exists, and that is when the item gets hidden.
        AppHost.settle();
        assertFalse(ownMenu.findItem(R.id.btn_send_pm).isVisible());
    }
}
