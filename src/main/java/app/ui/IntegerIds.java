/*
 * Holds fixed int ids that ViewAnimUtils reads with getInteger as animation durations.
 */
package app.ui;

public final class IntegerIds {
    public static final int animFadeInDuration = 2131361871;
    public static final int animFadeOutDuration = 2131361870;
    public static final int animSlowDuration = 2131361872;
}
