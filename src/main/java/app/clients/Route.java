/*
 * Holds one route with no setters, so nothing changes its fields after construction.
 */
package app.clients;

/**
 * A sales route (RUTAS row), as RouteDao reads it.
 */
public class Route {

    private String code;
    private String description;
    private int representative;
    private long modified;

    public Route(String code, String description, int representative, long modified) {
        this.code = code;
        this.description = description;
        this.representative = representative;
        this.modified = modified;
    }

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    public int getRepresentative() {
        return representative;
    }

    /**
     * Stored and returned exactly as given, with no conversion.
     */
    public long getModified() {
        return modified;
    }

    /**
     * Same value as getCode.
     */
    public String getId() {
        return code;
    }
}
