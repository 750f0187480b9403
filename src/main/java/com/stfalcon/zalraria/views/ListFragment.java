/*
 * Declares what a list screen offers: reloading its list, and accepting a pull-to-refresh
 * attacher.
 */
package com.stfalcon.zalraria.views;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarsherlock.PullToRefreshAttacher;

/**
 * refreshList receives the attacher directly, apart from the one given to setRefreshAttacher.
 */
public interface ListFragment {

    //обновление  списка
    void refreshList(PullToRefreshAttacher mPullToRefreshAttacher);

    //установка PullToRefreshAttacher
    void setRefreshAttacher(PullToRefreshAttacher attacher);

}
