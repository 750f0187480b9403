package com.slidingmenu.lib.app;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.slidingmenu.lib.SlidingMenu;

/**
 * Stand-in for SlidingMenu's ActionBarSherlock activity base (com.slidingmenu.lib.app): makes a
 * SlidingMenu in onCreate, takes the behind (menu) view from setBehindContentView, and in
 * onPostCreate moves the whole window content (action bar included) into the SlidingMenu, which
 * then stands as the window's bottom-most view. Adds no fragments to the activity.
 */
public class SlidingFragmentActivity extends SherlockFragmentActivity {
    private SlidingMenu mSlidingMenu;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSlidingMenu = new SlidingMenu(this);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        // Goes on even when setBehindContentView was never called; the SlidingMenu library throws
        // IllegalStateException in onPostCreate when the behind view is missing.
        super.onPostCreate(savedInstanceState);
        ViewGroup decor = (ViewGroup) getWindow().getDecorView();
        View top = findViewById(android.R.id.content);
        while (top.getParent() != decor) {
            top = (View) top.getParent();
        }
        if (top.getBackground() == null) {
            // The moved content must hide the menu behind it, so it takes the window background.
            TypedArray a = getTheme().obtainStyledAttributes(new int[] {android.R.attr.windowBackground});
            top.setBackgroundDrawable(a.getDrawable(0));
            a.recycle();
        }
        decor.removeView(top);
        mSlidingMenu.setContent(top);
        // Index 0, so views put over the window later (e.g. a pull-to-refresh header) stay on top.
        decor.addView(mSlidingMenu, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setBehindContentView(int layoutResId) {
        setBehindContentView(getLayoutInflater().inflate(layoutResId, null));
    }

    public void setBehindContentView(View view) {
        mSlidingMenu.setMenu(view);
    }

    public SlidingMenu getSlidingMenu() {
        return mSlidingMenu;
    }

    public void toggle() {
        mSlidingMenu.toggle();
    }

    public void showContent() {
        mSlidingMenu.showContent();
    }

    public void showMenu() {
        mSlidingMenu.showMenu();
    }
}
