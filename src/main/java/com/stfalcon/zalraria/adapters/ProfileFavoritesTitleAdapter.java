/*
 * Supplies a two-page pager of profile favourites, threads first and companies second. Page titles
 * are read from string resources through the application-wide ZalraRiaApp.context.
 */
package com.stfalcon.zalraria.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.zalraria.R;
import com.stfalcon.zalraria.ZalraRiaApp;
import com.stfalcon.zalraria.ProfileFavoritesCompaniesFragment;
import com.stfalcon.zalraria.ProfileFavoritesThreadsFragment;

public class ProfileFavoritesTitleAdapter extends FragmentPagerAdapter {
    /**
     * Both fragments are created once in the constructor, so getItem returns the same instances
     * for the adapter's lifetime, and getCount follows the array length of 2.
     */
    private final Fragment frags[] = new Fragment[2];

    public ProfileFavoritesTitleAdapter(FragmentManager fm) {
        super(fm);
        frags[0] = new ProfileFavoritesThreadsFragment();
        frags[1] = new ProfileFavoritesCompaniesFragment();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Positions other than 0 and 1 leave the title null.
        String title = null;
        switch (position) {
            case 0:
                title = ZalraRiaApp.context.getResources().getString(R.string.profile_list_sos);
                break;
            case 1:
                title = ZalraRiaApp.context.getResources().getString(R.string.profile_list_companies);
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
