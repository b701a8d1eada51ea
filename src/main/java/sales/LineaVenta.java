/*
 * Holds one sales line as thirteen values fixed at construction and read through getters. Some of
 * these values can also be read under a second getter name. getGrossAmount derives a further
 * amount from two of them.
 */
package sales;

/**
 * A sold line summed per article and price, as DocumentDao reads it.
 */
public class LineaVenta {

    private char tipo;
    private int tarifaId;
    private String articuloCodigo;
    private int articuloAutonum;
    private String color;
    private String descripcion;
    private int almacenId;
    /**
     * The amounts are floats, so decimal prices such as 0.1 are stored with binary rounding.
     */
    private float precio;
    private float dtoPorcentaje;
    private float dtoImporte;
    private float unidadesCaja;
    private float cajas;
    private float cantidad;

    public LineaVenta(char tipo, int tarifaId, String articuloCodigo, int articuloAutonum, String color, String descripcion, int almacenId, float precio, float dtoPorcentaje, float dtoImporte, float unidadesCaja, float cajas, float cantidad) {
        this.tipo = tipo;
        this.tarifaId = tarifaId;
        this.articuloCodigo = articuloCodigo;
        this.articuloAutonum = articuloAutonum;
        this.color = color;
        this.descripcion = descripcion;
        this.almacenId = almacenId;
        this.precio = precio;
        this.dtoPorcentaje = dtoPorcentaje;
        this.dtoImporte = dtoImporte;
        this.unidadesCaja = unidadesCaja;
        this.cajas = cajas;
        this.cantidad = cantidad;
    }

    public char getTipo() {
        return tipo;
    }

    public int getTarifaId() {
        return tarifaId;
    }

    public String getArticuloCodigo() {
        return articuloCodigo;
    }

    public int getArticuloAutonum() {
        return articuloAutonum;
    }

    public String getColor() {
        return color;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public int getAlmacenId() {
        return almacenId;
    }

    public float getPrecio() {
        return precio;
    }

    public float getDtoPorcentaje() {
        return dtoPorcentaje;
    }

    public float getDtoImporte() {
        return dtoImporte;
    }

    public float getUnidadesCaja() {
        return unidadesCaja;
    }

    public float getCajas() {
        return cajas;
    }

    public float getCantidad() {
        return cantidad;
    }

    /**
     * These alias getters return the same fields as the getters above; they add no conversion.
     */
    public int getPriceListId() {
        return tarifaId;
    }

    public String getCode() {
        return articuloCodigo;
    }

    public float getDiscountPercent() {
        return dtoPorcentaje;
    }

    public float getDiscountAmount() {
        return dtoImporte;
    }

    public float getBoxes() {
        return cajas;
    }

    public float getUnits() {
        return cantidad;
    }

    /**
     * Only price times quantity: the discounts, boxes and units per box do not enter. Example:
     * precio 2.5 and cantidad 4 give 10.0, and still 10.0 when dtoPorcentaje is 10.
     */
    public float getGrossAmount() {
        return precio * cantidad;
    }
}
