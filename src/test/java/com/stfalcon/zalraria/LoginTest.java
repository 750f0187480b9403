/*
 * Exercises sign-in under Robolectric against a test server: password login, its errors, the guest
 * prompt that returns to the screen that asked, three social sign-in paths, and a password change.
 * login() launches the login screen with the login and password as extras, then only clicks the
 * button. answer() works whichever dialog is latest, and listsAfterLogin() checks the two screens
 * started after success. The social sign-in email is a static that tests overwrite, and down()
 * puts back its default so it does not leak into the next test.
 */
package com.stfalcon.zalraria;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.TextView;

import com.stfalcon.zalraria.services.DataService;
import com.stfalcon.zalraria.services.HttpService;
import com.zalraria.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import signin.SocialSignIn;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Before public void up() { AppHost.startServer(); }
    @After public void down() {
        AppHost.stopServer();
        // Restores the default social sign-in email that several tests change.
        SocialSignIn.testEmail = "social.tester@example.com";
    }

    private static String me() {
        // Returns the stored username, or an empty string when none is stored.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("username", "");
    }

    private static LoginActivity login(String login, String pass) {
        // The login and password go in as intent extras, and the test never types them.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)
                .putExtra("login", login).putExtra("pass", pass);
        LoginActivity screen = AppHost.launch(LoginActivity.class, intent);
        screen.findViewById(R.id.btn_login).performClick();
        AppHost.settle();
        return screen;
    }

    /** Clicks the button of the dialog on screen, after typing text into its field (if any). */
    private static void answer(int field, String text, int button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A field id of 0 means the dialog only gets the button click.
        if (field != 0) ((EditText) dialog.findViewById(field)).setText(text);
        dialog.findViewById(button).performClick();
        AppHost.settle();
    }

    /** MainActivity reached after a login, then the list it opens. */
    private static ListGeneralActivity listsAfterLogin() {
        // AppHost.next yields started screens in order: the launcher first, then the list it
        // opens.
        assertTrue(AppHost.next() instanceof MainActivity);
        return (ListGeneralActivity) AppHost.next();
    }

    @Test public void userLogsInAndSeesListsAsLoggedIn() {
        Fixtures.register("bob");
        // Here the login is the email. The wrong-password test uses the username.
        login("bob@example.com", Fixtures.PASSWORD);
        ListGeneralActivity list = listsAfterLogin();
        assertTrue(HttpService.isAuthorized());
        // The logged-in list has two pager pages.
        assertEquals(2, ((ViewPager) list.findViewById(R.id.pager_repair)).getAdapter().getCount());
        assertEquals("@bob", ((TextView) list.getSlidingMenu().findViewById(R.id.side_menu_username)).getText().toString());
    }

    @Test public void wrongPasswordGetsServerMessageAndStaysOnLogin() {
        Fixtures.register("bob");
        LoginActivity screen = login("bob", "wrong-pass");
        // The server's refusal gives the message400 toast. Nothing is started, and the button is
        // enabled again.
        assertEquals(screen.getString(R.string.message400), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertTrue(screen.findViewById(R.id.btn_login).isEnabled());
    }

    @Test public void emptyFieldGetsFillMessageAndSendsNothing() {
        // An empty password is caught before sending: a toast appears and no screen starts.
        LoginActivity screen = login("bob", "");
        assertEquals(screen.getString(R.string.register_need_to_fill), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test public void guestAskedToLogInOnAReviewLogsInAndComesBack() {
        Fixtures.register("bob");
        // The session is loaded with no one logged in, as a guest's start would.
        MainActivity.loadSession(RuntimeEnvironment.getApplication()); // a guest, as the app starts
        ReviewsActivity reviews = AppHost.launch(ReviewsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ReviewsActivity.class).putExtra("slug", "autofix"));
        ((EditText) reviews.findViewById(R.id.et_review)).setText("Quick and fair");
        reviews.findViewById(R.id.ib_send_review).performClick();
        // The guest prompt's enter button leads to the login screen.
        answer(0, null, R.id.enter_btn);
        LoginActivity screen = (LoginActivity) AppHost.next();
        ((EditText) screen.findViewById(R.id.et_login)).setText("bob");
        ((EditText) screen.findViewById(R.id.et_login_password)).setText(Fixtures.PASSWORD);
        screen.findViewById(R.id.btn_login).performClick();
        AppHost.settle();
        // A login opened from the prompt finishes itself, going back instead of starting the
        // lists.
        assertTrue(screen.isFinishing());
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertTrue(HttpService.isAuthorized());
        assertTrue(ZalraRiaApp.getMyId() > 0);
    }

    @Test public void socialSignInWithKnownEmailIsConfirmedThenSignsInDirectly() {
        Fixtures.register("bob");
        SocialSignIn.testEmail = "bob@example.com";
        LoginActivity screen = AppHost.launch(LoginActivity.class);
        screen.findViewById(R.id.btn_facebook_auth).performClick();
        AppHost.settle();
        // The confirm dialog names the known account.
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_text)).getText().toString().contains("bob"));
        answer(0, null, R.id.ok);
        assertEquals("@bob", ((TextView) listsAfterLogin().getSlidingMenu().findViewById(R.id.side_menu_username)).getText().toString());

        // After clearHeader, a second sign-in with the same email needs no dialog: it goes
        // straight to the launcher and the lists.
        DataService.clearHeader(screen);
        screen = AppHost.launch(LoginActivity.class);
        screen.findViewById(R.id.btn_facebook_auth).performClick();
        AppHost.settle();
        listsAfterLogin();
    }

    @Test public void socialSignInOfUnknownPersonCreatesAccountWithChosenName() {
        SocialSignIn.testEmail = "carol@example.com";
        LoginActivity screen = AppHost.launch(LoginActivity.class);
        screen.findViewById(R.id.btn_gplus_auth).performClick();
        AppHost.settle();
        // For an unknown email, create new, then choose a username.
        answer(0, null, R.id.btn_create_new);
        answer(R.id.editUsername, "carol", R.id.ok);
        listsAfterLogin();
        assertEquals("carol", me());
    }

    @Test public void socialSignInConnectsToExistingAccountByEmail() {
        Fixtures.register("bob");
        SocialSignIn.testEmail = "other@example.com";
        LoginActivity screen = AppHost.launch(LoginActivity.class);
        screen.findViewById(R.id.btn_gplus_auth).performClick();
        AppHost.settle();
        answer(0, null, R.id.btn_connect);
        answer(R.id.editEmail, "nobody@example.com", R.id.ok);
        // An email with no account leaves the user on login with this message.
        assertEquals("No account with this email.", ShadowToast.getTextOfLatestToast().trim());
        // The same flow is retried on the same screen, this time with an email that has an
        // account.
        screen.findViewById(R.id.btn_gplus_auth).performClick();
        AppHost.settle();
        answer(0, null, R.id.btn_connect);
        answer(R.id.editEmail, "bob@example.com", R.id.ok);
        listsAfterLogin();
        assertEquals("bob", me());
    }

    @Test public void changingThePasswordKeepsTheUserLoggedIn() {
        Fixtures.user("bob");
        SettingsActivity settings = AppHost.launch(SettingsActivity.class);
        settings.findViewById(R.id.ll_settings_password).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editOld)).setText(Fixtures.PASSWORD);
        ((EditText) dialog.findViewById(R.id.editNew)).setText("newpass1");
        // The confirm field gets the new password, then ok submits all three.
        answer(R.id.confirmNew, "newpass1", R.id.ok);
        assertEquals(settings.getString(R.string.setting_pass_success_change), ShadowToast.getTextOfLatestToast());
        // Checks the session with the server after the change. The user stays authorized, and the
        // new password logs in.
        DataService.getInstance().getStatusUser();
        assertTrue(HttpService.isAuthorized());
        assertTrue(DataService.getInstance().loginUser("bob", "newpass1"));
    }
}
