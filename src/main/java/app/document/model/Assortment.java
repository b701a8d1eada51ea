/*
 * Holds one assortment row: a code, a description and a serie number, set only by the constructor.
 */
package app.document.model;

/**
 * An assortment (SURTIDOS row), as AssortmentDao reads it.
 */
public class Assortment {

    private String code;
    private String description;
    private int serie;

    public Assortment(String code, String description, int serie) {
        this.code = code;
        this.description = description;
        this.serie = serie;
    }

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    public int getSerie() {
        return serie;
    }

    /**
     * Alias getters: getId returns code, getName and getLabel both return description, and
     * getSeries returns serie.
     */
    public String getId() {
        return code;
    }

    public String getName() {
        return description;
    }

    public String getLabel() {
        return description;
    }

    public int getSeries() {
        return serie;
    }
}
