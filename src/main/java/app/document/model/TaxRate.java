/*
 * Holds an immutable tax rate code with two percentages, and marks exemption by the code "EXENTO"
 * alone.
 */
package app.document.model;

public class TaxRate {

    private final String code;
    private final float minGrade;
    private final float maxGrade;
    private final long timestamp;

    public TaxRate(String code, float minGrade, float maxGrade, long timestamp) {
        this.code = code;
        this.minGrade = minGrade;
        this.maxGrade = maxGrade;
        this.timestamp = timestamp;
    }

    /**
     * Builds the exempt rate with zero percentages and a zero timestamp.
     */
    public static TaxRate exempt() {
        return new TaxRate("EXENTO", 0, 0, 0);
    }

    public String getCode() {
        return code;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public float getMinGrade() {
        return minGrade;
    }

    public float getMaxGrade() {
        return maxGrade;
    }

    /**
     * Compares only the code string. A rate built with a null code throws NullPointerException
     * here.
     */
    public boolean isExempt() {
        return code.equals("EXENTO");
    }

    /**
     * getIvaPercent returns minGrade and getRecargoPercent returns maxGrade; getName repeats
     * getCode.
     */
    public float getIvaPercent() {
        return minGrade;
    }

    public float getRecargoPercent() {
        return maxGrade;
    }

    public String getName() {
        return code;
    }
}
