package app.cargo;

import app.document.model.Scale;

public class CargoLineSize extends Scale {
    private int code;
    private int count;
    private char marker;
    private int weight;
    private int position;
    private int level;

    /**
     * The last six arguments go to Scale in the same order; the first six are kept here.
     */
    public CargoLineSize(
        int code, int count, char marker, int weight, int position,
        int level, String loadDate, float loadTime, float cargoType, double cargoLoad,
        double cargoVolume, double minLoad
    ) {
        super(loadDate, loadTime, cargoType, cargoLoad, cargoVolume, minLoad);
        this.code = code;
        this.count = count;
        this.marker = marker;
        this.weight = weight;
        this.position = position;
        this.level = level;
    }

    /**
     * Default item: marker '*' and every number zero.
     */
    public CargoLineSize() {
        this.code = 0;
        this.count = 0;
        this.marker = '*';
        this.weight = 0;
        this.position = 0;
        this.level = 0;
    }

    public int getCount() {
        return count;
    }

    public int getCode() {
        return code;
    }

    public int getPosition() {
        return position;
    }

    /**
     * Returns the weight field exactly as it was passed to the constructor.
     */
    public int getWeightClass() {
        return weight;
    }

    public int getLevel() {
        return level;
    }

    public char getMarker() {
        return marker;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public double getBoxSize() {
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
        return level;
    }

    public double getTotal() {
        return getThreshold();
    }

    public void setBoxes(double value) {
        setMean(value);
    }

    public void setPrice(float value) {
        setMaxValue(value);
    }
}
