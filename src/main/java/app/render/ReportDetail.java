/*
 * Holds sixteen layout values for one report element, covering its position, a symbol character,
 * sizes, three text fields and several int settings. All of them are fixed at construction,
 * because the class has only getters, and each getter returns its field exactly as it was passed
 * in.
 */
package app.render;

public class ReportDetail {


    private int x;
    private int y;
    private char symbol;
    private int width;
    private String label;
    private String subtitle;
    private int height;
    private int style;
    private int margin;
    private String caption;
    private int top;
    private int left;
    private int bottom;
    private int format;
    private int depth;
    private int zIndex;

    /**
     * Sixteen positional arguments with adjacent ints and strings, so a swapped pair such as top
     * and left still compiles. Keep the order x, y, symbol, width, label, subtitle, top, left,
     * margin, caption, style, height, bottom, format, depth, zIndex.
     */
    public ReportDetail(int x, int y, char symbol, int width, String label, String subtitle, int top, int left, int margin, String caption, int style, int height, int bottom, int format, int depth, int zIndex){
        // Each parameter is stored unconverted in the field of the same name.
        this.x = x;
        this.y = y;
        this.symbol = symbol;
        this.width = width;
        this.label = label;
        this.subtitle = subtitle;
        // height is the twelfth constructor argument although it is declared after subtitle; these
        // assignments follow field order, not argument order, so match each one by name when
        // editing.
        this.height = height;
        this.style = style;
        this.margin = margin;
        this.caption = caption;
        this.top = top;
        this.left = left;
        this.bottom = bottom;
        this.format = format;
        this.depth = depth;
        this.zIndex = zIndex;
    }

    public int getTop() {
        return top;
    }

    public int getLeft() {
        return left;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getLabel() {
        return label;
    }

    public int getZIndex() {
        return zIndex;
    }

    public String getCaption() {
        return caption;
    }

    public char getSymbol() {
        return symbol;
    }

    public int getX() {
        return x;
    }

    public int getMargin() {
        return margin;
    }

    public int getWidth() {
        return width;
    }

    public int getBottom() {
        return bottom;
    }

    public int getStyle() {
        return style;
    }

    public int getHeight() {
        return height;
    }

    public int getY() {
        return y;
    }

    public int getFormat() {
        return format;
    }


    public int getDepth() {
        return depth;
    }


}
