/*
 * Holds two fixed int ids named for the overlay and item layouts.
 */
package app.ui;

public final class LayoutIds {
    public static final int layoutOverlay = 2131493232;
    public static final int layoutItem = 2131493233;
}
