/*
 * Holds one contract type as read-only data: a code, name, unit, decimal count, numeric id and a
 * float price, all set in the constructor and only read back through getters.
 */
package app.jobs;

public class ContractType {
    private final String code;
    private final String name;
    private final String unit;
    private final int decimals;
    private final int id;
    private float price;

    public ContractType(String code, String name, int decimals, int id, String unit, float price) {
        this.code = code;
        this.name = name;
        this.unit = unit;
        this.decimals = decimals;
        this.id = id;
        this.price = price;
    }

    //Getters
    public String getCode() {
        return code;
    }
    /**
     * JobLine.resolveDiscount applies this value as the line's discount percentage.
     */
    public float getPrice() {
        return price;
    }
    public int getDecimals() {
        return decimals;
    }
    public String getName() {
        return name;
    }
    public String getUnit() {
        return unit;
    }
    public int getId() {
        return id;
    }
}
