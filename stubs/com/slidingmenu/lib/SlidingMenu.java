package com.slidingmenu.lib;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Stand-in for the SlidingMenu library (com.slidingmenu.lib): a ViewGroup that keeps a menu view
 * behind the content view and slides the content to the right to uncover the menu, by call
 * (toggle, showMenu, showContent) or by a swipe: from the left edge (TOUCHMODE_MARGIN), from
 * anywhere (TOUCHMODE_FULLSCREEN) or not at all (TOUCHMODE_NONE). While the menu is open, a tap
 * on the uncovered strip of content or a swipe back closes it.
 */
public class SlidingMenu extends ViewGroup {
    public static final int TOUCHMODE_MARGIN = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int TOUCHMODE_NONE = 2;

    private static final int DURATION = 250;

    private View mMenu;
    private View mContent;
    private int mTouchModeAbove = TOUCHMODE_MARGIN;
    private boolean mMenuShowing;
    /** Current left edge of the content in px: 0 when the content covers the menu. */
    private int mOffset;
    private final Scroller mScroller;
    private final int mTouchSlop;
    private final int mMargin;
    private final int mPeek;
    private float mDownX, mDownY;
    private int mDownOffset;
    private boolean mTracking, mDragging;

    private final Runnable mAnimStep = new Runnable() {
        @Override
        public void run() {
            boolean more = mScroller.computeScrollOffset();
            setOffset(mScroller.getCurrX());
            if (more) {
                postDelayed(this, 16);
            }
        }
    };

    public SlidingMenu(Context context) {
        super(context);
        float density = getResources().getDisplayMetrics().density;
        mScroller = new Scroller(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mMargin = (int) (32 * density);
        mPeek = (int) (64 * density);
    }

    /** The view behind the content. */
    public void setMenu(View menu) {
        if (mMenu != null) {
            removeView(mMenu);
        }
        mMenu = menu;
        addView(menu, 0);
        menu.setVisibility(mOffset > 0 ? VISIBLE : INVISIBLE);
    }

    /** The view that covers the menu. */
    public void setContent(View content) {
        if (mContent != null) {
            removeView(mContent);
        }
        mContent = content;
        addView(content);
    }

    public void setTouchModeAbove(int mode) {
        // Any other value is stored and acts like TOUCHMODE_NONE, because only FULLSCREEN and
        // MARGIN start tracking; the SlidingMenu library throws IllegalStateException for a mode
        // other than the three.
        mTouchModeAbove = mode;
    }

    public boolean isMenuShowing() {
        return mMenuShowing;
    }

    public void toggle() {
        if (mMenuShowing) {
            showContent();
        } else {
            showMenu();
        }
    }

    public void showMenu() {
        mMenuShowing = true;
        slideTo(getBehindWidth());
    }

    public void showContent() {
        mMenuShowing = false;
        slideTo(0);
    }

    private int getBehindWidth() {
        int w = getWidth();
        return Math.max(w / 2, w - mPeek);
    }

    private void slideTo(int target) {
        removeCallbacks(mAnimStep);
        mScroller.abortAnimation();
        if (getWidth() == 0) {
            // Not laid out yet: onLayout places the content from mMenuShowing.
            requestLayout();
            return;
        }
        mScroller.startScroll(mOffset, 0, target - mOffset, 0, DURATION);
        postDelayed(mAnimStep, 16);
    }

    private void setOffset(int offset) {
        mOffset = offset;
        if (mContent != null) {
            mContent.offsetLeftAndRight(offset - mContent.getLeft());
        }
        if (mMenu != null) {
            mMenu.setVisibility(offset > 0 ? VISIBLE : INVISIBLE);
        }
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = getDefaultSize(0, widthMeasureSpec);
        int h = getDefaultSize(0, heightMeasureSpec);
        setMeasuredDimension(w, h);
        int hSpec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
        if (mContent != null) {
            mContent.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), hSpec);
        }
        if (mMenu != null) {
            mMenu.measure(MeasureSpec.makeMeasureSpec(Math.max(w / 2, w - mPeek), MeasureSpec.EXACTLY), hSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int w = r - l;
        int h = b - t;
        int behind = getBehindWidth();
        if (!mDragging && mScroller.isFinished()) {
            mOffset = mMenuShowing ? behind : 0;
        }
        if (mMenu != null) {
            mMenu.layout(0, 0, behind, h);
            mMenu.setVisibility(mOffset > 0 ? VISIBLE : INVISIBLE);
        }
        if (mContent != null) {
            mContent.layout(mOffset, 0, mOffset + w, h);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mDownOffset = mOffset;
                mDragging = false;
                if (mMenuShowing) {
                    // Touches on the uncovered strip of content belong to the menu: tap or swipe closes.
                    mTracking = mDownX >= mOffset;
                    return mTracking;
                }
                mTracking = mTouchModeAbove == TOUCHMODE_FULLSCREEN
                        || (mTouchModeAbove == TOUCHMODE_MARGIN && mDownX <= mMargin);
                return false;
            case MotionEvent.ACTION_MOVE:
                return startDragIfSwiped(ev);
            default:
                return mDragging;
        }
    }

    private boolean startDragIfSwiped(MotionEvent ev) {
        if (mTracking && !mDragging) {
            float dx = ev.getX() - mDownX;
            float dy = ev.getY() - mDownY;
            if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy)
                    && (mMenuShowing ? dx < 0 : dx > 0)) {
                mDragging = true;
                removeCallbacks(mAnimStep);
                mScroller.abortAnimation();
            }
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return mTracking;
            case MotionEvent.ACTION_MOVE:
                if (startDragIfSwiped(ev)) {
                    int offset = mDownOffset + (int) (ev.getX() - mDownX);
                    setOffset(Math.max(0, Math.min(getBehindWidth(), offset)));
                }
                return mTracking;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean tracked = mTracking;
                if (mDragging) {
                    mDragging = false;
                    if (mOffset > getBehindWidth() / 2) {
                        showMenu();
                    } else {
                        showContent();
                    }
                } else if (mMenuShowing && tracked) {
                    showContent();
                }
                mTracking = false;
                return tracked;
            default:
                return mTracking;
        }
    }
}
