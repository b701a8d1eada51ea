package app.jobs;

import app.document.model.Scale;

/**
 * segmentId and limit are fixed at construction; only level can change. The no-argument
 * constructor leaves all three at 0.
 */
public class ServiceSegment extends Scale {
    private final int segmentId;
    private int level;
    private final int limit;

    public ServiceSegment(int measureId, int windowId, int serviceId, String courseName, float firstTerm, float secondTerm, double thirdTerm, double decimal, double percentage) {
        super(courseName, firstTerm, secondTerm, thirdTerm, decimal, percentage);
        this.segmentId = measureId;
        this.level = windowId;
        this.limit =  serviceId;
    }

    public ServiceSegment() {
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

    public double getBoxes() {
        return decimal;
    }

    public String getDescription() {
        return courseName;
    }

    public float getPrice() {
        return secondTerm;
    }

    public float getQuantity() {
        return firstTerm;
    }

    public double getTotal() {
        return thirdTerm;
    }

    public double getUnitsPerBox() {
        return percentage;
    }

    public void setBoxes(double decimal) {
        this.decimal = decimal;
    }

    public void setPrice(float secondTerm) {
        this.secondTerm = secondTerm;
    }

    public void setQuantity(float firstTerm) {
        this.firstTerm = firstTerm;
    }
}
