/*
 * Adapts Scale to a measurement line: price, quantity, boxes, description, total and units per box
 * forward to Scale's values, and three ints plus a stock value are stored here.
 */
package app.jobs;

import app.document.model.Scale;

/**
 * segmentId and limit are fixed at construction; only level can change. The no-argument
 * constructor leaves all three at 0.
 */
public class ServiceMaterialItem extends Scale {
    private final int segmentId;
    private int level;
    private final int limit;
    private float stock;

    /**
     * Arguments are renamed on the way in: measureId becomes segmentId, windowId becomes level and
     * serviceId becomes limit, and the rest go to Scale.
     */
    public ServiceMaterialItem(int measureId, int windowId, int serviceId, String courseName, float firstTerm, float secondTerm, double thirdTerm, double decimal, double percentage) {
        super(courseName, firstTerm, secondTerm, thirdTerm, decimal, percentage);
        this.segmentId = measureId;
        this.level = windowId;
        this.limit =  serviceId;
    }

    public ServiceMaterialItem() {
        this.segmentId = 0;
        this.level = 0;
        this.limit = 0;
    }

    public int getSegmentId() {
        return segmentId;
    }

    public int getLevel() {
        return level;
    }

    public int getLimit() {
        return limit;
    }

    public void setLevel(int level) { this.level = level; }

    /**
     * Boxes is Scale's mean, the value setBoxes writes.
     */
    public double getBoxes() {
        return getMean();
    }

    public String getDescription() {
        return getLabel();
    }

    public float getPrice() {
        return getMaxValue();
    }

    /**
     * Quantity is Scale's min value and price its max value, matching setQuantity and setPrice.
     */
    public float getQuantity() {
        return getMinValue();
    }

    public double getTotal() {
        return getThreshold();
    }

    public double getUnitsPerBox() {
        return getDeviation();
    }

    public void setBoxes(double value) {
        setMean(value);
    }

    public void setPrice(float value) {
        setMaxValue(value);
    }

    public void setQuantity(float value) {
        setMinValue(value);
    }

    public void setStock(float value) {
        this.stock = value;
    }
}
