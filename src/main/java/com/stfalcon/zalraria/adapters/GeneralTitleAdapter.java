/*
 * Pager adapter for the general screen's tabs. It holds one or two fragments created in the
 * constructor, and getItem returns those same instances each time.
 */
package com.stfalcon.zalraria.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.zalraria.R;
import com.stfalcon.zalraria.AllGeneralFragment;
import com.stfalcon.zalraria.ZalraRiaApp;
import com.stfalcon.zalraria.MyGeneralFragment;

public class GeneralTitleAdapter extends FragmentPagerAdapter {

    private final Fragment[] frags;

    public GeneralTitleAdapter(FragmentManager fm, int frags_count) {
        super(fm);
        frags = new Fragment[frags_count];
        // A count of 2 fills both slots. Otherwise only slot 0 gets a fragment; for example, a
        // count of 1 yields just the all tab, and a count of 0 throws at the frags[0] assignment.
        if (frags_count == 2) {
            frags[0] = new AllGeneralFragment();
            frags[1] = new MyGeneralFragment();
        } else {
            frags[0] = new AllGeneralFragment();
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        String title;
        // Titles are read from the app-wide context: position 1 gets the my title and every other
        // position gets the all title.
        switch (position) {
            case 0:
                title = ZalraRiaApp.context.getResources().getString(R.string.title_allsos);
                break;
            case 1:
                title = ZalraRiaApp.context.getResources().getString(R.string.title_mysos);
                break;
            default:
                title = ZalraRiaApp.context.getResources().getString(R.string.title_allsos);
                break;
        }
        return title;
    }

    @Override
    public Fragment getItem(int position) {
        return frags[position];
    }

    @Override
    public int getCount() {
        // The page count is the array length, which equals the count given to the constructor.
        return frags.length;
    }
}
