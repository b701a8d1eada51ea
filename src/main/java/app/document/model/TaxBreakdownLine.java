/*
 * Holds one mutable row of a tax breakdown. label, weight and threshold are fixed, while the
 * BigDecimal amounts can be replaced, and sum can also be accumulated.
 */
package app.document.model;

import java.math.BigDecimal;

public class TaxBreakdownLine {

    private int index;
    private final String label;
    private BigDecimal sum;
    private BigDecimal average;
    private final float weight;
    private BigDecimal points;
    private final float threshold;
    private BigDecimal bonus;
    private BigDecimal adjusted;

    /**
     * The float weight and threshold are later read back as the two percentages by getIvaPercent
     * and getRePercent.
     */
    public TaxBreakdownLine(int index, String label, BigDecimal sum, BigDecimal average, float weight, BigDecimal points, float threshold, BigDecimal bonus, BigDecimal adjusted) {
        this.index = index;
        this.label = label;
        this.sum = sum;
        this.average = average;
        this.weight = weight;
        this.points = points;
        this.threshold = threshold;
        this.bonus = bonus;
        this.adjusted = adjusted;
    }

    public BigDecimal getAverage() {
        return average;
    }

    public BigDecimal getSum() {
        return sum;
    }

    public String getLabel() {
        return label;
    }

    public BigDecimal getAdjusted() {
        return adjusted;
    }

    public BigDecimal getPoints() {
        return points;
    }

    public BigDecimal getBonus() {
        return bonus;
    }

    public float getWeight() {
        return weight;
    }

    public float getThreshold() {
        return threshold;
    }

    public void setAverage(BigDecimal average) {
        this.average = average;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setAdjusted(BigDecimal adjusted) {
        this.adjusted = adjusted;
    }

    public void setPoints(BigDecimal points) {
        this.points = points;
    }

    public void setBonus(BigDecimal bonus) {
        this.bonus = bonus;
    }

    /**
     * BigDecimal is immutable, so the running total is replaced by the result of sum.add(value);
     * for example, 10.50 plus 2.25 becomes 12.75. A null sum or a null value throws
     * NullPointerException.
     */
    public void addToSum(BigDecimal value) {
        sum = sum.add(value);
    }

    /**
     * getIvaPercent and getRePercent return the same floats as getWeight and getThreshold.
     */
    public float getIvaPercent() {
        return weight;
    }

    public float getRePercent() {
        return threshold;
    }
}
