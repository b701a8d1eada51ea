package app.document.model;

public class PaymentMethod {

    private final int count;
    private final int total;
    private final String label;
    private final boolean flagged;
    private final long timestamp;

    /**
     * Label is the second argument although it is declared after total. Count and total are both
     * int, so swapping them still compiles.
     */
    public PaymentMethod(int count, String label, int total, boolean flagged, long timestamp) {
        this.count = count;
        this.label = label;
        this.total = total;
        this.flagged = flagged;
        this.timestamp = timestamp;
    }

    public int getCount() {
        return count;
    }

    public String getLabel() {
        return label;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getTotal() {
        return total;
    }

    public boolean isFlagged() {
        return flagged;
    }
}
