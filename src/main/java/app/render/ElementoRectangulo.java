package app.render;

/**
 * Box of a work-report format (field codes RECT and RELL): position and size on the page, border
 * width, rotation and fill.
 */
public class ElementoRectangulo {

    private final int x;
    private final int y;
    private final int width;
    private final int height;
    private final int borderWidth;
    private final int rotation;
    private final int filled;

    public ElementoRectangulo(int x, int y, int width, int height, int borderWidth, int rotation, int filled) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.borderWidth = borderWidth;
        this.rotation = rotation;
        this.filled = filled;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getBorderWidth() {
        return borderWidth;
    }

    public int getRotation() {
        return rotation;
    }

    public int getFilled() {
        return filled;
    }
}
