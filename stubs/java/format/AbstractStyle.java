package format;

/**
 * Stand-in for the Honeywell DecodeManager SDK's display style (see decoder.Decoder): the fields
 * that app/style's styles set.
 */
public abstract class AbstractStyle {
    protected int fontSize;
    protected int fontStyle;
    protected int flags;
}
