/*
 * Tests the message-language picker as reached from the settings screen. The settings screen
 * starts the picker for a result, and the test drives the picker's list and buttons. The finish
 * helper then passes the picker's result code and intent back into the settings screen with
 * receiveResult. The tests check the label on the settings screen, its toast, and the language
 * codes the server keeps in alice's profile.
 */
package com.stfalcon.zalraria;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.stfalcon.zalraria.services.DataService;
import com.zalraria.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingSelectLanguagesTest {
    @Before public void up() { AppHost.startServer(); }
    @After public void down() { AppHost.stopServer(); }

    /** Opens the picker from the settings' message-language row; returns the request the settings made. */
    static Intent openPicker(SettingsActivity settings) {
        settings.findViewById(R.id.ll_settings_msg_lng).performClick();
        // peek reads the started intent without taking it off the queue. The same intent is later
        // handed back in receiveResult.
        Intent asked = shadowOf(settings).peekNextStartedActivityForResult().intent;
        assertEquals(SettingSelectLanguages.class.getName(), asked.getComponent().getClassName());
        return asked;
    }

    /** The names whose boxes are checked. */
    static List<String> checked(SettingSelectLanguages picker) {
        // Only rows currently laid out as children are read, so all languages must fit on screen;
        // three do here. Each checked row contributes the text of its label_car view.
        ListView lv = (ListView) picker.findViewById(R.id.listCars);
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < lv.getChildCount(); i++)
            if (((CheckBox) lv.getChildAt(i).findViewById(R.id.checkBox)).isChecked())
                out.add(((TextView) lv.getChildAt(i).findViewById(R.id.label_car)).getText().toString());
        return out;
    }

    static void tapRow(SettingSelectLanguages picker, int row) {
        ((ListView) picker.findViewById(R.id.listCars)).getChildAt(row).performClick();
    }

    /** Presses the button and hands the picker's result to the settings, as the platform does. */
    static void finish(SettingsActivity settings, Intent asked, SettingSelectLanguages picker, int button) {
        picker.findViewById(button).performClick();
        // The button must close the picker before its result code and intent are read.
        assertTrue(picker.isFinishing());
        shadowOf(settings).receiveResult(asked, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        AppHost.settle();
    }

    static String shown(SettingsActivity settings) {
        return ((TextView) settings.findViewById(R.id.tv_settings_msg_lng)).getText().toString();
    }

    static List<String> saved() {
        HashMap<String, Object> me = new HashMap<String, Object>();
        // Id "0" is the one the side menu also passes when the user opens their own profile.
        me.put("%id%", "0");
        return asList(DataService.getInstance().getProfileData(me, false).getSettings().getLang());
    }

    @Test public void choiceIsSentAndShownInSettings() {
        Fixtures.user("alice");
        SettingsActivity settings = AppHost.launch(SettingsActivity.class);
        // With nothing chosen yet, the row shows the all_language text, and the picker opens with
        // all three names ticked.
        assertEquals(settings.getString(R.string.all_language), shown(settings));
        Intent asked = openPicker(settings);
        SettingSelectLanguages picker = (SettingSelectLanguages) AppHost.next();
        assertEquals(asList("English", "Русский", "Українська"), checked(picker));

        // btn_all pressed while everything is ticked clears every box.
        picker.findViewById(R.id.btn_all).performClick();
        assertEquals(asList(), checked(picker));
        // Rows 0 and 2 are English and Українська, in the order the first assertion lists them.
        tapRow(picker, 0);
        tapRow(picker, 2);
        finish(settings, asked, picker, R.id.btn_select);
        assertEquals(settings.getString(R.string.setting_lang_success), ShadowToast.getTextOfLatestToast());
        // The label joins the names with " ,". The server keeps the codes en and uk rather than
        // the names.
        assertEquals("English ,Українська", shown(settings));
        assertEquals(asList("en", "uk"), saved());
    }

    @Test public void allOrNoneMeansAllAndCancelKeepsTheChoice() {
        Fixtures.user("alice");
        // Russian is stored before launch, so both the label and the picker start from it.
        DataService.getInstance().sendSettingLangMsg(new String[]{"ru"});
        SettingsActivity settings = AppHost.launch(SettingsActivity.class);
        assertEquals("Русский", shown(settings));

        Intent asked = openPicker(settings);
        SettingSelectLanguages picker = (SettingSelectLanguages) AppHost.next();
        assertEquals(asList("Русский"), checked(picker));
        // Unticking the only ticked row leaves nothing chosen. Cancel then returns
        // RESULT_CANCELED, and both the label and the stored "ru" stay as they were.
        tapRow(picker, 1);
        finish(settings, asked, picker, R.id.btn_cancel);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
        assertEquals("Русский", shown(settings));
        assertEquals(asList("ru"), saved());

        asked = openPicker(settings);
        picker = (SettingSelectLanguages) AppHost.next();
        // The same untick confirmed with btn_select stores "all", and the label returns to
        // all_language. An empty choice means every language.
        tapRow(picker, 1);
        finish(settings, asked, picker, R.id.btn_select);
        assertEquals(settings.getString(R.string.all_language), shown(settings));
        assertEquals(asList("all"), saved());
    }
}
