package com.stfalcon.zalraria;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalraria.R;
import com.stfalcon.zalraria.services.DataService;
import com.stfalcon.zalraria.services.HttpService;

/**
 * Base of the top-level screens: the side menu behind them, which opens the sections nothing
 * else opens. The menu is built from plain views (no fragment, so the screens' fragment lists
 * hold only their pages). A guest gets log in and registration; a signed-in user gets the own
 * profile in the header, private messages with the unread count, and settings.
 */
public class SlidingFragmentActivity extends com.slidingmenu.lib.app.SlidingFragmentActivity {

    /** Default preferences that describe the signed-in user. */
    private static final String[] USER_KEYS = {"id", "name", "username", "threads", "comments", "photo", "bg", "slug"};

    /** The menu built last by createMenu, null before, and its entries that depend on the user. */
    private View menuView;
    private View itemLogin;
    private View itemRegistration;
    private View itemMessages;
    private View itemSettings;

    public SlidingFragmentActivity() {
    }

    /**
     * Builds the side menu, in the current language, and puts it behind the screen. Called in
     * onCreate after setContentView; calling it again replaces the menu.
     */
    public void createMenu() {
        View menu = getLayoutInflater().inflate(R.layout.side_menu, null);
        LinearLayout items = (LinearLayout) menu.findViewById(R.id.side_menu_items);

        menu.findViewById(R.id.side_menu_profile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                if (ZalraRiaApp.isCompany) {
                    intent = new Intent(SlidingFragmentActivity.this, ProfileCompanyActivity.class);
                    intent.putExtra("slug", ZalraRiaApp.getMySlug());
                } else {
                    // Id 0 is the own profile.
                    intent = new Intent(SlidingFragmentActivity.this, ProfileUserActivity.class);
                    intent.putExtra("id", 0);
                }
                intent.putExtra("fromMenu", true);
                openScreen(intent);
            }
        });
        itemLogin = addItem(items, 0, R.string.side_menu_login, LoginActivity.class);
        itemRegistration = addItem(items, 0, R.string.side_menu_registration, RegisterActivity.class);
        addItem(items, R.drawable.ic_sos_type, R.string.nead_help_name, ListSOSActivity.class);
        addItem(items, R.drawable.ic_repair_type, R.string.title_activity_repair, ListRepairActivity.class);
        addItem(items, R.drawable.ic_general_type, R.string.side_menu_general, ListGeneralActivity.class);
        addItem(items, 0, R.string.btn_map, OnMapActivity.class);
        addItem(items, R.drawable.ic_menu_actionbar_input_search, R.string.side_menu_search, ListSearchActivity.class);
        itemMessages = addItem(items, 0, R.string.side_menu_messages, ListPrivateMessagesActivity.class);
        itemSettings = addItem(items, 0, R.string.profile_settings, SettingsActivity.class);
        addItem(items, 0, R.string.btn_about, AboutActivity.class);

        setBehindContentView(menu);
        menuView = menu;
        setUserData();
    }

    /**
     * Adds an entry that opens target and returns it. Entries without an icon keep the same
     * indent.
     */
    private View addItem(LinearLayout items, int icon, int title, final Class<?> target) {
        View item = getLayoutInflater().inflate(R.layout.side_menu_item, items, false);
        TextView tv_title = (TextView) item.findViewById(R.id.side_menu_item_title);
        tv_title.setText(title);
        int size = (int) (24 * getResources().getDisplayMetrics().density);
        Drawable drawable = icon != 0 ? getResources().getDrawable(icon) : new ColorDrawable(Color.TRANSPARENT);
        drawable.setBounds(0, 0, size, size);
        tv_title.setCompoundDrawables(drawable, null, null, null);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SlidingFragmentActivity.this, target);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                openScreen(intent);
            }
        });
        items.addView(item);
        return item;
    }

    /**
     * Closes the menu and opens the screen, unless it is this one already.
     */
    private void openScreen(Intent intent) {
        getSlidingMenu().showContent();
        boolean same = intent.getComponent().getClassName().equals(getClass().getName());
        if (same && (intent.getExtras() == null || getIntent().getBooleanExtra("fromMenu", false))) {
            return;
        }
        startActivity(intent);
    }

    /**
     * Shows in the menu who is signed in (name, @username and avatar from the default
     * preferences) with the entries for a signed-in user and the unread count, or the guest
     * entries.
     */
    public void setUserData() {
        if (menuView == null) {
            return;
        }
        boolean isAuth = HttpService.isAuthorized();
        int userVisibility = isAuth ? View.VISIBLE : View.GONE;
        int guestVisibility = isAuth ? View.GONE : View.VISIBLE;
        menuView.findViewById(R.id.side_menu_profile).setVisibility(userVisibility);
        itemMessages.setVisibility(userVisibility);
        itemSettings.setVisibility(userVisibility);
        itemLogin.setVisibility(guestVisibility);
        itemRegistration.setVisibility(guestVisibility);

        TextView tv_count = (TextView) itemMessages.findViewById(R.id.side_menu_item_count);
        tv_count.setVisibility(View.GONE);
        if (!isAuth) {
            return;
        }

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        ((TextView) menuView.findViewById(R.id.side_menu_name)).setText(settings.getString("name", ""));
        String username = settings.getString("username", "");
        ((TextView) menuView.findViewById(R.id.side_menu_username)).setText(username.length() > 0 ? "@" + username : "");
        ImageView iv_avatar = (ImageView) menuView.findViewById(R.id.side_menu_avatar);
        iv_avatar.setImageResource(ZalraRiaApp.isCompany ? R.drawable.def_avatar_company_profile : R.drawable.def_avatar_profile);
        ImageLoader.getInstance().displayImage(settings.getString("photo", null), iv_avatar, ZalraRiaApp.DISPLAY_PROFILE_MENU);

        ZalraRiaApp.executeAsyncTask(new TaskUnreadCount(tv_count), "");
    }

    /**
     * Forgets the signed-in user on this device after the server logout: the stored credentials,
     * the user's data and cars, the cached replies; the menu turns to the guest one.
     */
    public void logout() {
        DataService.clearHeader(this);
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        for (String key : USER_KEYS) {
            editor.remove(key);
        }
        editor.commit();
        ZalraRiaApp.isCompany = false;
        ZalraRiaApp.MyCarMap.clear();
        DataService.getInstance().cleanCache();
        setUserData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The user may have logged in, or read messages, on the screens above.
        setUserData();
    }

    /**
     * Reads the number of unread private messages and shows it on the entry when there are any.
     */
    private static class TaskUnreadCount extends AsyncTask<String, Integer, Integer> {
        private final TextView tv_count;

        TaskUnreadCount(TextView tv_count) {
            this.tv_count = tv_count;
        }

        @Override
        protected Integer doInBackground(String... params) {
            return DataService.getInstance().checkUnreadMsg();
        }

        @Override
        protected void onPostExecute(Integer count) {
            if (count != null && count > 0) {
                tv_count.setText(String.valueOf(count));
                tv_count.setVisibility(View.VISIBLE);
            }
        }
    }
}
