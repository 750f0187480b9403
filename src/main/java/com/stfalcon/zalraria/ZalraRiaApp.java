/*
 * Sets up the application at start and holds the state and helpers the screens share. onCreate
 * first stores the instance and the application context in statics. It then builds the image
 * display options, sets up the global image loader, installs crash reporting and a default handler
 * for uncaught exceptions, and starts push registration. Most static helpers read the static
 * context, so they work only after onCreate has run. Settings live in private preferences files
 * through readPrefs and writePrefs, and the getters lay stored values over fixed defaults.
 */
package com.stfalcon.zalraria;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.stfalcon.zalraria.entity.ItemCar;
import com.stfalcon.zalraria.entity.KeyValue;
import com.stfalcon.zalraria.utils.TopLevelExceptionHandler;
import com.zalraria.R;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The application: sets up the image loader, crash reports and the crash handler, and holds what
 * the screens share: the loaded catalogs, the image options, the stored settings and helpers that
 * work from any thread.
 */
@ReportsCrashes(formKey = "")
public class ZalraRiaApp extends Application {

    /**
     * Project number of the push sender the device registers with.
     */
    private static final String GCM_SENDER_ID = "0";
    /**
     * Names of the preferences files for push registration, sound settings and the SOS filter.
     * PREF_REG_ID is the key of the id inside the first of these files.
     */
    private static final String PREF_GCM = "gcm";
    private static final String PREF_REG_ID = "registration_id";
    private static final String PREF_SOUND = "sound_settings";
    private static final String PREF_FILTER = "filter_settings";

    /**
     * Set in onCreate and returned by getInstance, so it stays null until the application has been
     * created.
     */
    private static ZalraRiaApp instance;
    /** The application context; set first thing in onCreate. */
    public static Context context;

    /** The only type of showToastMessage: a plain toast. */
    public static final int TOAST_MESSAGE = 1;

    /** All car brand titles; null until loaded. */
    public static String[] BRANDS;
    /** Brand, model and series title to id, filled by the parser. */
    public static HashMap<String, String> brandsMap = new HashMap<String, String>();
    public static HashMap<String, String> MyModelMap = new HashMap<String, String>();
    public static HashMap<String, String> MySeriesMap = new HashMap<String, String>();
    /** The signed-in user's cars. */
    public static ArrayList<ItemCar> MyCarMap = new ArrayList<ItemCar>();

    /** Checked state by position in the car and category pickers; null before first use. */
    public static HashMap<Integer, Boolean> checked_car_map;
    public static HashMap<Integer, Boolean> checked_categories_map;
    /** Positions of the categories checked last. */
    public static ArrayList<Integer> checked_categories;

    /** Repair and general thread categories, in the order of getRepairCategoriesArray. */
    public static ArrayList<KeyValue> categoriesMap = new ArrayList<KeyValue>();
    public static ArrayList<KeyValue> generalCategoriesMap = new ArrayList<KeyValue>();
    /** Company service categories; null until loaded. */
    public static ArrayList<KeyValue> companyCategoryMap;

    /** Ids (as text) of threads, comments and private messages whose media are uploading. */
    public static Set<String> processedThread = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Each set is wrapped by Collections.synchronizedSet, so a single add, remove or contains call
     * is atomic across threads. Iterating over one of them still needs a synchronized block on the
     * set itself.
     */
    public static Set<String> processedComment = Collections.synchronizedSet(new HashSet<String>());
    public static Set<String> processedPM = Collections.synchronizedSet(new HashSet<String>());

    /** True when the signed-in account is a company. */
    public static boolean isCompany = false;

    /** Image options: avatars in lists, company logos in lists, settings background and avatar, profile photos. */
    public static DisplayImageOptions DISPLAY_LIST;
    public static DisplayImageOptions DISPLAY_LIST_COMPANY;
    public static DisplayImageOptions DISPLAY_BG_SETTINGS;
    public static DisplayImageOptions DISPLAY_PROFILE_MENU;
    public static DisplayImageOptions DISPLAY_PROFILE;
    public static DisplayImageOptions DISPLAY_COMPANY_PROFILE;

    /** Shows the toasts of showToastMessage on the main thread. */
    private static final Handler toastHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // A message with any other what value, or with a null text, is dropped without a
            // toast. The toast uses the static context, so it only works once onCreate has set it.
            if (msg.what == TOAST_MESSAGE && msg.obj != null) {
                Toast.makeText(context, (String) msg.obj, Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Stops a second registration thread from starting while one is running. getRegistrationId
     * claims it with compareAndSet and the thread releases it in finally, so a failed attempt
     * still lets the next call try again.
     */
    private static final AtomicBoolean registering = new AtomicBoolean(false);

    @Override
    public void onCreate() {
        super.onCreate();
        // instance and context are set before anything else, because the loader configuration,
        // push registration and the static helpers all read context.
        instance = this;
        context = getApplicationContext();

        // Caches in memory and on disc and has no placeholders. It is used for the settings
        // background and as the loader's default, so a display call with no options of its own
        // gets these.
        DisplayImageOptions cached = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .build();
        // User rows and menus get the user placeholder, and company views get the company
        // placeholder. Each call builds a separate options object.
        DISPLAY_LIST = avatarOptions(R.drawable.def_avatar_profile);
        DISPLAY_LIST_COMPANY = avatarOptions(R.drawable.def_avatar_company_profile);
        DISPLAY_BG_SETTINGS = cached;
        DISPLAY_PROFILE_MENU = avatarOptions(R.drawable.def_avatar_profile);
        DISPLAY_PROFILE = avatarOptions(R.drawable.def_avatar_profile);
        DISPLAY_COMPANY_PROFILE = avatarOptions(R.drawable.def_avatar_company_profile);
        // The loader has to be initialized once before any image is displayed. Doing it here at
        // application start means every screen finds it ready.
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(context)
                .defaultDisplayImageOptions(cached)
                .build());

        // Crash reporting is set up first. Then TopLevelExceptionHandler becomes the default for
        // every thread that has no uncaught-exception handler of its own.
        ACRA.init(this);
        Thread.setDefaultUncaughtExceptionHandler(new TopLevelExceptionHandler());

        // Registers for pushes in the background when no id is stored yet.
        getRegistrationId(context);
    }

    /** Cached image with the given placeholder while loading, for an empty url and on failure. */
    private static DisplayImageOptions avatarOptions(int placeholder) {
        return new DisplayImageOptions.Builder()
                .showStubImage(placeholder)
                .showImageForEmptyUri(placeholder)
                .showImageOnFail(placeholder)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .build();
    }

    public static ZalraRiaApp getInstance() {
        return instance;
    }

    /**
     * Starts the task on the thread pool, so that tasks run side by side.
     */
    @SafeVarargs
    public static <T> void executeAsyncTask(AsyncTask<T, ?, ?> task, T... params) {
        // From Honeycomb on, plain execute runs tasks one after another on a single background
        // thread, so the pool executor is asked for by name. Older versions already run execute on
        // a pool.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        } else {
            task.execute(params);
        }
    }

    /**
     * Shows params[0] as a toast from the UI thread; usable from any thread. Null shows nothing.
     */
    public static class ToastMessageTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            // Nothing real happens off the UI thread: the first parameter is simply passed on to
            // onPostExecute, which runs on the UI thread. With no parameters the result is null
            // and no toast appears.
            return params.length > 0 ? params[0] : null;
        }

        @Override
        protected void onPostExecute(String message) {
            if (message != null) {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Shows the message as a toast on the main thread, whatever thread calls it. Null shows
     * nothing.
     */
    public static void showToastMessage(String message, int type) {
        // obtainMessage puts type into what and the text into obj. handleMessage then runs on the
        // main looper, so the toast is created there even when a worker thread calls this. For
        // example, "Saved" with TOAST_MESSAGE shows "Saved", while any other type shows nothing.
        toastHandler.obtainMessage(type, message).sendToTarget();
    }

    /**
     * The push registration id kept in preferences, or "" while there is none. Never blocks: with
     * no id stored it starts the registration in the background, which stores the id for the
     * next calls.
     */
    public static String getRegistrationId(Context ctx) {
        // The application context is used where there is one, so the background thread keeps no
        // reference to the caller's context. A context whose getApplicationContext returns null is
        // used as it is.
        final Context appContext = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        final SharedPreferences prefs = appContext.getSharedPreferences(PREF_GCM, Context.MODE_PRIVATE);
        String id = prefs.getString(PREF_REG_ID, "");
        // Registration starts only when no id is stored and no other registration is running, and
        // compareAndSet lets exactly one caller through. Every call, including the one that starts
        // the thread, returns the id it has just read.
        if (id.length() == 0 && registering.compareAndSet(false, true)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // register waits on the network, which is why it runs on its own thread
                        // rather than the caller's.
                        String regId = GoogleCloudMessaging.getInstance(appContext).register(GCM_SENDER_ID);
                        if (regId != null && regId.length() > 0) {
                            // Only a non-empty id is stored. commit has finished writing before
                            // the flag is released, so later calls read the new id.
                            prefs.edit().putString(PREF_REG_ID, regId).commit();
                        }
                    } catch (Exception e) {
                        // A failure is only printed. No id is stored, so the next call starts a
                        // new attempt.
                        e.printStackTrace();
                    } finally {
                        registering.set(false);
                    }
                }
            }).start();
        }
        return id;
    }

    /**
     * True when a network connection is up. Never throws.
     */
    public static boolean isInternetEnabled() {
        try {
            // Before onCreate, or if the ConnectivityManager is null, this line throws, and the
            // catch turns that into false.
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            // No active network gives null, which counts as offline. A network that is still
            // connecting also gives false.
            return info != null && info.isConnected();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Without a connection, tells so in a toast of the given duration.
     */
    public static void CheckLinkStatus(Activity activity, int duration) {
        if (!isInternetEnabled()) {
            Toast.makeText(activity, R.string.check_internet_connection, duration).show();
        }
    }

    /**
     * Converts dp to pixels for the screen of the given context, rounding to the nearest pixel.
     * The 0.5 is added before the cast truncates: 10 dp at density 1.5 gives 15.5, which becomes
     * 15, and 3 dp gives 4.5 + 0.5 = 5.
     */
    public static int pxFromDp(float dp, Context context) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Opens a navigation app with a route to the point, or a map app showing it when no
     * navigation app is there.
     */
    public static void navigateToPosition(Double lat, Double lng, Activity activity) {
        // The google.navigation scheme asks for a route to the point. Each Double is written in as
        // its text, for example q=50.45,30.52.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + lat + "," + lng));
        // resolveActivity checks whether any installed app handles the intent before it is
        // started. If none does, a geo uri is built instead, with the same point as its query so
        // the map marks it.
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + lat + "," + lng + "?q=" + lat + "," + lng));
        }
        try {
            // If even the geo intent has no handler, startActivity throws
            // ActivityNotFoundException. It is caught and printed, and nothing else happens.
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * The time since a server timestamp ("yyyy-MM-dd'T'HH:mm:ssZ", e.g. 2014-05-01T12:30:00+0000)
     * as a localized relative text such as "5 minutes ago". A value that does not parse comes
     * back unchanged.
     */
    public static String diffTime(String created) {
        if (created == null) {
            return null;
        }
        try {
            // SimpleDateFormat is not thread-safe, so each call makes its own. Locale.US keeps
            // parsing independent of the device language, and Z accepts offsets such as +0000 or
            // +0300.
            long time = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse(created).getTime();
            long now = System.currentTimeMillis();
            // Math.min clamps a time ahead of the device clock to now, so the text never reads as
            // a future time. MINUTE_IN_MILLIS makes minutes the smallest unit shown, so 20 seconds
            // ago and 5 minutes ago are both given in minutes.
            return DateUtils.getRelativeTimeSpanString(Math.min(time, now), now, DateUtils.MINUTE_IN_MILLIS).toString();
        } catch (ParseException e) {
            return created;
        }
    }

    /**
     * The language code of a locale string: "ru_RU" gives "ru".
     */
    public static String getLocale(String localeString) {
        // Returns everything before the first underscore. A string without one comes back whole,
        // so "en" gives "en".
        int i = localeString.indexOf('_');
        return i >= 0 ? localeString.substring(0, i) : localeString;
    }

    /**
     * The device's language code, whatever language the app is shown in.
     */
    public static String getSystemLocale() {
        // Resources.getSystem holds the system configuration, not the app's, so a locale set for
        // the app itself does not change the result.
        return Resources.getSystem().getConfiguration().locale.getLanguage();
    }

    /**
     * The stored notification sound settings, with the defaults for what is not stored: every
     * notification on and with sound, quiet time off, from 22:00 to 06:00.
     */
    public static HashMap<String, Object> getSoundSettings() {
        HashMap<String, Object> settings = new HashMap<String, Object>();
        String[] types = {SettingNotificationActivity.SETTINGS_NEW_SOS, SettingNotificationActivity.SETTINGS_FRIEND_SOS,
                SettingNotificationActivity.SETTINGS_OFFER, SettingNotificationActivity.SETTINGS_COMMENT_MY_MESSAGE,
                SettingNotificationActivity.SETTINGS_INVEITE, SettingNotificationActivity.SETTINGS_LS,
                SettingNotificationActivity.SETTINGS_ABOUT_ME, SettingNotificationActivity.SETTINGS_COMMENT_SOS};
        // Every notification type starts enabled, together with its matching "_sound" key. For
        // example, SETTINGS_OFFER and SETTINGS_OFFER + "_sound" are both true.
        for (String type : types) {
            settings.put(type, true);
            settings.put(type + "_sound", true);
        }
        settings.put(SettingNotificationActivity.SETTINGS_TIME_ON, false);
        settings.put(SettingNotificationActivity.SETTINGS_TIME_FROM, "22:00");
        settings.put(SettingNotificationActivity.SETTINGS_TIME_TO, "06:00");
        // Stored values go in last and override the defaults key by key. A stored key that has no
        // default is kept as well.
        settings.putAll(readPrefs(PREF_SOUND));
        return settings;
    }

    public static void storeSoundSettings(HashMap<String, Object> settings) {
        // writePrefs clears the file first, so the map passed in must hold every setting. A key
        // left out falls back to its default on the next getSoundSettings.
        writePrefs(PREF_SOUND, settings);
    }

    /**
     * The stored filter of the SOS list, with the defaults for what is not stored: period 0, no
     * distance limit (1001), all brands (""). "filter" tells whether a filter is stored.
     */
    public static HashMap<String, Object> getFilterSettings() {
        HashMap<String, Object> filter = new HashMap<String, Object>();
        filter.put(ListSOSActivity.TIME, 0);
        filter.put(ListSOSActivity.DISTANCE, 1001);
        filter.put("brands", "");
        Map<String, Object> stored = readPrefs(PREF_FILTER);
        filter.putAll(stored);
        // filter is true only when the preferences file holds at least one key, and the defaults
        // never set it. It is put after putAll, so it overwrites any stored value under the same
        // key.
        filter.put(ListSOSActivity.FILTER, !stored.isEmpty());
        return filter;
    }

    public static void storeFilterSettings(HashMap<String, Object> filter) {
        // The map, including the "filter" entry added by getFilterSettings, replaces the whole
        // file. An empty map leaves the file empty, so the next read reports no filter.
        writePrefs(PREF_FILTER, filter);
    }

    public static void deleteFilterSettings() {
        // An empty file makes getFilterSettings return only the defaults, with filter false.
        context.getSharedPreferences(PREF_FILTER, Context.MODE_PRIVATE).edit().clear().commit();
    }

    /**
     * A preferences file as a map; a stored string set comes back as a String[].
     */
    private static Map<String, Object> readPrefs(String name) {
        Map<String, Object> map = new HashMap<String, Object>();
        for (Map.Entry<String, ?> entry : context.getSharedPreferences(name, Context.MODE_PRIVATE).getAll().entrySet()) {
            Object value = entry.getValue();
            // String arrays are stored as sets, so they come back in the set's own order, not the
            // order they were written in, and without duplicates.
            if (value instanceof Set) {
                value = ((Set<?>) value).toArray(new String[0]);
            }
            map.put(entry.getKey(), value);
        }
        return map;
    }

    /**
     * Replaces a preferences file with the map: Boolean, Integer, text and String[] values (the
     * array as a set, without nulls); null values are left out.
     */
    private static void writePrefs(String name, Map<String, Object> map) {
        SharedPreferences.Editor editor = context.getSharedPreferences(name, Context.MODE_PRIVATE).edit();
        // The clear and the puts are applied together by commit, so any key missing from the map
        // is removed from the file.
        editor.clear();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof Boolean) {
                editor.putBoolean(entry.getKey(), (Boolean) value);
            } else if (value instanceof Integer) {
                editor.putInt(entry.getKey(), (Integer) value);
            } else if (value instanceof String[]) {
                Set<String> set = new HashSet<String>();
                for (String s : (String[]) value) {
                    if (s != null) {
                        set.add(s);
                    }
                }
                editor.putStringSet(entry.getKey(), set);
            } else if (value != null) {
                editor.putString(entry.getKey(), value.toString());
            }
        }
        // commit applies all the changes before it returns, so a read straight afterwards sees the
        // new values.
        editor.commit();
    }

    /**
     * True for a whole number such as "12" or "-3"; false for null.
     */
    public static boolean isNumeric(String s) {
        // Accepts one optional leading minus and then digits only, so "12" and "-3" match while
        // "+3", "1.5" and " 12" do not. The size is not checked, so a match can still be too large
        // for an int.
        return s != null && s.matches("-?\\d+");
    }

    /**
     * The company slug of the signed-in account, "" for a user account or a guest.
     */
    public static String getMySlug() {
        // Read from the default preferences file under the key "slug".
        String slug = PreferenceManager.getDefaultSharedPreferences(context).getString("slug", "");
        return slug != null ? slug : "";
    }

    /**
     * The signed-in user's id, 0 when unknown.
     */
    public static int getMyId() {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("id", 0);
    }

    /**
     * Puts the thread's web link (server_url + "/threads/<type>/<id>") on the clipboard and shows
     * it in a toast.
     */
    public static void copyThreadLink(String threadType, String threadId, Activity activity) {
        // The base comes from the server_url string resource. For example, threadType "x" and
        // threadId "12" give server_url + "/threads/x/12".
        String link = context.getString(R.string.server_url) + "/threads/" + threadType + "/" + threadId;
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The link is used both as the clip's label and as its text.
        clipboard.setPrimaryClip(ClipData.newPlainText(link, link));
        Toast.makeText(activity, link, Toast.LENGTH_SHORT).show();
    }

    /**
     * Titles of categoriesMap in its order.
     */
    public static String[] getRepairCategoriesArray() {
        return titles(categoriesMap);
    }

    /**
     * Titles of companyCategoryMap in its order; empty while it is not loaded.
     */
    public static String[] getCompanyCategoriesArray() {
        return titles(companyCategoryMap);
    }

    private static String[] titles(ArrayList<KeyValue> list) {
        // A null list, as companyCategoryMap is before loading, gives an empty array. Otherwise
        // the titles keep the list's order, so titles[i] belongs to list.get(i).
        if (list == null) {
            return new String[0];
        }
        String[] titles = new String[list.size()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = list.get(i).getTitle();
        }
        return titles;
    }
}
