package app.document.model;

public class PaymentMethod {

    private final int code;
    private final int maxPendingEffects;
    private final String label;
    private final boolean outdated;
    private final long timestamp;

    /**
     * Label is the second argument although it is declared after maxPendingEffects. Code and maxPendingEffects are both
     * int, so swapping them still compiles.
     */
    public PaymentMethod(int code, String label, int maxPendingEffects, boolean outdated, long timestamp) {
        this.code = code;
        this.label = label;
        this.maxPendingEffects = maxPendingEffects;
        this.outdated = outdated;
        this.timestamp = timestamp;
    }

    public int getCode() {
        return code;
    }

    public String getLabel() {
        return label;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getMaxPendingEffects() {
        return maxPendingEffects;
    }

    public boolean isOutdated() {
        return outdated;
    }
}
