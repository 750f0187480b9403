/*
 * Sets up a pager with CompanyOffersFragment always at position 0. CompanyFavoriteThreadsFragment
 * is added at position 1 only when two pages are requested. Titles are localized strings looked up
 * by position, and getItem hands back the instances made in the constructor.
 */
package com.stfalcon.zalraria.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.zalraria.R;
import com.stfalcon.zalraria.CompanyFavoriteThreadsFragment;
import com.stfalcon.zalraria.CompanyOffersFragment;
import com.stfalcon.zalraria.ZalraRiaApp;

/*
* Класс TitleAdapterCompanyOffersAndFaveThreads - адаптер для списка с секциями
* */
public class TitleAdapterCompanyOffersAndFaveThreads extends FragmentPagerAdapter {

    private final Fragment[] frags;

    // Конструктор, принимающий количество секций
    public TitleAdapterCompanyOffersAndFaveThreads(FragmentManager fm, int frags_count) {
        super(fm);
        // The array length is what getCount reports. Any count other than 2 fills only slot 0, so
        // frags_count must be at least 1, and with 1 only the offers page exists.
        frags = new Fragment[frags_count]; // задаем количество секций
        if(frags_count == 2) {
            frags[0] = new CompanyOffersFragment(); // первая секция
            frags[1] = new CompanyFavoriteThreadsFragment();// вторая
        } else {
            frags[0] = new CompanyOffersFragment();// первая
        }
    }

    // Возвращает заголовок
    @Override
    public CharSequence getPageTitle(int position) {
        String title;
        switch (position){
            case 0 : title = ZalraRiaApp.context.getResources().getString(R.string.title_company_offers);break;
            case 1 : title = ZalraRiaApp.context.getResources().getString(R.string.title_company_fave_threads); break;
            // Positions past 1 reuse the offers title.
            default: title = ZalraRiaApp.context.getResources().getString(R.string.title_company_offers);break;
        }
        return title;
    }

    // Возвращает фрагмент, соответствующий секции
    @Override
    public Fragment getItem(int position) {
        // position must be below frags_count.
        return frags[position];
    }

    @Override
    public int getCount() {
        return frags.length;
    }
}
