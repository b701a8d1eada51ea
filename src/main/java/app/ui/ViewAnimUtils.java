/*
 * Static helpers for views and drawables: converting dp to pixels, fading views in and out,
 * reading theme colors, rendering or rotating drawables, and faking a tap. The property-animator
 * fades use ViewCompat and take their durations from integer resources named in IntegerIds. Most
 * fade helpers cancel any running property animation first. Helpers that hide a view do it in an
 * end action or animation listener, so the view stays visible until its fade finishes.
 */
package app.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.core.view.ViewCompat;

import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

import es.brasalor.mobile.R;

public class ViewAnimUtils {
    
    /**
     * Example: 16 dp at a density of 2.0 is 32 px; the float result is rounded to the nearest int.
     */
    public static int dpToPx(Context context, float dp) {
        Resources r = context.getResources();
        DisplayMetrics metrics = r.getDisplayMetrics();
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics));
    }
    
    public static void showWithDelay(final View v, long delayMillis) {
        // Stops any running property fade so it does not fight the view animation started below.
        ViewCompat.animate(v).cancel();
        v.setVisibility(View.VISIBLE);
        Animation inAnim = AnimationUtils.loadAnimation(v.getContext(), R.anim.fade_in);
        inAnim.setStartOffset(delayMillis);
        v.startAnimation(inAnim);
    }
    
    public static void fadeIn(final View v) {
        // Cancelling first stops a running fadeOut before its end action can set the view GONE
        // after this fade-in has started.
        ViewCompat.animate(v).cancel();
        // Starting from 0 makes the fade run in full even when the view was already visible.
        v.setAlpha(0f);
        v.setVisibility(View.VISIBLE);

        ViewCompat.animate(v)
                .alpha(1f)
                .withLayer()
                .setDuration(v.getContext().getResources().getInteger(IntegerIds.animFadeInDuration))
                .setInterpolator(new FastOutSlowInInterpolator())
                .start();
    }
    
    public static void fadeOut(final View v) {
        ViewCompat.animate(v).cancel();
        // Forcing full opacity and VISIBLE first means a view that was GONE appears fully visible
        // for a moment before fading out.
        v.setAlpha(1f);
        v.setVisibility(View.VISIBLE);

        ViewCompat.animate(v)
                .alpha(0f)
                .withLayer()
                .setDuration(v.getContext().getResources().getInteger(IntegerIds.animFadeOutDuration))
                .setInterpolator(new FastOutSlowInInterpolator())
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        // Hiding only at the end keeps the view visible for the whole fade.
                        v.setVisibility(View.GONE);
                    }
                })
                .start();
    }

    public static int getColorAccent(Context context) {
        final TypedValue typedValue = new TypedValue();
        // Passing true follows references, so data holds the final color value rather than a
        // reference to it.
        context.getTheme().resolveAttribute(android.R.attr.colorAccent, typedValue, true);
        return typedValue.data;
    }
    
    public static Bitmap toBitmap(Drawable drawable) {
        if(drawable == null) return null;
        // A BitmapDrawable's own bitmap is returned as is, not as a copy.
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable d = (BitmapDrawable)drawable;
            if(d.getBitmap() != null) return d.getBitmap();
        }
        
        Bitmap bitmap;

        // Drawables without a positive intrinsic size, such as a ColorDrawable reporting -1, are
        // drawn into a 1 by 1 bitmap instead.
        if (drawable.getIntrinsicWidth() > 0 && 
                drawable.getIntrinsicHeight() > 0) {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), 
                    drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        }else {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(bitmap);
        // Changes the drawable's bounds as a side effect.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }
    
    public static int getAttrPrimary(Context context) {
        int attr = ThemeAttrPrimary.attrPrimaryColor;        
        final TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(attr, typedValue, true);
        return typedValue.data;
    }
    
    public static int getColorPrimary(Context context) {
        final TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.colorPrimary, typedValue, true);
        return typedValue.data;
    }
    
    public static Drawable rotate(Drawable drawable, float degrees) {
        // Zero degrees returns the same drawable without wrapping it.
        if(degrees == 0) return drawable;
        LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{ drawable }) {
            @Override
            public void draw(Canvas canvas) {
                canvas.save();
                // Pivots on the centre of the intrinsic size, not the current bounds; for example,
                // 90 degrees on a 24 by 24 drawable turns around (12, 12). save and restore keep
                // the rotation from affecting later drawing on the canvas.
                canvas.rotate(degrees, drawable.getIntrinsicWidth() / 2f, drawable.getIntrinsicHeight() / 2f);
                super.draw(canvas);
                canvas.restore();
            }
        };
        return layerDrawable;
    }
    
    public static void simulatePress(final View view) {
        // Shows the pressed state at once; after the system tap timeout it clears that state and
        // fires the click, as a real tap would.
        view.setPressed(true);
        final Runnable r = new Runnable() {
            @Override
            public void run() {
                view.setPressed(false);
                view.performClick();
            }
        };
        view.postDelayed(r, ViewConfiguration.getTapTimeout());
    }
    
    public static void fadeInAlpha(final View view, boolean animated) {
        // Neither cancels nor changes visibility. With animated false the duration is 0, so alpha
        // reaches 1 without a visible fade.
        ViewCompat.animate(view)
                .alpha(1f)
                .withLayer()
                .setDuration(animated ? view.getContext().getResources().getInteger(IntegerIds.animSlowDuration) : 0)
                .setInterpolator(new FastOutSlowInInterpolator())
                .start();
    }

    /**
     * Same as fadeInAlpha, but with any target alpha.
     */
    public static void animateAlpha(final View view, float alpha, boolean animated) {
        ViewCompat.animate(view)
                .alpha(alpha)
                .withLayer()
                .setDuration(animated ? view.getContext().getResources().getInteger(IntegerIds.animSlowDuration) : 0)
                .setInterpolator(new FastOutSlowInInterpolator())
                .start();
    }

    public static void showThenHide(final View view, long delayMillis) {
        ViewCompat.animate(view).cancel();
        view.setVisibility(View.VISIBLE);
        // Uses the fade_out animation resource; the view becomes visible now and starts fading
        // after delayMillis.
        Animation inAnim = AnimationUtils.loadAnimation(view.getContext(), R.anim.fade_out);
        inAnim.setStartOffset(delayMillis);
        inAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        view.startAnimation(inAnim);
    }

    public static void fadeOutAndRemove(final View view, final boolean removeFromParent) {
        ViewCompat.animate(view).cancel();
        ViewCompat.animate(view)
                .alpha(0f)
                .withLayer()
                .setDuration(view.getContext().getResources().getInteger(IntegerIds.animFadeOutDuration))
                .setInterpolator(new FastOutSlowInInterpolator())
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        // true detaches the view from its parent if it still has one, while false
                        // only hides it. Either way alpha is left at 0, so a later show must
                        // restore it, as fadeIn does.
                        if(removeFromParent) {
                            ViewGroup parent = (ViewGroup) view.getParent();
                            if(parent != null) parent.removeView(view);
                        }else view.setVisibility(View.GONE);
                    }
                })
                .start();
    }
    
}
