/*
 * RelativeLayout that always remembers its click listener but attaches it only while
 * clickableOverlay is true. setClickableOverlay reapplies the remembered listener, so the listener
 * and the flag can be set in either order. fadeIn and fadeOut either animate through ViewAnimUtils
 * or switch visibility at once.
 */
package app.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

//View capable of displaying a transparent overlay:
public class ClickableOverlayLayout extends RelativeLayout {
    private static final String TAG = ClickableOverlayLayout.class.getSimpleName();
    
    /**
     * False until setClickableOverlay(true) is called, so a listener set earlier is held but not
     * attached.
     */
    private boolean clickableOverlay;    
    private View.OnClickListener clickListener;
    private int animationDuration;

    public boolean isClickableOverlay() {
        return this.clickableOverlay;
    }
    
    public void fadeOut(boolean animated) {
        if(animated) ViewAnimUtils.fadeOut(this);
        else setVisibility(View.GONE);
    }

    public void fadeIn(boolean animated) {
        if(animated) ViewAnimUtils.fadeIn(this);
        else setVisibility(View.VISIBLE);
    }

    public void setAnimationDuration(int milliseconds) {
        this.animationDuration = milliseconds;
    }

    public void setClickableOverlay(boolean clickable) {
        this.clickableOverlay = clickable;
        // Re-runs the override with the stored listener, attaching or detaching it to match the
        // new flag.
        setOnClickListener(clickListener);
    }

    @Override
    public void setOnClickListener(View.OnClickListener l) {
        this.clickListener = l;
        // Passes null while the overlay is not clickable, so no listener stays attached then.
        super.setOnClickListener(isClickableOverlay() ? l : null);
    }
    
    protected ClickableOverlayLayout() {
        super(null);
    }    

    public ClickableOverlayLayout(Context context) {
        super(context);
    }

    public ClickableOverlayLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
