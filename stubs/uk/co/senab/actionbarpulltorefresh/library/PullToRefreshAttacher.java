/*
 * Works as a small state machine in onTouch: a down at the top arms it, a move past the touch slop
 * shows the header, moving back to the start hides it and recounts, and reaching the threshold
 * sets refreshing until setRefreshComplete(). Unlike the library, which hands out attachers
 * through PullToRefreshAttacher.get(activity) and animates the header through a header
 * transformer, this stub has neither.
 */
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;

/**
 * Stand-in for ActionBar-PullToRefresh 0.x (uk.co.senab.actionbarpulltorefresh.library): watches
 * the touches of one refreshable view at a time. A pull down that starts while the view is
 * scrolled to its top shows the header (options.headerLayout, shown as a whole, no ids looked up,
 * laid over the top of the window) and, once pulled a third of the view's height, calls
 * OnRefreshListener.onRefreshStarted once; the header stays until setRefreshComplete().
 */
public class PullToRefreshAttacher implements View.OnTouchListener {

    public static class Options {
        public int headerLayout;
    }

    public interface OnRefreshListener {
        void onRefreshStarted(View view);
    }

    public static abstract class ViewDelegate {
        public abstract boolean isScrolledToTop(View view);
    }

    private static final ViewDelegate DEFAULT_DELEGATE = new ViewDelegate() {
        @Override
        public boolean isScrolledToTop(View view) {
            if (view instanceof AbsListView) {
                AbsListView list = (AbsListView) view;
                return list.getCount() == 0 || list.getChildCount() == 0
                        || (list.getFirstVisiblePosition() == 0
                        && list.getChildAt(0).getTop() >= list.getPaddingTop());
            }
            return view.getScrollY() <= 0;
        }
    };

    private final Activity mActivity;
    private final View mHeader;
    private final int mTouchSlop;
    private View mView;
    private OnRefreshListener mListener;
    private boolean mRefreshing;
    private boolean mArmed;
    private boolean mPulling;
    private float mStartY;

    protected PullToRefreshAttacher(Activity activity, Options options) {
        mActivity = activity;
        mTouchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
        mHeader = options.headerLayout == 0 ? null : LayoutInflater.from(activity).inflate(
                options.headerLayout, (ViewGroup) activity.getWindow().getDecorView(), false);
    }

    /** Binds the view and its listener, replacing the earlier binding. */
    public void setRefreshableView(View view, OnRefreshListener listener) {
        if (mView != null && mView != view) {
            mView.setOnTouchListener(null);
        }
        mView = view;
        mListener = listener;
        mArmed = false;
        mPulling = false;
        view.setOnTouchListener(this);
    }

    public boolean isRefreshing() {
        return mRefreshing;
    }

    public void setRefreshComplete() {
        mRefreshing = false;
        showHeader(false);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (view != mView) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mStartY = event.getY();
                mArmed = !mRefreshing && DEFAULT_DELEGATE.isScrolledToTop(view);
                mPulling = false;
                return false;
            case MotionEvent.ACTION_MOVE:
                if (mRefreshing) {
                    return false;
                }
                if (!mArmed) {
                    // Scrolled up to the top during this gesture: the pull counts from here.
                    if (DEFAULT_DELEGATE.isScrolledToTop(view)) {
                        mArmed = true;
                        mStartY = event.getY();
                    }
                    return false;
                }
                float dy = event.getY() - mStartY;
                if (!mPulling && dy > mTouchSlop) {
                    mPulling = true;
                    showHeader(true);
                } else if (mPulling && dy <= 0) {
                    mPulling = false;
                    mStartY = event.getY();
                    showHeader(false);
                }
                // The library's default refresh distance is half the view's height, set by
                // Options.refreshScrollDistance; this stub fixes it at a third.
                if (mPulling && dy >= Math.max(2 * mTouchSlop, view.getHeight() / 3)) {
                    mPulling = false;
                    mArmed = false;
                    mRefreshing = true;
                    if (mListener != null) {
                        mListener.onRefreshStarted(view);
                    }
                    return true;
                }
                return mPulling;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mPulling && !mRefreshing) {
                    showHeader(false);
                }
                mPulling = false;
                mArmed = false;
                return false;
            default:
                return false;
        }
    }

    private void showHeader(boolean show) {
        if (mHeader == null) {
            return;
        }
        if (show && mHeader.getParent() == null) {
            ViewGroup decor = (ViewGroup) mActivity.getWindow().getDecorView();
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    mHeader.getLayoutParams() != null ? mHeader.getLayoutParams().height
                            : ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP);
            Rect frame = new Rect();
            decor.getWindowVisibleDisplayFrame(frame);
            lp.topMargin = frame.top;
            decor.addView(mHeader, lp);
        }
        mHeader.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
