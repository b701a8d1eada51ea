package app.document.model;

/**
 * Immutable. Label is the second argument, before periodId and courseId. The ids are all int, so
 * an order slip still compiles.
 */
public class SalePrice {

    private final int id;
    private final int periodId;
    private final int courseId;
    private final String label;
    private final float minimum;
    private final float maximum;
    private final long timestamp;

    public SalePrice(int id, String label, int periodId, int courseId, float minimum, float maximum, long timestamp) {
        this.id = id;
        this.label = label;
        this.periodId = periodId;
        this.courseId = courseId;
        this.minimum = minimum;
        this.maximum = maximum;
        this.timestamp = timestamp;
    }

    public int getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public float getMaximum() {
        return maximum;
    }

    public float getMinimum() {
        return minimum;
    }

    public int getPeriodId() {
        return periodId;
    }

    public int getCourseId() {
        return courseId;
    }
}
