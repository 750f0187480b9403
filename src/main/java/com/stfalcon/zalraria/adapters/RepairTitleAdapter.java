/*
 * Builds a pager of one or two repair-list fragments, with the count passed to the constructor.
 * Each page is titled from string resources through the application-wide context.
 */
package com.stfalcon.zalraria.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.zalraria.R;
import com.stfalcon.zalraria.AllRepairFragment;
import com.stfalcon.zalraria.ZalraRiaApp;
import com.stfalcon.zalraria.MyRepairFragment;

public class RepairTitleAdapter extends FragmentPagerAdapter {

   /**
    * Its length is the count given to the constructor, and getCount reports that length.
    */
   private final Fragment[] frags;
    public RepairTitleAdapter(FragmentManager fm , int frags_count) {
        super(fm);
        frags = new Fragment[frags_count];
        // A count of exactly 2 puts the all-list in slot 0 and the personal list in slot 1. Any
        // other count fills only slot 0 with the all-list, and any further slots stay null.
        if (frags_count == 2) {
            frags[0] = new AllRepairFragment();
            frags[1] = new MyRepairFragment();
        } else frags[0] = new AllRepairFragment();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        String title;
        switch (position) {
            case 0:
                title = ZalraRiaApp.context.getResources().getString(R.string.title_allsos);
                break;
            case 1:
                title = ZalraRiaApp.context.getResources().getString(R.string.title_mysos);
                break;
            // Any position beyond 1 falls back to the all-list title instead of returning null.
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
        return frags.length;
    }
}
