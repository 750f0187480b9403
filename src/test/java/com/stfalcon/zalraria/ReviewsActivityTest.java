/*
 * Tests the company review screen for slug "autofix". review posts a review as the logged-in user
 * straight through DataService and requires a numeric reply. reviews launches ReviewsActivity for
 * that slug. list settles until the fragment's adapter shows the asked number of rows, footers
 * excluded. mine reads the user's own review back from the server. keyboard simulates the soft
 * keyboard by padding the content view and running the main looper. write opens that keyboard,
 * checks the rating row, types text and stars, and taps send. Tests cover posting, restoring and
 * editing an own review, a resend before the reload, refusal, guests and company accounts.
 */
package com.stfalcon.zalraria;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.stfalcon.zalraria.entity.ItemComment;
import com.stfalcon.zalraria.services.DataService;
import com.zalraria.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class ReviewsActivityTest {
    @Before public void up() { AppHost.startServer(); }
    @After public void down() { AppHost.stopServer(); }

    /** The logged-in user reviews autofix through DataService, as the screen does. */
    static void review(String body, String rating) {
        HashMap<String, Object> params = ProfileUserActivityTest.map("body", body);
        params.put("rating", rating);
        // A reply that is not numeric means the server refused the review, so the helper fails
        // fast rather than leaving a test without its data.
        assertTrue(ZalraRiaApp.isNumeric(DataService.getInstance().sendReview(ProfileUserActivityTest.map("%slug%", "autofix"), params)));
    }

    static ReviewsActivity reviews() {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ReviewsActivity.class).putExtra("slug", "autofix");
        return AppHost.launch(ReviewsActivity.class, i);
    }

    /** The review list, once it shows the given number of reviews. */
    static ListView list(ReviewsActivity a, int rows) {
        ListView lv = ((ReviewsFragment) a.getSupportFragmentManager().findFragmentById(R.id.reviews_fragment)).getListView();
        // Once a footer exists, getAdapter returns the wrapper whose count includes it. For
        // example, one review plus a loading footer gives 2 - 1 = 1.
        AppHost.settleUntil(() -> lv.getAdapter() != null && lv.getAdapter().getCount() - lv.getFooterViewsCount() == rows);
        return lv;
    }

    static ItemComment mine() {
        return DataService.getInstance().getUserReviewId(ProfileUserActivityTest.map("%slug%", "autofix"));
    }

    /** The keyboard opens: the window resizes for it, and the next layout pass makes the screen shorter. */
    static void keyboard(ReviewsActivity a) {
        // The 200 px bottom padding shrinks the content area. idleFor then runs delayed
        // main-looper tasks, including the next layout pass.
        a.findViewById(android.R.id.content).setPadding(0, 0, 0, 200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Types the text with the keyboard open (rating shown) and taps send. */
    static void write(ReviewsActivity a, String text, float stars) {
        keyboard(a);
        assertEquals(View.VISIBLE, a.findViewById(R.id.rl_rating).getVisibility());
        // A positive height shows the rating row is laid out, not merely marked visible.
        assertTrue(a.findViewById(R.id.rl_rating).getHeight() > 0);
        EditText field = (EditText) a.findViewById(R.id.et_review);
        field.requestFocus();
        // This also makes the activity's getCurrentFocus report the field, besides the view's own
        // focus.
        shadowOf(a).setCurrentFocus(field);
        field.setText(text);
        ((RatingBar) a.findViewById(R.id.rb_review_active)).setRating(stars);
        // Send must be clickable once text is typed; the test with the rating checks it starts
        // unclickable.
        assertTrue(a.findViewById(R.id.ib_send_review).isClickable());
        a.findViewById(R.id.ib_send_review).performClick();
    }

    @Test public void companyProfileOpensItsReviewsAndAReviewersProfile() {
        // The reviewer's id is taken first; the avatar tap must pass it as the id extra.
        int bob = ProfileUserActivityTest.idOf("bob");
        review("Quick and fair", "4.0");
        // A second fixture user is created after the review is posted and before any screen opens.
        Fixtures.user("alice");
        ProfileCompanyActivity company = ProfileCompanyActivityTest.company("autofix");
        // The company's review counter shows the single review posted above.
        assertEquals("1", ProfileUserActivityTest.text(company, R.id.tv_company_reviews));
        company.findViewById(R.id.ll_company_reviews).performClick();
        ReviewsActivity a = (ReviewsActivity) AppHost.next();
        ListView lv = list(a, 1);
        View row = lv.getAdapter().getView(0, null, lv);
        assertEquals("Quick and fair", ((TextView) row.findViewById(R.id.tv_thread_content)).getText().toString());
        assertEquals(4.0f, ((RatingBar) row.findViewById(R.id.rb_review_item)).getRating(), 0.01);
        row.findViewById(R.id.iv_thread_avatar).performClick();
        Intent profile = shadowOf(a).getNextStartedActivity();
        assertEquals(ProfileUserActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(bob, profile.getIntExtra("id", 0));
    }

    @Test public void reviewIsWrittenWithARating() {
        Fixtures.user("alice");
        ReviewsActivity a = reviews();
        assertFalse(a.findViewById(R.id.ib_send_review).isClickable());
        write(a, "Fixed my brakes", 5);
        ListView lv = list(a, 1);
        assertEquals("Fixed my brakes", ((ItemComment) lv.getAdapter().getItem(0)).getContent());
        // After a successful send the input is cleared.
        assertEquals("", ((EditText) a.findViewById(R.id.et_review)).getText().toString());
        assertEquals(5, mine().getReviewRating());
    }

    @Test public void ownReviewIsRestoredAndEdited() {
        Fixtures.user("alice");
        review("Too slow", "2.0");
        ReviewsActivity a = reviews();
        // The edit hint shows that the screen found an existing review of the user's own.
        assertEquals(a.getString(R.string.review_edit), ((EditText) a.findViewById(R.id.et_review)).getHint().toString());
        // The restored text and rating are only checked once the keyboard is open.
        keyboard(a);
        assertEquals("Too slow", ((EditText) a.findViewById(R.id.et_review)).getText().toString());
        assertEquals(2.0f, ((RatingBar) a.findViewById(R.id.rb_review_active)).getRating(), 0.01);
        write(a, "Slow but good", 4);
        // The edit reaches the server asynchronously, so the test waits for it to read back.
        AppHost.settleUntil(() -> "Slow but good".equals(mine().getContent()));
        assertEquals(4, mine().getReviewRating());
        AppHost.settleUntil(() -> "Slow but good".equals(((ItemComment) list(a, 1).getAdapter().getItem(0)).getContent()));
    }

    @Test public void sendingAgainBeforeMyReviewIsReloadedIsAnsweredAndEditsAfterIt() throws InterruptedException {
        Fixtures.user("alice");
        review("Too slow", "2.0");
        ReviewsActivity a = reviews();
        write(a, "Slow but good", 4);
        // Polls the main looper with short sleeps while the progress bar is visible. The next
        // write then falls in the window before the own review is reloaded.
        while (a.findViewById(R.id.progressBar).getVisibility() == View.VISIBLE) {   // the reload is not run yet
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        write(a, "Better now", 5);
        // That early send must be answered with a toast, and the send button must stay visible.
        // This lets the third send go through as an edit.
        AppHost.settleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(View.VISIBLE, a.findViewById(R.id.ib_send_review).getVisibility());
        write(a, "Better now", 5);
        AppHost.settleUntil(() -> "Better now".equals(mine().getContent()));
        assertEquals(5, mine().getReviewRating());
    }

    @Test public void refusedReviewShowsTheServersMessage() {
        Fixtures.user("alice");
        ReviewsActivity a = reviews();
        // The other review is posted after the screen opened, so the screen still holds no own
        // review. The server's refusal text then reaches the toast unchanged.
        review("Written elsewhere", "3.0");
        write(a, "Second one", 5);
        AppHost.settleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("You have already reviewed this company.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void guestIsAskedToLogIn() {
        Fixtures.user("alice");
        Fixtures.guest();
        ReviewsActivity a = reviews();
        write(a, "Anonymous", 3);
        // A guest gets a dialog and no toast, which shows that no request went out.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test public void companyAccountsCannotReview() {
        Fixtures.login("tyreking", "tyreking");
        Activity a = reviews();
        // A company account sees no input controls at all.
        assertEquals(View.GONE, a.findViewById(R.id.rl_controls).getVisibility());
    }
}
