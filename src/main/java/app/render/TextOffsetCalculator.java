/*
 * Maps a text grid cell to coordinates from a fixed origin, adding 8 per column and 13 per row;
 * column 3, row 2 from origin (10, 20) gives (34, 46).
 */
package app.render;

public class TextOffsetCalculator {
    private int x;
    private int y;

    public TextOffsetCalculator(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int computeOffsetX(int col) {
        return getX() + scale8(col);
    }

    public int computeOffsetY(int row) {
        return getY() + scale13(row);
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int scale13(int row) {
        return row * 13;
    }

    public int scale8(int col) {
        return col * 8;
    }
}
