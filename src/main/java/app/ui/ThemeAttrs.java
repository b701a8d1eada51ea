/*
 * Groups four fixed int ids named for card background, elevation, padding and corner radius
 * attributes.
 */
package app.ui;

/**
 * Fixed int ids.
 */
public final class ThemeAttrs {
    public static final int attrCardBackground = 2130772014;
    public static final int attrCardElevation = 2130772015;
    public static final int attrCardPadding = 2130772016;
    public static final int attrCardCornerRadius = 2130772017;
}
