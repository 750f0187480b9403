/*
 * Hosts a ViewPager of list fragments under a sliding menu, with a filter popup that writes search
 * criteria into the static filter_params map. onCreate picks the tab count from the login state
 * and installs a GeneralTitleAdapter. It also wires the popup: a time spinner, a distance seek
 * bar, and car and category rows that open FilterCarActivity for a result. Submitting or
 * cancelling the popup swaps in a TitleAdapter, updates the filter icon, stores the widget state
 * in FILTER_HASH_MAP and asks every ListFragment to refresh with the shared pull-to-refresh
 * attacher. onResume rebuilds the pager when newGeneral is set or the tab count changed.
 */
package com.stfalcon.zalraria;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.slidingmenu.lib.SlidingMenu;
import com.zalraria.R;
import com.stfalcon.zalraria.adapters.GeneralTitleAdapter;
import com.stfalcon.zalraria.adapters.SpinnerFilterAdapter;
import com.stfalcon.zalraria.adapters.TitleAdapter;
import com.stfalcon.zalraria.services.HttpService;
import com.stfalcon.zalraria.utils.MyLocationListener;
import com.stfalcon.zalraria.utils.NavigationUtils;
import com.stfalcon.zalraria.views.ListFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarsherlock.PullToRefreshAttacher;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher.Options;

/**
 * General list screen. It has two tabs for an authorized non-company user and one tab otherwise,
 * plus a filter popup whose choices are kept in the static filter_params.
 */
public class ListGeneralActivity extends SlidingFragmentActivity {
    private static final String LOG_TAG = "zalraria_list_general_act";
    public static Activity activity;

    /**
     * Request parameters built by the popup: "time", "latitude", "longitude", "distance",
     * "brands[]" and "categories[]". Being static, they outlive the activity, and cancel replaces
     * the whole map rather than clearing keys.
     */
    public static HashMap<String, Object> filter_params = new HashMap<String, Object>();
    public static PopupWindow popup;
    /**
     * Set true by submit and false by cancel, and passed to filterOn to choose the icon.
     */
    public static Boolean IS_FILTER_ON = false;
    /**
     * Static, so the link check in onCreate runs once per process and not on every recreation of
     * the activity.
     */
    private static boolean toastOffline = true;
    /**
     * Assigned in onCreate, so getSelf returns null until the first instance exists and afterwards
     * returns the most recently created one.
     */
    private static ListGeneralActivity self;
    /**
     * Snapshot of the popup widgets' displayed state, written by saveFilterInstance and read back
     * by getFilterInstance.
     */
    private static HashMap<String, Object> FILTER_HASH_MAP = new HashMap<String, Object>();

    private ViewPager mViewPager;
    private Context context;
    private PagerTabStrip pagerTitleStrip;

    /**
     * One-shot request, read and cleared in onResume, to rebuild the pager and refresh the lists.
     */
    public boolean newGeneral;
    /**
     * Number of pager tabs. userIsAuth sets it to 2 or 1, and it must run before any adapter is
     * built with this value.
     */
    private int frags_count = 2;

    private PullToRefreshAttacher mPullToRefreshAttacher;

    private MenuItem btn_filter;
    private TextView tv_car_item;
    private TextView tv_category_item;
    private Spinner sp_actual;
    private SeekBar sb_far;
    private TextView tv_far;
    private View popupLayout;

    public static ListGeneralActivity getSelf() {
        return self;
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.repair);

        self = this;
        activity = this;
        if (toastOffline) {
            ZalraRiaApp.CheckLinkStatus(this, 1);
            toastOffline = false;
        }
        NavigationUtils.setNavigationSettings(true, activity);
        createMenu();

        ActionBar bar = getSupportActionBar();
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setHomeButtonEnabled(true);

        Options ptrOptions = new Options();
        ptrOptions.headerLayout = R.layout.pull_to_refresh_header;

        this.mPullToRefreshAttacher = new PullToRefreshAttacher(this,
                ptrOptions);

        context = this;

        mViewPager = (ViewPager) findViewById(R.id.pager_repair);
        pagerTitleStrip = (PagerTabStrip) findViewById(R.id.pager_title_strip_repair);
        pagerTitleStrip.setTabIndicatorColorResource(R.color.tab_indicator);

        int x;
        x = ZalraRiaApp.pxFromDp(8, this);
        pagerTitleStrip.setPadding(0, 0, 0, x);

        // Must come before the adapter below, since it fixes frags_count and hides the tab strip
        // when only one tab exists.
        userIsAuth();


        GeneralTitleAdapter titleAdapter = new GeneralTitleAdapter(getSupportFragmentManager(), frags_count);

        mViewPager.setAdapter(titleAdapter);
        mViewPager.setCurrentItem(0);
        setPagerStripFont(pagerTitleStrip);

        // Sliding menu opens only from the screen margin
        getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);


        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int position) {
                // Changing page closes the filter popup whenever the sliding menu view is shown.
                if (getSlidingMenu().isShown()) {
                    popup.dismiss();
                }
                // Fragments are fetched from the FragmentManager by page position, so this expects
                // that list to hold them in page order. The newly selected page is then handed the
                // shared attacher.
                switch (position) {
                    case 0:

                        ((ListFragment) getSupportFragmentManager().getFragments().get(position)).setRefreshAttacher(getPullToRefreshAttacher());
                        break;
                    case 1:
                        ((ListFragment) getSupportFragmentManager().getFragments().get(position)).setRefreshAttacher(getPullToRefreshAttacher());
                        break;
                    default:

                        break;
                }
            }
        });


        // Вызываем всплывающие меню
        popupLayout = getLayoutInflater().inflate(R.layout.popup_filter, null);
        popup = new PopupWindow(popupLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
        // The distance row is hidden, but the seek bar inside it is still read on submit, so its
        // progress decides whether the location filter is applied.
        popupLayout.findViewById(R.id.ll_filter_far).setVisibility(View.GONE);

        List<String> list_filter_actual = Arrays.asList(getResources().getStringArray(R.array.filter_actual));
        SpinnerFilterAdapter actualAdapter = new SpinnerFilterAdapter(popupLayout.getContext(), list_filter_actual, getString(R.string.filter_actual));

        actualAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);

        sp_actual = (Spinner) popupLayout.findViewById(R.id.sp_filter_actual);
        sp_actual.setAdapter(actualAdapter);

        tv_category_item = (TextView) popupLayout.findViewById(R.id.tv_category_item);
        View divider = popupLayout.findViewById(R.id.divider_categories);
        View view_category = popupLayout.findViewById(R.id.ll_filter_categories);
        view_category.setVisibility(View.VISIBLE);
        divider.setVisibility(View.VISIBLE);
        tv_category_item.setText(getResources().getString(R.string.filter_category_all));


        view_category.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(popupLayout.getContext(), FilterCarActivity.class).putExtra("type", "category");

                // Request code 2 pairs with result code 2 in onActivityResult, where the chosen
                // categories are read.
                startActivityForResult(intent, 2);
            }
        });


        tv_car_item = (TextView) popupLayout.findViewById(R.id.tv_car_item);
        tv_car_item.setText(getResources().getString(R.string.filter_car_all));
        View view_car = popupLayout.findViewById(R.id.ll_filter_car);
        view_car.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                Intent intent = new Intent(popupLayout.getContext(), FilterCarActivity.class).putExtra("type", "car");

                // Request code 1 pairs with result code 1 in onActivityResult, where the chosen
                // car brands are read.
                startActivityForResult(intent, 1);
            }
        });

        sb_far = (SeekBar) popupLayout.findViewById(R.id.seekBar_far);
        tv_far = (TextView) popupLayout.findViewById(R.id.filter_far);

        tv_far.setText(sb_far.getProgress() + getString(R.string.distance));
        // Progress 1001 is the top step and is shown as "1000+". On submit it means no distance
        // limit.
        if (sb_far.getProgress() == 1001) tv_far.setText("1000+" + getString(R.string.distance));
        sb_far.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar arg0) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar sb) {

            }

            @Override
            public void onProgressChanged(SeekBar sb, int arg1, boolean arg2) {
                tv_far.setText(sb_far.getProgress() + getString(R.string.distance));
                if (sb_far.getProgress() == 1001) tv_far.setText("1000+" + getString(R.string.distance));

            }
        });


        Button btn_filter_submit = (Button) popupLayout.findViewById(R.id.btn_filter_submit);
        btn_filter_submit.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {

                String actual = null;
                // Spinner positions 0 to 3 map to the time keys. Any other position leaves actual
                // null, and that null is still stored under "time".
                switch (sp_actual.getSelectedItemPosition()) {
                    case 0:
                        actual = "all";
                        break;
                    case 1:
                        actual = "week";
                        break;
                    case 2:
                        actual = "days";
                        break;
                    case 3:
                        actual = "day";
                        break;

                    default:
                        break;
                }

                filter_params.put("time", actual);
                int distance = sb_far.getProgress();
                // Below 1001, latitude, longitude and distance are written only when
                // MyLocationListener reports it can get a location. Otherwise the map keeps
                // whatever location entries it already had. At 1001, all three keys are removed.
                if (distance < 1001) {

                    MyLocationListener mGPS = MyLocationListener.getInstance();
                    try {
                        if (mGPS.canGetLocation) {
                            filter_params.put("latitude", String.valueOf(mGPS.getLatitude()));
                            filter_params.put("longitude", String.valueOf(mGPS.getLongitude()));
                            filter_params.put("distance", String.valueOf(distance));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {

                    filter_params.remove("latitude");
                    filter_params.remove("longitude");
                    filter_params.remove("distance");

                }

                // A new TitleAdapter replaces the pager content before the state is saved and
                // every list refreshes with the new parameters.
                TitleAdapter titleAdapter = new TitleAdapter(getSupportFragmentManager(), frags_count);
                mViewPager.setAdapter(titleAdapter);
                mViewPager.setCurrentItem(0);
                popup.dismiss();
                IS_FILTER_ON = true;
                filterOn(IS_FILTER_ON);
                saveFilterInstance();
                refreshList();
            }
        });

        Button btn_filter_cancel = (Button) popupLayout.findViewById(R.id.btn_filter_cancel);
        btn_filter_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Cancel drops every filter by swapping in an empty map. It resets each widget to
                // its 'all' state and the distance to 1001, and clears ZalraRiaApp.checked_car_map
                // before rebuilding the pager.
                filter_params = new HashMap<String, Object>();
                tv_car_item.setText(getString(R.string.filter_car_all));
                tv_category_item.setText(getString(R.string.filter_category_all));
                sp_actual.setSelection(0);
                sb_far.setProgress(1001);
                ZalraRiaApp.checked_car_map = null;
                TitleAdapter titleAdapter = new TitleAdapter(getSupportFragmentManager(), frags_count);
                mViewPager.setAdapter(titleAdapter);
                mViewPager.setCurrentItem(0);
                popup.dismiss();
                IS_FILTER_ON = false;
                filterOn(IS_FILTER_ON);
                saveFilterInstance();
                btn_filter.setIcon(R.drawable.ic_menu_filter);
                refreshList();
            }
        });


    }

    /**
     * Two tabs with a visible strip are used only for an authorized user who is not a company.
     * Everyone else gets one tab and no strip.
     */
    private void userIsAuth() {
        if (HttpService.isAuthorized() && !ZalraRiaApp.isCompany) {
            pagerTitleStrip.setVisibility(View.VISIBLE);
            frags_count = 2;
        } else {
            pagerTitleStrip.setVisibility(View.GONE);
            frags_count = 1;
        }
    }


    /**
     * Each TextView child of the strip gets the Roboto-Bold asset typeface at size 14, with a new
     * Typeface created for each child.
     */
    private void setPagerStripFont(PagerTabStrip pagerTitleStrip) {
        for (int i = 0; i < pagerTitleStrip.getChildCount(); ++i) {
            View nextChild = pagerTitleStrip.getChildAt(i);

            if (nextChild instanceof TextView) {
                TextView textViewToConvert = (TextView) nextChild;
                textViewToConvert.setTypeface(Typeface.createFromAsset(activity.getAssets(), "Roboto-Bold.ttf"));
                textViewToConvert.setTextSize(14);
            }
        }
    }


    /**
     * Casts each fragment to ListFragment and refreshes it, then hands the attacher to the current
     * page's fragment again. Any exception, such as a fragment of another type or no fragment at
     * the current index, is printed and ends the remaining steps.
     */
    private void refreshList() {

        try {
            for (Fragment frag : getSupportFragmentManager().getFragments()) {
                ((ListFragment) frag).refreshList(getPullToRefreshAttacher());
            }
            ((ListFragment) getSupportFragmentManager().getFragments().get(mViewPager.getCurrentItem())).setRefreshAttacher(getPullToRefreshAttacher());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void filterOn(Boolean isFilterOn) {
        if (isFilterOn) {
            btn_filter.setIcon(R.drawable.ic_menu_filter_active);
        } else {
            btn_filter.setIcon(R.drawable.ic_menu_filter);
        }
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        overridePendingTransition(R.anim.right_slide_in,R.anim.right_slide_out);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs before the comparison below, so frags_count reflects the login state at the time of
        // resuming.
        userIsAuth();
        // newGeneral is a one-shot flag. It is cleared first so the pager is rebuilt only once per
        // request. A changed tab count also rebuilds it.
        if (newGeneral || mViewPager.getAdapter().getCount() != frags_count) {
            newGeneral = false;

            GeneralTitleAdapter titleAdapter = new GeneralTitleAdapter(getSupportFragmentManager(), frags_count);
            mViewPager.setAdapter(titleAdapter);
            mViewPager.setCurrentItem(0);

            refreshList();
        }
    }

    @Override
    protected void onActivityResult(int arg0, int result, Intent intent) {
        // For the car result, "string" holds the label to show and "car" holds the selected names.
        // Each name is mapped through ZalraRiaApp.brandsMap to the value stored under "brands[]".
        if (arg0 == 1 && result == 1) {

            if (intent.getExtras().containsKey("string")) {
                tv_car_item.setText(intent.getExtras().getString("string"));
            }
            if (intent.getExtras().containsKey("car")) {
                String[] tmp_arr = intent.getExtras().getStringArray("car");
                ArrayList<String> arr = new ArrayList<String>();
                for (String aTmp_arr : tmp_arr) {
                    arr.add(ZalraRiaApp.brandsMap.get(aTmp_arr));
                }
                String[] filter_param_car = new String[arr.size()];
                filter_params.put("brands[]", arr.toArray(filter_param_car));
            }

        }

        if (arg0 == 2 && result == 2) {

            if (intent.getExtras().containsKey("category")) {
                String[] category = intent.getExtras().getStringArray("category");
                // The names are joined with ", ", so {"A","B","C"} becomes "A, B, C". The array
                // must hold at least one name, because category[0] is read first.
                String item = category[0];
                int i;
                for (i = 1; i < category.length; i++) {
                    item = item + ", " + category[i];
                }
                tv_category_item.setText(item);

                // The ids come from ZalraRiaApp.checked_categories in order, each looked up in
                // categoriesMap. The array is sized by the number of returned names.
                String[] ids_category = new String[category.length];
                for (i = 0; i < ZalraRiaApp.checked_categories.size(); i++) {
                    ids_category[i] = String.valueOf(ZalraRiaApp.categoriesMap.get(ZalraRiaApp.checked_categories.get(i)).getId());
                }
                filter_params.put("categories[]", ids_category);


            } else {
                // Without a "category" extra, the label returns to 'all' and the category filter
                // is dropped from filter_params.
                tv_category_item.setText(getString(R.string.filter_category_all));
                filter_params.remove("categories[]");
            }

        }

        super.onActivityResult(arg0, result, intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getSupportMenuInflater().inflate(R.menu.general_menu, menu);
        // Company users do not get the button that opens a new general thread.
        if (ZalraRiaApp.isCompany) {
            menu.findItem(R.id.btn_general).setVisible(false);
        }
        // The lists refresh every time the options menu is created.
        refreshList();
        return true;
    }

    PullToRefreshAttacher getPullToRefreshAttacher() {
        return this.mPullToRefreshAttacher;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Home toggles the sliding menu and closes the filter popup.
                toggle();
                popup.dismiss();
                break;

            case R.id.btn_general:

                Intent intentGeneral = new Intent(activity,
                        NewThreadActivity.class);
                intentGeneral.putExtra("type", "newgeneral");
                // Goes through the overridden startActivity, so NewThreadActivity, opened with
                // type "newgeneral", slides in from the right.
                startActivity(intentGeneral);
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Stores the label texts, spinner position and seek bar progress so that getFilterInstance can
     * restore the widgets.
     */
    private void saveFilterInstance() {
        FILTER_HASH_MAP.put("brands", tv_car_item.getText());
        FILTER_HASH_MAP.put("actual", sp_actual.getSelectedItemPosition());
        FILTER_HASH_MAP.put("far_string", tv_far.getText());
        FILTER_HASH_MAP.put("far_progress", sb_far.getProgress());
        FILTER_HASH_MAP.put("category", tv_category_item.getText());
    }

    /**
     * Expects saveFilterInstance to have run first, because the Integer values under "actual" and
     * "far_progress" are unboxed here.
     */
    private void getFilterInstance() {
        tv_car_item.setText(String.valueOf(FILTER_HASH_MAP.get("brands")));
        sp_actual.setSelection((Integer) FILTER_HASH_MAP.get("actual"));
        tv_far.setText(String.valueOf(FILTER_HASH_MAP.get("far_string")));
        sb_far.setProgress((Integer) FILTER_HASH_MAP.get("far_progress"));
        tv_category_item.setText(String.valueOf(FILTER_HASH_MAP.get("category")));
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open popup. Otherwise the activity finishes and System.exit(0) ends
        // the whole process.
        if (popup.isShowing()) {
            popup.dismiss();
        } else {
            super.onBackPressed();
            System.exit(0);
        }
    }
}
