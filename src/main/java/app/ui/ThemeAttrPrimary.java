/*
 * Holds one fixed attribute id that ViewAnimUtils.getAttrPrimary resolves against the theme.
 */
package app.ui;

public final class ThemeAttrPrimary {
    public static final int attrPrimaryColor = 2130968842;
}
