/*
 * Hosts a ViewPager of profile message lists built by ProfileTitleAdapter, with one
 * PullToRefreshAttacher shared by every page. onCreate reads the act, id and photo extras from the
 * launching intent. It stores id in a static field, which ProfileThreadFragment reads each time it
 * requests data. When the page changes, and when the menu is created, the attacher is handed to
 * the fragment on screen. onCreateOptionsMenu also refreshes every fragment and then jumps to the
 * page given by act, so it depends on onCreate having set up the pager and on the fragments
 * already being added.
 */
package com.stfalcon.zalraria;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.zalraria.R;
import com.stfalcon.zalraria.adapters.ProfileTitleAdapter;
import com.stfalcon.zalraria.views.ListFragment;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarsherlock.PullToRefreshAttacher;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher.Options;

public class ProfileListMessageActivity extends SherlockFragmentActivity {

    private static final String LOG_TAG = "zalraria_profile_list_msg_activity";
    /**
     * These statics are shared by every instance, so the activity opened most recently overwrites
     * them.
     */
    public static boolean refresh;
    public static int id = 0;
    public static Activity activity;
    public static MenuItem menuItem;
    public static MenuItem btn_refresh;
    private static String photo;
    
    ViewPager mViewPager;
    private PullToRefreshAttacher mPullToRefreshAttacher;
    private int act;
    private PagerTabStrip pagerTitleStrip;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);

        // This must be set before setPagerStripFont runs below, because that method loads the font
        // through this static field.
        activity = ProfileListMessageActivity.this;
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        
        final ActionBar bar = getSupportActionBar();
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setHomeButtonEnabled(true);
        bar.setTitle(R.string.profile);
        
        Options ptrOptions = new Options();
        ptrOptions.headerLayout = R.layout.pull_to_refresh_header;
        mPullToRefreshAttacher = new PullToRefreshAttacher(this, ptrOptions);

        mViewPager = (ViewPager) findViewById(R.id.pager);
        pagerTitleStrip = (PagerTabStrip) findViewById(R.id.pager_title_strip);
        pagerTitleStrip.setTabIndicatorColorResource(R.color.tab_indicator);
        // Converts 8 dp to pixels for the tab strip's bottom padding.
        int x = ZalraRiaApp.pxFromDp(8, this);
        pagerTitleStrip.setPadding(0, 0, 0, x);
        setPagerStripFont(pagerTitleStrip);

        ProfileTitleAdapter titleAdapter = new ProfileTitleAdapter(getSupportFragmentManager());
        
        // The launching intent must carry extras. getExtras() returns null without them, while a
        // missing key gives 0 for the ints and null for photo.
        act = getIntent().getExtras().getInt("act");
        id = getIntent().getExtras().getInt("id");
        photo = getIntent().getExtras().getString("photo");

        mViewPager.setAdapter(titleAdapter);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

        	@Override
        	public void onPageScrollStateChanged(int arg0) {}
        	@Override
        	public void onPageScrolled(int arg0, float arg1, int arg2) {}

        	@Override
        	public void onPageSelected(int position) {
        	    Log.v(LOG_TAG, "SELECT page");
        		// Pages 0 and 1 are handled the same way. Each relies on the fragment manager's
        		// list having the same order as the pager positions. If that lookup fails, for
        		// example because the fragment is not added yet, the error is only printed.
        		switch (position) {
	        		case 0:
	        			try {
	        	            ListFragment fragment = (ListFragment) getSupportFragmentManager().getFragments().get(position);
	        	            fragment.setRefreshAttacher(getPullToRefreshAttacher());
	        			} catch (Exception e) {
	        				e.printStackTrace();
	        			}
    		            break;
	        		case 1:
	        			try {
        					ListFragment fragment = (ListFragment) getSupportFragmentManager().getFragments().get(position);
	        	            fragment.setRefreshAttacher(getPullToRefreshAttacher());
	        			} catch (Exception e) {
	        				e.printStackTrace();
	        			}
    		            break;
	        		default:
        		}
        	}
        });
    }

    private void setPagerStripFont(PagerTabStrip pagerTitleStrip) {
        // Only TextView children are changed. Each one gets Roboto-Bold from assets, loaded again
        // for every child, and a text size of 14 sp.
        for (int i = 0; i < pagerTitleStrip.getChildCount(); ++i) {
            View nextChild = pagerTitleStrip.getChildAt(i);
            if (nextChild instanceof TextView) {
                TextView textViewToConvert = (TextView) nextChild;
                textViewToConvert.setTypeface(Typeface.createFromAsset(activity.getAssets(), "Roboto-Bold.ttf"));
                textViewToConvert.setTextSize(14);
            }
        }
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
	    inflater.inflate(R.menu.profile_listsos_actionbar, menu);
	    
	    // Kept in a static field so it can be reached without this instance.
	    btn_refresh = menu.findItem(R.id.btn_refresh);
	    
	    // Every added fragment must be a ListFragment. Each one is given the shared attacher
	    // through refreshList.
	    for (Fragment fragment : getSupportFragmentManager().getFragments()) {
    		((ListFragment) fragment).refreshList(getPullToRefreshAttacher());
	    }
	    
	    // Any page other than the first gets the fragment at index 1, so this assumes exactly two
	    // pages.
	    if (mViewPager.getCurrentItem() == 0) {
            ListFragment fragment = (ListFragment) getSupportFragmentManager().getFragments().get(0);
            fragment.setRefreshAttacher(getPullToRefreshAttacher());
	    } else {
        	ListFragment fragment = (ListFragment) getSupportFragmentManager().getFragments().get(1);
            fragment.setRefreshAttacher(getPullToRefreshAttacher());
	    }
        // If act differs from the current page, the change listener above hands the attacher to
        // that page's fragment. Otherwise the call above has already done so.
        mViewPager.setCurrentItem(act);
	    
	    return true;
	}
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean result;
        switch (item.getItemId()) {
        	// The action bar's home button closes the activity instead of navigating up.
        	case android.R.id.home:
        		finish();
        		result = true;
        		break;
        	default:
        		result = super.onOptionsItemSelected(item);
        }
        return result;
    }
    
    PullToRefreshAttacher getPullToRefreshAttacher() {
        return mPullToRefreshAttacher;
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Plays the same fade animation on the way out as on entry.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
}
