/*
 * Holds four fixed int ids named for margins: Small, Medium, Large and XLarge.
 */
package app.ui;

public final class DimenIds {
    public static final int dimenMarginSmall = 2131165843;
    public static final int dimenMarginMedium = 2131165844;
    public static final int dimenMarginLarge = 2131165845;
    public static final int dimenMarginXLarge = 2131165846;
}
