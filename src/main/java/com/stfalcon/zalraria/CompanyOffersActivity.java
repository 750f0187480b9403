package com.stfalcon.zalraria;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.zalraria.R;
import com.stfalcon.zalraria.adapters.TitleAdapterCompanyOffersAndFaveThreads;
import com.stfalcon.zalraria.views.ListFragment;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarsherlock.PullToRefreshAttacher;

/**
 * Pager of a company's offers, started from ProfileCompanyActivity with "slug" and "act".
 * slug and id are kept in static fields for the fragments, and each launch overwrites them.
 */
public class CompanyOffersActivity extends SherlockFragmentActivity {

    public static String slug;
    /**
     * The company's user id, whose favourite threads CompanyFavoriteThreadsFragment shows.
     */
    public static int id = 0;
    private PullToRefreshAttacher mPullToRefreshAttacher;
    ViewPager mViewPager;
    private int act;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        ActionBar bar = getSupportActionBar();
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setHomeButtonEnabled(true);
        bar.setTitle(getTitleRes());

        uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher.Options ptrOptions = new uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher.Options();
        ptrOptions.headerLayout = R.layout.pull_to_refresh_header;
        mPullToRefreshAttacher = new PullToRefreshAttacher(this, ptrOptions);

        mViewPager = (ViewPager) findViewById(R.id.pager);

        PagerTabStrip pagerTitleStrip = (PagerTabStrip) findViewById(R.id.pager_title_strip);
        pagerTitleStrip.setTabIndicatorColorResource(R.color.tab_indicator);
        int x = ZalraRiaApp.pxFromDp(8.0F, this);
        pagerTitleStrip.setPadding(0, 0, 0, x);

        // The statics are set before the fragments exist, so their first request already sees them.
        act = getIntent().getExtras().getInt("act");
        slug = getIntent().getExtras().getString("slug");
        id = getIntent().getExtras().getInt("id");

        mViewPager.setAdapter(new TitleAdapterCompanyOffersAndFaveThreads(getSupportFragmentManager(), getFragsCount()));
        mViewPager.setCurrentItem(act);
        // Moves pull-to-refresh to the page just selected; relies on getFragments() keeping the
        // pager order.
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                try {
                    ((ListFragment) getSupportFragmentManager().getFragments().get(position)).setRefreshAttacher(mPullToRefreshAttacher);
                } catch (Exception e) {
                    e.printStackTrace();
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

    /**
     * Only the offers: this screen gets no "id", so it has no favourite threads to show.
     */
    protected int getFragsCount() {
        return 1;
    }

    protected int getTitleRes() {
        return R.string.company_offers_activity_title;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.profile_listsos_actionbar, menu);

        // Every fragment reloads once when the menu is built.
        for (Fragment fr : getSupportFragmentManager().getFragments()) {
            ((ListFragment) fr).refreshList(mPullToRefreshAttacher);
        }
        ((ListFragment) getSupportFragmentManager().getFragments().get(mViewPager.getCurrentItem())).setRefreshAttacher(mPullToRefreshAttacher);

        mViewPager.setCurrentItem(act);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
}
