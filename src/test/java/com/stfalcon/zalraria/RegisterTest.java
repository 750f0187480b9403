/*
 * Drives the registration form against the local server. fill types all five fields, taps register
 * and settles. The tests then read the latest toast and whichever activity AppHost hands out next.
 * One path runs from the guest side menu, through registration, to a login screen prefilled with
 * the new email and password. The others feed one bad input per check, or a username the server
 * already holds.
 */
package com.stfalcon.zalraria;

import static org.junit.Assert.*;

import android.app.Activity;
import android.widget.EditText;

import com.stfalcon.zalraria.services.DataService;
import com.zalraria.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {
    @Before public void up() { AppHost.startServer(); }
    @After public void down() { AppHost.stopServer(); }

    private static void fill(Activity a, String email, String pass, String confirm, String name, String username) {
        ((EditText) a.findViewById(R.id.et_reg_email)).setText(email);
        ((EditText) a.findViewById(R.id.et_reg_password)).setText(pass);
        ((EditText) a.findViewById(R.id.et_reg_confirm_password)).setText(confirm);
        ((EditText) a.findViewById(R.id.et_reg_name)).setText(name);
        ((EditText) a.findViewById(R.id.et_reg_username)).setText(username);
        // The click is followed by a settle so the request, its reply and the toast have all
        // happened before the caller asserts.
        a.findViewById(R.id.btn_registration).performClick();
        AppHost.settle();
    }

    @Test public void guestRegistersFromSideMenuAndGetsPrefilledLogin() {
        AppHost.launch(MainActivity.class);
        ListGeneralActivity list = (ListGeneralActivity) AppHost.next();
        SideMenuTest.item(list, R.string.side_menu_registration).performClick();
        Activity reg = AppHost.next();
        fill(reg, "bob@example.com", "secret1", "secret1", "Bob", "bob");
        assertEquals(reg.getString(R.string.confirm_registration), ShadowToast.getTextOfLatestToast());
        LoginActivity login = (LoginActivity) AppHost.next();
        assertEquals("bob@example.com", ((EditText) login.findViewById(R.id.et_login)).getText().toString());
        assertEquals("secret1", ((EditText) login.findViewById(R.id.et_login_password)).getText().toString());
    }

    @Test public void eachInputCheckStopsWithItsMessage() {
        Activity reg = AppHost.launch(RegisterActivity.class);
        // A five-character password fails the length check. The next two calls use the same open
        // screen, which stays up after each failed check.
        fill(reg, "bob@example.com", "12345", "12345", "Bob", "bob");
        assertEquals(reg.getString(R.string.password_longer), ShadowToast.getTextOfLatestToast());
        fill(reg, "bob@example.com", "secret1", "secret2", "Bob", "bob");
        assertEquals(reg.getString(R.string.passwords_not_eqvals), ShadowToast.getTextOfLatestToast());
        fill(reg, "bob@example.com", "secret1", "secret1", "", "bob");
        assertEquals(reg.getString(R.string.register_need_to_fill), ShadowToast.getTextOfLatestToast());
        // A null result means none of the three tries started another screen.
        assertNull(AppHost.next());
        // A failed login confirms that no account was created by any of those tries.
        assertFalse(DataService.getInstance().loginUser("bob", "secret1"));
    }

    @Test public void takenNameGetsTheServersMessage() {
        // The name is registered beforehand, so the same username collides even with a different
        // email. The toast text comes from the server's reply.
        Fixtures.register("bob");
        Activity reg = AppHost.launch(RegisterActivity.class);
        fill(reg, "bob2@example.com", "secret1", "secret1", "Bob", "bob");
        assertEquals("The username is already used.", ShadowToast.getTextOfLatestToast());
        assertNull(AppHost.next());
    }
}
