/*
 * Holds one assortment line as four values set by the constructor, with no setters and, unlike
 * Assortment, no alias getters.
 */
package app.document.model;

/**
 * A line of an assortment (SURTIDOS_LINEAS row), as AssortmentLineDao reads it.
 */
public class AssortmentLine {

    private String code;
    private int line;
    private String description;
    private int quantity;

    /**
     * quantity is an int here, while ArticleOffer carries its quantity as a float.
     */
    public AssortmentLine(String code, int line, String description, int quantity) {
        this.code = code;
        this.line = line;
        this.description = description;
        this.quantity = quantity;
    }

    public String getCode() {
        return code;
    }

    public int getLine() {
        return line;
    }

    public String getDescription() {
        return description;
    }

    public int getQuantity() {
        return quantity;
    }
}
