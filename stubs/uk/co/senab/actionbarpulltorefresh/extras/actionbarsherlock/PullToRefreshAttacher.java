/*
 * Just forwards to the library attacher's constructor.
 */
package uk.co.senab.actionbarpulltorefresh.extras.actionbarsherlock;

import android.app.Activity;

/**
 * Stand-in for ActionBar-PullToRefresh's ActionBarSherlock extra: the library attacher, made
 * public for an ActionBarSherlock activity (the header is laid over the top of its window).
 */
public class PullToRefreshAttacher extends uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher {

    public PullToRefreshAttacher(Activity activity, Options options) {
        super(activity, options);
    }
}
