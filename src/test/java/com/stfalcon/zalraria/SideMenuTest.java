/*
 * Tests the side menu of the top-level screens against the test server. find walks the menu's view
 * tree depth first for a side_menu_item_title TextView with the given text and returns that view's
 * parent, the row that takes the click. open clicks a row, settles, and returns the screen AppHost
 * launched next. The tests cover a guest's menu, a signed-in user's and a company's, and home
 * opening and closing the menu.
 */
package com.stfalcon.zalraria;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.actionbarsherlock.view.MenuItem;
import com.zalraria.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SideMenuTest {
    @Before public void up() { AppHost.startServer(); }
    @After public void down() { AppHost.stopServer(); }

    /** The side menu entry of a top-level screen with the given title, or null. */
    static View item(SlidingFragmentActivity screen, int title) {
        return find(screen.getSlidingMenu(), screen.getString(title));
    }

    private static View find(View view, String title) {
        // All three must match: the type, the side_menu_item_title id and the exact text. The
        // parent is returned because the tests click the whole row.
        if (view instanceof TextView && view.getId() == R.id.side_menu_item_title
                && title.equals(((TextView) view).getText().toString())) {
            return (View) view.getParent();
        }
        // Children are searched in order and the first match wins. When no entry matches, null
        // comes back, and open() would fail clicking it.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), title);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the entry and returns the screen it opened (launched), or null when it opened none. */
    private static Activity open(SlidingFragmentActivity screen, int title) {
        item(screen, title).performClick();
        AppHost.settle();
        return AppHost.next();
    }

    @Test public void guestMenuOpensEachScreenItLists() {
        // loadSession with the application sets up the guest session that a fresh start has.
        MainActivity.loadSession(RuntimeEnvironment.getApplication()); // a guest, as the app starts
        ListSOSActivity sos = AppHost.launch(ListSOSActivity.class);
        assertTrue(open(sos, R.string.side_menu_login) instanceof LoginActivity);
        assertTrue(open(sos, R.string.side_menu_registration) instanceof RegisterActivity);
        assertTrue(open(sos, R.string.title_activity_repair) instanceof ListRepairActivity);
        assertTrue(open(sos, R.string.side_menu_general) instanceof ListGeneralActivity);
        assertTrue(open(sos, R.string.btn_map) instanceof OnMapActivity);
        assertTrue(open(sos, R.string.side_menu_search) instanceof ListSearchActivity);
        assertTrue(open(sos, R.string.btn_about) instanceof AboutActivity);
        // The screen on show is not opened again.
        assertNull(open(sos, R.string.nead_help_name));
        // A guest's menu hides the messages entry and the profile header.
        assertEquals(View.GONE, item(sos, R.string.side_menu_messages).getVisibility());
        assertEquals(View.GONE, sos.getSlidingMenu().findViewById(R.id.side_menu_profile).getVisibility());
    }

    @Test public void userMenuShowsWhoIsSignedInAndOpensTheirScreens() {
        Fixtures.user("bob");
        ListGeneralActivity list = AppHost.launch(ListGeneralActivity.class);
        // The menu header shows the signed-in user's name.
        assertEquals("bob", ((TextView) list.getSlidingMenu().findViewById(R.id.side_menu_name)).getText().toString());
        assertEquals(View.GONE, item(list, R.string.side_menu_login).getVisibility());
        assertTrue(open(list, R.string.side_menu_messages) instanceof ListPrivateMessagesActivity);
        assertTrue(open(list, R.string.profile_settings) instanceof SettingsActivity);
        list.getSlidingMenu().findViewById(R.id.side_menu_profile).performClick();
        AppHost.settle();
        Activity profile = AppHost.next();
        assertTrue(profile instanceof ProfileUserActivity);
        // The profile entry opens the user's own profile with id 0 and marks it as opened from the
        // menu.
        assertEquals(0, profile.getIntent().getIntExtra("id", -1));
        assertTrue(profile.getIntent().getBooleanExtra("fromMenu", false));
    }

    @Test public void companyProfileEntryOpensTheCompanyPage() {
        // Signed in as the autofix company account, the profile entry opens the company page
        // instead.
        Fixtures.login("autofix", "autofix");
        ListGeneralActivity list = AppHost.launch(ListGeneralActivity.class);
        list.getSlidingMenu().findViewById(R.id.side_menu_profile).performClick();
        AppHost.settle();
        // The started intent is read directly so that its slug extra can be checked.
        Intent company = shadowOf(list).getNextStartedActivity();
        assertEquals(ProfileCompanyActivity.class.getName(), company.getComponent().getClassName());
        assertEquals("autofix", company.getStringExtra("slug"));
    }

    @Test public void homeOpensAndClosesTheMenu() {
        ListSOSActivity sos = AppHost.launch(ListSOSActivity.class);
        MenuItem home = new ActionMenuItem(sos, 0, android.R.id.home, 0, 0, "");
        sos.onOptionsItemSelected(home);
        assertTrue(sos.getSlidingMenu().isMenuShowing());
        // A second press on the same item closes the menu, so home toggles it rather than only
        // opening it.
        sos.onOptionsItemSelected(home);
        AppHost.settle();
        assertFalse(sos.getSlidingMenu().isMenuShowing());
    }
}
