/*
 * Holds one client address's scheduling data within a route, set once by the constructor. Dates
 * are derived from lastVisit, a millisecond timestamp where 0 means no visit. Several getters are
 * second names for the same field; for example, getIntervalDays and getIntervalCount both return
 * interval.
 */
package route;

import java.util.Calendar;

/**
 * A client's place in a visit route (RUTAS_VISITA_CLIENTES row).
 */
public class RouteVisitClient {

    private String codRuta;
    private int client;
    private int domicile;
    private int dayOfWeek;
    private int visitOrder;
    private int interval;
    private long lastVisit;
    private long cantVisitarHasta;
    private int otherIntervalDays;

    public RouteVisitClient(String codRuta, int client, int domicile, int dayOfWeek, int visitOrder, int interval, long lastVisit, long cantVisitarHasta, int otherIntervalDays) {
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

    /**
     * The last visit as a date, or null when the client was never visited (0).
     */
    public Calendar getVisitDate() {
        if (lastVisit == 0) {
            return null;
        }
        // Calendar.getInstance uses the device's default time zone, so the date fields depend on
        // it.
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(lastVisit);
        return date;
    }

    /**
     * True when the last visit falls inside the given day (00:00:00.000 to 23:59:59.999, both included).
     */
    public boolean isVisitedOn(Calendar day) {
        // Cloning leaves the caller's Calendar unchanged. The day's bounds are taken in that
        // Calendar's own time zone.
        Calendar start = (Calendar) day.clone();
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        Calendar end = (Calendar) start.clone();
        // Adding a calendar day and then subtracting 1 ms lands on 23:59:59.999, even on 23 or 25
        // hour days. Example: any time on 10 March gives 10 March 00:00:00.000 to 23:59:59.999.
        end.add(Calendar.DAY_OF_MONTH, 1);
        end.add(Calendar.MILLISECOND, -1);
        return lastVisit >= start.getTimeInMillis() && lastVisit <= end.getTimeInMillis();
    }
}
