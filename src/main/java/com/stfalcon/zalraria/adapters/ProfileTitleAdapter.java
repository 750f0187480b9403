/*
 * Supplies a two-page profile pager: a thread fragment and a comment fragment, both created once
 * in the constructor and returned by index. Each page's title comes from string resources through
 * the application-wide context.
 */
package com.stfalcon.zalraria.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.zalraria.R;
import com.stfalcon.zalraria.ZalraRiaApp;
import com.stfalcon.zalraria.ProfileCommentFragment;
import com.stfalcon.zalraria.ProfileThreadFragment;

public class ProfileTitleAdapter extends FragmentPagerAdapter {

    /**
     * Has two fixed slots, so getCount always reports 2 and only positions 0 and 1 are valid for
     * getItem.
     */
    private final Fragment[] frags = new Fragment[2];

    public ProfileTitleAdapter(FragmentManager fm) {
        super(fm);
        frags[0] = new ProfileThreadFragment();
        frags[1] = new ProfileCommentFragment();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Stays null for any position other than 0 or 1, so such a page gets no title.
        String title = null;
        switch (position) {
            case 0:
                title = ZalraRiaApp.context.getResources().getString(R.string.profile_list_sos);
                break;
            case 1:
                title = ZalraRiaApp.context.getResources().getString(R.string.profile_list_comments);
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
