/*
 * Infers the soft keyboard from height-only size changes of this layout and notifies every
 * registered listener, after the layout pass, whether it was shown or hidden.
 */
package com.stfalcon.zalraria.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import java.util.ArrayList;

/**
 * A RelativeLayout that tells its listeners when the soft keyboard opens or closes, seen as the
 * layout's height shrinking or growing back by more than KEYBOARD_MIN_HEIGHT (the window resizes
 * for the keyboard).
 */
public class KeyboardDetectorRelativeLayout extends RelativeLayout {

    /** Height change, in dp, taken as the keyboard. */
    private static final int KEYBOARD_MIN_HEIGHT = 100;

    public interface IKeyboardChanged {
        void onKeyboardShown();

        void onKeyboardHidden();
    }

    /**
     * Called in the order added.
     */
    private final ArrayList<IKeyboardChanged> keyboardListeners = new ArrayList<IKeyboardChanged>();

    public KeyboardDetectorRelativeLayout(Context context) {
        super(context);
    }

    public KeyboardDetectorRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KeyboardDetectorRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * A listener added twice is told twice.
     */
    public void addKeyboardStateChangedListener(IKeyboardChanged listener) {
        keyboardListeners.add(listener);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A width change is a rotation, not the keyboard.
        if (oldh == 0 || w != oldw) {
            return;
        }
        // Converts dp to pixels: at density 2 the threshold is 200 px.
        int threshold = (int) (KEYBOARD_MIN_HEIGHT * getResources().getDisplayMetrics().density);
        // A change of threshold or less sets neither flag, and the posted run then tells nobody;
        // the flags are final so the Runnable can read them.
        final boolean shown = oldh - h > threshold, hidden = h - oldh > threshold;
        // Told after this layout pass, so that views the listeners show or hide are laid out.
        post(new Runnable() {
            @Override
            public void run() {
                // Each run notifies with the flags from the size change that posted it.
                for (IKeyboardChanged listener : keyboardListeners) {
                    if (shown) {
                        listener.onKeyboardShown();
                    } else if (hidden) {
                        listener.onKeyboardHidden();
                    }
                }
            }
        });
    }
}
