/*
 * Holds one scaled price row as four values set by the constructor, with no setters.
 */
package app.document.model;

/**
 * A scaled price (PRECIOS_ESCALONADOS row), as ScaledPriceTable reads it.
 */
public class PrecioEscalonado {

    private int autonum;
    private float xunits;
    private float discount;
    private float price;

    /**
     * xunits, discount and price are three float arguments in a row, so swapping any of them still
     * compiles.
     */
    public PrecioEscalonado(int autonum, float xunits, float discount, float price) {
        this.autonum = autonum;
        this.xunits = xunits;
        this.discount = discount;
        this.price = price;
    }

    public int getAutonum() {
        return autonum;
    }

    public float getXunits() {
        return xunits;
    }

    public float getDiscount() {
        return discount;
    }

    public float getPrice() {
        return price;
    }

    /**
     * Aliases: getUnits returns xunits, getPrecio returns price and getDescuento returns discount.
     */
    public float getUnits() {
        return xunits;
    }

    public float getPrecio() {
        return price;
    }

    public float getDescuento() {
        return discount;
    }
}
