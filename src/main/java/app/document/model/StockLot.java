/*
 * Holds an immutable stock lot record of label, id, count, weight and timestamp; Lot.loadStock
 * returns this type.
 */
package app.document.model;

public class StockLot {

    private final String label;
    private final int id;
    private final int count;
    private final float weight;
    private final long timestamp;

    /**
     * Arguments follow the field order, with label before id.
     */
    public StockLot(String label, int id, int count, float weight, long timestamp) {
        this.label = label;
        this.id = id;
        this.count = count;
        this.weight = weight;
        this.timestamp = timestamp;
    }

    public int getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getCount() {
        return count;
    }

    public float getWeight() {
        return weight;
    }
}
