/*
 * Clears the text when a tap ends over the area of the right drawable passed to setDrawables.
 */
package com.stfalcon.zalraria.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * Search field whose right-hand drawable, set through setDrawables, clears the text when tapped.
 */
public class SearchEditText extends EditText {

    /**
     * Null until setDrawables gives one, and then taps are handled as usual.
     */
    private Drawable drawableRight;

    public SearchEditText(Context context) {
        super(context);
    }

    public SearchEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Records the drawables shown around the text; only the right one acts (as the clear button).
     */
    public void setDrawables(Drawable left, Drawable top, Drawable right, Drawable bottom) {
        // Only the right drawable is stored; the other three arguments are not used.
        drawableRight = right;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the finger-up is checked. Example: width 300, right padding 10 and a 24 px drawable
        // make any x from 266 on count, right padding included.
        if (event.getAction() == MotionEvent.ACTION_UP && drawableRight != null
                && event.getX() >= getWidth() - getPaddingRight() - drawableRight.getIntrinsicWidth()) {
            setText("");
            // Returning true keeps the up event from reaching EditText.
            return true;
        }
        return super.onTouchEvent(event);
    }
}
