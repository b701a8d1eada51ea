/*
 * Holds one visit day for a client address in a route: route code, client id, address id and day
 * number. All are fixed at construction and only read through getters.
 */
package route;

/**
 * A visit day of a client address in a route (RUTAS_VISITA_DIAS row).
 */
public class RouteVisitDay {

    private String routeCode;
    private int clientId;
    private int addressId;
    private int visitDay;

    public RouteVisitDay(String routeCode, int clientId, int addressId, int visitDay) {
        this.routeCode = routeCode;
        this.clientId = clientId;
        this.addressId = addressId;
        this.visitDay = visitDay;
    }

    public String getRouteCode() {
        return routeCode;
    }

    public int getClientId() {
        return clientId;
    }

    public int getAddressId() {
        return addressId;
    }

    public int getVisitDay() {
        return visitDay;
    }
}
