/*
 * Holds a mutable label, a value range, a threshold, and mean and deviation statistics, with no
 * logic beyond storing and returning them.
 */
package app.document.model;

public class Scale {

    private String label;
    private float minValue;
    private float maxValue;
    private double threshold;
    private double mean;
    private double deviation;

    /**
     * The range bounds are float, while threshold, mean and deviation are double. The arguments
     * follow the field order.
     */
    public Scale(String label, float minValue, float maxValue, double threshold, double mean, double deviation) {
        this.label = label;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.threshold = threshold;
        this.mean = mean;
        this.deviation = deviation;
    }

    /**
     * Gives a null label and zeros everywhere else. label has no setter, so an instance built this
     * way keeps a null label.
     */
    public Scale() {
        this.label = null;
        this.minValue = 0;
        this.maxValue = 0;
        this.threshold = 0;
        this.mean = 0;
        this.deviation = 0;
    }

    public double getMean() {
        return mean;
    }

    public float getMinValue() {
        return minValue;
    }

    public String getLabel() {
        return label;
    }

    public float getMaxValue() {
        return maxValue;
    }

    public double getThreshold() {
        return threshold;
    }

    public double getDeviation() {
        return deviation;
    }

    /**
     * Each setter replaces one field exactly as given, with no check against the other fields.
     */
    public void setMean(double mean) {
        this.mean = mean;
    }

    public void setMinValue(float minValue) {
        this.minValue = minValue;
    }

    public void setMaxValue(float maxValue) {
        this.maxValue = maxValue;
    }

    public void setThreshold(double threshold) {
        this.threshold = threshold;
    }

    public void setDeviation(double deviation) {
        this.deviation = deviation;
    }
}
