/*
 * Shows two favorites lists as pages of a ViewPager with a tab strip, sharing one
 * PullToRefreshAttacher. onCreate reads act, id and photo from the intent extras and stores id in
 * a static field that the page fragments copy when they are created. It then attaches the pager
 * adapter and selects the page given by act. The attacher is handed to the visible page whenever a
 * page is selected and again in onCreateOptionsMenu, which also asks every fragment to refresh.
 * The static fields are overwritten by each new instance.
 */
package com.stfalcon.zalraria;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.zalraria.R;
import com.stfalcon.zalraria.adapters.ProfileFavoritesTitleAdapter;
import com.stfalcon.zalraria.views.ListFragment;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarsherlock.PullToRefreshAttacher;

public class ProfileFavoritesActivity extends SherlockFragmentActivity {

    /**
     * Static and overwritten by each onCreate, so it holds the id from the most recently created
     * instance.
     */
    public static int id = 0;
    private static String photo;
    private PullToRefreshAttacher mPullToRefreshAttacher;
    ViewPager mViewPager;
    public static MenuItem menuItem;
    public static MenuItem btn_refresh;
    private PagerTabStrip pagerTitleStrip;
    public static boolean refresh = false;
    private int act;
    /**
     * Set to the most recently created instance in onCreate.
     */
    public static Activity activity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        activity = this;
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        ActionBar bar = getSupportActionBar();
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setHomeButtonEnabled(true);
        bar.setTitle(R.string.tv_profile_favorites);

        // The attacher is built with the app's own pull-to-refresh header layout.
        uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher.Options ptrOptions = new uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher.Options();
        ptrOptions.headerLayout = R.layout.pull_to_refresh_header;
        mPullToRefreshAttacher = new PullToRefreshAttacher(this, ptrOptions);

        mViewPager = (ViewPager) findViewById(R.id.pager);

        pagerTitleStrip = (PagerTabStrip) findViewById(R.id.pager_title_strip);
        pagerTitleStrip.setTabIndicatorColorResource(R.color.tab_indicator);
        // Bottom padding of 8 dp, converted to pixels by ZalraRiaApp.pxFromDp.
        int x = ZalraRiaApp.pxFromDp(8.0F, this);
        pagerTitleStrip.setPadding(0, 0, 0, x);

        // getExtras() must be non-null here; a missing key leaves act and id at 0 and photo at
        // null.
        act = getIntent().getExtras().getInt("act");
        id = getIntent().getExtras().getInt("id");
        photo = getIntent().getExtras().getString("photo");
        // Made after id is read: its fragments copy id when they are created.
        ProfileFavoritesTitleAdapter titleAdapter = new ProfileFavoritesTitleAdapter(getSupportFragmentManager());

        mViewPager.setAdapter(titleAdapter);
        // act selects the starting page: 0 is the first page and 1 the second.
        mViewPager.setCurrentItem(act);
        // Both pages do the same thing: move pull-to-refresh to the page just selected, found by
        // the tag the pager adapter gives each page. Failures are only logged.
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {

                switch (position) {
                    case 0:
                        try {
                            ((ListFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position)).setRefreshAttacher(getPullToRefreshAttacher());

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case 1:
                        try {
                            ((ListFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position)).setRefreshAttacher(getPullToRefreshAttacher());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;

                }

            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
             }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

        });

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getSupportMenuInflater().inflate(R.menu.profile_listsos_actionbar, menu);

        btn_refresh = menu.findItem(R.id.btn_refresh);
        // Every fragment the manager holds is cast to ListFragment and asked to refresh with the
        // shared attacher.
        for (Fragment fr : getSupportFragmentManager().getFragments()) {
            ((ListFragment) fr).refreshList(getPullToRefreshAttacher());
        }

        // The visible page is found by its "android:switcher:<pager id>:<position>" tag and given
        // the attacher.
        if (mViewPager.getCurrentItem() == 0) {
            ((ListFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0")).setRefreshAttacher(getPullToRefreshAttacher());
        } else {
            ((ListFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":1")).setRefreshAttacher(getPullToRefreshAttacher());
        }

        // act is reselected after the menu is built, so the starting page chosen in onCreate is
        // applied again.
        mViewPager.setCurrentItem(act);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                retval = super.onOptionsItemSelected(item);
                break;
        }

        return retval;
    }

    /**
     * Used by the page-change listener and the menu setup so that every page shares one attacher.
     */
    PullToRefreshAttacher getPullToRefreshAttacher() {
        return mPullToRefreshAttacher;
    }


    @Override
    public void onBackPressed() {

        super.onBackPressed();

        // Leaving uses the same fade animation as entering.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }


}
