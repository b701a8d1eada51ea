/*
 * Holds one visit route's code, name, type character, representative and distributor. All are set
 * once by the constructor and only read through getters.
 */
package route;

/**
 * A visit route (RUTAS_VISITA row).
 */
public class RouteVisit {

    private String codRuta;
    private String name;
    /**
     * A single character stored as given, with no check against a set of values.
     */
    private char type;
    private int representative;
    private int distributor;

    public RouteVisit(String codRuta, String name, char type, int representative, int distributor) {
        this.codRuta = codRuta;
        this.name = name;
        this.type = type;
        this.representative = representative;
        this.distributor = distributor;
    }

    public String getCodRuta() {
        return codRuta;
    }

    public String getName() {
        return name;
    }

    public char getType() {
        return type;
    }

    public int getRepresentative() {
        return representative;
    }

    public int getDistributor() {
        return distributor;
    }
}
