package route;

/**
 * A client's place in a visit route (RUTAS_VISITA_CLIENTES row).
 */
public class VisitRoute {

    private String codRuta;
    private int client;
    private int domicile;
    private int dayOfWeek;
    private int visitOrder;
    private int interval;
    private long lastVisit;
    private long cantVisitarHasta;
    private int otherIntervalDays;

    public VisitRoute(String codRuta, int client, int domicile, int dayOfWeek, int visitOrder, int interval, long lastVisit, long cantVisitarHasta, int otherIntervalDays) {
        this.codRuta = codRuta;
        this.client = client;
        this.domicile = domicile;
        this.dayOfWeek = dayOfWeek;
        this.visitOrder = visitOrder;
        this.interval = interval;
        this.lastVisit = lastVisit;
        this.cantVisitarHasta = cantVisitarHasta;
        this.otherIntervalDays = otherIntervalDays;
    }

    public String getCodRuta() {
        return codRuta;
    }

    public int getClient() {
        return client;
    }

    public int getDomicile() {
        return domicile;
    }

    public int getDayOfWeek() {
        return dayOfWeek;
    }

    public int getVisitOrder() {
        return visitOrder;
    }

    public int getInterval() {
        return interval;
    }

    public long getLastVisit() {
        return lastVisit;
    }

    public long getCantVisitarHasta() {
        return cantVisitarHasta;
    }

    public int getOtherIntervalDays() {
        return otherIntervalDays;
    }

    public String getRouteCode() {
        return codRuta;
    }

    public int getClientId() {
        return client;
    }

    public int getAddressId() {
        return domicile;
    }

    public int getVisitDay() {
        return dayOfWeek;
    }

    public int getIntervalDays() {
        return interval;
    }

    public int getIntervalCount() {
        return interval;
    }

    public long getLastVisitDate() {
        return lastVisit;
    }

    public long getNoVisitUntil() {
        return cantVisitarHasta;
    }
}
