/*
 * Holds one currency row as values fixed by the constructor, with no setters.
 */
package app.document.model;

/**
 * A currency (MONEDAS row), as MonedaQueries reads it.
 */
public class ArticuloPrecioInfo {

    private String code;
    private String name;
    private String symbol;
    private double valor;
    private int decimales;
    private long timestamp;

    /**
     * The timestamp is kept as a raw long; no getter turns it into a date.
     */
    public ArticuloPrecioInfo(String code, String name, String symbol, double valor, int decimales, long timestamp) {
        this.code = code;
        this.name = name;
        this.symbol = symbol;
        this.valor = valor;
        this.decimales = decimales;
        this.timestamp = timestamp;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getSymbol() {
        return symbol;
    }

    public double getValor() {
        return valor;
    }

    public int getDecimales() {
        return decimales;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Aliases follow: getId returns code, getAbbreviation returns symbol and getDecimals returns
     * decimales. getValue and getRate both return valor, so the two names always agree.
     */
    public String getId() {
        return code;
    }

    public String getAbbreviation() {
        return symbol;
    }

    public int getDecimals() {
        return decimales;
    }

    public double getValue() {
        return valor;
    }

    public double getRate() {
        return valor;
    }
}
