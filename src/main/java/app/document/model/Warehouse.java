/*
 * Carries one warehouse's code, description, two values and modification time, fixed by the
 * constructor. It also builds a display name that is never empty, because it falls back to a label
 * when there is no description.
 */
package app.document.model;

import android.content.Context;

import es.brasalor.mobile.R;

/**
 * A warehouse (ALMACENES row), as WarehouseDao reads it.
 */
public class Warehouse {

    private int code;
    private String description;
    private double inventoryValue;
    private double cargoValue;
    private long modifiedDate;

    public Warehouse(int code, String description, double inventoryValue, double cargoValue, long modifiedDate) {
        this.code = code;
        this.description = description;
        this.inventoryValue = inventoryValue;
        this.cargoValue = cargoValue;
        this.modifiedDate = modifiedDate;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    public double getInventoryValue() {
        return inventoryValue;
    }

    public double getCargoValue() {
        return cargoValue;
    }

    public long getModifiedDate() {
        return modifiedDate;
    }

    /**
     * getId and getName are aliases of getCode and getDescription, and getName may return null or
     * empty text, unlike getDisplayName.
     */
    public int getId() {
        return code;
    }

    public String getName() {
        return description;
    }

    /**
     * A null or empty description falls back to the localized label, a space and the code.
     */
    public String getDisplayName(Context context) {
        if ((description == null) || (description.isEmpty())) {
            // The char ' ' appends a space, so code 4 gives the label followed by " 4".
            return context.getString(R.string.label_almacen) + ' ' + code;
        }
        return description;
    }
}
