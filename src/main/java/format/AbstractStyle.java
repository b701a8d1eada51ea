package format;

/**
 * A text style handed to the barcode reader's display: font size, font style and a bit set of
 * flags that the subclasses change.
 */
public abstract class AbstractStyle {
	protected int fontSize;
	protected int fontStyle;
	protected int flags;

	public int getFontSize() {
		return fontSize;
	}

	public int getFontStyle() {
		return fontStyle;
	}

	public int getFlags() {
		return flags;
	}
}
