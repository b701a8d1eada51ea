/*
 * Holds two fixed int ids as constants named for overlay colors.
 */
package app.ui;

public final class ColorIds {
    public static final int colorOverlay = 2131100381;
    public static final int colorOverlayPressed = 2131100382;
}
