/*
 * Carries one stock row, fixed by the constructor with no setters, and derives availability from
 * the current stock, pending orders and reservations. Several getters are aliases of one another.
 */
package app.document.model;

/**
 * Stock of an article, colour and size in a warehouse (EXISTENCIAS row), as StockDao reads it.
 */
public class StockInfo {

    private int idArticulo;
    private String codigoColor;
    private int talla;
    private int idAlmacen;
    private float stockActual;
    private float pedidos;
    private float reservados;
    private String ubicacion;
    private long fechaModificacion;

    /**
     * stockActual, pedidos and reservados are consecutive float parameters, so swapping them still
     * compiles and changes every availability result.
     */
    public StockInfo(int idArticulo, String codigoColor, int talla, int idAlmacen, float stockActual, float pedidos, float reservados, String ubicacion, long fechaModificacion) {
        this.idArticulo = idArticulo;
        this.codigoColor = codigoColor;
        this.talla = talla;
        this.idAlmacen = idAlmacen;
        this.stockActual = stockActual;
        this.pedidos = pedidos;
        this.reservados = reservados;
        this.ubicacion = ubicacion;
        this.fechaModificacion = fechaModificacion;
    }

    public int getIdArticulo() {
        return idArticulo;
    }

    public String getCodigoColor() {
        return codigoColor;
    }

    public int getTalla() {
        return talla;
    }

    public int getIdAlmacen() {
        return idAlmacen;
    }

    public float getStockActual() {
        return stockActual;
    }

    public float getPedidos() {
        return pedidos;
    }

    public float getReservados() {
        return reservados;
    }

    public String getUbicacion() {
        return ubicacion;
    }

    public long getFechaModificacion() {
        return fechaModificacion;
    }

    public int getArticleId() {
        return idArticulo;
    }

    public String getColor() {
        return codigoColor;
    }

    public int getSize() {
        return talla;
    }

    public int getWarehouseId() {
        return idAlmacen;
    }

    public float getStock() {
        return stockActual;
    }

    /**
     * getPending and getOrders both return pedidos.
     */
    public float getPending() {
        return pedidos;
    }

    public float getOrders() {
        return pedidos;
    }

    public float getReserved() {
        return reservados;
    }

    /**
     * Stock minus reservations plus pending orders: stock 10, reserved 3 and orders 5 give 12. The
     * result goes negative when reservations exceed stock plus orders.
     */
    public float getAvailable() {
        return stockActual - reservados + pedidos;
    }

    /**
     * Uses the same formula as getAvailable, so a change to one must also be made to the other.
     */
    public float getDisponible() {
        return stockActual - reservados + pedidos;
    }

    /**
     * Leaves out pending orders: with the same figures, 10 - 3 gives 7.
     * getAvailableWithoutPurchases and getDisponibleSinCompras use this formula too.
     */
    public float getAvailableNoPurchases() {
        return stockActual - reservados;
    }

    public float getAvailableWithoutPurchases() {
        return stockActual - reservados;
    }

    public float getDisponibleSinCompras() {
        return stockActual - reservados;
    }

    public String getLocation() {
        return ubicacion;
    }

    /**
     * Alias of getFechaModificacion.
     */
    public long getModifiedMillis() {
        return fechaModificacion;
    }
}
