/*
 * Supplies a three-page pager of search results: message threads, comments and users. Each page is
 * a fragment created once in the constructor and returned by position. A page title joins a
 * localized label with a count read from three static counters. All instances share those
 * counters, so a title shows whatever value they hold when it is requested.
 */
package com.stfalcon.zalraria.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.zalraria.R;
import com.stfalcon.zalraria.ZalraRiaApp;
import com.stfalcon.zalraria.SearchCommentFragment;
import com.stfalcon.zalraria.SearchThreadFragment;
import com.stfalcon.zalraria.SearchUsersFragment;

/*
* Класс SearchTitleAdapter - адаптер для списка с секциями
* */
public class SearchTitleAdapter extends FragmentPagerAdapter {

    /**
     * Static, so it is shared by every instance; it is shown in the first page title.
     */
    public static int thread_count = 0;
    public static int comment_count = 0;
    public static int user_count  = 0;

    private final Fragment[] frags;

    // Конструктор, создающий три секции поиска
    public SearchTitleAdapter(FragmentManager fm) {
        super(fm);
        frags = new Fragment[3]; // задаем количество секций
        frags[0] = new SearchThreadFragment();    // первая секция
        frags[1] = new SearchCommentFragment();     // вторая
        frags[2] = new SearchUsersFragment();    // третья
    }

    // Возвращает заголовок
    @Override
    public CharSequence getPageTitle(int position) {
        String title = null;
        switch (position){
            // For thread_count = 5 the title is the messages label, a line break, then "(5)". A
            // position outside 0 to 2 matches no case, so null is returned.
            case 0 : title = ZalraRiaApp.context.getString(R.string.search_title_messages) + "\n(" + thread_count + ")"; break;
            case 1 : title = ZalraRiaApp.context.getString(R.string.search_title_comments) + "\n(" + comment_count + ")"; break;
            case 2 : title = ZalraRiaApp.context.getString(R.string.search_title_users) + "\n(" + user_count + ")"; break;
        }
        return title;
    }

    // Возвращает фрагмент, соответствующий секции
    @Override
    public Fragment getItem(int position) {
        // Returns the instance built in the constructor, so position must be 0 to 2.
        return frags[position];
    }

    @Override
    public int getCount() {
        return frags.length;
    }
}
