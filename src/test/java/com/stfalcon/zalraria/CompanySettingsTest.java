/*
 * Tests the settings screen of the seeded company account autofix. Each test starts with autofix
 * logged in and SettingsActivity launched into a. Changes are made through the screen, then
 * checked both on screen and on the server through company, which refetches the profile by slug on
 * every call. The dialog helpers tap, fill, ok and text come from SettingsActivityTest.
 * pickCategories runs the category picker as a separate activity and hands its result back to a by
 * hand.
 */
package com.stfalcon.zalraria;

import static com.stfalcon.zalraria.SettingsActivityTest.fill;
import static com.stfalcon.zalraria.SettingsActivityTest.ok;
import static com.stfalcon.zalraria.SettingsActivityTest.tap;
import static com.stfalcon.zalraria.SettingsActivityTest.text;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.*;
import com.stfalcon.zalraria.entity.CompanyProfileData;
import com.stfalcon.zalraria.services.DataService;
import com.zalraria.R;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import java.util.HashMap;

/** Settings of a company account: the seeded AutoFix (autofix/autofix). */
@RunWith(RobolectricTestRunner.class)
public class CompanySettingsTest {
    private SettingsActivity a;

    @Before public void up() {
        AppHost.startServer();
        Fixtures.login("autofix", "autofix");
        a = AppHost.launch(SettingsActivity.class);
    }

    @After public void down() { AppHost.stopServer(); }

    static CompanyProfileData company() {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("%slug%", "autofix");
        // The profile is fetched fresh on every call, so a test can compare values before and
        // after a change.
        return DataService.getInstance().getCompanyProfileData(params, false);
    }

    void edit(int row, String value) {
        // Opens the row's dialog, types value into et_value and confirms it.
        ok(fill(tap(a, row), R.id.et_value, value));
    }

    void pickCategories(int button, int... rows) {
        a.findViewById(R.id.ll_settings_company_category).performClick();
        // The picker is launched by hand from the intent the settings screen started, since that
        // start is only recorded.
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        SettingSelectCompanyCategory picker = AppHost.launch(SettingSelectCompanyCategory.class, started.intent);
        ListView list = (ListView) picker.findViewById(R.id.listCars);
        // The first category row starts checked, because the profile already has that category.
        assertTrue(((CheckBox) list.getChildAt(0).findViewById(R.id.checkBox)).isChecked());
        // Each row click toggles that category. The chosen button then ends the picker, and its
        // result code and intent are handed back to a as the answer to the started intent.
        for (int row : rows) list.getChildAt(row).performClick();
        picker.findViewById(button).performClick();
        shadowOf(a).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        AppHost.settle();
    }

    @Test public void showsTheCompanysSettings() {
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_settings_company).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.ll_settings_user).getVisibility());
        assertEquals("AutoFix", text(a, R.id.tv_setting_company_title));
        assertEquals("Car service, Towing", text(a, R.id.tv_setting_company_category));
        assertEquals("Kyiv, Khreshchatyk 1", text(a, R.id.tv_setting_company_location));
    }

    @Test public void eachFieldIsSavedFromItsDialog() {
        edit(R.id.ll_settings_company_title, "AutoFix Plus");
        edit(R.id.ll_settings_company_email, "desk@autofix.example");
        edit(R.id.ll_settings_company_phone, "+380 44 000 11 22");
        edit(R.id.ll_settings_company_website, "http://autofix.test");
        edit(R.id.ll_settings_company_description, "Open on Sundays.");
        assertEquals("AutoFix Plus", text(a, R.id.tv_setting_company_title));
        assertEquals("Open on Sundays.", text(a, R.id.tv_setting_company_description));
        CompanyProfileData c = company();
        assertEquals(asList("AutoFix Plus", "desk@autofix.example", "+380 44 000 11 22", "http://autofix.test", "Open on Sundays."),
                asList(c.getTitle(), c.getEmail(), c.getPhone(), c.getSite(), c.getInfo()));
    }

    @Test public void anUnchangedTitleSendsNothing() {
        // Confirming an unchanged title closes the dialog and leaves the server's title as seeded.
        assertFalse(ok(tap(a, R.id.ll_settings_company_title)).isShowing());
        assertEquals("AutoFix", company().getTitle());
    }

    @Test public void chosenServiceCategoriesAreSaved() {
        // Starting from Car service and Towing, toggling rows 0 and 2 leaves Towing and Tyre
        // service.
        pickCategories(R.id.btn_select, 0, 2);
        assertEquals(asList("Towing", "Tyre service"), company().getServices());
        assertEquals("Towing, Tyre service", text(a, R.id.tv_setting_company_category));
    }

    @Test public void cancellingTheCategoryPickerKeepsThem() {
        // Cancelling after toggling row 0 leaves the saved categories as they were.
        pickCategories(R.id.btn_cancel, 0);
        assertEquals(asList("Car service", "Towing"), company().getServices());
    }

    @Test public void sosAndRepairRequestSwitchesAreSaved() {
        // The switches are compared with their values before the click, so the test holds
        // whichever way they were seeded. Each click flips only its own switch.
        boolean sos = company().isNtfSos(), repair = company().isNtfRepair();
        a.findViewById(R.id.ll_settings_ntf_company_sos).performClick();
        AppHost.settle();
        assertEquals(!sos, company().isNtfSos());
        assertEquals(!sos, ((CheckBox) a.findViewById(R.id.cb_settings_company_sos)).isChecked());
        a.findViewById(R.id.ll_settings_ntf_company_repair).performClick();
        AppHost.settle();
        assertEquals(!repair, company().isNtfRepair());
        assertEquals(!sos, company().isNtfSos());
    }

    @Test public void placeAndCategoryRowsWaitForTheCompanyProfile() {
        // The screen is built and set up without settling, so the company profile has not arrived
        // yet. Taps on the place and category rows must start no picker until it does.
        SettingsActivity early = Robolectric.buildActivity(SettingsActivity.class).setup().get();   // categories are loaded
        early.findViewById(R.id.rl_settings_company_location).performClick();
        early.findViewById(R.id.ll_settings_company_category).performClick();
        assertNull(shadowOf(early).getNextStartedActivityForResult());
        AppHost.settle();
        early.findViewById(R.id.rl_settings_company_location).performClick();
        assertEquals(SettingLocationActivity.class.getName(), shadowOf(early).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test public void aPlaceChosenOnTheMapIsSaved() {
        a.findViewById(R.id.rl_settings_company_location).performClick();
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(SettingLocationActivity.class.getName(), started.intent.getComponent().getClassName());
        // The picker starts from the saved place at latitude 50.4501 and from the saved distance
        // 30.
        assertEquals(50.4501, started.intent.getDoubleExtra("latitude", 0), 1e-6);
        assertEquals(30, started.intent.getIntExtra("distance", 0));
        // The picker's answer uses result code 1 and string extras lat, lng, loc and distance. The
        // place, latitude 50.5 and distance 12 must then be saved.
        shadowOf(a).receiveResult(started.intent, 1, new Intent(started.intent).putExtra("lat", "50.5")
                .putExtra("lng", "30.6").putExtra("loc", "Kyiv, Obolon").putExtra("distance", "12"));
        AppHost.settle();
        assertEquals("Kyiv, Obolon", text(a, R.id.tv_setting_company_location));
        CompanyProfileData c = company();
        assertEquals("Kyiv, Obolon", c.getAddress());
        assertEquals(50.5, c.getLat(), 1e-6);
        assertEquals(12, c.getDistance());
    }

    @Test public void removingThePlaceClearsIt() {
        a.findViewById(R.id.btn_settings_company_location).performClick();
        // The label clears at once, while the server's address is null only after settling.
        assertEquals("", text(a, R.id.tv_setting_company_location));
        AppHost.settle();
        assertNull(company().getAddress());
        a.findViewById(R.id.rl_settings_company_location).performClick();
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("no place: the picker starts at my position", -1, picker.getDoubleExtra("latitude", 0), 0);
    }
}
