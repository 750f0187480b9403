package com.stfalcon.zalraria;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.SherlockActivity;
import com.zalraria.R;
import com.stfalcon.zalraria.entity.KeyValue;
import com.stfalcon.zalraria.entity.ProfileData;
import com.stfalcon.zalraria.services.DataService;
import com.stfalcon.zalraria.services.HttpService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * The launcher and the root of the task. Every start (the launcher, a notification, the return
 * after a login or a logout) checks the session with the server, stores who the user is, loads the
 * catalogs the lists need and opens the general list, with the screen a notification asks for on
 * top of it. It stays below them, so coming back to it leaves the app.
 */
public class MainActivity extends SherlockActivity {

    /** Keys of the default preferences that describe the signed-in user. */
    private static final String[] USER_KEYS = {"id", "name", "username", "threads", "comments", "photo", "bg", "slug"};

    /** True once the screens above have been opened. */
    private boolean routed;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applySavedLanguage();
        setContentView(R.layout.activity_main);
        getSupportActionBar().hide();

        if (savedInstanceState != null) {
            routed = savedInstanceState.getBoolean("routed", false);
        }
        if (!routed) {
            ZalraRiaApp.executeAsyncTask(new TaskStart(), "");
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        routed = false;
        ZalraRiaApp.executeAsyncTask(new TaskStart(), "");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back from the screens above lands here: leave the app instead of showing the start
        // screen again.
        if (routed) {
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("routed", routed);
    }

    /**
     * The app language chosen in SettingsActivity, stored there as "language".
     */
    private void applySavedLanguage() {
        String language = getSharedPreferences(SettingsActivity.SETTINGS_PREF, 0).getString("language", "");
        if (language.length() > 0) {
            Locale locale = new Locale(language);
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        }
    }

    /**
     * Checks the stored session with the server, which is the only thing that marks the app as
     * logged in, and stores who the user is where the screens read it: the default preferences
     * (the "id" the adapters compare with, the "slug" of a company account and the profile fields
     * the side menu shows) and ZalraRiaApp.isCompany. A guest gets them cleared. Runs off the UI
     * thread and returns whether the user is logged in.
     */
    static boolean loadSession(Context context) {
        DataService service = DataService.getInstance();
        service.getStatusUser();

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        if (HttpService.isAuthorized()) {
            HashMap<String, Object> data = new HashMap<String, Object>();
            // Id 0 is the signed-in user.
            data.put("%id%", "0");
            ProfileData me = service.getProfileData(data, false);
            // Offline without a cached profile, the values stored last time stay.
            if (me != null) {
                editor.putInt("id", me.getId());
                editor.putString("name", me.getName());
                editor.putString("username", me.getUsername());
                editor.putInt("threads", me.getThreadCount());
                editor.putInt("comments", me.getCommentCount());
                editor.putString("photo", me.getPhoto());
                editor.putString("bg", me.getBg());
                // A null slug removes the key: only company accounts have one.
                editor.putString("slug", me.getSlug());
            }
        } else {
            for (String key : USER_KEYS) {
                editor.remove(key);
            }
        }
        editor.commit();
        ZalraRiaApp.isCompany = settings.getString("slug", "").length() > 0;
        return HttpService.isAuthorized();
    }

    /**
     * Opens the general list and, above it, what a notification asks for: "ntf" is "comment" (the
     * thread "id" of "type"), "pm" (with "isGroup", "id" is the group talk or the sender) or
     * "friend" ("id" is the user who offers friendship).
     */
    private void openScreens() {
        routed = true;
        startActivity(new Intent(this, ListGeneralActivity.class));

        Intent intent = getIntent();
        String ntf = intent.getStringExtra("ntf");
        int id = intent.getIntExtra("id", 0);
        Intent target = null;
        if ("comment".equals(ntf)) {
            target = new Intent(this, TopicActivity.class);
            target.putExtra("id", id);
            target.putExtra("type", intent.getStringExtra("type"));
        } else if ("pm".equals(ntf)) {
            boolean isGroup = intent.getBooleanExtra("isGroup", false);
            target = new Intent(this, ChatActivity.class);
            target.putExtra("isGroup", isGroup);
            target.putExtra(isGroup ? "chatId" : "userId", id);
        } else if ("friend".equals(ntf)) {
            target = new Intent(this, ProfileUserActivity.class);
            target.putExtra("id", id);
        }
        if (target != null) {
            startActivity(target);
        }
    }

    /**
     * The session and the catalogs that are not loaded yet in this process: car brands, repair
     * categories and general categories. They are handed over on the UI thread, where the lists
     * read them.
     */
    private class TaskStart extends AsyncTask<String, Integer, Boolean> {
        private String[] brands;
        private ArrayList<KeyValue> categories;
        private ArrayList<KeyValue> generalCategories;

        @Override
        protected Boolean doInBackground(String... param) {
            boolean isAuth = loadSession(getApplicationContext());
            DataService service = DataService.getInstance();
            if (ZalraRiaApp.BRANDS == null) {
                brands = service.getCarBrands(false);
            }
            if (ZalraRiaApp.categoriesMap.isEmpty()) {
                categories = service.getCategories(false);
            }
            if (ZalraRiaApp.generalCategoriesMap.isEmpty()) {
                generalCategories = service.getGeneralCategories(false);
            }
            return isAuth;
        }

        protected void onPostExecute(Boolean result) {
            if (brands != null) {
                ZalraRiaApp.BRANDS = brands;
            }
            if (categories != null && ZalraRiaApp.categoriesMap.isEmpty()) {
                ZalraRiaApp.categoriesMap.addAll(categories);
            }
            if (generalCategories != null && ZalraRiaApp.generalCategoriesMap.isEmpty()) {
                ZalraRiaApp.generalCategoriesMap.addAll(generalCategories);
            }
            if (!isFinishing()) {
                openScreens();
            }
        }
    }
}
