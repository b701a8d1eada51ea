/*
 * Holds one cargo line's keys (year, channel, type, number, line, size) and exposes the six values
 * handed to Scale under cargo names, reading and writing them only through Scale's accessors. Only
 * line, boxes and price have setters here.
 */
package app.cargo;

import app.document.model.Scale;

public class CargoLineSize extends Scale {
    private int year;
    private int channel;
    private char type;
    private int number;
    private int line;
    private int size;

    /**
     * The last six arguments go to Scale in the same order; the first six are kept here.
     */
    public CargoLineSize(
        int year, int channel, char type, int number, int line,
        int size, String description, float quantity, float price, double total,
        double boxes, double boxSize
    ) {
        super(description, quantity, price, total, boxes, boxSize);
        this.year = year;
        this.channel = channel;
        this.type = type;
        this.number = number;
        this.line = line;
        this.size = size;
    }

    /**
     * Default item: type '*' and every number zero.
     */
    public CargoLineSize() {
        // Scale's no-argument constructor runs implicitly before these assignments, so the Scale
        // values are whatever it sets.
        this.year = 0;
        this.channel = 0;
        this.type = '*';
        this.number = 0;
        this.line = 0;
        this.size = 0;
    }

    public int getChannel() {
        return channel;
    }

    public int getYear() {
        return year;
    }

    public int getLine() {
        return line;
    }

    /**
     * Returns the number field exactly as it was passed to the constructor.
     */
    public int getNumber() {
        return number;
    }

    public int getLevel() {
        // Returns the same size field as getSize.
        return size;
    }

    public char getType() {
        return type;
    }

    public void setLine(int line) {
        this.line = line;
    }

    public double getBoxSize() {
        // Box size is read back through getDeviation. The other cargo getters below map onto Scale
        // the same way: boxes to mean, description to label, price to max, quantity to min and
        // total to threshold.
        return getDeviation();
    }

    public double getBoxes() {
        return getMean();
    }

    public String getDescription() {
        return getLabel();
    }

    public float getPrice() {
        return getMaxValue();
    }

    public float getQuantity() {
        return getMinValue();
    }

    public int getSize() {
        return size;
    }

    public double getTotal() {
        return getThreshold();
    }

    public void setBoxes(double value) {
        // Boxes are written through setMean, the same Scale value that getBoxes reads.
        setMean(value);
    }

    public void setPrice(float value) {
        setMaxValue(value);
    }
}
