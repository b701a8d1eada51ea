package app.document.model;

import java.util.Calendar;

import app.database.DatabaseFacade;

/**
 * Fields are not final but have no setters, so the constructors fix their values.
 */
public class Lot {

    private String name;
    private int parentId;
    private long date;
    private long timestamp;

    public Lot(String name, int parentId, long date, long timestamp) {
        this.name = name;
        this.parentId = parentId;
        this.date = date;
        this.timestamp = timestamp;
    }

    /**
     * Empty instance. With a null name, loadEntries returns null, while loadType still queries
     * with id 0.
     */
    public Lot() {
        this.name = null;
        this.parentId = 0;
        this.date = 0;
        this.timestamp = 0;
    }

    public Article loadType(DatabaseFacade database) {
        return database.findCategory(parentId);
    }

    public int getTypeId() {
        return parentId;
    }

    public String getCourseCode() {
        return name;
    }

    /**
     * A date of 0 yields null.
     */
    public Calendar getDate() {
        Calendar result = null;
        if (date != 0) {
            result = Calendar.getInstance();
            result.setTimeInMillis(date);
        }
        return result;
    }

    public long getTimestamp() {
        return date;
    }

    /**
     * Returns null without a query when the course code is null. The limit is passed to the query
     * unchanged.
     */
    public StockLot loadEntries(DatabaseFacade database, int limit) {
        StockLot result = null;
        if (this.name != null) {
            result = database.findStockLot(this.name, this.parentId, limit);
        }
        return result;
    }
}
