/*
 * Shows repair requests in a view pager with one or two tabs, plus a filter popup placed over the
 * pages. onCreate sizes the pager through userIsAuth and wires the popup controls, which fill the
 * static filter_params map. The submit and cancel handlers rebuild the pager, switch the filter
 * icon, snapshot the popup state into FILTER_HASH_MAP and make every ListFragment reload. Car and
 * category choices come back from FilterCarActivity through onActivityResult under request codes 1
 * and 2. btn_filter exists only after onCreateOptionsMenu has run, so filterOn and the cancel
 * handler rely on the menu having been built.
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
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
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
import com.stfalcon.zalraria.adapters.RepairTitleAdapter;
import com.stfalcon.zalraria.adapters.SpinnerFilterAdapter;
import com.stfalcon.zalraria.services.HttpService;
import com.stfalcon.zalraria.utils.MyLocationListener;
import com.stfalcon.zalraria.utils.NavigationUtils;
import com.stfalcon.zalraria.views.ListFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarsherlock.PullToRefreshAttacher;

public class ListRepairActivity extends SlidingFragmentActivity {

    /**
     * Set in onCreate and returned by getSelf; being static, it refers to the most recently
     * created instance.
     */
    private static ListRepairActivity self;

    public static ListRepairActivity getSelf() {
        return self;
    }

    /**
     * Also set in onCreate; setPagerStripFont reads the font asset through this field rather than
     * through this.
     */
    public static Activity activity;
    /**
     * Filter values keyed "time", "latitude", "longitude", "distance", "brands[]" and
     * "categories[]". They are filled by the submit handler and onActivityResult. Being static,
     * they survive a recreated activity until cancel replaces the map.
     */
    public static HashMap<String, Object> filter_params = new HashMap<String, Object>();
    /**
     * True after a submit and false after a cancel; it picks the filter icon and decides whether
     * onCreateOptionsMenu restores the popup texts.
     */
    public static Boolean IS_FILTER_ON = false;
    /**
     * When true, the next onResume rebuilds the pager and clears the flag. It is public and
     * nothing in this class sets it to true.
     */
    public boolean newRepair;

    /**
     * Static, so the link status check in onCreate runs only for the first instance created in the
     * process.
     */
    private static boolean toastOffline = true;
    /**
     * Display state of the popup (label texts, spinner position, seek bar progress), written by
     * saveFilterInstance and read back by getFilterInstance.
     */
    private static HashMap<String, Object> FILTER_HASH_MAP = new HashMap<String, Object>();
    private ViewPager mViewPager;

    private PullToRefreshAttacher mPullToRefreshAttacher;

    private View popupLayout;
    private PagerTabStrip pagerTitleStrip;
    /**
     * Created in onCreate and used by the page listener, onOptionsItemSelected and onBackPressed,
     * so those paths need onCreate to have finished.
     */
    public static PopupWindow popup;
    private Spinner sp_actual;
    private SeekBar sb_far;
    private TextView tv_far;
    private TextView tv_category_item;
    /**
     * Assigned only in onCreateOptionsMenu.
     */
    private MenuItem btn_filter;
    private TextView tv_car_item;
    private Context context;
    /**
     * Tab count, either 2 or 1; userIsAuth overwrites it before each adapter built in onCreate and
     * onResume.
     */
    private int frags_count = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.repair);
        self = this;
        activity = ListRepairActivity.this;
        // The flag is cleared right after the check, so later instances skip it.
        if (ListRepairActivity.toastOffline) {
            ZalraRiaApp.CheckLinkStatus(this,1);
            toastOffline = false;
        }

        NavigationUtils.setNavigationSettings(true, this);
        createMenu();

        ActionBar bar = getSupportActionBar();
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setHomeButtonEnabled(true);

        bar.setTitle(R.string.title_activity_repair);

        uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher.Options ptrOptions =
                new uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher.Options();
        ptrOptions.headerLayout = R.layout.pull_to_refresh_header;
        mPullToRefreshAttacher = new PullToRefreshAttacher(this, ptrOptions);

        context = this;

        mViewPager = (ViewPager) findViewById(R.id.pager_repair);
        pagerTitleStrip = (PagerTabStrip) findViewById(R.id.pager_title_strip_repair);

        pagerTitleStrip.setTabIndicatorColorResource(R.color.tab_indicator);
        // setPadding takes pixels, so the 8dp bottom padding is converted for the screen density
        // first.
        final int x = ZalraRiaApp.pxFromDp(8f, this);
        pagerTitleStrip.setPadding(0, 0, 0, x);

        // Must run before the adapter below is created, so that frags_count and the strip
        // visibility match the login state.
        userIsAuth();

        RepairTitleAdapter titleAdapter = new RepairTitleAdapter(getSupportFragmentManager(), frags_count);
        mViewPager.setAdapter(
                titleAdapter
        );
        mViewPager.setCurrentItem(0);
        setPagerStripFont(pagerTitleStrip);

        getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);


        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            public void onPageScrollStateChanged(int state) {
            }

            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            // Closes the popup while the sliding menu is shown. It then hands the shared
            // pull-to-refresh attacher to the fragment at the selected index. Both cases do the
            // same thing, and they rely on the fragment manager listing fragments in page order.
            public void onPageSelected(int position) {
                if(getSlidingMenu().isShown()){
                    popup.dismiss();
                }
                switch (position){
                   case 0:
                       ((ListFragment) getSupportFragmentManager().getFragments().get(position)).setRefreshAttacher(getPullToRefreshAttacher());
                       break;
                   case 1:
                       ((ListFragment) getSupportFragmentManager().getFragments().get(position)).setRefreshAttacher(getPullToRefreshAttacher());
                       break;
               }

            }
        });

        //Filter popup
        popupLayout = getLayoutInflater().inflate(R.layout.popup_filter, null);
        // The last argument makes the popup non-focusable.
        popup = new PopupWindow(popupLayout, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, false);
        // The distance row is hidden, yet sb_far is still read on submit and reset to 1001 on
        // cancel.
        popupLayout.findViewById(R.id.ll_filter_far).setVisibility(View.GONE);
        //Actual spinner
        List<String> list_filter_actual = Arrays.asList(getResources().getStringArray(R.array.filter_actual));
        SpinnerFilterAdapter actualAdapter = new SpinnerFilterAdapter(popupLayout.getContext(),
                list_filter_actual, getString(R.string.filter_actual));
        actualAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        sp_actual = (Spinner) popupLayout.findViewById(R.id.sp_filter_actual);
        sp_actual.setAdapter(actualAdapter);
        //end Actual spinner
        tv_category_item = (TextView) popupLayout.findViewById(R.id.tv_category_item);
        final View divider = popupLayout.findViewById(R.id.divider_categories);
        final View view_category = popupLayout.findViewById(R.id.ll_filter_categories);
        view_category.setVisibility(View.VISIBLE);
        divider.setVisibility(View.VISIBLE);


        tv_category_item.setText(getResources().getString(R.string.filter_category_all));
        // Request code 2 and type "category" are what onActivityResult matches for the category
        // result.
        view_category.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent intent = new Intent(popupLayout.getContext(), FilterCarActivity.class).putExtra("type", "category");
                        startActivityForResult(intent, 2);
                    }
                }
        );


        //Car
        tv_car_item = (TextView) popupLayout.findViewById(R.id.tv_car_item);
        tv_car_item.setText(getResources().getString(R.string.filter_car_all));
        View view_car = popupLayout.findViewById(R.id.ll_filter_car);
        // Request code 1 and type "car" are what onActivityResult matches for the brand result.
        view_car.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent intent = new Intent(popupLayout.getContext(), FilterCarActivity.class).putExtra("type", "car");
                        startActivityForResult(intent, 1);
                    }
                }
        );
        //End Car
        //SeekBar
        sb_far = (SeekBar) popupLayout.findViewById(R.id.seekBar_far);
        tv_far = (TextView) popupLayout.findViewById(R.id.filter_far);
        tv_far.setText(sb_far.getProgress() + getString(R.string.distance));
        // Progress 1001 is the "no limit" value and is shown as "1000+" plus the unit. Any other
        // value is shown as is, for example 250 followed by the unit.
        if(sb_far.getProgress() == 1001){
            tv_far.setText("1000+"+getString(R.string.distance));
        }
        sb_far.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                tv_far.setText(sb_far.getProgress() + getString(R.string.distance));
                if(sb_far.getProgress() == 1001){
                    tv_far.setText("1000+"+getString(R.string.distance));
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        //End SeekBar

        /**
         *Submit button
         */
        final Button btn_filter_submit = (Button) popupLayout.findViewById(R.id.btn_filter_submit);

        btn_filter_submit.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {

                        // Spinner positions 0 to 3 map to "all", "week", "days" and "day". Any
                        // other position leaves null, which is still stored under "time".
                        String actual = null;

                        switch (sp_actual.getSelectedItemPosition()){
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
                        }
                        filter_params.put("time", actual);

                        int distance = sb_far.getProgress();
                        // For example, progress 250 with a location available stores latitude,
                        // longitude and "250". If canGetLocation is false, any location keys from
                        // an earlier submit stay in place. 1001 removes all three.
                        if(distance < 1001){
                            MyLocationListener mGPS = MyLocationListener.getInstance();

                            // An exception while reading the location is printed, and the pager
                            // rebuild and refresh below still run.
                            try {

                                if (mGPS.canGetLocation) {
                                    filter_params.put("latitude", String.valueOf(mGPS.getLatitude()));
                                    filter_params.put("longitude", String.valueOf(mGPS.getLongitude()));
                                    filter_params.put("distance", String.valueOf(distance));
                                }

                            } catch (Exception e) {
                                e.printStackTrace();

                            }
                        }else{
                            filter_params.remove("latitude");
                            filter_params.remove("longitude");
                            filter_params.remove("distance");
                        }


                        // A fresh adapter and a jump to page 0 come before refreshList, which then
                        // reloads every fragment with the updated filter_params.
                        RepairTitleAdapter titleAdapter = new RepairTitleAdapter(getSupportFragmentManager(), frags_count);
                        mViewPager.setAdapter(
                                titleAdapter
                        );

                        mViewPager.setCurrentItem(0);

                        popup.dismiss();
                        // The flag, the icon and the saved popup state are updated together, so
                        // reopening the menu shows the same filter.
                        IS_FILTER_ON = true;
                        filterOn(IS_FILTER_ON);
                        saveFilterInstance();
                        refreshList();

                    }
                }
        );

        /**
         * Cancel button
         */
        Button btn_filter_cancel = (Button) popupLayout.findViewById(R.id.btn_filter_cancel);
        btn_filter_cancel.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        // A new empty map replaces the old one rather than clearing it, which
                        // drops every key at once.
                        filter_params = new HashMap<String, Object>();
                        tv_car_item.setText(getString(R.string.filter_car_all));
                        tv_category_item.setText(getString(R.string.filter_category_all));
                        sp_actual.setSelection(0);
                        // 1001 is the same "no limit" value the submit handler uses to remove the
                        // location keys.
                        sb_far.setProgress(1001);


                        // Drops the car and category selections held in ZalraRiaApp.
                        ZalraRiaApp.checked_car_map = null;
                        ZalraRiaApp.checked_categories_map = null;


                        RepairTitleAdapter titleAdapter = new RepairTitleAdapter(getSupportFragmentManager(), frags_count);
                        mViewPager.setAdapter(
                                titleAdapter
                        );
                        mViewPager.setCurrentItem(0);
                        popup.dismiss();
                        IS_FILTER_ON = false;
                        filterOn(IS_FILTER_ON);
                        saveFilterInstance();
                        btn_filter.setIcon(R.drawable.ic_menu_filter);

                        refreshList();
                    }
                }
        );

    }

    /**
     * Each TextView child present at call time gets Roboto-Bold from assets at 14sp. The typeface
     * is loaded again for every child.
     */
    private void setPagerStripFont(PagerTabStrip pagerTitleStrip) {
        for (int i = 0; i < pagerTitleStrip.getChildCount(); ++i) {
            View nextChild = pagerTitleStrip.getChildAt(i);
            if (nextChild instanceof TextView) {
                TextView textViewToConvert = (TextView) nextChild;
                textViewToConvert.setTypeface(Typeface.createFromAsset(activity.getAssets(), "Roboto-Bold.ttf"));
                textViewToConvert.setTextSize(14f);
            }
        }
    }

    /**
     * Two tabs appear only for an authorized user who is not a company; otherwise the strip is
     * hidden and a single tab is used.
     */
    private void userIsAuth() {
        //Check user is auth
        if (HttpService.isAuthorized() && !ZalraRiaApp.isCompany) {
            pagerTitleStrip.setVisibility(View.VISIBLE);
            frags_count = 2;
        } else {
            pagerTitleStrip.setVisibility(View.GONE);
            frags_count = 1;
        }
    }

    /**
     * Asks every fragment in the manager to reload with the shared attacher, then re-attaches it
     * to the fragment on the current page. Every fragment is cast to ListFragment. Any exception
     * stops the remaining steps and is only printed.
     */
    private void refreshList() {
        //list refresh

        try {
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                ((ListFragment) fragment).refreshList(getPullToRefreshAttacher());
            }
            ((ListFragment) getSupportFragmentManager().getFragments().get(mViewPager.getCurrentItem())).setRefreshAttacher(getPullToRefreshAttacher());
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Active icon when filtering is on, plain icon otherwise; btn_filter must already be assigned.
     */
    private void filterOn(Boolean isFilterOn) {
        if (isFilterOn) {
            btn_filter.setIcon(R.drawable.ic_menu_filter_active);
        } else {
            btn_filter.setIcon(R.drawable.ic_menu_filter);
        }
    }

    /**
     * Each call to startActivity through this activity gets the right-slide transition.
     */
    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
    }


    @Override
    protected void onResume() {
        super.onResume();
        userIsAuth();
        // Pages are rebuilt when newRepair was set from outside or the tab count rechecked on
        // every resume has changed.
        if(newRepair || mViewPager.getAdapter().getCount() != frags_count){
            newRepair = false;
            RepairTitleAdapter titleAdapter = new RepairTitleAdapter(getSupportFragmentManager(), frags_count);
            mViewPager.setAdapter(
                    titleAdapter
            );
            mViewPager.setCurrentItem(0);
            refreshList();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent i) {
        // Brand result: "string" is the label to show, and "car" holds the selected ids.
        if (requestCode == 1) { // brands
            if (resultCode == 1) {
                if (i.getExtras().containsKey("string")) {
                    tv_car_item.setText(i.getExtras().getString("string"));
                }

                if (i.getExtras().containsKey("car")) {

                    String[] tmp_arr = i.getExtras().getStringArray("car");
                    ArrayList<String> arr = new ArrayList<String>();

                    // Selected ids are mapped through ZalraRiaApp.brandsMap, and the mapped values
                    // are what is sent as "brands[]".
                    for (String carId : tmp_arr) {
                        arr.add(ZalraRiaApp.brandsMap.get(carId));
                    }

                    // toArray fills the correctly sized array, and that String[] is stored under
                    // "brands[]".
                    String[] filter_param_car = new String[arr.size()];
                    filter_params.put("brands[]", arr.toArray(filter_param_car));
                }
            }
        }

        if (requestCode == 2) { // categories
            if (resultCode == 2) {
                if (i.getExtras().containsKey("category")) {


                    String[] category = i.getExtras().getStringArray("category");
                    // Joins the names with ", ". For example, {"A","B","C"} gives "A, B, C" on the
                    // category label.
                    String item = category[0];
                    for (int j = 1; j < category.length; j++) {
                        item += ", " + category[j];
                    }
                    tv_category_item.setText(item);
                    String[] ids_category = new String[category.length];
                    // The ids array is sized by the returned category names but filled from
                    // ZalraRiaApp.checked_categories. That list must not be longer than the names
                    // array, or the write goes out of bounds.
                    for (int j = 0; j < ZalraRiaApp.checked_categories.size(); j++) {
                        ids_category[j] = String.valueOf(ZalraRiaApp.categoriesMap.get(ZalraRiaApp.checked_categories.get(j)).getId());
                    }
                    filter_params.put("categories[]", ids_category);
                } else {
                    // A result without "category" resets the label to the "all" text and removes
                    // the categories parameter.
                    tv_category_item.setText(getString(R.string.filter_category_all));
                    filter_params.remove("categories[]");
                }
            }
        }
        // Passed on to super only after both request codes have been handled here.
        super.onActivityResult(requestCode, resultCode, i);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.repair_menu, menu);

        // Company users get no new-repair item.
        if(ZalraRiaApp.isCompany){
            menu.findItem(R.id.btn_repair).setVisible(false);
        }

        btn_filter = menu.findItem(R.id.btn_filter);

        // Filtering stays disabled until ZalraRiaApp.BRANDS has been loaded.
        if (ZalraRiaApp.BRANDS == null) {
            btn_filter.setEnabled(false);
        }

        // Runs once the menu is built, which happens after onCreate has set up the pager, so the
        // fragments reload here too.
        refreshList();

        filterOn(IS_FILTER_ON);

        // If FILTER_HASH_MAP holds no saved state, unboxing the missing "actual" value throws. The
        // exception is swallowed, and the popup keeps its onCreate texts.
        if (IS_FILTER_ON) {
            try {
                getFilterInstance();
            } catch (Exception e) {
            }
        }
        return true;
    }

    PullToRefreshAttacher getPullToRefreshAttacher() {
        return mPullToRefreshAttacher;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Home toggles the sliding menu and closes the popup so it does not stay over the
            // menu.
            case android.R.id.home:
                toggle();
                popup.dismiss();
                return true;
            case R.id.btn_filter:
                if (!popup.isShowing()) {
                    // The popup's top edge is set to the strip's screen y. For example, a strip at
                    // y=150 puts the popup at 150, directly over the pages.
                    int[] loc = new int[2];
                    pagerTitleStrip.getLocationOnScreen(loc);

                    popup.showAtLocation(mViewPager, Gravity.TOP, 0, loc[1]);
                } else {
                    popup.dismiss();
                }
                return true;
            case R.id.btn_repair:
                // Opens NewThreadActivity with type "newrepair"; the overridden startActivity adds
                // the slide transition.
                Intent intentRepair = new Intent(ZalraRiaApp.context, NewThreadActivity.class);
                intentRepair.putExtra("type", "newrepair");
                startActivity(intentRepair);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Saves only what the popup displays; the request values stay in filter_params.
     */
    private void saveFilterInstance() {
        FILTER_HASH_MAP.put("brands", tv_car_item.getText());
        FILTER_HASH_MAP.put("actual", sp_actual.getSelectedItemPosition());
        FILTER_HASH_MAP.put("far_string", tv_far.getText());
        FILTER_HASH_MAP.put("far_progress", sb_far.getProgress());
        FILTER_HASH_MAP.put("category", tv_category_item.getText());
    }

    /**
     * The casts expect the types saveFilterInstance stored: Integer for "actual" and
     * "far_progress".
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
        // Back closes an open popup first, and leaves the activity only when no popup is showing.
        if (popup.isShowing()) {
            popup.dismiss();
        } else {
            super.onBackPressed();
        }
    }

}
