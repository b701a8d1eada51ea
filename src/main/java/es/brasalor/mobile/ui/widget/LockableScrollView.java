/*
 * A ScrollView whose scrolling can be switched off. When disabled, it neither intercepts its
 * children's touch events nor accepts a new touch gesture, so drags do not scroll it.
 */
package es.brasalor.mobile.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class LockableScrollView extends ScrollView {
    public LockableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Don't do anything with intercepted touch events if
        // we are not scrolling
        if (!scrollingEnabled) {
            return false;
        }

        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if(ev.getAction() == MotionEvent.ACTION_DOWN) {
            // Returning false for ACTION_DOWN while disabled means the rest of that gesture is not
            // delivered here, so later moves never scroll. Events of a gesture that has already
            // started still pass through to the ScrollView.
            return scrollingEnabled ? super.onTouchEvent(ev) : false;
        }
        return super.onTouchEvent(ev);
    }

    public void setScrollingEnabled(boolean enabled) {
        scrollingEnabled = enabled;
    }

    /**
     * Scrolling is enabled by default.
     */
    private boolean scrollingEnabled = true;
}
