/*
 * Holds one country with no setters, so nothing changes its fields after construction. getId,
 * getName, getZone and isCommunitary return the same fields as getCode, getNombre, getZona and
 * isComunit.
 */
package app.clients;

/**
 * A country (PAISES row), as PaisDao reads it.
 */
public class Country {

    private String code;
    private String nombre;
    private boolean comunit;
    private int zona;

    public Country(String code, String nombre, boolean comunit, int zona) {
        this.code = code;
        this.nombre = nombre;
        this.comunit = comunit;
        this.zona = zona;
    }

    public String getCode() {
        return code;
    }

    public String getNombre() {
        return nombre;
    }

    public boolean isComunit() {
        return comunit;
    }

    public int getZona() {
        return zona;
    }

    public String getId() {
        return code;
    }

    public String getName() {
        return nombre;
    }

    public int getZone() {
        return zona;
    }

    public boolean isCommunitary() {
        return comunit;
    }
}
