/*
 * Shows and edits notification settings: one enable switch per notification kind, a sound toggle
 * per kind, and a quiet-time switch with start and end times. On start, the stored local settings
 * are copied into local_settings and GetSettingsTask fetches the server's enabled flags into
 * settings. When it returns, setSettingsParameters fills the views, preferring server values and
 * falling back to local ones. Sound toggles, the quiet-time switch and picked times change only
 * local_settings until the user leaves by back or home; setSettingsTask then stores everything
 * locally and sends the eight enabled flags to the server. The static getSoundStatus and isTime
 * read the stored settings for code outside this screen.
 */
package com.stfalcon.zalraria;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.zalraria.R;
import com.stfalcon.zalraria.services.DataService;
import com.stfalcon.zalraria.services.UrlBuilder;
import com.stfalcon.zalraria.utils.GetDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Activity settings notification
 */
public class SettingNotificationActivity extends SherlockActivity implements GetDialog.GenerateCallback, View.OnClickListener {

    private static final String LOG_TAG = "zalraria_setting_notif_activity";

    /**
     * Keys shared by the server map (settings), the local map (local_settings) and the upload map
     * built in setSettingsTask.
     */
    public static final String SETTINGS_NEW_SOS = "sos-filter";
    public static final String SETTINGS_FRIEND_SOS = "sos-friend";
    public static final String SETTINGS_OFFER = "offer-company";
    public static final String SETTINGS_COMMENT_MY_MESSAGE = "all-reply";
    public static final String SETTINGS_INVEITE = "friendship-offer";
    public static final String SETTINGS_LS = "talk-reply";
    public static final String SETTINGS_ABOUT_ME = "all-mention";
    public static final String SETTINGS_TIME_ON = "time";
    public static final String SETTINGS_TIME_FROM = "timeFrom";
    public static final String SETTINGS_TIME_TO = "timeTo";
    public static final String SETTINGS_COMMENT_SOS = "sos-reply";
    /**
     * Each sound key is its notification key plus "_sound", which getSoundStatus relies on when it
     * builds a key from a notification name.
     */
    public static final String SETTINGS_NEW_SOS_SOUND = "sos-filter_sound";
    public static final String SETTINGS_FRIEND_SOS_SOUND = "sos-friend_sound";
    public static final String SETTINGS_OFFER_SOUND = "offer-company_sound";
    public static final String SETTINGS_COMMENT_MY_MESSAGE_SOUND = "all-reply_sound";
    public static final String SETTINGS_INVEITE_SOUND = "friendship-offer_sound";
    public static final String SETTINGS_LS_SOUND = "talk-reply_sound";
    public static final String SETTINGS_ABOUT_ME_SOUND = "all-mention_sound";
    public static final String SETTINGS_COMMENT_SOS_SOUND = "sos-reply_sound";

    CheckBox ck_new_sos;
    CheckBox ck_friend_sos;
    CheckBox ck_company;
    CheckBox ck_new_comment;
    CheckBox ck_friending;
    CheckBox ck_ls_message;
    CheckBox ck_about_me;
    CheckBox ck_dont_destorb;
    CheckBox cb_comment_sos;

    Button sp_new_sos;
    Button sp_friend_sos;
    Button sp_company;
    Button sp_new_comment;
    Button sp_friending;
    Button sp_ls_message;
    Button sp_chat_message;
    Button sp_about_me;
    Button firs_time;
    Button second_time;
    Button sp_comment_sos;

    /**
     * Enabled flags as returned by the server; empty until GetSettingsTask finishes, and read only
     * by setSettingsParameters.
     */
    private HashMap<String, Object> settings = new HashMap<String, Object>();
    /**
     * Stored sound flags and quiet-time values, edited in place by this screen; on leaving, the
     * enabled flags are merged in and the whole map is stored.
     */
    private HashMap<String, Object> local_settings = new HashMap<String, Object>();

    /**
     * One dialog is shared by both time buttons, so a second time picker cannot open while one is
     * showing.
     */
    private Dialog dialog;
    /**
     * True when the start-time button opened the current dialog, false for the end-time button;
     * onDialogResult uses it to choose which time to update.
     */
    private boolean flag;
    private Context context;
    private GetDialog.GenerateCallback mCallback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_notification);
        overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);

        // Views must exist before any task result arrives, because GetSettingsTask's onPostExecute
        // writes into them.
        initViews();

        // Put all local sound settings
        local_settings.putAll(ZalraRiaApp.getSoundSettings());

        // call asinc task to get settings from server
        ZalraRiaApp.executeAsyncTask(new GetSettingsTask(), new String[]{""});
    }

    private void initViews() {
        // Kept as fields so the click handler can pass them to GetDialog.
        context = this;
        mCallback = this;

        // Get view
        ck_new_sos = (CheckBox) findViewById(R.id.cb_notif_newsos);
        ck_friend_sos = (CheckBox) findViewById(R.id.cb_notif_friend_make_sos);
        ck_company = (CheckBox) findViewById(R.id.cb_notif_company);
        ck_new_comment = (CheckBox) findViewById(R.id.cb_notif_new_comment);
        ck_friending = (CheckBox) findViewById(R.id.cb_notif_friend_invayt);
        ck_ls_message = (CheckBox) findViewById(R.id.cb_notif_ls);
        ck_about_me = (CheckBox) findViewById(R.id.cb_notif_about_me);
        ck_dont_destorb = (CheckBox) findViewById(R.id.cb_dont_destorb);
        cb_comment_sos = (CheckBox) findViewById(R.id.cb_ntf_comment_sos);

        sp_new_sos = (Button) findViewById(R.id.sp_notif_newsos);
        sp_friend_sos = (Button) findViewById(R.id.sp_notif_frand_make_sos);
        sp_company = (Button) findViewById(R.id.sp_notif_company);
        sp_new_comment = (Button) findViewById(R.id.sp_notif_new_comment);
        sp_friending = (Button) findViewById(R.id.sp_notif_frand_invayt);
        sp_ls_message = (Button) findViewById(R.id.sp_notif_ls);
        sp_chat_message = (Button) findViewById(R.id.sp_notif_chat);
        sp_about_me = (Button) findViewById(R.id.sp_notif_about_me);
        firs_time = (Button) findViewById(R.id.spinner_ot);
        second_time = (Button) findViewById(R.id.spinner_do);
        sp_comment_sos = (Button) findViewById(R.id.sp_comment_sos);

        // set onClick
        sp_new_sos.setOnClickListener(this);
        sp_friend_sos.setOnClickListener(this);
        sp_company.setOnClickListener(this);
        sp_new_comment.setOnClickListener(this);
        sp_friending.setOnClickListener(this);
        sp_ls_message.setOnClickListener(this);
        sp_chat_message.setOnClickListener(this);
        sp_about_me.setOnClickListener(this);
        firs_time.setOnClickListener(this);
        second_time.setOnClickListener(this);
        sp_comment_sos.setOnClickListener(this);

        // The quiet-time switch goes straight into local_settings and is persisted only when
        // leaving through onBackPressed or the home button.
        ck_dont_destorb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                local_settings.put(SETTINGS_TIME_ON, isChecked);
            }
        });
    }

    @Override
    public void onClick(View v) {

        // Each sound case flips the Boolean for its key in local_settings and relabels the button
        // to match; nothing is saved until the user leaves the screen.
        switch (v.getId()) {
            // toggle sound for the notification
            case R.id.sp_notif_newsos:
                if ((Boolean) local_settings.get(SETTINGS_NEW_SOS_SOUND)) {
                    local_settings.put(SETTINGS_NEW_SOS_SOUND, false);
                    sp_new_sos.setText(getString(R.string.without_a_sound));
                } else {
                    local_settings.put(SETTINGS_NEW_SOS_SOUND, true);
                    sp_new_sos.setText(getString(R.string.with_sound));
                }
                break;
            case R.id.sp_notif_frand_make_sos:
                if ((Boolean) local_settings.get(SETTINGS_FRIEND_SOS_SOUND)) {
                    local_settings.put(SETTINGS_FRIEND_SOS_SOUND, false);
                    sp_friend_sos.setText(getString(R.string.without_a_sound));
                } else {
                    local_settings.put(SETTINGS_FRIEND_SOS_SOUND, true);
                    sp_friend_sos.setText(getString(R.string.with_sound));
                }
                break;
            case R.id.sp_notif_company:
                if ((Boolean) local_settings.get(SETTINGS_OFFER_SOUND)) {
                    local_settings.put(SETTINGS_OFFER_SOUND, false);
                    sp_company.setText(getString(R.string.without_a_sound));
                } else {
                    local_settings.put(SETTINGS_OFFER_SOUND, true);
                    sp_company.setText(getString(R.string.with_sound));
                }
                break;
            case R.id.sp_comment_sos:
                if ((Boolean) local_settings.get(SETTINGS_COMMENT_SOS_SOUND)) {
                    local_settings.put(SETTINGS_COMMENT_SOS_SOUND, false);
                    sp_comment_sos.setText(getString(R.string.without_a_sound));
                } else {
                    local_settings.put(SETTINGS_COMMENT_SOS_SOUND, true);
                    sp_comment_sos.setText(getString(R.string.with_sound));
                }
                break;
            case R.id.sp_notif_new_comment:
                if ((Boolean) local_settings.get(SETTINGS_COMMENT_MY_MESSAGE_SOUND)) {
                    local_settings.put(SETTINGS_COMMENT_MY_MESSAGE_SOUND, false);
                    sp_new_comment.setText(getString(R.string.without_a_sound));
                } else {
                    local_settings.put(SETTINGS_COMMENT_MY_MESSAGE_SOUND, true);
                    sp_new_comment.setText(getString(R.string.with_sound));
                }
                break;
            case R.id.sp_notif_frand_invayt:
                if ((Boolean) local_settings.get(SETTINGS_INVEITE_SOUND)) {
                    local_settings.put(SETTINGS_INVEITE_SOUND, false);
                    sp_friending.setText(getString(R.string.without_a_sound));
                } else {
                    local_settings.put(SETTINGS_INVEITE_SOUND, true);
                    sp_friending.setText(getString(R.string.with_sound));
                }
                break;
            case R.id.sp_notif_ls:
                if ((Boolean) local_settings.get(SETTINGS_LS_SOUND)) {
                    local_settings.put(SETTINGS_LS_SOUND, false);
                    sp_ls_message.setText(getString(R.string.without_a_sound));
                } else {
                    local_settings.put(SETTINGS_LS_SOUND, true);
                    sp_ls_message.setText(getString(R.string.with_sound));
                }
                break;
            case R.id.sp_notif_about_me:
                if ((Boolean) local_settings.get(SETTINGS_ABOUT_ME_SOUND)) {
                    local_settings.put(SETTINGS_ABOUT_ME_SOUND, false);
                    sp_about_me.setText(getString(R.string.without_a_sound));
                } else {
                    local_settings.put(SETTINGS_ABOUT_ME_SOUND, true);
                    sp_about_me.setText(getString(R.string.with_sound));
                }
                break;
            // select time which 'dont destorb' affect
            case R.id.spinner_ot:

                // A new time dialog is created only when none exists or the last one has closed,
                // so repeated taps do not stack dialogs.
                if ((dialog == null) || (dialog != null && !dialog.isShowing())) {
                    dialog = GetDialog.getInstance().createDialog(context, GetDialog.DIALOG_TIME, mCallback, null);
                    dialog.show();
                    // Marks the dialog as the start-time picker; the result handler reads this
                    // after the user picks a time.
                    flag = true;
                }
                break;
            case R.id.spinner_do:

                if ((dialog == null) || (dialog != null && !dialog.isShowing())) {
                    dialog = GetDialog.getInstance().createDialog(context, GetDialog.DIALOG_TIME, mCallback, null);
                    dialog.show();
                    // Marks the dialog as the end-time picker.
                    flag = false;
                }
                break;
        }
    }

    // Convert int to boolean
    public boolean convertIntToBoolean(int intValue) {
        // Any non-zero value maps to true: 0 gives false, while 1 and -3 both give true.
        return intValue != 0;
    }

    /**
     * Set settings to view
     */
    private void setSettingsParameters() {
        // A single try covers every step, so the first failure, such as a missing local value
        // being unboxed, leaves the remaining views unchanged.
        try {
            // set settings for view from server by base local
            if (settings.get(SETTINGS_NEW_SOS) != null) {
                ck_new_sos.setChecked((Boolean) settings.get(SETTINGS_NEW_SOS));
            } else {
                ck_new_sos.setChecked((Boolean) local_settings.get(SETTINGS_NEW_SOS));
            }
            if (settings.get(SETTINGS_FRIEND_SOS) != null) {
                ck_friend_sos.setChecked((Boolean) settings.get(SETTINGS_FRIEND_SOS));
            } else {
                ck_friend_sos.setChecked((Boolean) local_settings.get(SETTINGS_FRIEND_SOS));
            }
            if (settings.get(SETTINGS_OFFER) != null) {
                ck_company.setChecked((Boolean) settings.get(SETTINGS_OFFER));
            } else {
                ck_company.setChecked((Boolean) local_settings.get(SETTINGS_OFFER));
            }
            if (settings.get(SETTINGS_COMMENT_MY_MESSAGE) != null) {
                ck_new_comment.setChecked((Boolean) settings.get(SETTINGS_COMMENT_MY_MESSAGE));
            } else {
                ck_new_comment.setChecked((Boolean) local_settings.get(SETTINGS_COMMENT_MY_MESSAGE));
            }
            if (settings.get(SETTINGS_INVEITE) != null) {
                ck_friending.setChecked((Boolean) settings.get(SETTINGS_INVEITE));
            } else {
                ck_friending.setChecked((Boolean) local_settings.get(SETTINGS_INVEITE));
            }
            if (settings.get(SETTINGS_LS) != null) {
                ck_ls_message.setChecked((Boolean) settings.get(SETTINGS_LS));
            } else {
                ck_ls_message.setChecked((Boolean) local_settings.get(SETTINGS_LS));
            }
            if (settings.get(SETTINGS_ABOUT_ME) != null) {
                ck_about_me.setChecked((Boolean) settings.get(SETTINGS_ABOUT_ME));
            } else {
                ck_about_me.setChecked((Boolean) local_settings.get(SETTINGS_ABOUT_ME));
            }
            if (settings.get(SETTINGS_COMMENT_SOS) != null) {
                cb_comment_sos.setChecked((Boolean) settings.get(SETTINGS_COMMENT_SOS));
            } else {
                cb_comment_sos.setChecked((Boolean) local_settings.get(SETTINGS_COMMENT_SOS));
            }
            // Sound labels are only switched to with_sound; when the flag is false, the button
            // keeps whatever text it already has.
            if ((Boolean) local_settings.get(SETTINGS_NEW_SOS_SOUND)) {
                sp_new_sos.setText(R.string.with_sound);
            }
            if ((Boolean) local_settings.get(SETTINGS_FRIEND_SOS_SOUND)) {
                sp_friend_sos.setText(R.string.with_sound);
            }
            if ((Boolean) local_settings.get(SETTINGS_OFFER_SOUND)) {
                sp_company.setText(R.string.with_sound);
            }
            if ((Boolean) local_settings.get(SETTINGS_COMMENT_MY_MESSAGE_SOUND)) {
                sp_new_comment.setText(R.string.with_sound);
            }
            if ((Boolean) local_settings.get(SETTINGS_INVEITE_SOUND)) {
                sp_friending.setText(R.string.with_sound);
            }
            if ((Boolean) local_settings.get(SETTINGS_LS_SOUND)) {
                sp_ls_message.setText(R.string.with_sound);
            }
            if ((Boolean) local_settings.get(SETTINGS_ABOUT_ME_SOUND)) {
                sp_about_me.setText(R.string.with_sound);
            }
            if ((Boolean) local_settings.get(SETTINGS_COMMENT_SOS_SOUND)) {
                sp_comment_sos.setText(R.string.with_sound);
            }
            // The switch is only ever turned on here, and doing so fires its listener, which
            // writes the same true back into local_settings.
            if ((Boolean) local_settings.get(SETTINGS_TIME_ON)) {
                ck_dont_destorb.setChecked(true);
            }
            // The time labels are rewritten only when the stored value differs from "22:00" and
            // "06:00"; for example, a stored start of "23:30" replaces the start label, while
            // "22:00" leaves it as it is.
            if (!local_settings.get(SETTINGS_TIME_FROM).equals("22:00")) {
                firs_time.setText(String.valueOf(local_settings.get(SETTINGS_TIME_FROM)));
            }
            if (!local_settings.get(SETTINGS_TIME_TO).equals("06:00")) {
                second_time.setText(String.valueOf(local_settings.get(SETTINGS_TIME_TO)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDialogResult(HashMap<String, Object> resultData) {
        // A null result only closes the dialog and changes no setting.
        if (resultData == null) {
            dialog.dismiss();
            return;
        }
        // The "type" entry tells which dialog produced the result; only DIALOG_TIME is handled,
        // and other types are ignored.
        int type = (Integer) resultData.get("type");
        switch (type) {
            case GetDialog.DIALOG_TIME:
                dialog.dismiss();
                // For example, picking 23:15 from the start button shows "23:15" on it and stores
                // "23:15" under SETTINGS_TIME_FROM; the end button writes SETTINGS_TIME_TO
                // instead.
                if (flag) {
                    firs_time.setText(String.valueOf(resultData.get("value")));
                    local_settings.put(SETTINGS_TIME_FROM, String.valueOf(resultData.get("value")));

                } else {
                    second_time.setText(String.valueOf(resultData.get("value")));
                    local_settings.put(SETTINGS_TIME_TO, String.valueOf(resultData.get("value")));
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The task reads the check box states, adds them to local_settings and then stores the
        // sound settings, so nothing else writes the map at the same time.
        new setSettingsTask().execute();

        // The transition override sets the closing animation for this screen.
        finish();
        overridePendingTransition(R.anim.onbackpressed_in, R.anim.onbackpressed_out);
    }

    /**
     * Get status sound notification.
     *
     * @param notification_name must be one of:
     *                          {@link #SETTINGS_COMMENT_MY_MESSAGE},{@link #SETTINGS_NEW_SOS},
     *                          {@link #SETTINGS_FRIEND_SOS},{@link #SETTINGS_OFFER},
     *                          {@link #SETTINGS_INVEITE},{@link #SETTINGS_LS},
     *                          {@link #SETTINGS_ABOUT_ME},{@link #SETTINGS_COMMENT_SOS}
     * @return Boolean
     */
    public static Boolean getSoundStatus(String notification_name) {
        // Works on a copy of the stored sound settings, so the result reflects only what was last
        // stored, not unsaved edits on an open screen.
        HashMap<String, Object> settings = new HashMap<String, Object>();
        settings.putAll(ZalraRiaApp.getSoundSettings());
        Boolean res = true;

        try {
            // Builds the sound key from the name, for example "sos-friend" becomes
            // "sos-friend_sound". A missing key returns null; a value that is not a Boolean fails
            // the cast, and the default true is kept.
            res = (Boolean) settings.get(notification_name + "_sound");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return res;
    }

    /**
     * Check whether notifications are allowed at the current time
     *
     * @return Boolean false if the current time is within the 'dont destorb' period, otherwise true
     */
    public static Boolean isTime() {
        HashMap<String, Object> settings = new HashMap<String, Object>();
        try {
            settings.putAll(ZalraRiaApp.getSoundSettings());
            // If the quiet-time flag is missing or false, no check is made and the method returns
            // true; any exception, including unboxing a missing flag, also ends in true.
            if ((Boolean) settings.get(SETTINGS_TIME_ON)) {
                String timeFrom = (String) settings.get(SETTINGS_TIME_FROM);
                String timeTo = (String) settings.get(SETTINGS_TIME_TO);

                Calendar now = Calendar.getInstance();

                int hour = now.get(Calendar.HOUR_OF_DAY);
                int minute = now.get(Calendar.MINUTE);
                // The current time is formatted as hour:minute without padding (for example
                // "7:5"), then parsed with the same HH:mm pattern, so all three dates share the
                // same day and compare by time alone.
                Date date = parseDate(hour + ":" + minute);
                Date dateCompareOne = parseDate(timeFrom);
                Date dateCompareTwo = parseDate(timeTo);

                // When start is before end, the quiet period lies within one day: with 13:00 to
                // 15:00, 14:00 gives false and 16:00 gives true. Comparisons are strict, so the
                // exact start or end minute counts as allowed.
                if (dateCompareOne.before(dateCompareTwo)) {
                    if (dateCompareOne.before(date) && dateCompareTwo.after(date)) {
                        return false;
                    }
                } else if (dateCompareOne.before(date) || dateCompareTwo.after(date)) {
                    // period spans midnight
                    return false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Leaving through the home button saves as the back key does.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                break;
        }
        // Returns true for every item, including ones not handled here.
        return true;
    }

    private static Date parseDate(String date) {
        // A new formatter is built per call, and parsing with a HH:mm pattern yields a time on a
        // single fixed day.
        SimpleDateFormat inputParser = new SimpleDateFormat("HH:mm", Locale.US);
        try {
            return inputParser.parse(date);

        } catch (ParseException e) {

            // Unparseable input becomes Date(0) instead of an exception, so isTime still compares
            // three dates.
            return new Date(0);

        }
    }

    /**
     * Asinc task for get settings notification activity
     */
    private class GetSettingsTask extends AsyncTask<String, Integer, HashMap<String, Object>> {

        @Override
        protected HashMap<String, Object> doInBackground(String... params) {

            HashMap<String, Object> hm = new HashMap<String, Object>();
            // Maps the %uid% placeholder in the URL template to this device's registration id.
            hm.put("%uid%", ZalraRiaApp.getRegistrationId(ZalraRiaApp.context));

            String url = UrlBuilder.buildUrlJson("/api/1.0/users/devices.json?uid=%uid%", hm);

            // Runs off the main thread; the result may be null, and onPostExecute handles that
            // case.
            return DataService.getInstance().getNotificationSettings(url);
        }

        @Override
        protected void onPostExecute(HashMap<String, Object> result) {
            super.onPostExecute(result);

            // On a null result, setSettingsParameters is never called, so even the local fallback
            // values are not shown in the views.
            if (result != null) {
                settings.putAll(result);
                setSettingsParameters();
            }
        }
    }

    /**
     * Asinc task for send stateing notification activity
     *
     */
    private class setSettingsTask extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... params) {

            // Holds only the eight enabled flags; this is the whole payload sent to the server.
            HashMap<String, Object> hm = new HashMap<String, Object>();
            // put all settings notification
            hm.put(SETTINGS_NEW_SOS, ck_new_sos.isChecked());
            hm.put(SETTINGS_FRIEND_SOS, ck_friend_sos.isChecked());
            hm.put(SETTINGS_OFFER, ck_company.isChecked());
            hm.put(SETTINGS_COMMENT_MY_MESSAGE, ck_new_comment.isChecked());
            hm.put(SETTINGS_INVEITE, ck_friending.isChecked());
            hm.put(SETTINGS_LS, ck_ls_message.isChecked());
            hm.put(SETTINGS_ABOUT_ME, ck_about_me.isChecked());
            hm.put(SETTINGS_COMMENT_SOS, cb_comment_sos.isChecked());

            // Copies the enabled states into local_settings as well, next to the sound and time
            // values, and stores them all.
            local_settings.putAll(hm);
            // Stores the local map, now holding enabled flags, sound flags and quiet-time values,
            // before the network call, so local storage is updated even if sending fails.
            ZalraRiaApp.storeSoundSettings(local_settings);
            // The server's reply is returned, but onPostExecute does nothing with it.
            return DataService.getInstance().setNotificationSettings(hm);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }
    }
}
