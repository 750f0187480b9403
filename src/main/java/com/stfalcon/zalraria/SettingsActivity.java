/*
 * Shows and edits the signed-in account's settings, as either a regular user or a company
 * depending on ZalraRiaApp.isCompany, which decides which groups of rows are visible. Profile and
 * category data are requested by starting DataService with a Messenger. The replies reach the
 * handler, which fills the views and re-enables the settings list. Each edit runs an AsyncTask
 * that calls DataService.getInstance() off the main thread, and most of them call
 * updateProfileData(true) on success so the screen redraws from fresh server data. Text edits go
 * through GetDialog and come back in onDialogResult, while image, language, category and location
 * pickers come back in onActivityResult keyed by the RESULT_* request codes. All dialog rows share
 * the single dialog field and check it, so only one dialog is shown at a time.
 */
package com.stfalcon.zalraria;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.zalraria.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.stfalcon.zalraria.entity.CompanyProfileData;
import com.stfalcon.zalraria.entity.ProfileData;
import com.stfalcon.zalraria.entity.ProfileSettingsData;
import com.stfalcon.zalraria.services.DataService;
import com.stfalcon.zalraria.utils.GetDialog;
import com.stfalcon.zalraria.utils.ImageUtils;
import com.stfalcon.zalraria.utils.NavigationUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Implements GetDialog.GenerateCallback and passes itself to GetDialog as mCallback, so every
 * dialog opened here reports back through onDialogResult.
 */
public class SettingsActivity extends SlidingFragmentActivity implements GetDialog.GenerateCallback{
    /**
     * Set to this activity in onCreate before initViews runs, because the click listeners and the
     * default-preferences lookups use it.
     */
    private Context context;

    /**
     * Name of the private preference file that the field settings opens. Only the chosen interface
     * language is written to it, under the key "language". The cached profile values (photo, bg,
     * name, slug) go to the default shared preferences instead.
     */
    public static final String SETTINGS_PREF = "SettingsActivity";
    /**
     * Opened on SETTINGS_PREF in onCreate. The locals named settings in initViews, setProfileData
     * and setProfileCompanyData shadow it and point at the default preferences.
     */
    private SharedPreferences settings;

    private static final String LOG_TAG = "zalraria_setting_activity";
    /**
     * Assigned in initViews and handed to every GetDialog factory call as the result receiver.
     */
    private GetDialog.GenerateCallback mCallback;
    /**
     * The most recently created dialog, or null before the first one opens. Rows open a new dialog
     * only when this is null or not showing, and onDialogResult dismisses it for every result,
     * including a cancel (null).
     */
    private Dialog dialog;

    /**
     * Display names of the message languages taken from the profile, or "all" at index 0. It stays
     * null until a profile with a non-empty language list arrives, and until then the
     * message-language row ignores clicks. It is sent to the picker as the "checked" extra.
     */
    private String[] currentSelectLanguage;

    //PROFILE DATA
    private TextView tv_name;
    private TextView tv_email;
    private ImageView iv_avatar;
    private ImageView iv_bg;
    private CheckBox cb_settings_user_answer;
    private CheckBox cb_settings_user_ntf_friend;
    private CheckBox cb_settings_friend_sos;
    private CheckBox cb_settings_company_offer;
    private TextView tv_setting_msg_lang;
    private TextView tv_app_language;

    private TextView tv_company_title;
    private TextView tv_company_category;
    private TextView tv_company_email;
    private TextView tv_company_phone;
    private TextView tv_company_site;
    private TextView tv_company_description;
    private CheckBox cb_settings_company_sos;
    private CheckBox cb_settings_company_repair;

    /**
     * Filled from whichever profile reply arrives last. ReLoginTask reads the account email from
     * it.
     */
    private ProfileSettingsData profileSettingsData;
    private TextView tv_company_location;
    private ImageButton btn_remove_location;
    /**
     * Set only by setProfileCompanyData, so it stays null for regular users. Its services list
     * supplies the "checked" extra for the category picker, and its lat, lng and distance seed the
     * location picker.
     */
    private CompanyProfileData mCompanyProfileData;

    public SettingsActivity() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // Plays the right-slide enter animation when this screen opens.
        this.overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
        NavigationUtils.setNavigationSettings(true, this);
        context = this;
        // Mode 0 is Context.MODE_PRIVATE.
        settings = getSharedPreferences(SETTINGS_PREF, 0);
        // Asks DataService for the company categories. The handler stores the reply in
        // ZalraRiaApp.companyCategoryMap, and the category row does nothing until that map is
        // non-null.
        loadCompanyCategories();
        initViews();
        // After initViews, which inflates the layout this disables; the profile reply enables it.
        setEnabledSettings(false);
    }

    private void initViews() {
        // The layout is inflated again here because initViews also runs after an
        // interface-language change. Re-inflating picks up strings for the new configuration, and
        // every view field below is rebound to the new views.
        setContentView(R.layout.activity_settings);

        // Shadows the field with the default preferences, where setProfileData caches photo and bg
        // URLs. The images below therefore show the last cached values before the fresh profile
        // reply arrives.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        createMenu();
        mCallback = this;

        ActionBar bar = getSupportActionBar();
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setHomeButtonEnabled(true);
        bar.setTitle(R.string.profile_settings);

        // Company accounts get the company block plus company notification toggles, and the
        // user-only email, notification, message-language and user-notification rows are hidden.
        if (ZalraRiaApp.isCompany) {
            // Скрываем все настройки пользователя и показываем настройки компании
            findViewById(R.id.ll_settings_user).setVisibility(View.GONE);
            findViewById(R.id.ll_settings_company).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.tv_category_user)).setText(getString(R.string.setting_about_company));
            findViewById(R.id.ll_settings_email).setVisibility(View.GONE);
            findViewById(R.id.ll_settings_nitification).setVisibility(View.GONE);
            findViewById(R.id.ll_settings_msg_lng).setVisibility(View.GONE);
            findViewById(R.id.ll_settings_user_ntf).setVisibility(View.GONE);
            findViewById(R.id.ll_settings_company_ntf).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.ll_settings_user).setVisibility(View.VISIBLE);
            findViewById(R.id.ll_settings_company).setVisibility(View.GONE);
        }

        tv_name = (TextView) findViewById(R.id.tv_settings_name);
        View ll_name = findViewById(R.id.ll_settings_name);
        ll_name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pre-fills the name dialog with the currently shown name. The reply arrives as
                // DIALOG_NAME and is sent by SendNewName.
                if (dialog == null || (dialog != null && !dialog.isShowing())) {
                    dialog = GetDialog.getInstance().createDialog(context, GetDialog.DIALOG_NAME, mCallback, tv_name.getText().toString());
                    dialog.show();
                }
            }
        });

        //==============AVATAR===============//
        iv_avatar = (ImageView) findViewById(R.id.iv_setting_avatar);
        ImageLoader.getInstance().displayImage(settings.getString("photo", ""), iv_avatar, ZalraRiaApp.DISPLAY_PROFILE_MENU);
        View ll_avatar = findViewById(R.id.ll_settings_avatar);
        ll_avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog == null || (dialog != null && !dialog.isShowing())) {
                    // Opens the system gallery picker. The chosen image comes back to
                    // onActivityResult under RESULT_LOAD_PHOTO, where it is resolved to a file
                    // path, rotated and scaled, then uploaded as SEND_USER_PHOTO.
                    Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(i, RESULT_LOAD_PHOTO);
                }
            }
        });

        //==============BACKGROUND===============//
        iv_bg = (ImageView) findViewById(R.id.iv_setting_bg);
        ImageLoader.getInstance().displayImage(settings.getString("bg", ""), iv_bg, ZalraRiaApp.DISPLAY_BG_SETTINGS);
        View ll_bg = findViewById(R.id.ll_settings_bg);
        ll_bg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog == null || (dialog != null && !dialog.isShowing())) {
                    // Same gallery pick as the avatar row, but it returns under RESULT_LOAD_BG and
                    // is uploaded as SEND_USER_BG.
                    Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(i, RESULT_LOAD_BG);
                }
            }
        });

        View ll_garage = findViewById(R.id.ll_settings_garage);
        ll_garage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog == null || (dialog != null && !dialog.isShowing())) {
                    // Goes through the overridden startActivity below, so the car screen opens
                    // with the slide animation.
                    Intent intent = new Intent(context, SettingCarActivity.class);
                    startActivity(intent);
                }
            }
        });

        //=============EMAIL===================//
        tv_email = (TextView) findViewById(R.id.tv_settings_email);
        View ll_email = findViewById(R.id.ll_settings_email);
        ll_email.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog == null || (dialog != null && !dialog.isShowing())) {
                    // The email dialog's result carries the new email in "value" and the current
                    // password in "value1". SendNewEmail sends these as "email" and
                    // "current_password".
                    dialog = GetDialog.getInstance().createDialog(context, GetDialog.DIALOG_EMAIL, mCallback, null);
                    dialog.show();
                }
            }
        });

        //=============PASSWORD===================//
        View ll_password = findViewById(R.id.ll_settings_password);
        ll_password.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog == null || (dialog != null && !dialog.isShowing())) {
                    // The password dialog's result carries the current password in "value" and the
                    // new one in "value1". SendNewPassword maps url[0] to "current_password" and
                    // url[1] to "plainPassword".
                    dialog = GetDialog.getInstance().createDialog(context, GetDialog.DIALOG_PASSWORD, mCallback, null);
                    dialog.show();
                }
            }
        });

        //============ NOTIFICATION ==================//
        View ll_notification = findViewById(R.id.ll_settings_nitification);
        ll_notification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the notification settings screen without checking the dialog field, unlike
                // the dialog rows.
                Intent intent = new Intent(context, SettingNotificationActivity.class);
                startActivity(intent);
            }
        });

        //============ MESSAGE LANGUAGE ================//
        tv_setting_msg_lang = (TextView) findViewById(R.id.tv_settings_msg_lng);
        View ll_msg_language = findViewById(R.id.ll_settings_msg_lng);
        ll_msg_language.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Also requires currentSelectLanguage, so the row is inert until
                // setProfileSettings has parsed a non-empty language list.
                if ((dialog == null || (dialog != null && !dialog.isShowing())) && currentSelectLanguage != null) {
                    Intent intent = new Intent(context, SettingSelectLanguages.class);
                    intent.putExtra("checked", currentSelectLanguage);
                    startActivityForResult(intent, RESULT_SELECT_LANG);
                }
            }
        });

        //============ APPLICATION LANGUAGE ================//
        tv_app_language = (TextView) findViewById(R.id.tv_settings_app_language);
        View ll_app_language = findViewById(R.id.ll_settings_app_language);
        ll_app_language.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((dialog == null || (dialog != null && !dialog.isShowing()))) {
                    // Opens the interface-language chooser. Its DIALOG_LANGUAGE_INTERFACE result
                    // restarts the app in the chosen locale.
                    dialog = GetDialog.getInstance().createDialog(context, GetDialog.DIALOG_LANGUAGE_INTERFACE, mCallback, null);
                    dialog.show();
                }
            }
        });

        // Shows the app language as a display name built from the language code that
        // ZalraRiaApp.getLocale derives from the current configuration locale.
        Locale locale = new Locale(ZalraRiaApp.getLocale(ZalraRiaApp.context.getResources().getConfiguration().locale.toString()));
        tv_app_language.setText(locale.getDisplayLanguage());

        //============ USER ANSWER NTF ================//
        cb_settings_user_answer=(CheckBox)findViewById(R.id.cb_settings_user_answer);
        View ll_user_answer=findViewById(R.id.ll_settings_ntf);
        ll_user_answer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggling the checkbox before starting the task matters, because the task reads
                // isChecked() in doInBackground and must send the new state. The string argument
                // becomes the setting key. For example, turning this on sends {notifyAnswer=1}.
                cb_settings_user_answer.performClick();
                ZalraRiaApp.executeAsyncTask(new SendEmailNotificationSettings(cb_settings_user_answer), "notifyAnswer");
            }
        });

        cb_settings_user_ntf_friend=(CheckBox)findViewById(R.id.cb_settings_user_ntf_friend);
        View ll_friend_invite=findViewById(R.id.ll_settings_user_ntf_friend);
        ll_friend_invite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cb_settings_user_ntf_friend.performClick();
                // Same toggle-then-send pattern with the key "notifyFriendship".
                ZalraRiaApp.executeAsyncTask(new SendEmailNotificationSettings(cb_settings_user_ntf_friend), "notifyFriendship");
            }
        });

        cb_settings_friend_sos=(CheckBox)findViewById(R.id.cb_settings_friend_sos);
        View ll_friend_sos=findViewById(R.id.ll_settings_friend_sos);
        ll_friend_sos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cb_settings_friend_sos.performClick();
                // Same toggle-then-send pattern with the key "notifyFriendSos".
                ZalraRiaApp.executeAsyncTask(new SendEmailNotificationSettings(cb_settings_friend_sos), "notifyFriendSos");
            }
        });

        //============ COMPANY OFFER NTF ================//
        cb_settings_company_offer = (CheckBox) findViewById(R.id.cb_settings_company_offer);
        View ll_company_offer=findViewById(R.id.ll_settings_company_offer);
        ll_company_offer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cb_settings_company_offer.performClick();
                // Same toggle-then-send pattern with the key "notifyHelp", sent through the user
                // settings call rather than the company one.
                ZalraRiaApp.executeAsyncTask(new SendEmailNotificationSettings(cb_settings_company_offer), "notifyHelp");
            }
        });

        //============ TITLE COMPANY ================//
        tv_company_title = (TextView) findViewById(R.id.tv_setting_company_title);
        View ll_company_title = findViewById(R.id.ll_settings_company_title);
        ll_company_title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((dialog == null || (dialog != null && !dialog.isShowing()))) {
                    // Company text fields use the simple dialog with a title and hint, pre-filled
                    // with the current text. The result type picks the company key in
                    // onDialogResult, here "title".
                    dialog = GetDialog.getInstance().createSimpleDialog(
                            context, R.string.dialog_title, R.string.hint_enter_company_title, GetDialog.DIALOG_COMPANY_TITLE, mCallback, tv_company_title.getText().toString());
                    dialog.show();
                }
            }
        });

        //============ CATEGORIES COMPANY ================//
        tv_company_category = (TextView) findViewById(R.id.tv_setting_company_category);
        View ll_company_category = findViewById(R.id.ll_settings_company_category);
        ll_company_category.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both the category list and the company profile must have arrived. The picker is
                // given the current service names as "checked" and returns indices into
                // ZalraRiaApp.companyCategoryMap.
                if (ZalraRiaApp.companyCategoryMap != null && mCompanyProfileData != null) {
                    Intent intent = new Intent(context, SettingSelectCompanyCategory.class);
                    intent.putExtra("checked", mCompanyProfileData.getServices().toArray(new String[mCompanyProfileData.getServices().size()]));
                    startActivityForResult(intent, RESULT_SELECT_COMPANY_CATEGORY);
                }
            }
        });

        //============ EMAIL COMPANY ================//
        tv_company_email = (TextView) findViewById(R.id.tv_setting_company_email);
        View ll_company_email = findViewById(R.id.ll_settings_company_email);
        ll_company_email.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((dialog == null || (dialog != null && !dialog.isShowing()))) {
                    // The result is saved under the company key "emailInfo", which is separate
                    // from the account login email changed through DIALOG_EMAIL.
                    dialog = GetDialog.getInstance().createSimpleDialog(
                            context, R.string.dialog_social_email_title, R.string.enter_your_email, GetDialog.DIALOG_COMPANY_EMAIL, mCallback, tv_company_email.getText().toString());
                    dialog.show();
                }
            }
        });

        //============ PHONE COMPANY ================//
        tv_company_phone = (TextView) findViewById(R.id.tv_setting_company_phone);
        View ll_company_phone = findViewById(R.id.ll_settings_company_phone);
        ll_company_phone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((dialog == null || (dialog != null && !dialog.isShowing()))) {
                    // The result is saved under the company key "phone".
                    dialog = GetDialog.getInstance().createSimpleDialog(
                            context, R.string.dialog_phone, R.string.hint_enter_phone, GetDialog.DIALOG_COMPANY_PHONE, mCallback, tv_company_phone.getText().toString());
                    dialog.show();
                }
            }
        });

        //============ SITE COMPANY ================//
        tv_company_site = (TextView) findViewById(R.id.tv_setting_company_website);
        View ll_company_site = findViewById(R.id.ll_settings_company_website);
        ll_company_site.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((dialog == null || (dialog != null && !dialog.isShowing()))) {
                    // The result is saved under the company key "site".
                    dialog = GetDialog.getInstance().createSimpleDialog(
                            context, R.string.dialog_website, R.string.hint_enter_website, GetDialog.DIALOG_COMPANY_WEBSITE, mCallback, tv_company_site.getText().toString());
                    dialog.show();
                }
            }
        });

        //============ COMPANY DESCRIPTION ================//
        tv_company_description = (TextView) findViewById(R.id.tv_setting_company_description);
        View ll_company_description = findViewById(R.id.ll_settings_company_description);
        ll_company_description.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((dialog == null || (dialog != null && !dialog.isShowing()))) {
                    // The result is saved under the company key "description".
                    dialog = GetDialog.getInstance().createSimpleDialog(
                            context, R.string.setting_label_company_description, R.string.hint_enter_description, GetDialog.DIALOG_COMPANY_DESCRIPTION, mCallback, tv_company_description.getText().toString());
                    dialog.show();
                }
            }
        });

        //============ COMPANY SOS / REPAIR NTF ================//
        cb_settings_company_sos = (CheckBox) findViewById(R.id.cb_settings_company_sos);
        View ll_company_sos=findViewById(R.id.ll_settings_ntf_company_sos);
        ll_company_sos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles first, then converts the new state to "1" or "0" and sends it as the
                // pair {notifySos=value} through SendCompanySettingTask.
                cb_settings_company_sos.performClick();
                String s = cb_settings_company_sos.isChecked() ? "1" : "0";
                ZalraRiaApp.executeAsyncTask(new SendCompanySettingTask(), "notifySos", s);
            }
        });

        cb_settings_company_repair = (CheckBox) findViewById(R.id.cb_settings_company_repair);
        View ll_company_repair=findViewById(R.id.ll_settings_ntf_company_repair);
        ll_company_repair.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same as the SOS row, with the key "notifyRepair".
                cb_settings_company_repair.performClick();
                String s = cb_settings_company_repair.isChecked() ? "1" : "0";
                ZalraRiaApp.executeAsyncTask(new SendCompanySettingTask(), "notifyRepair", s);
            }
        });

        //============ COMPANY LOCATION ================//
        btn_remove_location=(ImageButton)findViewById(R.id.btn_settings_company_location);
        btn_remove_location.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends {saveLocation=0} and clears the shown address at once, without waiting for
                // the server. On success the task refreshes the profile, and
                // setProfileCompanySettings only writes a non-empty address, so the cleared text
                // stays.
                ZalraRiaApp.executeAsyncTask(new SendCompanySettingTask(), "saveLocation","0");
                // The listener reads tv_company_location when clicked, so binding that field a few
                // lines later is enough.
                tv_company_location.setText("");
            }
        });

        tv_company_location = (TextView) findViewById(R.id.tv_setting_company_location);
        View ll_company_location = findViewById(R.id.rl_settings_company_location);
        ll_company_location.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Needs mCompanyProfileData, which is set only once the company profile has
                // arrived through the handler; until then the row does nothing.
                if (mCompanyProfileData == null)
                    return;
                // The picker receives the stored coordinates and radius and reports back under
                // RESULT_SELECT_COMPANY_LOCATION.
                Intent intent = new Intent(SettingsActivity.this, SettingLocationActivity.class);
                intent.putExtra("latitude", mCompanyProfileData.getLat());
                intent.putExtra("longitude",mCompanyProfileData.getLng());
                intent.putExtra("distance",mCompanyProfileData.getDistance());
                startActivityForResult(intent, RESULT_SELECT_COMPANY_LOCATION);
            }
        });


        // Every call of initViews, including the one after a language change, requests a fresh
        // profile so the newly bound views get filled by the handler.
        updateProfileData(true);
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        this.overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates an empty menu, so the action bar shows only the home button set up in
        // initViews.
        getSupportMenuInflater().inflate(R.menu.empty_actionbar, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home button calls the inherited toggle() instead of navigating up.
                this.toggle();
                res = true;
                break;
            default:
                res = super.onOptionsItemSelected(item);
        }
        return res;
    }

    /**
     * Finishes the screen and plays the back-transition animation instead of the default one.
     */
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        this.overridePendingTransition(R.anim.onbackpressed_in, R.anim.onbackpressed_out);
    }


    /**
     * Request codes for the screens launched from the rows. The picker screens here report success
     * with resultCode 1, not Activity.RESULT_OK (-1), so the checks below compare against 1.
     */
    public final int RESULT_LOAD_PHOTO = 2;
    public final int RESULT_LOAD_BG = 3;
    public final int RESULT_SELECT_LANG = 1;
    public final int RESULT_SELECT_COMPANY_CATEGORY=4;
    public final int RESULT_SELECT_COMPANY_LOCATION=5;

    /**
     * Image kinds passed to DataService.sendUserImage by SendUserImageTask.
     */
    public static final int SEND_USER_PHOTO = 1;
    public static final int SEND_USER_BG = 2;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case RESULT_SELECT_LANG:
                if (resultCode == 1) {
                    // "string" is the ready-made text for the row. The codes to send are rebuilt
                    // below from the "lang" names.
                    if (data.getExtras().containsKey("string")) {
                        tv_setting_msg_lang.setText(data.getExtras().getString("string"));
                    }

                    // Maps each display name to its code by position, so entry i of
                    // language_message must match entry i of language_message_code.
                    // setProfileSettings builds the reverse map from the same two arrays.
                    HashMap<String, String> hashMapLang = new HashMap<>();
                    String[] stringsLang = getResources().getStringArray(R.array.language_message);
                    String[] stringsLangCode = getResources().getStringArray(R.array.language_message_code);
                    for (int i = 0; i < stringsLang.length; i++) {
                        hashMapLang.put(stringsLang[i], stringsLangCode[i]);
                    }

                    ArrayList<String> checked_lang=new ArrayList<>();
                    // When "isAll" is present, the single code "0" is sent instead of a list.
                    // Otherwise each returned name is looked up, so names {A, B} become their two
                    // codes, and a name missing from the array adds a null entry.
                    if(data.getExtras().containsKey("isAll")){
                        checked_lang.add("0");
                    }else{
                        for(String s:data.getExtras().getStringArray("lang")){
                            checked_lang.add(hashMapLang.get(s));
                        }
                    }
                    ZalraRiaApp.executeAsyncTask(new SendLanguageMsg(), checked_lang.toArray(new String[checked_lang.size()]));
                }
                break;
            case RESULT_LOAD_BG:
                try{
                    // Requests a garbage collection before the picked image is decoded and scaled.
                    System.gc();
                    // A cancelled pick leaves data null. The exception thrown here is caught
                    // below, so nothing is uploaded and the screen is unchanged.
                    String picturePath = ImageUtils.getPicturePath(this, data.getData());
                    // rotateAndScaleImage returns the path that is actually uploaded, which
                    // replaces the original picture path.
                    picturePath= ImageUtils.rotateAndScaleImage(picturePath);
                    ZalraRiaApp.executeAsyncTask(new SendUserImageTask(SEND_USER_BG), picturePath);
                }catch(Exception e){
                    e.printStackTrace();
                }
                break;
            case RESULT_LOAD_PHOTO:
                try{
                    System.gc();
                    String picturePath = ImageUtils.getPicturePath(this, data.getData());
                    picturePath=ImageUtils.rotateAndScaleImage(picturePath);
                    ZalraRiaApp.executeAsyncTask(new SendUserImageTask(SEND_USER_PHOTO), picturePath);

                }catch(Exception e){
                    e.printStackTrace();
                }
                break;
                case RESULT_SELECT_COMPANY_CATEGORY:
                    if (resultCode == 1) {
                        if (data.getExtras().containsKey("string")) {
                            // The category picker returns its display text in "string" and the
                            // chosen positions in "selected".
                            tv_company_category.setText(data.getExtras().getString("string"));
                        }
                        ArrayList<String> selectedList=new ArrayList<>();
                        // Each selected position indexes ZalraRiaApp.companyCategoryMap, and that
                        // entry's id is sent as a string. For example, {0, 3} sends the ids of
                        // entries 0 and 3.
                        for(int i:data.getExtras().getIntArray("selected")) selectedList.add(String.valueOf(ZalraRiaApp.companyCategoryMap.get(i).getId()));
                        ZalraRiaApp.executeAsyncTask(new SendCompanyCategories(), selectedList.toArray(new String[selectedList.size()]));
                    }
                break;
            case RESULT_SELECT_COMPANY_LOCATION:
                if (resultCode == 1) {
                    String lat=data.getExtras().getString("lat");
                    String lng=data.getExtras().getString("lng");
                    String loc=data.getExtras().getString("loc");
                    String distance=data.getExtras().getString("distance");
                    tv_company_location.setText(loc);
                    // Arguments alternate key and value. SendCompanySettingTask pairs them into
                    // saveLocation=1, latitude, longitude, location and distance.
                    ZalraRiaApp.executeAsyncTask(
                            new SendCompanySettingTask(),
                            "saveLocation","1","latitude",lat,"longitude",lng,"location",loc,"distance",distance);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onDialogResult(HashMap<String, Object> result) {
        // A null result is a cancel: the dialog is closed and nothing is sent.
        if (result == null) {
            dialog.dismiss();
        } else {
            // Each type is the one the opening row passed to GetDialog.
            int type = (int) result.get("type");
            switch (type) {
                case GetDialog.DIALOG_NAME:
                    dialog.dismiss();
                    ZalraRiaApp.executeAsyncTask(new SendNewName(), String.valueOf(result.get("value")));
                    break;
                case GetDialog.DIALOG_EMAIL:
                    dialog.dismiss();
                    ZalraRiaApp.executeAsyncTask(new SendNewEmail(), String.valueOf(result.get("value")), String.valueOf(result.get("value1")));
                    break;
                case GetDialog.DIALOG_PASSWORD:
                    dialog.dismiss();
                    ZalraRiaApp.executeAsyncTask(new SendNewPassword(), String.valueOf(result.get("value")), String.valueOf(result.get("value1")));
                    break;
                case GetDialog.DIALOG_MESSAGE_LANGUAGE:
                    dialog.dismiss();
                    break;
                case GetDialog.DIALOG_LANGUAGE_INTERFACE:
                    dialog.dismiss();
                    // "value" holds a language code. The default locale is set, the code is
                    // persisted under "language" in SETTINGS_PREF, and the base resources are
                    // updated before initViews re-inflates, so the rebuilt screen uses the new
                    // strings.
                    Locale locale = new Locale(String.valueOf(result.get("value")));
                    tv_app_language.setText(locale.getDisplayLanguage());
                    Locale.setDefault(locale);
                    // A fresh Configuration carrying only the locale is merged into the resources
                    // by updateConfiguration.
                    Configuration config = new Configuration();
                    config.locale = locale;

                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("language", String.valueOf(result.get("value")));
                    editor.commit();

                    getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

                    initViews();
                    // Clears the app-wide category caches so they are fetched again in the new
                    // language.
                    ZalraRiaApp.categoriesMap.clear();
                    ZalraRiaApp.generalCategoriesMap.clear();
                    // Restart the app so the new language is applied everywhere
                    Intent i = getBaseContext().getPackageManager()
                            .getLaunchIntentForPackage( getBaseContext().getPackageName() );
                    // The app's launch intent is started as a new task, restarting the app from
                    // its entry screen in the new language. SetDeviceLangTask then reports the
                    // device language to the server.
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ZalraRiaApp.executeAsyncTask(new SetDeviceLangTask(), "");
                    startActivity(i);
                    break;
                case GetDialog.DIALOG_COMPANY_TITLE:
                    dialog.dismiss();
                    // Each company text edit becomes a one-pair map, here {title=value}. A
                    // successful save triggers a profile reload that rewrites the shown value.
                    ZalraRiaApp.executeAsyncTask(new SendCompanySettingTask(), "title", String.valueOf(result.get("value")));
                    break;
                case GetDialog.DIALOG_COMPANY_EMAIL:
                    dialog.dismiss();
                    ZalraRiaApp.executeAsyncTask(new SendCompanySettingTask(), "emailInfo" , String.valueOf(result.get("value")));
                    break;
                case GetDialog.DIALOG_COMPANY_PHONE:
                    dialog.dismiss();
                    ZalraRiaApp.executeAsyncTask(new SendCompanySettingTask(), "phone" , String.valueOf(result.get("value")));
                    break;
                case GetDialog.DIALOG_COMPANY_WEBSITE:
                    dialog.dismiss();
                    ZalraRiaApp.executeAsyncTask(new SendCompanySettingTask(), "site" , String.valueOf(result.get("value")));
                    break;
                case GetDialog.DIALOG_COMPANY_DESCRIPTION:
                    dialog.dismiss();
                    ZalraRiaApp.executeAsyncTask(new SendCompanySettingTask(), "description" , String.valueOf(result.get("value")));
                    break;
            }
        }
    }

    /**
     * Sends one user notification flag. The execute argument is the key, and the value is the
     * bound checkbox's state read on the background thread ("1" checked, "0" not). Only the exact
     * reply "true" counts as success; any other reply is shown as a toast.
     */
    private class SendEmailNotificationSettings extends AsyncTask<String, Integer, String> {
        CheckBox currentBox;

        SendEmailNotificationSettings(CheckBox checkBox){
            currentBox=checkBox;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... url) {
            HashMap<String, Object> hm = new HashMap<>();
            // The read happens after the row listener has already toggled the box, so this is the
            // new state.
            String s=(currentBox.isChecked())?"1":"0";
            hm.put(url[0], s);
            return DataService.getInstance().sendNewSettingParam(hm);

        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                if (result != null && result.equals("true")) {
                    Log.v("LOGER", "TRUE SETTING REQUEST");
                } else {
                    ZalraRiaApp.showToastMessage(result, ZalraRiaApp.TOAST_MESSAGE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }
    }

    /**
     * Changes the password with url[0] as the current password and url[1] as the new one. On the
     * reply "true" it logs in again with the new password through ReLoginTask; otherwise the reply
     * is shown as a toast.
     */
    private class SendNewPassword extends AsyncTask<String, Integer, String> {
        private String newPassword;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... url) {
            HashMap<String, Object> hm = new HashMap<>();
            // Kept in a field so onPostExecute can hand it to ReLoginTask.
            newPassword = url[1];
            hm.put("plainPassword", url[1]);
            hm.put("current_password", url[0]);
            return DataService.getInstance().sendNewSettingParam(hm);

        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                if (result != null && result.equals("true")) {
                    ZalraRiaApp.executeAsyncTask(new ReLoginTask(), newPassword);
                } else {
                    ZalraRiaApp.showToastMessage(result, ZalraRiaApp.TOAST_MESSAGE);

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }
    }

    /**
     * Changes the login email through the separate sendNewEmail call, sending the new address and
     * the current password. On "true" it shows the address at once and then reloads the profile.
     */
    private class SendNewEmail extends AsyncTask<String, Integer, String> {
        String email;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... url) {
            HashMap<String, Object> hm = new HashMap<>();
            email = url[0];
            hm.put("email", email);
            hm.put("current_password", url[1]);
            return DataService.getInstance().sendNewEmail(hm);

        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                if (result != null && result.equals("true")) {
                    tv_email.setText(email);
                    ZalraRiaApp.showToastMessage(getString(R.string.email_success_change), ZalraRiaApp.TOAST_MESSAGE);
                    updateProfileData(true);
                } else {
                    ZalraRiaApp.showToastMessage(result, ZalraRiaApp.TOAST_MESSAGE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }
    }

    /**
     * Saves a new display name. On "true" it shows the name at once and reloads the profile, which
     * also re-caches it under "name" in the default preferences.
     */
    private class SendNewName extends AsyncTask<String, Integer, String> {
        String name;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... url) {
            HashMap<String, Object> hm = new HashMap<>();
            name = url[0];
            hm.put("name", name);
            return DataService.getInstance().sendNewSettingParam(hm);

        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                if (result != null && result.equals("true")) {
                    tv_name.setText(name);
                    ZalraRiaApp.showToastMessage(getString(R.string.name_success_change), ZalraRiaApp.TOAST_MESSAGE);
                    updateProfileData(true);
                } else {
                    ZalraRiaApp.showToastMessage(result, ZalraRiaApp.TOAST_MESSAGE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }
    }

    /**
     * Uploads the scaled image at params[0] as the photo or background, depending on type. On
     * success, the profile reload re-caches the new URLs and redisplays both images.
     */
    private class SendUserImageTask extends AsyncTask<String, Integer, String> {
        int type;

        SendUserImageTask(int type) {
            this.type = type;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            return DataService.getInstance().sendUserImage(params[0], type);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                if (result != null && result.equals("true")) {
                    updateProfileData(true);
                } else {
                    ZalraRiaApp.showToastMessage(result, ZalraRiaApp.TOAST_MESSAGE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }
    }

    /**
     * Logs in again with the account email from profileSettingsData and the new password from
     * params[0]. A success toast appears only on true; false or null shows nothing.
     */
    private class ReLoginTask extends AsyncTask<String, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {
            return DataService.getInstance().reLoginUser(profileSettingsData.getEmail(), params[0]);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result != null && result) {
                ZalraRiaApp.showToastMessage(getString(R.string.setting_pass_success_change), ZalraRiaApp.TOAST_MESSAGE);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }
    }

    /**
     * Switches the enabled state of the scroll view's direct children (a ScrollView holds at most
     * one). It is called with false in onCreate and with true once a profile reply has been
     * applied.
     */
    private void setEnabledSettings(boolean b) {
        ScrollView layout = (ScrollView) findViewById(R.id.sv_settings);
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            child.setEnabled(b);
        }
    }

    /**
     * Fills the user rows from a profile. The language codes are mapped back to display names
     * through the reverse of the map built in onActivityResult, and the result fills both the row
     * text and currentSelectLanguage.
     */
    private void setProfileSettings(ProfileData profileData) {
        profileSettingsData = profileData.getSettings();
        tv_name.setText(profileData.getName());
        tv_email.setText(profileData.getSettings().getEmail());

        // An empty language list shows the "all languages" text and leaves currentSelectLanguage
        // as it was, which is null on the first load.
        if (profileData.getSettings().getLang().length > 0) {
            HashMap<String, String> hashMapLang = new HashMap<>();
            String[] stringsLang = getResources().getStringArray(R.array.language_message);
            String[] stringsLangCode = getResources().getStringArray(R.array.language_message_code);
            for (int i = 0; i < stringsLang.length; i++) {
                hashMapLang.put(stringsLangCode[i], stringsLang[i]);
            }
            String str_lang = "";

            currentSelectLanguage = new String[profileData.getSettings().getLang().length];

            for (int i = 0; i < profileData.getSettings().getLang().length; i++) {
                // Each name is followed by " ,". For codes {a, b}, the text becomes "A ,B ,", and
                // the last two characters are cut below to give "A ,B".
                str_lang = str_lang + hashMapLang.get(profileData.getSettings().getLang()[i]) + " ,";
                currentSelectLanguage[i] = hashMapLang.get(profileData.getSettings().getLang()[i]);
            }

            // A first code of "all" replaces whatever the lookup produced at index 0 with "all"
            // and shows the all-languages text. The joined string is then not used.
            if (profileData.getSettings().getLang()[0].equals("all")) {
                currentSelectLanguage[0] = "all";
                tv_setting_msg_lang.setText(getResources().getString(R.string.all_language));
            } else {
                str_lang = str_lang.substring(0, str_lang.length() - 2);
                tv_setting_msg_lang.setText(str_lang);
            }
        } else {
            tv_setting_msg_lang.setText(getString(R.string.all_language));
        }
        // setChecked only changes the boxes. The send tasks are attached to the row click
        // listeners, so filling them here sends nothing back.
        cb_settings_user_answer.setChecked(profileData.getSettings().isNtfUserAnswer());
        cb_settings_friend_sos.setChecked(profileData.getSettings().isNtfFriendSos());
        cb_settings_company_offer.setChecked(profileData.getSettings().isNtfCompanyOffer());
        cb_settings_user_ntf_friend.setChecked(profileData.getSettings().isNtfFriendInvite());
    }

    /**
     * Fills the company rows. Null email, phone, site or info, and an empty address, leave the
     * previous text in place instead of clearing it.
     */
    private void setProfileCompanySettings(CompanyProfileData profileData) {
        profileSettingsData = profileData.getProfileData().getSettings();
        tv_company_title.setText(profileData.getTitle());
        if (profileData.getEmail() != null) tv_company_email.setText(profileData.getEmail());
        tv_email.setText(profileData.getProfileData().getSettings().getEmail());
        tv_company_category.setText(profileData.getServiceString());
        if (profileData.getPhone() != null) tv_company_phone.setText(profileData.getPhone());
        if (profileData.getSite() != null) tv_company_site.setText(profileData.getSite());
        if (profileData.getInfo() != null) tv_company_description.setText(profileData.getInfo());
        if (profileData.getAddress()!=null && profileData.getAddress().length()>0){
            tv_company_location.setText(profileData.getAddress());
        }


        cb_settings_company_sos.setChecked(profileData.isNtfSos());
        cb_settings_company_repair.setChecked(profileData.isNtfRepair());
    }

    /**
     * Companies load by slug with GET_COMPANY_PROFILE_DATA, and users load with id "0" and
     * GET_PROFILE_DATA. The reply comes back through the Messenger to the handler, whose case
     * matches the method.
     */
    private void updateProfileData(boolean update) {
        // The request goes to DataService as a started service. The Messenger wraps handler, so
        // the reply is delivered on the main thread.
        Intent i = new Intent(this, DataService.class);
        if (ZalraRiaApp.isCompany) {
            i.putExtra("slug", ZalraRiaApp.getMySlug());
            i.putExtra("method", DataService.GET_COMPANY_PROFILE_DATA);
        } else {
            i.putExtra("id", "0");
            i.putExtra("method", DataService.GET_PROFILE_DATA);
        }
        // Every call in this class passes true.
        i.putExtra("update", update);
        i.putExtra("messenger", new Messenger(handler));
        startService(i);
    }

    /**
     * Asks DataService for the category list. The handler stores the reply app-wide, where
     * onActivityResult indexes it by the picker's positions.
     */
    private void loadCompanyCategories(){
        Intent i=new Intent(this, DataService.class);
        i.putExtra("method", DataService.GET_COMPANY_CATEGORIES);
        i.putExtra("messenger", new Messenger(handler));
        startService(i);
    }

    // Receives results of DataService requests; msg.arg1 is the requested method
    private Handler handler=new Handler(){
        // arg1 echoes the method constant from the request intent. Other values and null messages
        // are ignored.
        public void handleMessage(Message msg) {
            if(msg!=null){
                switch (msg.arg1) {
                    case DataService.GET_PROFILE_DATA:
                        setProfileData((ProfileData) msg.obj);
                        break;
                    case DataService.GET_COMPANY_CATEGORIES:
                        // Stored as a raw ArrayList. Its order defines the positions that the
                        // category picker returns.
                        ZalraRiaApp.companyCategoryMap=(ArrayList) msg.obj;
                        break;
                    case DataService.GET_COMPANY_PROFILE_DATA:
                        setProfileCompanyData((CompanyProfileData) msg.obj);
                        break;
                }
            }
        }
    };

    /**
     * Sends company settings as alternating key and value arguments. For example, ("notifySos",
     * "1") becomes {notifySos=1}. An odd number of arguments throws on the missing value. A true
     * reply reloads the profile so the rows show the stored values.
     */
    private class SendCompanySettingTask extends AsyncTask<String, Integer, Boolean> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(String... params) {
            HashMap<String,Object> hm=new HashMap<>();
            // Steps two at a time: params[i] is the key and params[i+1] its value.
            for(int i=0;i<params.length;i+=2){
                hm.put(params[i],params[i+1]);
            }
            return DataService.getInstance().editCompanySettings(hm);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if(result)
                updateProfileData(true);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }
    }

    /**
     * Sends all selected category ids as one array under the key "categories[]". A true reply
     * reloads the profile, which updates the category text.
     */
    private class SendCompanyCategories extends AsyncTask<String, Integer, Boolean> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(String... params) {
            HashMap<String,Object> hm=new HashMap<>();
            hm.put("categories[]",params);
            return DataService.getInstance().editCompanySettings(hm);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if(result)
                updateProfileData(true);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }
    }

    /**
     * Sends the message-language codes built in onActivityResult (or the single "0" for all). On
     * "true" it shows a toast and reloads the profile; otherwise the reply is shown as a toast.
     */
    private class SendLanguageMsg extends AsyncTask<String, Integer, String> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... url) {
            return DataService.getInstance().sendSettingLangMsg(url);

        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                if (result != null && result.equals("true")) {
                    ZalraRiaApp.showToastMessage(getString(R.string.setting_lang_success), ZalraRiaApp.TOAST_MESSAGE);
                    updateProfileData(true);
                } else {
                    ZalraRiaApp.showToastMessage(result, ZalraRiaApp.TOAST_MESSAGE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }
    }


    /**
     * Handles a user profile reply. Name, username, counts, photo, bg and slug are cached in the
     * default preferences that initViews reads images from, both images are redisplayed, and the
     * rows are filled. Any exception, including a null reply, is caught and printed before
     * setEnabledSettings(true) runs, so the settings stay disabled.
     */
    private void setProfileData(ProfileData result) {
        try {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("name", result.getName());
            editor.putString("username", result.getUsername());
            editor.putInt("threads", result.getThreadCount());
            editor.putInt("comments", result.getCommentCount());
            editor.putString("photo", result.getPhoto());
            editor.putString("bg", result.getBg());
            editor.putString("slug", result.getSlug());
            editor.commit();

            ImageLoader.getInstance().displayImage(result.getBg(), iv_bg, ZalraRiaApp.DISPLAY_BG_SETTINGS);
            ImageLoader.getInstance().displayImage(result.getPhoto(), iv_avatar, ZalraRiaApp.DISPLAY_PROFILE_MENU);

            setUserData();

            setProfileSettings(result);
            setEnabledSettings(true);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Handles a company profile reply. The reply is stored before the try, so even if filling the
     * views fails, the category and location rows already have data to open with. The title is
     * cached as "name", along with photo, bg and slug.
     */
    private void setProfileCompanyData(CompanyProfileData result) {
        mCompanyProfileData=result;
        try {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("name", result.getTitle());
            editor.putString("photo", result.getProfileData().getPhoto());
            editor.putString("bg", result.getProfileData().getBg());
            editor.putString("slug", result.getSlug());
            editor.commit();

            ImageLoader.getInstance().displayImage(result.getProfileData().getBg(), iv_bg, ZalraRiaApp.DISPLAY_BG_SETTINGS);
            ImageLoader.getInstance().displayImage(result.getProfileData().getPhoto(), iv_avatar, ZalraRiaApp.DISPLAY_PROFILE_MENU);

            setUserData();

            setProfileCompanySettings(result);
            setEnabledSettings(true);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Tells the server the device language through DataService.setDeviseLang. The argument is
     * ignored, the task always returns true, and there is no result handling.
     */
    private class SetDeviceLangTask extends AsyncTask<String, String, Boolean>{

        @Override
        protected Boolean doInBackground(String... params) {
            DataService.getInstance().setDeviseLang();
            return true;
        }
    }
}
