/*
 * Holds a report element type's numeric id, symbol character and label, together with its box
 * geometry: position, size, padding and margin. Values are set once in the constructor and only
 * read through getters.
 */
package app.render;

public class ReportType {

    private char symbol;
    private  int x;
    private int y;
    private int width;
    private int height;
    private int padding;
    private int margin;
    private int id;
    private String label;

    /**
     * Arguments run id, symbol, label, then x, y, width, height, padding, margin; swapping two of
     * those ints still compiles.
     */
    public ReportType(int id,char symbol, String label, int x, int y, int width, int height, int padding, int margin){
        this.id = id;
        this.symbol = symbol;
        this.label = label;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.padding = padding;
        this.margin = margin;
    }


    public int getMargin() {
        return margin;
    }

    public String getLabel() {
        return label;
    }

    public int getPadding() {
        return padding;
    }

    public int getId() {
        return id;
    }

    public int getY() {
        return y;
    }

    public int getX() {
        return x;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }



    public char getSymbol() {
        return symbol;
    }
}
