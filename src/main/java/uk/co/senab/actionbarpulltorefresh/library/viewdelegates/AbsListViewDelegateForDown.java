/*
 * Reports an AbsListView as ready to pull when it rests at its bottom edge instead of its top, by
 * answering the attacher's top check with a bottom check.
 */
package uk.co.senab.actionbarpulltorefresh.library.viewdelegates;

import android.view.View;
import android.widget.AbsListView;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

public class AbsListViewDelegateForDown extends PullToRefreshAttacher.ViewDelegate {

    /**
     * The class of view this delegate accepts.
     */
    public static final Class SUPPORTED_VIEW_CLASS = AbsListView.class;

    @Override
    public boolean isScrolledToTop(View view) {
        AbsListView absListView = (AbsListView) view;

        // Reports true when the list is empty or its last item is fully visible at the bottom
        int firstVisibleItem = absListView.getFirstVisiblePosition();
        int totalItemCount = absListView.getCount();
        int visibleItemCount = absListView.getChildCount();
        // The zero count check runs first, so an empty list never reaches getChildAt. With 20
        // items, first visible 15 and 5 children, 15 + 5 equals 20, so the result rests on child
        // 4's bottom equalling the list height.
        return absListView.getCount() == 0
                || (firstVisibleItem + visibleItemCount == totalItemCount && absListView.getChildAt(
                        visibleItemCount - 1).getBottom() == absListView
                        .getHeight());
    }
}
