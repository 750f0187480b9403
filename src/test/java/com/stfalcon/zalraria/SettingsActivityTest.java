/*
 * Tests alice's settings screen, which is launched fresh against the test server before each test.
 * tap clicks a row and returns the dialog it opened, fill sets EditTexts from id and text pairs,
 * and ok presses the dialog's ok and settles. me() reads the profile back from the server with id
 * "0", so every check looks at what was actually stored. Picking a picture is played out by
 * writing a real JPEG and registering Gallery as the media store, then handing the pick result to
 * the activity. The default Locale is saved and put back because the app-language test changes it.
 */
package com.stfalcon.zalraria;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.database.*;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.widget.*;
import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.stfalcon.zalraria.entity.*;
import com.stfalcon.zalraria.services.DataService;
import com.zalraria.R;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import java.io.*;
import java.util.*;

/** Settings of a user account: alice's. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * The locale is captured when the test object is built, before any test can change it. down()
     * restores it so that one test's language does not leak into later tests.
     */
    private final Locale locale = Locale.getDefault();
    private SettingsActivity a;

    @Before public void up() {
        AppHost.startServer();
        Fixtures.user("alice");
        a = AppHost.launch(SettingsActivity.class);
    }

    @After public void down() { AppHost.stopServer(); Locale.setDefault(locale); }

    static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    static String toast() { return ShadowToast.getTextOfLatestToast(); }

    /**
     * getNextStartedActivity takes the intent off the queue, so each call sees the next screen
     * started. The garage and push test relies on this.
     */
    static String opened(Activity a) { return shadowOf(a).getNextStartedActivity().getComponent().getClassName(); }

    /**
     * This returns the newest dialog in the run, which is only the one this row opened if the
     * click opened one.
     */
    static Dialog tap(Activity a, int row) {
        a.findViewById(row).performClick();
        return ShadowDialog.getLatestDialog();
    }

    static Dialog fill(Dialog d, Object... fields) {
        // The fields alternate a view id (an Integer) and its text (a String). For example,
        // fill(d, R.id.editName, "Alice Smith") sets a single field. An odd count runs past the
        // end of the array.
        for (int i = 0; i < fields.length; i += 2) ((EditText) d.findViewById((Integer) fields[i])).setText((String) fields[i + 1]);
        return d;
    }

    static Dialog ok(Dialog d) {
        d.findViewById(R.id.ok).performClick();
        AppHost.settle();
        return d;
    }

    static ProfileData me() {
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("%id%", "0");
        return DataService.getInstance().getProfileData(data, false);
    }

    /**
     * A null photo and an empty photo both count as none.
     */
    static boolean hasNoPhoto() { return me().getPhoto() == null || me().getPhoto().isEmpty(); }

    static void pickPicture(Activity a, int row, String name) throws Exception {
        a.findViewById(row).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        Intent picked = null;
        // A null name plays out a cancelled pick: the result is RESULT_CANCELED with no data, and
        // no file or provider is set up.
        if (name != null) {
            File file = new File(a.getFilesDir(), name + ".jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                // A real 64×48 JPEG at quality 90 is written, so the activity has an actual image
                // file to open.
                Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            // The path is static because the provider is registered by class. It must be set
            // before the activity queries the provider.
            Gallery.path = file.getPath();
            // Registering Gallery under MediaStore.AUTHORITY sends the activity's lookup of the
            // picked content URI to it.
            Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
            picked = new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, name));
        }
        shadowOf(a).receiveResult(pick.intent, picked == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, picked);
        AppHost.settle();
    }

    /** The device's media store: the picked picture's file path in the DATA column. */
    public static class Gallery extends ContentProvider {
        /**
         * The path the next query returns, shared by every Gallery instance.
         */
        static String path;
        @Override public boolean onCreate() { return true; }
        /**
         * The URI, columns, selection and order are all ignored. The query always returns one row
         * whose single DATA column holds the path.
         */
        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{path});
            return cursor;
        }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }

    @Test public void opensWithMyProfile() {
        assertEquals("alice", text(a, R.id.tv_settings_name));
        assertEquals("alice@example.com", text(a, R.id.tv_settings_email));
        assertEquals(a.getString(R.string.all_language), text(a, R.id.tv_settings_msg_lng));
        assertTrue(((CheckBox) a.findViewById(R.id.cb_settings_user_answer)).isChecked());
        // The first child of the scroll view is enabled once the profile has loaded.
        assertTrue(((ScrollView) a.findViewById(R.id.sv_settings)).getChildAt(0).isEnabled());
    }

    @Test public void changingTheNameSavesIt() {
        ok(fill(tap(a, R.id.ll_settings_name), R.id.editName, "Alice Smith"));
        assertEquals(a.getString(R.string.name_success_change), toast());
        assertEquals("Alice Smith", text(a, R.id.tv_settings_name));
        assertEquals("Alice Smith", me().getName());
    }

    @Test public void offlineANewNameIsSentToTheServerWhichCannotBeReached() {
        // Once OfflineCacheTest.offline() has been called, the save fails with the message404
        // toast and the label keeps the old name.
        OfflineCacheTest.offline();
        ok(fill(tap(a, R.id.ll_settings_name), R.id.editName, "Alice Smith"));
        assertTrue(ShadowToast.showedToast(a.getString(R.string.message404)));
        assertEquals("alice", text(a, R.id.tv_settings_name));
    }

    @Test public void theSameNameSendsNothing() {
        // Pressing ok on the name dialog without changing the name closes it and shows no toast,
        // so no save result was reported.
        assertFalse(ok(tap(a, R.id.ll_settings_name)).isShowing());
        assertNull(toast());
    }

    @Test public void aPickedPictureBecomesMyAvatar() throws Exception {
        pickPicture(a, R.id.ll_settings_avatar, "face");
        String photo = me().getPhoto();
        assertTrue(photo, photo.endsWith(".jpg"));
        // The new photo path is also kept in the default shared preferences under "photo".
        assertEquals(photo, PreferenceManager.getDefaultSharedPreferences(a).getString("photo", ""));
        NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
        // The upload reports that it finished through a notification whose text is loadingCompl.
        assertEquals(a.getString(R.string.loadingCompl), shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentText());
    }

    @Test public void aPickedPictureBecomesMyBackground() throws Exception {
        pickPicture(a, R.id.ll_settings_bg, "road");
        assertTrue(me().getBg(), me().getBg().endsWith(".jpg"));
        // A background upload leaves the avatar unset.
        assertTrue(hasNoPhoto());
    }

    @Test public void aCancelledPickChangesNothing() throws Exception {
        pickPicture(a, R.id.ll_settings_avatar, null);
        assertTrue(hasNoPhoto());
    }

    @Test public void garageAndPushRowsOpenTheirScreens() {
        a.findViewById(R.id.ll_settings_garage).performClick();
        assertEquals(SettingCarActivity.class.getName(), opened(a));
        a.findViewById(R.id.ll_settings_nitification).performClick();
        assertEquals(SettingNotificationActivity.class.getName(), opened(a));
    }

    @Test public void changingTheEmailSavesIt() {
        // Changing the email needs the current password in the same dialog.
        ok(fill(tap(a, R.id.ll_settings_email), R.id.editEmail, "alice@mail.test", R.id.editPassword, Fixtures.PASSWORD));
        assertEquals(a.getString(R.string.email_success_change), toast());
        assertEquals("alice@mail.test", text(a, R.id.tv_settings_email));
        assertEquals("alice@mail.test", me().getSettings().getEmail());
    }

    @Test public void changingThePasswordLogsInWithTheNewOne() {
        ok(fill(tap(a, R.id.ll_settings_password), R.id.editOld, Fixtures.PASSWORD, R.id.editNew, "newpass1", R.id.confirmNew, "newpass1"));
        assertEquals(a.getString(R.string.setting_pass_success_change), toast());
        // Once the change succeeds, the old password no longer logs in.
        assertFalse(DataService.getInstance().loginUser("alice", Fixtures.PASSWORD));
        assertTrue(DataService.getInstance().loginUser("alice", "newpass1"));
    }

    @Test public void passwordsThatDifferOrAreEmptyGetTheirMessage() {
        // A mismatch is caught by the dialog itself: it shows a toast and stays open.
        Dialog d = ok(fill(tap(a, R.id.ll_settings_password), R.id.editOld, Fixtures.PASSWORD, R.id.editNew, "newpass1", R.id.confirmNew, "newpass2"));
        assertEquals(a.getString(R.string.setting_dialog_error_pass_dont_match), toast());
        assertTrue(d.isShowing());
        // The same dialog now has an empty new password and a confirmation of "newpass2". The two
        // differ and one is empty, yet the toast is the empty-password one, so emptiness is
        // checked first.
        ok(fill(d, R.id.editNew, ""));
        assertEquals(a.getString(R.string.setting_dialog_error_empty_pass), toast());
        assertTrue(DataService.getInstance().loginUser("alice", Fixtures.PASSWORD));
    }

    @Test public void aWrongOldPasswordGetsTheServersMessage() {
        ok(fill(tap(a, R.id.ll_settings_password), R.id.editOld, "wrong", R.id.editNew, "newpass1", R.id.confirmNew, "newpass1"));
        // The server's own error text is shown verbatim in the toast, and the password stays
        // unchanged.
        assertTrue(ShadowToast.showedToast("The current password is wrong."));
        assertTrue(DataService.getInstance().loginUser("alice", Fixtures.PASSWORD));
    }

    @Test public void choosingMessageLanguagesSavesThem() {
        a.findViewById(R.id.ll_settings_msg_lng).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(SettingSelectLanguages.class.getName(), pick.intent.getComponent().getClassName());
        // The picker receives the current choice in the "checked" extra, which is "all" when no
        // language is chosen.
        assertEquals(asList("all"), asList(pick.intent.getStringArrayExtra("checked")));
        // Result code 1 is Activity.RESULT_FIRST_USER. The picker returns display names, and the
        // settings screen turns them into the codes en and uk.
        shadowOf(a).receiveResult(pick.intent, 1, new Intent().putExtra("lang", new String[]{"English", "Українська"}));
        AppHost.settle();
        assertEquals(a.getString(R.string.setting_lang_success), toast());
        assertEquals(asList("en", "uk"), asList(me().getSettings().getLang()));
        assertEquals("English ,Українська", text(a, R.id.tv_settings_msg_lng));
    }

    /** Chooses the app language in the settings; the app starts again from its launcher, whose screen is returned. */
    static Activity chooseAppLanguage(Activity settings, String code) {
        // Each radio button in the locales group is tagged with its language code.
        Dialog d = tap(settings, R.id.ll_settings_app_language);
        ((RadioButton) d.findViewById(R.id.locales).findViewWithTag(code)).setChecked(true);
        ok(d);
        // Pressing ok starts MainActivity. Launching it with that intent and taking the next
        // screen it starts plays out the restart.
        Intent restart = shadowOf(settings).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        AppHost.launch(MainActivity.class, restart);
        return AppHost.next();
    }

    @Test public void changingTheAppLanguageRestartsTheAppInIt() {
        SlidingFragmentActivity list = (SlidingFragmentActivity) chooseAppLanguage(a, "uk");
        assertEquals("uk", a.getSharedPreferences(SettingsActivity.SETTINGS_PREF, 0).getString("language", ""));
        assertEquals("uk", Locale.getDefault().getLanguage());
        // The language name is shown in the new default locale, which is now Ukrainian.
        assertEquals(new Locale("uk").getDisplayLanguage(), text(a, R.id.tv_settings_app_language));
        assertEquals("Пошук", list.getString(R.string.side_menu_search));
        assertNotNull(SideMenuTest.item(list, R.string.side_menu_search));
        SettingsActivity settings = AppHost.launch(SettingsActivity.class);
        assertEquals("Профіль", text(settings, R.id.tv_category_user));
        // Switching back to en shows English labels again, so the change works in both directions.
        chooseAppLanguage(settings, "en");
        assertEquals("Profile", text(AppHost.launch(SettingsActivity.class), R.id.tv_category_user));
    }

    @Test public void emailNotificationSwitchesAreSaved() {
        // These four rows toggle the e-mail notification switches. All start on, so one click each
        // turns them off. The checks after settle read both the box on screen and the server's
        // profile.
        for (int row : new int[]{R.id.ll_settings_ntf, R.id.ll_settings_user_ntf_friend, R.id.ll_settings_friend_sos, R.id.ll_settings_company_offer})
            a.findViewById(row).performClick();
        AppHost.settle();
        assertFalse(((CheckBox) a.findViewById(R.id.cb_settings_user_answer)).isChecked());
        ProfileSettingsData me = me().getSettings();
        assertFalse(me.isNtfUserAnswer() || me.isNtfFriendInvite() || me.isNtfFriendSos() || me.isNtfCompanyOffer());
    }

    @Test public void homeShowsTheSideMenuAndBackCloses() {
        // On this screen, home opens the side menu; back then finishes the activity.
        a.onOptionsItemSelected(new ActionMenuItem(a, 0, android.R.id.home, 0, 0, ""));
        AppHost.settle();
        assertTrue(a.getSlidingMenu().isMenuShowing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }
}
