package app.config;

/**
 * A configuration parameter value, readable as different types.
 */
public interface ConfigValue {
    /**
     * Each getter reads the same parameter value converted to its type.
     */
    public int getIntValue();

    public long getLongValue();

    public double getDoubleValue();

    public String getStringValue();

    public boolean getBooleanValue();

}
